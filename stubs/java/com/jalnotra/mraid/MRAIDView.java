// Stand-in for the MRAID ad container of the AdView ad SDK that the app carries renamed under
// com.jalnotra (com.jalnotra.mraid.MRAIDView): a layout holding the WebView the creative would
// be shown in. No creative is fetched here, so the WebView stays blank.
package com.jalnotra.mraid;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.jalnotra.mraid.interfaces.MRAIDNativeFeatureListener;
import com.jalnotra.mraid.interfaces.MRAIDViewListener;

public class MRAIDView extends RelativeLayout {

    private final WebView mraidWebView;

    public MRAIDView(Context context, MRAIDNativeFeatureListener nativeFeatureListener,
                     MRAIDViewListener listener, boolean isInterstitial) {
        super(context);
        mraidWebView = new WebView(context);
        addView(mraidWebView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public WebView getMraidWebView() {
        return mraidWebView;
    }
}
