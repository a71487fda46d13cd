/*
 * Builds a white, clickable section header with a title, a more control and a decoration strip.
 * The strip's color cycles through three colors shared by all instances. Clicks on the more
 * control go to the single ShowMoreListener.
 */
package me.ixroza;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public final class KankanTitleView extends RelativeLayout {

    private TextView titleText;

    private View moreView;

    /**
     * Static, so the cycle spans every instance: the fourth view created gets the first color
     * again.
     */
    private static int colorIndex = 0;

    private static int[] colors = new int[] {
            Color.parseColor("#ff8a8a"), Color.parseColor("#ffdb4c"), Color.parseColor("#93d44d")
    };

    private ShowMoreListener showMoreListener;

    public KankanTitleView(Context context, final int padding) {
        super(context);
        final View root = inflate(context, R.layout.kankan_item_title, this);
        titleText = (TextView)root.findViewById(R.id.title_text);
        moreView = root.findViewById(R.id.more);
        root.findViewById(R.id.dec).setBackgroundColor(colors[colorIndex]);
        // The modulus 3 matches the length of colors, so the index stays in range.
        colorIndex = (colorIndex + 1) % 3;
        // The same padding is applied on the left of the title and on the right of the more
        // control.
        titleText.setPadding(padding, 0, 0, 0);
        moreView.setPadding(0, 0, padding, 0);

        moreView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showMoreListener != null) {
                    showMoreListener.showMore();
                }
            }
        });

        setBackgroundColor(Color.WHITE);
        setClickable(true);
    }

    public final void setTitle(final String title) {
        // A null title leaves the previous text in place.
        if (title != null) {
            titleText.setText(title);
        }
    }

    public final void showMoreUI() {
    }

    public final void hideMoreUI() {
        // GONE also frees the control's space, and the click is disabled as well.
        moreView.setVisibility(View.GONE);
        moreView.setClickable(false);
    }

    public final void addShowMoreClickListener(final ShowMoreListener listener) {
        // Only one listener is kept; a later call replaces it, and null makes clicks do nothing.
        showMoreListener = listener;
    }

    public static interface ShowMoreListener {
        public void showMore();
    }
}
