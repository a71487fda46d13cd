/*
 * Mutable holder for a decoded bitmap, its sample size, dimensions and path.
 */
package velvilia.plat.util;

import android.graphics.Bitmap;

public final class DecodedImage {
	public Bitmap bitmap;

	public int inSampleSize;

	public int outHeight;

	public int outWidth;

	public String filePath;
}
