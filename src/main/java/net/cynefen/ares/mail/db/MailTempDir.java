/*
 * Gives callers a File path inside a directory named by TEMP_DIR under the app's external cache.
 * Each request first deletes entries in that directory that are older than MAX_FILE_AGE. The
 * returned file is not created here; the caller writes it.
 */
package net.cynefen.ares.mail.db;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.time.DateUtils;

/**
 * 保存附件到临时位置供人和意图查看。
 * <p>
 * 创建新文件前会清理超时的旧文件。
 */
public class MailTempDir {

    private static String TEMP_DIR = "mail_temp_dir";
    /**
     * Twelve hours in milliseconds: 12 × 3,600,000 = 43,200,000.
     */
    private static long MAX_FILE_AGE = 12 * DateUtils.MILLIS_PER_HOUR;

    /**
     * 为原始文件名获取完全限定的文件对象。
     * 创建临时目录（如果需要）。
     * 在创建新文件之前，存在任何旧文件夹时处理旧文件夹清理。
     *
     * @param filename 需要在临时目录中创建的文件名称。超时时文件将被清理。
     * @return 一个文件，可以使用 createNewFile() 或 new FileOutputStream() 进行持久写入
     */
    public static File getFileForWriting(Context context, String filename)
            throws IOException {
        File tempDir = createOrCleanTempDirectory(context);
        return new File(tempDir, filename);
    }

    private static File createOrCleanTempDirectory(Context context) throws IOException {
        File timedDir = new File(context.getExternalCacheDir(), TEMP_DIR);
        // Cleaning happens only when the directory already exists. A freshly made directory has
        // nothing to remove. A failed mkdir becomes an IOException for the caller.
        if (timedDir.exists()) {
            cleanOldFiles(timedDir);
        } else {
            if (!timedDir.mkdir()) {
                throw new IOException("无法创建临时目录：" + timedDir.getPath());
            }
        }
        return timedDir;
    }

    private static void cleanOldFiles(File timedDir) {
        File[] files = timedDir.listFiles();
        // listFiles returns null when the path cannot be listed; in that case nothing is deleted.
        if (files == null) return;
        // Cutoff example: at time T, any entry last modified before T minus 43,200,000 ms is
        // deleted, for instance a file written 13 hours earlier. Failed deletions are ignored.
        long deleteBefore = System.currentTimeMillis() - MAX_FILE_AGE;
        for (File file : files) {
            if (file.lastModified() < deleteBefore) file.delete();
        }
    }

}
