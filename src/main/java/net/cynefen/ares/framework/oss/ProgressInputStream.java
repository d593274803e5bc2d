/*
 * Wraps another input stream and reports read progress to an OSS progress callback, counting one
 * byte per read() call against a size given up front.
 */
package net.cynefen.ares.framework.oss;

import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;

import java.io.IOException;
import java.io.InputStream;

public class ProgressInputStream extends InputStream {
    /*主要用来回调上传或下载的当前进度*/
    private InputStream stream;
    private OSSProgressCallback progressCallback;
    private long currentSize = 0;
    private long totalSize = 0;
    private long step = 1;

    public ProgressInputStream(InputStream stream, OSSProgressCallback progressCallback, long fileSize) {
        this.stream = stream;
        this.progressCallback = progressCallback;
        this.totalSize = fileSize;

        // Progress is reported about every 1%: a 1000-byte total gives a step of 10, while totals
        // of 100 or less keep step 1 and report every byte.
        if (totalSize > 100)
            step = (totalSize / 100);
    }

    @Override
    public int read() throws IOException {
        // Only the single-byte read is overridden, so InputStream's inherited bulk reads loop
        // through it and every byte passes the counter.
        int res = stream.read();

        currentSize++;
        if (currentSize % step == 0 || currentSize == totalSize)
            progressCallback.onProgress(null, currentSize, totalSize);

        return res;
    }
}
