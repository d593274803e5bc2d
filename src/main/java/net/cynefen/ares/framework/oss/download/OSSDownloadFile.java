/*
 * Downloads one stored object asynchronously and streams it through ProgressInputStream into a
 * local file, then checks the MD5 of non-image files. The caller gets onStart at once on its own
 * thread, then changed percentages, then exactly one of onFinished or onError from the SDK
 * completion callback. The local directory comes from tests on the object key, and the file name
 * comes from the checksum string. currentProgress is instance state shared by every download
 * started on the same object.
 */
package net.cynefen.ares.framework.oss.download;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.utils.BinaryUtil;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import net.cynefen.ares.framework.log.MLog;
import net.cynefen.ares.framework.oss.OSSConstant;
import net.cynefen.ares.framework.oss.ProgressInputStream;
import net.cynefen.ares.framework.util.FileUtil;
import net.cynefen.ares.framework.util.PathUtil;

public class OSSDownloadFile {
    private String mBucket;
    private String mUuid;
    private OSSClient mOSSClient;
    private String mObject;
    private long mFileTotalSize = 0;
    private String mCheckSum;
    private Context mContext;
    /**
     * Last percentage passed to the callback, so repeated values are not reported twice.
     */
    private int currentProgress = 0;

    /**
     * checkSum serves both as the expected MD5 and as the local file name; fileTotalSize is used
     * only when the response gives no content length.
     */
    public OSSDownloadFile(Context context, String uuid, OSSClient OSSClient, String object, String checkSum, long fileTotalSize) {
        mContext = context;
        mUuid = uuid;
        mOSSClient = OSSClient;
        mObject = object;
        mBucket = OSSConstant.OSS_BUCKET;

        mCheckSum = checkSum;
        mFileTotalSize = fileTotalSize;
    }

    /**
     * 异步下载文件
     */
    public synchronized OSSAsyncTask download(final OSSFileDownloadCallback callback) {
        if (callback != null)
            callback.onStart(mObject);

        GetObjectRequest get = new GetObjectRequest(mBucket, mObject);
        return mOSSClient.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                MLog.d("#FileDownload", ">>>Download file success.");

                // The copy loop below drives this wrapper, so progress is reported while the file
                // is being written, not during the network request itself.
                ProgressInputStream progressStream =
                        new ProgressInputStream(result.getObjectContent(),
                                new OSSProgressCallback<GetObjectRequest>() {
                                    @Override
                                    public void onProgress(GetObjectRequest request, long currentSize, long totalSize) {
                                        MLog.d("#FileDownload", ">>>currentSize: " + currentSize + " totalSize: " + totalSize);
                                        // The product is computed in long before the cast: 2500 of
                                        // 10000 bytes gives 25.
                                        int progress = (int) (100 * currentSize / totalSize);
                                        if (currentProgress != progress) {
                                            currentProgress = progress;
                                            if (callback != null) {
                                                callback.onProgress(mObject, currentProgress);
                                            }
                                        }
                                    }
                                },
                                result.getContentLength() != -1 ? result.getContentLength() : mFileTotalSize
                        );
                InputStream objectContent = progressStream;

                // The key tests run in order and a later match overrides an earlier one, so a key
                // starting with "avatar" that also contains "image" ends up in the avatar
                // directory.
                String downloadDir = null;
                if (mObject.contains("image")) {
                    downloadDir = PathUtil.getInstance().getChatImageDir(mContext, mUuid);
                }
                if (mObject.contains("file")) {
                    downloadDir = PathUtil.getInstance().getChatFileDir(mContext, mUuid);
                }
                if (mObject.startsWith("avatar")) {
                    downloadDir = PathUtil.getInstance().getUserAvatarFileDir(mContext);
                }
                File downloadFile = null;
                String md5 = null;
                try {
                    // The name defaults to the checksum; a checksum of "avatar/x" gives "x", and
                    // "image/..._small" keys add "_small" so a thumbnail does not overwrite the
                    // full image saved under the same checksum.
                    String fileName = mCheckSum;
                    if (mCheckSum != null && mCheckSum.startsWith("avatar/")) {
                        String[] arr = mCheckSum.split("/");
                        fileName = arr[1];
                    }
                    if (mObject != null && mObject.endsWith("_small") && mObject.startsWith("image/")) {
                        fileName = mCheckSum + "_small";
                    }
                    downloadFile = new File(downloadDir + File.separator + fileName);

                    // false truncates any existing file with this name instead of appending to it.
                    OutputStream out = new FileOutputStream(downloadFile, false);
                    // Copies in 4096-byte chunks until read returns -1; each chunk is counted byte
                    // by byte through ProgressInputStream.
                    byte[] buffer = new byte[4096];
                    int read = 0;
                    while (true) {
                        read = objectContent.read(buffer);
                        if (-1 == read) {
                            break;
                        }
                        out.write(buffer, 0, read);
                    }
                    out.flush();
                    out.close();
                    objectContent.close();
                    // The MD5 is taken from the written file after both streams are closed, so it
                    // covers exactly the bytes on disk.
                    md5 = BinaryUtil.calculateMd5Str(downloadFile.getPath());
                } catch (Exception e) {
                    // Any local failure removes the partial file and reports onError with both
                    // exceptions null, which tells it apart from a request failure.
                    e.printStackTrace();
                    if (downloadFile != null) {
                        FileUtil.deleteFile(downloadFile);
                    }
                    if (callback != null) {
                        callback.onError(mObject, null, null);
                    }
                    return;
                }
                // Images are accepted as they are; other files must match the checksum
                if ((mObject == null || !mObject.startsWith("image/")) && (mCheckSum == null || downloadFile == null || !mCheckSum.equalsIgnoreCase(md5))) {
                    // A rejected file is deleted before onError, so an unverified copy is not left
                    // under the expected name.
                    if (downloadFile != null) {
                        FileUtil.deleteFile(downloadFile);
                    }
                    if (callback != null) {
                        callback.onError(mObject, null, null);
                    }
                    return;
                }
                // Success hands over the File itself; its location depends on the directory and
                // name rules above.
                if (callback != null) {
                    callback.onFinished(mObject, downloadFile);
                }
            }

            @Override
            public void onFailure(GetObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                if (clientExcepion != null) {
                    clientExcepion.printStackTrace();
                    MLog.d("#FileDownload", ">>>Download failed clientExcepion>>>" + clientExcepion.toString());
                }

                if (serviceException != null) {
                    MLog.d("#FileDownload", ">>>ErrorCode>>>" + serviceException.getErrorCode());
                    MLog.d("#FileDownload", ">>>RequestId>>>" + serviceException.getRequestId());
                    MLog.d("#FileDownload", ">>>HostId>>>" + serviceException.getHostId());
                    MLog.d("#FileDownload", ">>>RawMessage>>>" + serviceException.getRawMessage());
                }

                if (callback != null) {
                    callback.onError(mObject, clientExcepion, serviceException);
                }
            }
        });
    }

}
