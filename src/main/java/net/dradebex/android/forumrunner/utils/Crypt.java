package net.dradebex.android.forumrunner.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES of short texts (the stored passwords): the key is the first 16 bytes of
 * the SHA-256 of the key string, a random IV goes in front of the ciphertext,
 * and the whole is Base64 text. The key string is this install's own.
 */
public class Crypt {
	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	public static String encrypt(String key, String text) throws Exception {
		// A fresh IV each call, so the same text encrypts differently every time.
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);

		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, makeKey(key), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));

		byte[] out = new byte[iv.length + encrypted.length];
		System.arraycopy(iv, 0, out, 0, iv.length);
		System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	public static String decrypt(String key, String text) throws Exception {
		byte[] data = Base64.decode(text, Base64.NO_WRAP);
		// IV plus at least one 16-byte block. PKCS5 padding never yields less, so anything under
		// 32 bytes cannot be valid.
		if (data.length < IV_LENGTH * 2) {
			throw new IllegalArgumentException("Not an encrypted text");
		}

		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.DECRYPT_MODE, makeKey(key), new IvParameterSpec(data, 0, IV_LENGTH));
		// A wrong key or altered data usually fails the padding check and throws.
		return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), "UTF-8");
	}

	/**
	 * This install's own key string: made at random the first time and kept in the app's private preferences.
	 */
	public static synchronized String installKey(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("crypt", Context.MODE_PRIVATE);
		String key = prefs.getString("key", null);
		if (key == null) {
			byte[] random = new byte[32];
			new SecureRandom().nextBytes(random);
			key = Base64.encodeToString(random, Base64.NO_WRAP);
			// synchronized, so two first calls cannot make two keys. Losing this preference makes
			// every stored text undecryptable.
			prefs.edit().putString("key", key).commit();
		}
		return key;
	}

	private static SecretKeySpec makeKey(String key) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
		// 16 of the 32 digest bytes, so AES-128.
		return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
	}
}
