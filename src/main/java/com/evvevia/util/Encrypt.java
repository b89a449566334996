package com.evvevia.util;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM with the SHA-256 of the password as key. The text is Base64 of a random 12-byte IV
 * followed by the cipher text and tag, so decrypt throws on a wrong password or on plain text.
 */
public class Encrypt {
	private static final int IV_LENGTH = 12;
	
	public static String encrypt(String passwd, String text) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		byte[] data = cipher(Cipher.ENCRYPT_MODE, passwd, iv).doFinal(text.getBytes("UTF-8"));
		
		byte[] out = Arrays.copyOf(iv, IV_LENGTH + data.length);
		System.arraycopy(data, 0, out, IV_LENGTH, data.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}
	
	public static String decrypt(String passwd, String text) throws Exception {
		byte[] in = Base64.decode(text, Base64.DEFAULT);
		if (in.length <= IV_LENGTH)
			throw new IllegalArgumentException("not an encrypted text");
		
		byte[] data = cipher(Cipher.DECRYPT_MODE, passwd, Arrays.copyOf(in, IV_LENGTH)).doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
		return new String(data, "UTF-8");
	}
	
	private static Cipher cipher(int mode, String passwd, byte[] iv) throws Exception {
		byte[] key = MessageDigest.getInstance("SHA-256").digest(passwd.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}
}
