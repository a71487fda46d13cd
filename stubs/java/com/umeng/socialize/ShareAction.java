// Stand-in for the Umeng social share SDK 6.x (com.umeng.socialize.ShareAction). No platform app
// can be reached, so share() reports its outcome as the SDK does on return from the platform:
// on the main thread, after dismissing Config.dialog. The outcome is a success unless
// nextOutcome asks for an error or a cancel (it applies to the next share only).
package com.umeng.socialize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class ShareAction {

    public enum Outcome { RESULT, ERROR, CANCEL }

    public static Outcome nextOutcome = Outcome.RESULT;

    private final Activity activity;
    private SHARE_MEDIA platform;
    private UMShareListener callback;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    /** The content reaches no platform here. */
    public ShareAction withTitle(String title) {
        return this;
    }

    public ShareAction withText(String text) {
        return this;
    }

    public ShareAction withTargetUrl(String targetUrl) {
        return this;
    }

    public ShareAction withMedia(UMImage media) {
        return this;
    }

    public void share() {
        final SHARE_MEDIA sharedTo = platform;
        final UMShareListener listener = callback;
        final Outcome outcome = nextOutcome;
        nextOutcome = Outcome.RESULT;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Config.dismissDialog();
                if (listener == null) {
                    return;
                }
                switch (outcome) {
                    case ERROR:
                        listener.onError(sharedTo, new IllegalStateException("share failed"));
                        break;
                    case CANCEL:
                        listener.onCancel(sharedTo);
                        break;
                    default:
                        listener.onResult(sharedTo);
                        break;
                }
            }
        });
    }
}
