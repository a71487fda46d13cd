// Stand-in for the helpers of the AdView ad SDK that the app carries renamed under com.jalnotra
// (com.jalnotra.util.AdViewUtils): screen density and size, and a colour drawable.
package com.jalnotra.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

public class AdViewUtils {

    public static double getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Screen width and height in pixels, width first. The flag asks for the full-screen size; the
     * whole display is measured either way.
     */
    public static int[] getWidthAndHeight(Context context, boolean fullScreen) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[] { dm.widthPixels, dm.heightPixels };
    }

    public static Drawable getColorDrawable(Context context, String color) {
        return new ColorDrawable(Color.parseColor(color));
    }
}
