package com.calrinex.security;

import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 端末に保存する値をAESで暗号化します。鍵はSDKの秘密と引数のキーから作ります。
 * 暗号文はBase64の文字列(先頭16バイトがIV)です。
 */
public final class AESCipher {
	private static final String SECRET = "com.calrinex.localdb";

	private AESCipher() {
	}

	public static String encrypt(String key, String text) {
		try {
			return encrypt(key, text.getBytes("UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public static String encrypt(String key, byte[] data) {
		try {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
			byte[] enc = cipher.doFinal(data);
			byte[] all = new byte[iv.length + enc.length];
			System.arraycopy(iv, 0, all, 0, iv.length);
			System.arraycopy(enc, 0, all, iv.length, enc.length);
			return Base64.encodeToString(all, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** 復号できないときはnullを返します。 */
	public static String decrypt(String key, String encrypted) {
		byte[] data = decryptBytes(key, encrypted);
		try {
			return data == null ? null : new String(data, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/** 復号できないときはnullを返します。 */
	public static byte[] decryptBytes(String key, String encrypted) {
		try {
			byte[] all = Base64.decode(encrypted, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(all, 0, 16));
			return cipher.doFinal(all, 16, all.length - 16);
		} catch (Exception e) {
			Log.d("Calrinex", "AESCipher.decrypt failed: " + e);
			return null;
		}
	}

	private static SecretKeySpec secretKey(String key) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest((SECRET + key).getBytes("UTF-8"));
		return new SecretKeySpec(digest, 0, 16, "AES");
	}
}
