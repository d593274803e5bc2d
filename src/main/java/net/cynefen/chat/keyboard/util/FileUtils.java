/*
 * Static file helpers for the chat keyboard. They build an emoji folder path under the directory
 * PathUtil reports, open a file in another app through an ACTION_VIEW intent, read a UTF-8 asset
 * into a list of lines (returning null on I/O failure, which EmojiParse checks), and unpack a zip
 * stream into a folder. Entries that would land outside that folder are rejected.
 */
package net.cynefen.chat.keyboard.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.fsck.k9.mail.internet.MimeUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.cynefen.ares.framework.util.PathUtil;

public class FileUtils {

    /**
     * Plain concatenation, so folderName is appended to the emoji directory path exactly as given.
     */
    public static String getFolderPath(Context context, String folderName) {
        return PathUtil.getInstance().getEmojiDir(context) + folderName;
    }

    /**
     * The mimeType argument is passed to getMimeTypeByExtension, so it is read as an extension
     * rather than a ready MIME type. Any failure, such as no app to handle the intent, is printed
     * and the call returns quietly.
     */
    public static void openFile(Context context, File file, String mimeType)  {
        try {
            Uri data;
            if (Build.VERSION.SDK_INT < 24) {
                data = Uri.fromFile(file);
            } else {
                data = FileProvider.getUriForFile(context, "net.cynefen.file.provider",file);
            }
            Intent viewMessageIntent = new Intent(Intent.ACTION_VIEW);
            viewMessageIntent.setDataAndType(data, MimeUtility.getMimeTypeByExtension(mimeType));
            // Lets the receiving app read the content URI; NEW_TASK allows starting from a
            // non-activity context.
            viewMessageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            viewMessageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(viewMessageIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each element is one line with its line terminator removed.
     */
    public static List<String> loadAssetsTextEmojiFile(Context context, String fileName) {
        try {
            List<String> content = new ArrayList<>();
            InputStream is;
            Resources resources = context.getResources();
            AssetManager assetManager = resources.getAssets();
            // 打开文件
            is = assetManager.open(fileName);
            BufferedReader bf = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            while ((line = bf.readLine()) != null) {
                content.add(line);
            }
            return content;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    // 解压方法
    public static void unzip(InputStream inputStream, String destination) throws IOException {
        // Missing folders are created first; the isDirectory check then catches a path that exists
        // as a plain file.
        File destinationDir = new File(destination);
        if (!destinationDir.exists()) {
            destinationDir.mkdirs();
        }
        if (!destinationDir.isDirectory()) {
            throw new IOException("Invalid Unzip destination " + destinationDir);
        }
        if (inputStream == null) {
            throw new IOException("InputStream is null");
        }
        // Canonical paths resolve ".." and links, so a destination "/d/emoji" with entry "../x"
        // gives "/d/x" and is refused. The separator appended in the check keeps a sibling such as
        // "/d/emoji2" from matching.
        String destinationCanonical = destinationDir.getCanonicalPath();
        ZipInputStream zipinputstream = new ZipInputStream(inputStream);
        ZipEntry zipEntry;
        while ((zipEntry = zipinputstream.getNextEntry()) != null) {
            String outputPath = destinationDir.getAbsolutePath() + File.separator + zipEntry.getName();
            // reject entries that would be written outside the destination folder
            String outputCanonical = new File(outputPath).getCanonicalPath();
            if (!outputCanonical.equals(destinationCanonical)
                    && !outputCanonical.startsWith(destinationCanonical + File.separator)) {
                throw new IOException("Invalid zip entry " + zipEntry.getName());
            }
            String zipName = zipEntry.getName();
            char last = zipName.charAt(zipName.length() - 1);
            // A trailing separator marks a directory entry.
            boolean isFolder = (last == File.separatorChar);
            if (isFolder) {
                File outputFolder = new File(outputPath);
                if (!outputFolder.exists() && !outputFolder.mkdirs()) {
                    throw new IOException("Unable to create folder " + outputFolder);
                }
            } else {
                // The parent folder must already exist, from an earlier folder entry or the
                // destination itself, or this constructor throws.
                FileOutputStream outputStream = new FileOutputStream(outputPath);
                int readLength;
                byte[] buf = new byte[1024];
                // ZipInputStream.read returns -1 at the end of the current entry, so only this
                // entry's bytes are copied.
                while ((readLength = zipinputstream.read(buf)) != -1) {
                    outputStream.write(buf, 0, readLength);
                }
                zipinputstream.closeEntry();
                outputStream.close();
            }
        }
    }
}
