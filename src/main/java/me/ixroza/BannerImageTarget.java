/*
 * Picasso target that draws one banner's bitmap into its ImageView and shows the default banner
 * drawable while loading and after a failure.
 */
package me.ixroza;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import me.ixroza.util.Ads;

/**
 * 图片异步加载
 */
final class BannerImageTarget implements Target {

	final BannerPagerAdapter adapter;
	final Ads ads;
	final ImageView imageView;

	/**
	 * 图片异步加载
	 * 
	 * @param adapter
	 * @param ads
	 * @param imageView
	 */
	BannerImageTarget(BannerPagerAdapter adapter, Ads ads, ImageView imageView) {
		this.adapter = adapter;
		this.ads = ads;
		this.imageView = imageView;
	}

	@Override
	public final void onBitmapLoaded(Bitmap bitmap,
			Picasso.LoadedFrom loadedFrom) {
		// Type 11 banners are stretched to fill the view; every other type is scaled and cropped
		// around the center.
		if (ads.getType() == 11) {
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		} else {
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		imageView.setImageBitmap(bitmap);
	}

	@Override
	public final void onBitmapFailed(Drawable drawable) {
		// The failure path uses the same drawable and scaling as the placeholder, so a failed page
		// keeps looking like a loading one.
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setImageResource(R.drawable.banner_default);
	}

	@Override
	public final void onPrepareLoad(Drawable drawable) {
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setImageResource(R.drawable.banner_default);
	}
}
