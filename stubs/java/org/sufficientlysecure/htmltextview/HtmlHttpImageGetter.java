// Stand-in for html-textview 2.0 (org.sufficientlysecure.htmltextview.HtmlHttpImageGetter): the
// image getter for <img> tags. The real one returns a placeholder and fills it over HTTP; no
// image server is reachable here, so the placeholder stays empty.
package org.sufficientlysecure.htmltextview;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

public class HtmlHttpImageGetter implements Html.ImageGetter {

    public HtmlHttpImageGetter(TextView textView) {
    }

    @Override
    public Drawable getDrawable(String source) {
        Drawable placeholder = new ColorDrawable(Color.TRANSPARENT);
        placeholder.setBounds(0, 0, 0, 0);
        return placeholder;
    }
}
