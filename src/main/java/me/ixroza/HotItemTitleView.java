/*
 * Builds a white, clickable title row from a layout resource, with a title text and a "more" view
 * whose clicks go to an optional ShowMoreListener. Each new instance paints its decoration view
 * with the next of three colors from a static rotation that all instances share.
 */
package me.ixroza;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public final class HotItemTitleView extends RelativeLayout{
    private TextView titleText;

    private ShowMoreListener moreListener;
    @SuppressWarnings("deprecation")
    private View moreView;
    /**
     * Static and never reset, so an instance's decoration color depends on how many title views
     * were built before it, in this process, across all screens.
     */
    private static int colorIndex = 0;
    private static int[] colors = {Color.parseColor("#ff8a8a"), Color.parseColor("#ffdb4c"), Color.parseColor("#93d44d")};
    public HotItemTitleView(Context context, int margin) {
        super(context);
        final View layout = View.inflate(context, R.layout.hot_item_title, this);
        titleText = (TextView) layout.findViewById(R.id.title_text);

        moreView = (View)layout.findViewById(R.id.more);
        layout.findViewById(R.id.dec).setBackgroundColor(colors[colorIndex]);
        // Modulo 3 matches the length of colors, so the index runs 0, 1, 2, 0 and the fourth
        // instance reuses the first color.
        colorIndex = (colorIndex + 1) % 3;
        //set padding
        titleText.setPadding(margin, 0, 0, 0);
        moreView.setPadding(0, 0, margin, 0);
        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The listener may arrive after construction or never, so taps are ignored until
                // addShowMoreClickListener supplies one.
                if (moreListener != null)
                    moreListener.showMore();
            }
        });
        setBackgroundColor(Color.WHITE);
        setClickable(true);
    }
    public final void setTitle(String title) {
        if (title != null)
            titleText.setText(title);
    }
    public final void showMoreUI() {
    }
    public final void hideMoreUI() {
        // Also turning off clickability keeps the hidden view from handling clicks.
        moreView.setVisibility(View.GONE);
        moreView.setClickable(false);
    }
    public interface ShowMoreListener {
        void showMore();
    }
    public final void addShowMoreClickListener(ShowMoreListener listener) {
        this.moreListener = listener;
    }
}
