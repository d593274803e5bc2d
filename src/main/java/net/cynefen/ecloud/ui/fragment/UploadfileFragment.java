/*
 * Shows the screen's file uploads and runs them. A tap on the choose view opens the file picker
 * for several files from external storage. Each path the picker returns starts its own upload and
 * gets its own row in the list. An upload first asks the server to create an entry for the file in
 * the folder named by the activity's "indexid" extra, which is "0" when the extra is missing. It
 * then sends the whole file to that entry, and the row's second line is replaced by the outcome.
 * The rows live in mUploads, which the SimpleAdapter reads directly, so every change to them is
 * followed by notifyDataSetChanged.
 */
package net.cynefen.ecloud.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.base.BaseFragment;
import net.cynefen.ares.framework.http.VmailCallBack;
import net.cynefen.ares.framework.ui.activity.FilePickerActivity;
import net.cynefen.ares.framework.ui.fragment.FilePickerFragment;
import net.cynefen.ecloud.R;
import net.cynefen.ecloud.http.DiscProtocol;
import net.cynefen.ecloud.http.HttpUrls;
import net.cynefen.ecloud.http.UpdataUtil;
import net.cynefen.ecloud.utils.FiletoByte;
import net.cynefen.filepicker.model.FilePickerParam;

import okhttp3.Call;
import okhttp3.Response;

/**
 * The upload page of the transfer screen: local files chosen in the file picker go up into the
 * disk folder that the screen was opened on ("indexid"), each shown with how its upload went.
 */
public class UploadfileFragment extends BaseFragment {

    private static final int REQUEST_CODE_PICK_FILE = 1;

    private View mChooseView;
    private ListView mListView;
    private SimpleAdapter mAdapter;
    /**
     * Backing list of the SimpleAdapter; each map holds "name" (shown as text1) and "state" (shown
     * as text2).
     */
    private final List<Map<String, String>> mUploads = new ArrayList<>();
    private Account mAccount;
    private String mIndexId;

    @Override
    protected int getLayoutId() {
        return R.layout.disk_upload;
    }

    @Override
    public void decodeArguments() {
    }

    @Override
    public void initView(View view) {
        mChooseView = view.findViewById(R.id.tv_upload_choose);
        mListView = view.findViewById(R.id.lv_upload_list);
    }

    @Override
    public void initData() {
        mAccount = AccountManager.getInstance(getActivity()).getDefaultAccount();
        // The target folder comes from the hosting activity's intent, not from fragment arguments.
        mIndexId = getActivity().getIntent().getStringExtra("indexid");
        if (mIndexId == null) {
            mIndexId = "0";
        }
        // The adapter keeps mUploads itself, so rows added later show after notifyDataSetChanged.
        mAdapter = new SimpleAdapter(getActivity(), mUploads, android.R.layout.simple_list_item_2,
                new String[] {"name", "state"}, new int[] {android.R.id.text1, android.R.id.text2});
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void setListener() {
        mChooseView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        FilePickerParam param = new FilePickerParam();
        // Per FilePickerParam, 1 allows several entries and type 0 allows files only.
        param.selection_mode = 1;
        param.selection_type = 0;
        param.root = Environment.getExternalStorageDirectory();
        Bundle bundle = new Bundle();
        bundle.putSerializable(FilePickerFragment.ARG_FILE_PICKER_PARAM, param);
        FilePickerActivity.actionPickFile(this, REQUEST_CODE_PICK_FILE, bundle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_PICK_FILE && resultCode == Activity.RESULT_OK && data != null) {
            // Each chosen path starts a separate upload, so several can be in flight at once, each
            // updating only its own row.
            for (String path : data.getStringArrayExtra(FilePickerFragment.REQUEST_CODE_FILE_PICKER)) {
                upload(new File(path));
            }
        }
    }

    /** Makes the file's entry in the folder, then sends its content to the entry. */
    private void upload(final File file) {
        // The row is captured by the callback below, which changes its "state" in place when this
        // upload ends.
        final Map<String, String> row = new HashMap<>();
        row.put("name", file.getName());
        row.put("state", getString(R.string.disk_uploading));
        mUploads.add(row);
        mAdapter.notifyDataSetChanged();
        final String token = mAccount.getdiskToken("disktoken");
        // The size goes as a decimal string: a 2048-byte "a.txt" sends "2048" and "a.txt" to
        // folder mIndexId.
        DiscProtocol.getInstance().postuploadfile(token, mIndexId, file.length() + "", file.getName(),
                new VmailCallBack<Integer>() {
                    @Override
                    public Integer parseNetworkResponse(Response response, int id) throws Exception {
                        JSONObject entry = JSON.parseObject(response.body().string());
                        // Any result other than "ok" is thrown as an IOException naming the file,
                        // and the content is not sent.
                        if (!"ok".equals(entry.getString("result"))) {
                            throw new IOException("no entry made for " + file.getName());
                        }
                        String fid = entry.getJSONObject("data").getString("fid");
                        // A fid of "0" is read as a name clash, so the content is not sent and the
                        // row shows the same-name message.
                        if ("0".equals(fid)) {
                            return R.string.file_samename;
                        }
                        // For example, fid 57 gives the path part
                        // "57?type=upload&is_update_version=0".
                        String url = HttpUrls.getDefaultRequestUrl(HttpUrls.PUT_UPLOADFILECONTENT,
                                fid + "?type=upload&is_update_version=0");
                        // The whole file is read into memory and sent in a single request with the
                        // same token.
                        String answer = UpdataUtil.uploadfilecontent(url, token, FiletoByte.File2byte(file.getPath()));
                        // An empty answer is checked first, so it counts as a failure without
                        // being parsed as JSON.
                        return answer.isEmpty() || !"ok".equals(JSON.parseObject(answer).getString("result"))
                                ? R.string.file_fail : R.string.file_succeed;
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // Errors take the same path as a normal result, so the row shows the
                        // failure text.
                        onResponse(R.string.file_fail, id);
                    }

                    @Override
                    public void onResponse(Integer state, int id) {
                        // The callback yields a string resource id, which becomes the row's
                        // visible text here.
                        row.put("state", mContext.getString(state));
                        mAdapter.notifyDataSetChanged();
                    }
                });
    }
}
