/*
 * Maps attachment file names to icon resources and estimates Base64 sizes for attachments. Icons
 * are chosen by matching the lower-cased name's ending against a fixed suffix table, falling back
 * to a generic icon. The size helpers convert between raw and encoded sizes, counting two
 * line-break bytes after every 72 encoded characters.
 */
package net.cynefen.ares.mail.util;

import java.util.HashMap;
import java.util.Map;

import net.cynefen.ares.mail.R;

import org.apache.commons.lang3.StringUtils;

public class AttachmentUtil {

    /** 所有已知的附件文件类型（后缀）及其显示的icon */
    public static Map<String, Integer> suffixIconMap = new HashMap<String, Integer>();
    static {
        // Keys carry no dot, and several suffixes share one icon, e.g. doc and docx.
        suffixIconMap.put("ai", R.drawable.ai_attachment_tag);
        suffixIconMap.put("apk", R.drawable.apk_attachment_tag);
        suffixIconMap.put("doc", R.drawable.doc_attachment_tag);
        suffixIconMap.put("docx", R.drawable.doc_attachment_tag);
        suffixIconMap.put("eml", R.drawable.eml_attachment_tag);
        suffixIconMap.put("html", R.drawable.html_attachment_tag);
        suffixIconMap.put("mp3", R.drawable.mus_attachment_tag);
        suffixIconMap.put("pdf", R.drawable.pdf_attachment_tag);
        suffixIconMap.put("png", R.drawable.pic_attachment_tag);
        suffixIconMap.put("jpg", R.drawable.pic_attachment_tag);
        suffixIconMap.put("ppt", R.drawable.ppt_attachment_tag);
        suffixIconMap.put("psd", R.drawable.psd_attachment_tag);
        suffixIconMap.put("rar", R.drawable.rar_attachment_tag);
        suffixIconMap.put("zip", R.drawable.rar_attachment_tag);
        suffixIconMap.put("swf", R.drawable.swf_attachment_tag);
        suffixIconMap.put("txt", R.drawable.txt_attachment_tag);
        suffixIconMap.put("avi", R.drawable.video_attachment_tag);
        suffixIconMap.put("mp4", R.drawable.video_attachment_tag);
        suffixIconMap.put("xls", R.drawable.xls_attachment_tag);
        suffixIconMap.put("xlsx", R.drawable.xls_attachment_tag);
    }

    /** 未知的附件文件类型显示的图标 */
    public static int unknownFileIcon = R.drawable.unknown_attachment_tag;

    public static String[] imageTypeSuffix = new String[] { "png", "jpg" };

    /**
     * Matches case-sensitively and without a dot, so a.png gives true while a.PNG gives false.
     */
    public static boolean isImage(String fileName) {
        for (String imageSuffix : imageTypeSuffix) {
            if (fileName.endsWith(imageSuffix)) {
                return true;
            }
        }
        return false;
    }

    /** 根据文件名，获取相应的图标 */
    public static int getFileIconResIdByName(String fileName) {
        // Null or empty names get the unknown icon instead of failing in toLowerCase.
        if (StringUtils.isEmpty(fileName)) {
            return unknownFileIcon;
        }
        // Lower-casing here makes icon matching case-insensitive, unlike isImage.
        String fn = fileName.toLowerCase(); // 全部转为小写字母
        // The first key the name ends with wins; a.docx matches only docx, because it does not end
        // with doc.
        for (String ext : suffixIconMap.keySet()) {
            if (!fn.endsWith(ext)) {
                continue;
            }
            return suffixIconMap.get(ext);
        }
        return unknownFileIcon;
    }

    /**
     * 原始字节大小转化为base64编码后大小
     *
     * @return base64编码后大小（含每72字符的换行符）
     */
    public static long getEncodeBase64Size(long srcSize) {
        // Rounds up to a whole 3-byte group, since Base64 pads the last group; e.g. 100 leaves
        // remainder 1 and becomes 102.
        int c = (int) (srcSize % 3);
        if (c != 0) {
            srcSize += 3 - c;
        }
        srcSize = 4 * (srcSize / 3);
        // Each full 72-character line adds two line-break bytes: 102 bytes give 4 * 34 = 136
        // characters, 136 / 72 = 1 line, total 138.
        return srcSize + (srcSize / 72) * 2;
    }

    /**
     * base64编码后大小转化为原始字节大小
     *
     * @param encodeSize
     *            base64编码后大小 计算base64解码后的大小
     */
    public static long getDecodeBase64Size(long encodeSize) {
        // Every 74 encoded bytes (72 characters plus two line-break bytes) lose 2; e.g. 138 minus
        // 2 gives 136, then 3 * 136 / 4 = 102, which still includes the padded bytes.
        encodeSize = (encodeSize - (encodeSize / 74 * 2));
        encodeSize = 3 * encodeSize / 4;
        return encodeSize;
    }
}
