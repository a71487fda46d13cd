/*
 * A TextView drawn tilted 25 degrees counterclockwise about its center, with a one-dip rectangular
 * frame stroked around the text. The frame is sized from the text's measured bounds plus a fixed
 * padding, and it is centered on the view rather than on where gravity places the text.
 */
package me.ixroza;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

import me.ixroza.util.AppUtils;

public class InclinedTextView extends TextView {

    private int color;
    private int padding;
    Context context;

    public InclinedTextView(Context context) {
        super(context);
        init(context);
    }

    public InclinedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public InclinedTextView(Context context, AttributeSet attrs,
                            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        this.color = Color.parseColor("#ff3a3a");
        // A padding of 2 dip on every side of the text bounds, converted to pixels once here.
        this.padding = AppUtils.dipToPixels(context, 2);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Rotating before super.onDraw tilts both the text and the frame drawn afterwards. A
        // negative angle turns counterclockwise around the view's center.
        canvas.rotate(-25f, getWidth() / 2, getHeight() / 2);
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setTextSize(getTextSize());
        paint.setColor(color);
        paint.setStrokeWidth(AppUtils.dipToPixels(context, 1));
        Rect bounds = new Rect();
        // Measures with a fresh Paint that copies only the view's text size, so the frame can
        // differ from the rendered text if the typeface differs.
        paint.getTextBounds(getText().toString(), 0, getText().toString().length(), bounds);
        // For example, bounds of 100x30 px with a padding of 4 px give w=108 and h=38. The frame's
        // top-left corner is then at (width/2-54, height/2-19).
        int h = bounds.height() + padding * 2;
        int w = bounds.width() + padding * 2;
        int x = getWidth() / 2 - bounds.width() / 2 - padding;
        int y = getHeight() / 2 - bounds.height() / 2 - padding;
        // The four lines are the left, top, bottom and right edges of the frame, in that order.
        canvas.drawLine(x, y, x, y + h, paint);
        canvas.drawLine(x, y, x + w, y, paint);
        canvas.drawLine(x, y + h, x + w, y + h, paint);
        canvas.drawLine(x + w, y, x + w, y + h, paint);
    }
}
