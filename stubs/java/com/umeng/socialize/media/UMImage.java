// Stand-in for the Umeng social share SDK 6.x (com.umeng.socialize.media): an image to share,
// given by its address. No platform is reached, so nothing reads it.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
    public UMImage(Context context, String url) {
    }
}
