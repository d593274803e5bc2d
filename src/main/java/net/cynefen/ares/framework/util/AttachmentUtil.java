package net.cynefen.ares.framework.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;

import net.cynefen.ares.framework.R;

import org.apache.commons.io.FilenameUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * File type icons for attachments, chosen by the file name's extension and drawn into bitmaps
 * that are cached and shared between views.
 */
public class AttachmentUtil {

    private static final float SMALL_ICON_DP = 40f;
    private static final float LARGE_ICON_DP = 56f;

    /** Lower-case extension, without the dot, to its icon. */
    private static final Map<String, Integer> EXTENSION_ICONS = new HashMap<>();

    static {
        put(R.drawable.ai_attachment_tag, "ai");
        put(R.drawable.apk_attachment_tag, "apk");
        put(R.drawable.doc_attachment_tag, "doc", "docx", "wps");
        put(R.drawable.eml_attachment_tag, "eml");
        put(R.drawable.html_attachment_tag, "html", "htm");
        put(R.drawable.mus_attachment_tag, "mp3", "wav", "amr", "m4a", "aac", "flac", "ogg");
        put(R.drawable.pdf_attachment_tag, "pdf");
        put(R.drawable.pic_attachment_tag, "png", "jpg", "jpeg", "gif", "bmp", "webp");
        put(R.drawable.ppt_attachment_tag, "ppt", "pptx");
        put(R.drawable.psd_attachment_tag, "psd");
        put(R.drawable.rar_attachment_tag, "rar", "zip", "7z", "gz", "tar");
        put(R.drawable.swf_attachment_tag, "swf");
        put(R.drawable.txt_attachment_tag, "txt", "log");
        put(R.drawable.video_attachment_tag, "avi", "mp4", "mov", "mkv", "3gp", "rmvb", "wmv", "flv");
        put(R.drawable.xls_attachment_tag, "xls", "xlsx", "csv");
    }

    private static void put(int icon, String... extensions) {
        for (String extension : extensions) {
            EXTENSION_ICONS.put(extension, icon);
        }
    }

    private static volatile AttachmentUtil instance;

    private final Context mContext;
    private final LruCache<String, Bitmap> mIcons = new LruCache<>(32);

    public static AttachmentUtil getInstance(Context context) {
        if (instance == null) {
            synchronized (AttachmentUtil.class) {
                if (instance == null) {
                    instance = new AttachmentUtil(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private AttachmentUtil(Context context) {
        mContext = context;
    }

    /**
     * The icon drawable for the file name's extension (case ignored), or the unknown-type icon.
     */
    private static int getAttachmentIconRes(String fileName) {
        String extension = FilenameUtils.getExtension(fileName);
        Integer icon = extension == null ? null : EXTENSION_ICONS.get(extension.toLowerCase(Locale.US));
        return icon != null ? icon : R.drawable.unknown_attachment_tag;
    }

    /**
     * The icon for the file name as a bitmap, 56dp square when large, 40dp otherwise. The bitmap
     * is shared: callers must not change or recycle it.
     */
    public Bitmap getAttachmentIcon(String fileName, boolean large) {
        int res = getAttachmentIconRes(fileName);
        String key = res + (large ? "L" : "S");
        Bitmap bitmap = mIcons.get(key);
        if (bitmap == null) {
            int size = DensityUtil.dip2px(mContext, large ? LARGE_ICON_DP : SMALL_ICON_DP);
            Drawable drawable = ContextCompat.getDrawable(mContext, res);
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            if (drawable != null) {
                drawable.setBounds(0, 0, size, size);
                drawable.draw(new Canvas(bitmap));
            }
            mIcons.put(key, bitmap);
        }
        return bitmap;
    }
}
