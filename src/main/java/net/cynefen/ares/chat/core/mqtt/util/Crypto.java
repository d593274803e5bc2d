/*
 * Computes an HMAC-SHA1 digest of a string under a string key, with both turned into UTF-8 bytes,
 * and returns the raw 20-byte MAC; lookup, encoding and key errors reach the caller as the
 * declared Exception.
 */
package net.cynefen.ares.chat.core.mqtt.util;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
	
	private static final String ENCODING = "UTF-8";
	// 采用sha1的hmac算法计算信息的摘要
	private static final String MAC_NAME = "HmacSHA1"; 
		
    public static byte[] createHmac(String data,String key) throws Exception {
    
    	byte[] keyBytes = key.getBytes(ENCODING);
		SecretKeySpec secretKey = new SecretKeySpec(keyBytes, MAC_NAME);
		Mac mac = Mac.getInstance(MAC_NAME);
		mac.init(secretKey);
		
		return mac.doFinal(data.getBytes(ENCODING));

    }

}
