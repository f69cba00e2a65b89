/*
 * Encrypts and decrypts a card number string with AES, turning a text key into a 16-byte key and
 * carrying the ciphertext as Base64 text, so decrypting with the same key reverses encryption.
 */
package com.mivetix.iride.helper;

import android.util.Base64;

import java.security.Key;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CardEncryption {
	
	private static final String ENCRYPTED_ALGORITHM = "AES";
	private static final String CHAR_SET = "UTF-8";
	
	public static String encryptCardNumber(String number, String inputKey) throws Exception {
		Cipher cipher = Cipher.getInstance(ENCRYPTED_ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, generateKey(inputKey));
		byte[] encrypted = cipher.doFinal(number.getBytes(CHAR_SET));
		return Base64.encodeToString(encrypted, Base64.DEFAULT);
	}
	
	public static String decryptCardNumber(String encryptedText, String inputKey) throws Exception {
		Cipher cipher = Cipher.getInstance(ENCRYPTED_ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, generateKey(inputKey));
		byte[] decodedBytes = cipher.doFinal(Base64.decode(encryptedText, Base64.DEFAULT));
		return new String(decodedBytes, CHAR_SET);
	}
	
	private static Key generateKey(String value) throws Exception {
		byte[] valueBytes = value.getBytes(CHAR_SET);
		// Forces the key to 16 bytes: a 20-byte UTF-8 key keeps its first 16 bytes, and a 10-byte
		// key gets six zero bytes appended.
		byte[] trimmedValueBytes = Arrays.copyOf(valueBytes, 16);
		return new SecretKeySpec(trimmedValueBytes, ENCRYPTED_ALGORITHM);
	}
}
