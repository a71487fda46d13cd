// Stand-in for html-textview 2.0 (org.sufficientlysecure.htmltextview.HtmlTextView), which no
// registry serves: a TextView that shows HTML through Html.fromHtml with clickable links.
package org.sufficientlysecure.htmltextview;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

public class HtmlTextView extends TextView {

    public HtmlTextView(Context context) {
        super(context);
    }

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HtmlTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setHtml(String html, Html.ImageGetter imageGetter) {
        setText(Html.fromHtml(html, imageGetter, null));
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    /** Older form of setHtml: remote images are fetched with an HtmlHttpImageGetter. */
    @Deprecated
    public void setHtmlFromString(String html, DeprecatedImageGetter imageGetter) {
        setHtml(html, new HtmlHttpImageGetter(this));
    }

    @Deprecated
    public interface DeprecatedImageGetter {
    }

    @Deprecated
    public static class RemoteImageGetter implements DeprecatedImageGetter {
        public RemoteImageGetter() {
        }
    }
}
