/*
 * Encrypts and decrypts strings with AES, turning a caller's seed string into a 128-bit key
 * instead of taking key bytes directly. Both methods rebuild the key the same way: they seed a
 * SecureRandom with the seed's bytes, let a KeyGenerator draw the key from it and build a Cipher
 * from the default AES transformation. Encryption emits Base64 text and decryption expects that
 * same text, so a round trip works only when both sides derive identical key bytes from the same
 * seed.
 */
package net.cynefen.ares.framework.util;

import android.os.Build;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import net.cynefen.ares.framework.crypto.SecureRandomImpl;

public class AESUtil {
    /**
     * AES加密
     *
     * @param content 待加密内容
     * @param ivParam 生成密钥的种子
     * @return 加密后的Base64字符串，失败时为null
     */
    public static String encrypt(String content, String ivParam) {
        // Null, empty and whitespace-only input is returned unchanged without being encrypted, so
        // a blank value passes straight through.
        if (content == null || "".equals(content.trim())) {
            return content;
        }
        String encrypt = null;
        try {
            KeyGenerator kgen = KeyGenerator.getInstance("AES");
            SecureRandom secureRandom;
            // The generator branch depends on API level, and the key comes from this generator's
            // output. The same seed must therefore go through the same branch in both encrypt and
            // decrypt for decryption to succeed.
            if (Build.VERSION.SDK_INT >= 17) {
                secureRandom = new SecureRandomImpl();
            } else {
                secureRandom = SecureRandom.getInstance("SHA1PRNG");
            }
            // getBytes() here uses the platform default charset, whereas the content is encoded as
            // UTF-8. A null seed throws NullPointerException, which none of the catch blocks
            // handle.
            secureRandom.setSeed(ivParam.getBytes());
            // A 128-bit size gives a 16-byte key.
            kgen.init(128, secureRandom);
            SecretKey secretKey = kgen.generateKey();
            byte[] enCodeFormat = secretKey.getEncoded();
            SecretKeySpec key = new SecretKeySpec(enCodeFormat, "AES");
            Cipher cipher = Cipher.getInstance("AES");// 创建密码器
            byte[] byteContent = content.getBytes("utf-8");
            cipher.init(Cipher.ENCRYPT_MODE, key);// 初始化为加密模式的密码器
            byte[] result = cipher.doFinal(byteContent);// 加密
            // Base64.DEFAULT inserts line breaks into longer output and ends it with a newline;
            // decrypt() accepts this because it decodes with the same flag.
            encrypt = Base64.encodeToString(result, Base64.DEFAULT); //转化为字符串回传
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        // Stays null if any caught exception occurred, so callers must treat null as failure.
        return encrypt;
    }

    /**
     * aes解密
     *
     * @param content 待解密内容
     * @param ivParam 生成密钥的种子
     * @return 解密后 字符串，失败时为null
     */
    public static String decrypt(String content, String ivParam) {
        // 判断内容是否为空
        if (content == null || "".equals(content.trim())) {
            return content;
        }
        String decrypt = null;
        try {
            // 1.构造密钥生成器，指定为AES算法,不区分大小写  
            KeyGenerator kgen = KeyGenerator.getInstance("AES");
            // 2.根据ivParam初始化密钥生成器  
            // 生成一个128位的随机源,根据传入的字节数组  
            SecureRandom secureRandom;
            if (Build.VERSION.SDK_INT >= 17) {
                secureRandom = new SecureRandomImpl();
            } else {
                secureRandom = SecureRandom.getInstance("SHA1PRNG");
            }
            // This must match the seeding in encrypt() exactly, including the default-charset
            // getBytes(), or a different key is derived.
            secureRandom.setSeed(ivParam.getBytes());
            kgen.init(128, secureRandom);
            // 3.产生原始对称密钥  
            SecretKey secretKey = kgen.generateKey();
            byte[] raw = secretKey.getEncoded();
            // 4.获得AES对称密钥  
            SecretKeySpec key = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, key); //初始化为解密模式的密码器   
            // Input that is not valid Base64 makes Base64.decode throw IllegalArgumentException,
            // which none of the catch blocks handle.
            byte[] result = cipher.doFinal(Base64.decode(content, Base64.DEFAULT));
            decrypt = new String(result, "utf-8");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Null on any caught failure, such as a padding error from a wrong key.
        return decrypt;
    }
}
