package it.solvenor.madcommercemobile;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of short texts (the remembered password) with a key string.
 * AES/CBC with a 256 bit key taken from SHA-256 of the key string. The output is Base64 (no
 * line breaks) of a random 16 byte IV followed by the cipher text, so it is safe to keep in the
 * preferences.
 */
public class MadCrypto {
	
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	
	public static String encrypt(String key, String cleartext) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, keySpec(key), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal((cleartext == null ? "" : cleartext).getBytes("UTF-8"));
		
		byte[] out = new byte[IV_LENGTH + encrypted.length];
		System.arraycopy(iv, 0, out, 0, IV_LENGTH);
		System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}
	
	/**
	 * A null or empty value gives "" (no password stored). A value that was not made by
	 * encrypt with the same key throws.
	 */
	public static String decrypt(String key, String ciphertext) throws Exception {
		if (ciphertext == null || ciphertext.length() == 0) return "";
		byte[] in = Base64.decode(ciphertext, Base64.NO_WRAP);
		if (in.length <= IV_LENGTH) throw new IllegalArgumentException("encrypted text too short");
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, keySpec(key), new IvParameterSpec(in, 0, IV_LENGTH));
		byte[] decrypted = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
		return new String(decrypted, "UTF-8");
	}
	
	private static SecretKeySpec keySpec(String key) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		byte[] hash = digest.digest((key == null ? "" : key).getBytes("UTF-8"));
		return new SecretKeySpec(hash, "AES");
	}
}
