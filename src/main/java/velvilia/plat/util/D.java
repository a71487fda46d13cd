/*
 * Holds one process-wide cipher object that is built lazily under the class lock. Because the key
 * depends only on the package name, text sealed in one process opens in any other process of the
 * same app. encrypt and decrypt both wrap every failure in an IllegalStateException, so callers
 * get an unchecked exception and never a null.
 */
package velvilia.plat.util;

import android.content.Context;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Seals the package-event JSON that AppStatusReceiver hands to AppStatusService in an intent
 * extra: AES/CBC with a key derived from the package name, a random IV in front, Base64 text.
 */
public class D {
	private static D instance;

	private final SecretKeySpec key;
	private final SecureRandom random = new SecureRandom();

	private D(Context context) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		// MD5 gives 16 bytes, so the key is AES-128.
		key = new SecretKeySpec(md5.digest(context.getPackageName().getBytes("UTF-8")), "AES");
	}

	/**
	 * If construction throws, instance stays null, so the next call tries again.
	 */
	public static synchronized D dd(Context context) {
		if (instance == null) {
			try {
				instance = new D(context.getApplicationContext());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return instance;
	}

	public String encrypt(String plainText) {
		try {
			byte[] iv = new byte[16];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			byte[] body = cipher.doFinal(plainText.getBytes("UTF-8"));
			// Layout example: a 10-byte plaintext pads to one 16-byte block, so the output is 16
			// IV bytes plus 16 cipher bytes, 32 bytes in all, before Base64.
			byte[] out = new byte[iv.length + body.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(body, 0, out, iv.length, body.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public String decrypt(String sealed) {
		try {
			byte[] in = Base64.decode(sealed, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The first 16 decoded bytes are the IV; input shorter than that, or with a wrong key
			// or bad padding, throws here or at doFinal.
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, 16));
			return new String(cipher.doFinal(in, 16, in.length - 16), "UTF-8");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
