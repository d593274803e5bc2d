/*
 * Uploads one local file to a fixed bucket under a given object key in one of three ways. upload()
 * first asks the server whether the key exists and, if it does not, sends a single asynchronous
 * put. resumableUpload() hands the file to the SDK's resumable upload, with a per-uuid record
 * directory. multipartUpload() blocks the caller while it splits the file into 128 KiB parts,
 * uploads each part and completes the upload. Both asynchronous paths report progress through the
 * shared currentUploadProgress field.
 */
package net.cynefen.ares.framework.oss.upload;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.utils.IOUtils;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.CompleteMultipartUploadRequest;
import com.alibaba.sdk.android.oss.model.CompleteMultipartUploadResult;
import com.alibaba.sdk.android.oss.model.InitiateMultipartUploadRequest;
import com.alibaba.sdk.android.oss.model.InitiateMultipartUploadResult;
import com.alibaba.sdk.android.oss.model.PartETag;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;
import com.alibaba.sdk.android.oss.model.ResumableUploadResult;
import com.alibaba.sdk.android.oss.model.UploadPartRequest;
import com.alibaba.sdk.android.oss.model.UploadPartResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.cynefen.ares.framework.log.MLog;
import net.cynefen.ares.framework.oss.OSSConstant;
import net.cynefen.ares.framework.util.PathUtil;

public class OSSUploadFile {
    private String mBucket;
    private String mUuid;
    private OSS mOSSClient;
    private String mObject;
    private Context mContext;
    private String uploadFilePath;
    /**
     * Last percentage sent to the callback; shared by the put and resumable progress callbacks.
     */
    private int currentUploadProgress = 0;

    public OSSUploadFile(Context context, String uuid, OSSClient OSSClient, String object, String filePath) {
        mContext = context;
        mUuid = uuid;
        mOSSClient = OSSClient;
        mObject = object;
        uploadFilePath = filePath;
        mBucket = OSSConstant.OSS_BUCKET;
    }

    /**
     * 异步上传文件
     */
    public OSSAsyncTask upload(final OSSFileUploadCallback callback) {
        try {
            if (mOSSClient.doesObjectExist(mBucket, mObject)) {
                Log.d("PutObject", "该文件已经上传过");
                if (callback != null) {
                    // For an existing key, the part after the first "/" is reported as the ETag,
                    // so "image/abc" gives "abc", and null is returned instead of a task, which
                    // callers must handle.
                    String eTag = mObject.split("\\/")[1];
                    callback.onFinished(mObject, eTag);
                }
                return null;
            }
        } catch (ClientException e) {
            e.printStackTrace();
        } catch (ServiceException e) {
            e.printStackTrace();
        }

        PutObjectRequest put = new PutObjectRequest(mBucket, mObject, uploadFilePath);
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                // The percentage is computed in long and then cast: 512 of 2048 bytes gives 25;
                // the callback fires only when this value changes.
                int progress = (int) (100 * currentSize / totalSize);
                if (currentUploadProgress != progress) {
                    currentUploadProgress = progress;
                    if (callback != null) {
                        callback.onProgress(mObject, currentUploadProgress);
                    }
                }
            }
        });
        // The returned task is created by the SDK; its completion callback delivers onFinished
        // with the server's ETag, or onError.
        return mOSSClient.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {

            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                Log.d("PutObject", "UploadSuccess");

                Log.d("ETag", result.getETag());
                Log.d("RequestId", result.getRequestId());
                MLog.d("qxian", request.getUploadFilePath());
                MLog.d("qxian", result.getResponseHeader());
                MLog.d("qxian", result.getServerCallbackReturnBody());

                if (callback != null) {
                    callback.onFinished(mObject, result.getETag());
                }
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // The caller is told about the failure before the details are logged.
                if (callback != null) {
                    callback.onError(mObject, clientException, serviceException);
                }
                // 请求异常
                if (clientException != null) {
                    // 本地异常如网络异常等
                    clientException.printStackTrace();
                }
                if (serviceException != null) {
                    // 服务异常
                    Log.e("ErrorCode", serviceException.getErrorCode());
                    Log.e("RequestId", serviceException.getRequestId());
                    Log.e("HostId", serviceException.getHostId());
                    Log.e("RawMessage", serviceException.getRawMessage());
                }
            }
        });
    }

    // Preserve update information for breakpoint continuation
    public OSSAsyncTask resumableUpload(final OSSFileUploadCallback callback) {
        // The SDK keeps resumable upload records in this per-uuid directory, so retrying the same
        // file and key can continue from parts already sent.
        String dir = PathUtil.getInstance().getOSSUploadTempDir(mContext, mUuid);
        ResumableUploadRequest request = new ResumableUploadRequest(mBucket, mObject, uploadFilePath, dir);

        // Uses the same percentage field as upload(), so running both on one instance mixes their
        // progress.
        request.setProgressCallback(new OSSProgressCallback<ResumableUploadRequest>() {
            @Override
            public void onProgress(ResumableUploadRequest request, long currentSize, long totalSize) {
                int progress = (int) (100 * currentSize / totalSize);
                if (currentUploadProgress != progress) {
                    currentUploadProgress = progress;
                    if (callback != null) {
                        callback.onProgress(mObject, currentUploadProgress);
                    }
                }
            }
        });

        OSSAsyncTask task = mOSSClient.asyncResumableUpload(request, new OSSCompletedCallback<ResumableUploadRequest, ResumableUploadResult>() {
            @Override
            public void onSuccess(ResumableUploadRequest request, ResumableUploadResult result) {
                Log.d("ResumableUpload", "UploadSuccess");

                Log.d("ETag", result.getETag());
                Log.d("RequestId", result.getRequestId());

                if (callback != null) {
                    callback.onFinished(mObject, result.getETag());
                }
            }

            @Override
            public void onFailure(ResumableUploadRequest request, ClientException clientException, ServiceException serviceException) {
                if (callback != null) {
                    callback.onError(mObject, clientException, serviceException);
                }
                // Request exception
                if (clientException != null) {
                    // Local exception such as a network exception
                    clientException.printStackTrace();
                }
                if (serviceException != null) {
                    // Service exception
                    Log.e("ErrorCode", serviceException.getErrorCode());
                    Log.e("RequestId", serviceException.getRequestId());
                    Log.e("HostId", serviceException.getHostId());
                    Log.e("RawMessage", serviceException.getRawMessage());
                }
            }
        });

        // The task is returned so the caller can wait for or cancel the upload; results arrive
        // only through the callback.
        return task;
    }

    /**
     * Every step is a blocking call, and errors are thrown rather than passed to a callback; no
     * progress is reported.
     */
    public void multipartUpload() throws ClientException, ServiceException, IOException {
        // Create an upload request.
        String uploadId = null;
        InitiateMultipartUploadRequest init = new InitiateMultipartUploadRequest(mBucket, mObject);
        InitiateMultipartUploadResult initResult = mOSSClient.initMultipartUpload(init);
        // The upload id from initiation ties every later part request and the completion request
        // to this one upload.
        uploadId = initResult.getUploadId();

        File file = new File(uploadFilePath);
        FileInputStream instream = new FileInputStream(file);
        long nread = 0L;
        long length = file.length();
        int lenth = 0;
        int partNumber = 1;
        List<PartETag> partETags = new ArrayList<PartETag>();
        while (nread < length) {
            long remaining = length - nread;
            // Each part is at most 131072 bytes, so the int cast is exact; for a 300 KiB file the
            // parts are 128, 128 and 44 KiB.
            lenth = (int) (remaining <= 128 * 1024 ? remaining : 128 * 1024);
            byte[] buffer = IOUtils.readStreamAsBytesArray(instream, lenth);
            UploadPartRequest uploadPart = new UploadPartRequest(mBucket, mObject, uploadId, partNumber);
            uploadPart.setPartContent(buffer);
            UploadPartResult uploadPartResult = mOSSClient.uploadPart(uploadPart);
            // Part numbers start at 1 and rise by one, and each is paired with the ETag the server
            // returned for it.
            PartETag partETag = new PartETag(partNumber, uploadPartResult.getETag());
            partETags.add(partETag);
            nread += lenth;
            partNumber++;
        }
        // Complete the upload.
        CompleteMultipartUploadRequest complete = new CompleteMultipartUploadRequest(mBucket, mObject, uploadId, partETags);
        CompleteMultipartUploadResult result = mOSSClient.completeMultipartUpload(complete);
        Log.d("multipartUpload", "multipart upload success! Location: " + result.getLocation());
    }
}
