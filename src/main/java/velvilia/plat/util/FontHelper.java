/*
 * Enum singleton that lazily loads one bundled typeface and applies it to text views.
 */
package velvilia.plat.util;

import android.graphics.Typeface;
import android.widget.TextView;

/**
 * 字体帮助类
 */
public enum FontHelper {
	TYPEFACE;

	private static Typeface impactTypeface;

	/** 给 TextView 设置字体 */
	public final void setImpactTypeface(TextView textView) {
		// Created once from the first view's assets, then cached statically for every later call.
		if (impactTypeface == null) {
			impactTypeface = Typeface.createFromAsset(textView.getContext()
					.getAssets(), "velvilia_Impact.ttf");
		}
		textView.setTypeface(impactTypeface);
	}
}
