/*
 * Streams a file through MD5 in 8 KB chunks, so even a large APK is never held in memory whole.
 * Any failure, from a missing algorithm to a read error, is logged and gives null, and the stream
 * is closed in finally either way.
 */
package velvilia.plat.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import velvilia.plat.lib.LogUtil;

public final class FileUtil {
	private static final String TAG = LogUtil.makeLogTag(FileUtil.class);

	private FileUtil() {
	}

	/**
	 * The file's MD5 as 32 lower-case hex digits, or null when it cannot be read.
	 */
	public static String getFileMD5(File file) {
		// Null paths, directories and missing files give null before any stream is opened.
		if (file == null || !file.isFile()) {
			return null;
		}
		InputStream in = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : digest.digest()) {
				// The mask passes an int from 0 to 255, so each byte prints as exactly two digits
				// and the 16 digest bytes make 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			LogUtil.LOGE(TAG, e.getMessage(), e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					LogUtil.LOGE(TAG, e.getMessage(), e);
				}
			}
		}
	}
}
