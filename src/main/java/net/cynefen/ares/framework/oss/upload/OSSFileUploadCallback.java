/*
 * Receives upload events keyed by object key: changed whole percentages, then onFinished with an
 * ETag, or onError carrying the SDK exceptions.
 */
package net.cynefen.ares.framework.oss.upload;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;

public interface OSSFileUploadCallback {
    void onProgress(String uri, int progress);
    void onFinished(String uri, String eTag);
    void onError(String uri, ClientException clientExcepion, ServiceException serviceException);
}
