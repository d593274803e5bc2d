/*
 * Estimates the playing time of an AMR file in milliseconds by walking its frames.
 */
package net.cynefen.ares.chat.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class MediaUtil {
    /**
     * Reading starts at offset 6. Bits 3 to 6 of each frame's first byte index the size table, and
     * the position then advances by that size plus one. Each frame counted adds 20 ms.
     */
    public static long getAmrDuration(String filePath) {
        int[] amrRequiredBytes = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};
        RandomAccessFile randomAccessFile = null;
        long duration = -1;
        try {
            File file = new File(filePath);
            randomAccessFile = new RandomAccessFile(file, "rw");
            long length = file.length();
            //起始偏移量
            int pos = 6;
            int frameCount = 0;
            int packedPos = -1;

            byte[] datas = new byte[1]; //PNO：只需要用到一个字节的数据
            while (pos <= length) {
                //定位当前的读取位置
                randomAccessFile.seek(pos);
                // A failed read, such as one exactly at end of file, replaces the starting -1 with
                // (length - 6) / 650. For example, a 38-byte file with one frame whose index is 7
                // reaches position 38, gets 0 here, and returns 20.
                if (randomAccessFile.read(datas, 0, 1) != 1) {
                    duration = length > 0 ? ((length - 6) / 650) : 0;
                    break;
                }
                packedPos = (datas[0] >> 3) & 0x0F;
                pos += amrRequiredBytes[packedPos] + 1;
                frameCount++;
            }

            // 帧数*20
            duration += frameCount * 20;
        } catch (IOException e) {
        } finally {
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException e) {
                }
            }
        }
        return duration;
    }

}
