/*
 * Fills DownloadandUploadActivity's indexid and filename fields from the same-named string extras
 * of its launching intent when ARouter's inject runs; the SerializationService it fetches is not
 * used for these two string fields.
 */
package net.cynefen.ecloud.ui.activity;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;

public class DownloadandUploadActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    DownloadandUploadActivity substitute = (DownloadandUploadActivity)target;
    substitute.indexid = substitute.getIntent().getStringExtra("indexid");
    substitute.filename = substitute.getIntent().getStringExtra("filename");
  }
}
