/*
 * Parses vCard text into contacts and converts quoted-printable text. importVCFContact1 reads
 * logical lines through nextLine, which skips blank lines and joins soft breaks and folded
 * continuation lines, collects them into a map from property name (with its parameters) to value,
 * and builds a UserEntity from that map. analysisLineContent is a per-line alternative that sets
 * entity fields by property prefix. qpDecoding and qpEncodeing convert between text and
 * quoted-printable form over UTF-8 bytes.
 */
package com.net.eyou.contactdata.cloudcontact.util;

import android.util.Log;

import com.google.gson.Gson;
import com.net.eyou.contactdata.model.UserEntity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Android 解析vcf格式的联系人</br>
 *
 */
public class ImportVCFTest {


    //解析vcf文件
    public static UserEntity importVCFContact1(InputStream fis) {
        // Stays null, and is returned as null, if reading or building the entity throws.
        UserEntity userEntity = null;
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            Map<String, String> map = new HashMap<String, String>();
            String line = null;
            while (null != (line = nextLine(br))) {
                Log.e("importVCFContact1----- ", line);
                // Splits on the first colon only, so a value that contains a colon is kept whole.
                String[] keyValue = line.split(":", 2);
                // A later line with the same key replaces the earlier one. A line without a colon
                // gives a one-element array and is stored with the placeholder value.
                map.put(keyValue[0], keyValue.length < 2 ? "待完善" : keyValue[1]);
            }
            // Built even from an empty map when the stream holds no non-blank lines.
            userEntity = new UserEntity(map);
            Log.e("importVCFContact1-----", "--------------------------------");
            Gson gson = new Gson();
            System.out.println(gson.toJson(map));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userEntity;
    }

    //解析vcf中的一行内容，并将结果写入联系人
    private static void analysisLineContent(String lineContent, UserEntity contacts) {
        // Prefixes are tested on the trimmed line, and the value is the piece after the first
        // occurrence of the marker.
        if (lineContent.trim().startsWith("FN:")) {
            String[] personName = lineContent.split("FN:");
            if (personName.length < 2) {
                return;
            }
            // Only the part before the first ';' is kept, e.g. "FN:Li;Wei" sets Rn to "Li".
            contacts.setRn(personName[1].split(";")[0]);
        } else if (lineContent.trim().startsWith("TEL;")) {
            String[] mobile = lineContent.split("CELL:");
            if (mobile.length < 2) {
                return;
            }
            contacts.setMobile(mobile[1]);
        } else if (lineContent.trim().startsWith("EMAIL;TYPE=PREF:")) {
            String[] email = lineContent.split("EMAIL;TYPE=PREF:");
            if (email.length < 2) {
                return;
            }
            // The email value is quoted-printable decoded before it is stored.
            contacts.setEmail(qpDecoding(email[1].trim()));
        } else if (lineContent.trim().startsWith("TEL;TYPE=WORK:")) {
            String[] tel_work = lineContent.split("TEL;TYPE=WORK:");
            if (tel_work.length < 2) {
                return;
            }
            contacts.setTel_work(tel_work[1]);
        } else if (lineContent.trim().startsWith("TEL;TYPE=FAX,WORK:")) {
            String[] fax_work = lineContent.split("TEL;TYPE=FAX,WORK:");
            if (fax_work.length < 2) {
                return;
            }
            contacts.setFax_work(fax_work[1]);
        } else if (lineContent.trim().startsWith("OGR:")) {
            String[] org_name = lineContent.split("OGR:");
            if (org_name.length < 2) {
                return;
            }
            contacts.setOrg_name(org_name[1]);
        } else if (lineContent.trim().startsWith("X-DEPARTMENT:")) {
            String[] role = lineContent.split("X-DEPARTMENT:");
            if (role.length < 2) {
                return;
            }
            // The X-DEPARTMENT value is stored in the Role field.
            contacts.setRole(role[1]);
        } else if (lineContent.trim().startsWith("X-STAFFID:")) {
            String[] work_num = lineContent.split("X-STAFFID:");
            if (work_num.length < 2) {
                return;
            }
            contacts.setWork_num(work_num[1]);
        }
    }

    /**
     * 返回从BufferedReader中读出的下一行非空内容。<br/>
     * 以“=”结尾的行与其后一行拼接；若下一行以空格或制表符开头，则作为续行附加到本行尾部。<br/>
     */
    public static String nextLine(BufferedReader br) throws IOException {
        String line = null;
        do {
            line = br.readLine();
            if (line == null) return null;
        }
        while (line.length() == 0);
        // 以“=”结尾的QP软换行与下一行拼接
        while (line.endsWith("=")) {
            line = line.substring(0, line.length() - 1) + br.readLine();
        }

            // mark lets the reader peek at the next line; reset rewinds so a line that is not a
            // continuation is read again by the next call, and the 1000 limit bounds how many
            // characters may be read before that reset.
            br.mark(1000);
            String nextLine = br.readLine();
            while (nextLine != null &&
                    nextLine.length() > 0 &&
                    (nextLine.charAt(0) == ' ' || nextLine.charAt(0) == '\t')) {
                // Each continuation line is joined, with its single leading space or tab
                // removed.
                line += nextLine.substring(1);
                br.mark(1000);
                nextLine = br.readLine();
            }
            br.reset();
            return line.trim();
        }



   /**
    * Returns "" for null or on any exception; each "=XX" pair becomes one byte and the bytes are
    * read as UTF-8, e.g. "caf=C3=A9" gives "café".
    */
   public  static  String qpDecoding(String str) {  
        if (str == null) {
            return "";
        }  
  
        try {  
            // Removes soft line breaks, written as "=" at the end of a line followed by a newline.
            str = str.replaceAll("=\n", "");  
            byte[] bytes = str.getBytes("US-ASCII");  
            for (int i = 0; i < bytes.length; i++) {  
                byte b = bytes[i];  
                // "_" is kept as is, as in RFC 2045 quoted-printable.
                if (b == '_') {  
                    bytes[i] = b;  
                } else {  
                    bytes[i] = b;  
                }  
            }  
  
            if (bytes == null) {  
                return "";  
            }  
  
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();  
            int i = 0;  
            while (i < bytes.length) {  
                byte b = bytes[i];  
                boolean encode = b == '=';  
                if (encode) {  
                    i++;  
                    int u;  
                    // A pair that is not valid hex is dropped; an "=" too close to the end reads
                    // past the array, which is caught and printed, and decoding goes on with what
                    // is already buffered.
                    try {  
                        u = Character.digit((char) bytes[i], 16);  
                        i++;  
                        int l = Character.digit((char) bytes[i], 16);  
                        if (u != -1 && l != -1) {  
                            buffer.write((char) ((u << 4) + l));  
                        }  
                    } catch (ArrayIndexOutOfBoundsException e) {  
                        e.printStackTrace();  
                    }  
                } else {  
                    buffer.write(b);  
                }  
                // Moves past the plain byte, or past the second hex digit of a pair.
                i++;  
            }  
            return new String(buffer.toByteArray(), "UTF-8");  
        } catch (Exception e) {  
            e.printStackTrace();  
        }  
        return "";  
    }

    /**
     * Printable ASCII from '!' to '~' is copied as is, '=' becomes "=3D", newlines are kept, and
     * every other character becomes its UTF-8 bytes as uppercase "=XX" groups, e.g. "中" gives
     * "=E4=B8=AD".
     */
    public static String qpEncodeing(String str) {
        char[] codeStr = str.toCharArray();
        StringBuffer sb = new StringBuffer();//存放结果
        for (int i = 0; i < codeStr.length; i++) {
            if (codeStr[i] >= 33 && codeStr[i] <= 126 && codeStr[i] != '=' && codeStr[i] != '\n') {
                sb.append(codeStr[i]);
            } else if (codeStr[i] == '=') {
                sb.append("=3D");
            } else if (codeStr[i] == '\n') {
                sb.append("\n");
            } else {
                StringBuffer tempsb = new StringBuffer().append(codeStr[i]);
                // A surrogate pair is encoded together, so a character outside the basic plane
                // yields its four UTF-8 bytes.
                if (Character.isHighSurrogate(codeStr[i]) && i + 1 < codeStr.length) {
                    tempsb.append(codeStr[++i]);
                }
                String tempstr = tempsb.toString();
                byte[] btr = null;
                try {
                    btr = tempstr.getBytes("utf-8");

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();

                }
                // Every UTF-8 byte of the character is written out, including for spaces.
                if (btr.length > 0) {
                    for (int j = 0; j < btr.length; j++) {
                        // The high bits are set, so toHexString gives 8 digits; characters 6 and 7
                        // are the low byte, e.g. "ffffffe4" gives "E4".
                        String hexstr = String.valueOf(Integer.toHexString(btr[j] | 0xFFFFFF00));
                        char ch1 = hexstr.charAt(6);
                        char ch2 = hexstr.charAt(7);

                        // Codes 97 to 122 are 'a' to 'z'; subtracting 32 makes the hex digit
                        // uppercase.
                        ch1 = ch1 >= 97 && ch1 <= 122 ? (char) (ch1 - 32) : ch1;
                        ch2 = ch2 >= 97 && ch2 <= 122 ? (char) (ch2 - 32) : ch2;

                        sb.append("=" + ch1 + ch2);
                    }
                }
            }
        }
        return sb.toString();

    }

}
