/*
 * Builds a spread ad view under Robolectric from an ad with a title, subtitle and text, then
 * checks the rendered tree. It checks the action button's label, that a view with a fixed id
 * exists, that all three texts appear somewhere, and that the ad width held by the apply object
 * matches a view's layout width. The texts helper walks the whole tree, so the test does not
 * depend on which view holds each text.
 */
package com.jalnotra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnotra.obj.AdsBean;
import com.jalnotra.obj.ApplyAdBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubserver.AppTestRunner;

/** The full-screen spread ad, shown in an activity with the mixed card of an ad's texts. */
@RunWith(AppTestRunner.class)
public class SpreadViewTest {

    @Test
    public void theMixedCardShowsTheAdsTextsAndSizesTheAd() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdsBean ad = new AdsBean();
        ad.setAdTitle("米赚红包");
        ad.setAdSubTitle("每天领大米");
        ad.setAdText("下载即送100大米");
        ad.setAdAct(2);
        ApplyAdBean apply = new ApplyAdBean();
        RelativeLayout container = new RelativeLayout(activity);
        SpreadView spread = new SpreadView(activity);
        spread.setAdData(ad, apply, null);
        spread.initView(container, activity, 2, 480, 800, 0, false, 2, null, "", null, null);
        activity.setContentView(container);

        assertEquals("免费下载", ((Button) container.findViewById(20005)).getText().toString());
        assertNotNull(container.findViewById(70010));
        String texts = texts(container);
        assertEquals(true, texts.contains("米赚红包") && texts.contains("每天领大米") && texts.contains("下载即送100大米"));
        // ApplyAdBean starts empty here, so this compares whatever ad width it holds after setup
        // with the layout width of the view with id 20001.
        assertEquals(container.findViewById(20001).getLayoutParams().width, apply.getAdWidth());
    }

    private static String texts(android.view.View v) {
        // Depth first: each TextView adds its text and a newline, then its children follow in
        // order. A Button is a TextView, so its label is included too.
        StringBuilder sb = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            sb.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }
}
