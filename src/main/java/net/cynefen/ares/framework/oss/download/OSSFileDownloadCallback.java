/*
 * Receives download events keyed by object key: onStart first, then changed whole percentages,
 * then either onFinished with the local file or onError.
 */
package net.cynefen.ares.framework.oss.download;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;

import java.io.File;

public interface OSSFileDownloadCallback {
    void onStart(String uri);
    void onProgress(String uri, int progress);
    void onFinished(String uri, File downloadedFile);
    void onError(String uri, ClientException clientExcepion, ServiceException serviceException);
}
