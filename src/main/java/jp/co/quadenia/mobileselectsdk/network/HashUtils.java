/*
 * Hashes a non-empty string with SHA-256 over its default-charset bytes and returns 64 lowercase
 * hex characters. equalsEncrypted compares that hash with a given string.
 */
package jp.co.quadenia.mobileselectsdk.network;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * HashUtils
 */
public class HashUtils {
	/**
	 * encrypt
	 *
	 * @param src
	 * @return
	 */
	public static String encrypt(String src) {
		if(!(src instanceof String)){
			return null;
		}
		String result = null;

		if (src.length() <= 0){
			return null;
		}
		try {
			// SHAインスタンスを取得
			MessageDigest md = MessageDigest.getInstance("SHA-256");

			// SHA変換
			md.update(src.getBytes());

			// バイト配列からHexに変換
			StringBuffer sb = new StringBuffer();
			byte [] b = md.digest();
			for (int i=0; i<b.length; i++) {
				// Masking with 0xff maps a negative byte into 0-255; a single digit such as "a" is
				// padded to "0a" below.
				String s = Integer.toHexString(b[i] & 0xff);
				if (s.length() == 1) {
					sb.append('0');
				}
				sb.append(s);
			}
			result = sb.toString();

		} catch (NoSuchAlgorithmException e) {
			Logger.printStackTrace(e);
		}
		return result;
	}
	/**
	 * equalsEncrypted
	 *
	 * @param src
	 * @param dst
	 * @return
	 */
	public static boolean equalsEncrypted(String src, String dst){
		String srcHash = HashUtils.encrypt(src);
		if(!(srcHash instanceof String)){
			return false;
		}
		// dst is compared as given, so it must already be the lowercase hex form.
		return dst.equals(srcHash);
	}
}
