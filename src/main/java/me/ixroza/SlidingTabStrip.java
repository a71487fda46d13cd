/*
 * Lays out tab title views in a row and paints beneath them a full-width bottom border and a
 * colored indicator under the selected tab. setIndicatorPosition stores the selected index and the
 * scroll fraction towards the next tab, then triggers a redraw. onDraw slides the indicator's
 * edges and blends its color between the two tabs by that fraction. Colors come from an assigned
 * colorizer or, when none is set, from a default one with a single indicator color and a
 * translucent theme-foreground divider color.
 */
package me.ixroza;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

final class SlidingTabStrip extends LinearLayout {
  private static final float DEFAULT_BOTTOM_BORDER_THICKNESS_DIPS = 1F;
  private static final int SELECTED_INDICATOR_THICKNESS_DIPS = 3;
  private static final int DEFAULT_SELECTED_INDICATOR_COLOR = 0xFFFF6A36;

  private static final int DEFAULT_DIVIDER_THICKNESS_DIPS = 1;
  private static final int DEFAULT_DIVIDER_COLOR_ALPHA = 0x20;

  private static final float DEFAULT_DIVIDER_HEIGHT = 0.5f;

  private final int defaultBottomBorderColor = 0xFFD4D1CC;

  private final int bottomBorderThickness;
  private final Paint bottomBorderPaint;

  private final int selectedIndicatorThickness;
  private final Paint indicatorPaint;

  final SimpleTabColorizer defaultColorizer;
  /**
   * When assigned, replaces defaultColorizer in onDraw; null falls back to the default.
   */
  SlidingTabLayout.TabColorizer colorizer;

  private final Paint dividerPaint;
  private final float dividerRatio;

  private int selectedPosition;
  /**
   * Fraction from 0 to 1 of the way from selectedPosition to the next tab.
   */
  private float positionOffset;

  SlidingTabStrip(Context context) {
    this(context, null);
  }

  private SlidingTabStrip(Context context, AttributeSet attrs) {
    super(context, attrs);
    // LinearLayout normally skips onDraw; this turns drawing on so the border and indicator
    // appear.
    setWillNotDraw(false);

    final float density = getResources().getDisplayMetrics().density;

    TypedValue outValue = new TypedValue();
    context.getTheme()
        .resolveAttribute(android.R.attr.colorForeground, outValue, true);
    final int themeForegroundColor = outValue.data;

    defaultColorizer = new SimpleTabColorizer();
    defaultColorizer.setIndicatorColors(DEFAULT_SELECTED_INDICATOR_COLOR);
    // Divider color is the theme's foreground color with its alpha replaced by 0x20.
    defaultColorizer.setDividerColors(
        setColorAlpha(themeForegroundColor, DEFAULT_DIVIDER_COLOR_ALPHA));

    // Dips are scaled by density and truncated: at density 3.0 the border is 3 px and the
    // indicator 9 px, while at 0.75 the border becomes 0 px.
    bottomBorderThickness = (int) (DEFAULT_BOTTOM_BORDER_THICKNESS_DIPS * density);
    bottomBorderPaint = new Paint();
    bottomBorderPaint.setColor(defaultBottomBorderColor);

    selectedIndicatorThickness = (int) (SELECTED_INDICATOR_THICKNESS_DIPS * density);
    indicatorPaint = new Paint();

    dividerRatio = DEFAULT_DIVIDER_HEIGHT;

    dividerPaint = new Paint();
    dividerPaint.setStrokeWidth((int) (DEFAULT_DIVIDER_THICKNESS_DIPS * density));
  }

  void setIndicatorPosition(int position, float positionOffset) {
    this.selectedPosition = position;
    this.positionOffset = positionOffset;
    invalidate();
  }

  static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {
    private int[] indicatorColors;
    private int[] dividerColors;

    @Override
    public final int getIndicatorColor(int position) {
      // Colors cycle by position, e.g. two colors give the first to even positions and the second
      // to odd ones; each array needs at least one entry and must be set before use, or the lookup
      // throws.
      return indicatorColors[position % indicatorColors.length];
    }

    @Override
    public final int getDividerColor(int position) {
      return dividerColors[position % dividerColors.length];
    }

    void setIndicatorColors(int... colors) {
      indicatorColors = colors;
    }

    void setDividerColors(int... colors) {
      dividerColors = colors;
    }
  }

  /**
   * Keeps the red, green and blue channels and replaces only the alpha.
   */
  private static int setColorAlpha(int color, int alpha) {
    return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
  }

  @Override protected void onDraw(Canvas canvas) {
    final int height = getHeight();
    final int childCount = getChildCount();
    // The ratio is clamped to 0..1 before scaling, e.g. 0.5 on a 48 px strip gives 24 px.
    final int dividerHeightPx = (int) (Math.min(Math.max(0f, dividerRatio), 1f) * height);
    final SlidingTabLayout.TabColorizer tabColorizer = colorizer != null ? colorizer : defaultColorizer;

    // The border is drawn first so the indicator, drawn later, covers it under the selected tab.
    canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);

    if (childCount > 0) {
      View selectedTitle = getChildAt(selectedPosition);
      int left = selectedTitle.getLeft();
      int right = selectedTitle.getRight();
      int color = tabColorizer.getIndicatorColor(selectedPosition);

      // While scrolling, move the indicator and blend its color towards the next tab
      if (positionOffset > 0f && selectedPosition < (getChildCount() - 1)) {

        int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
        // Blending is skipped when both tabs share a color.
        if (color != nextColor) {
          color = blendColors(nextColor, color, positionOffset);
        }

        View nextTitle = getChildAt(selectedPosition + 1);
        // Linear interpolation between the two tabs' edges: current left 0, next left 100 and
        // offset 0.25 give a left of 25; the right edge is computed the same way.
        left = (int) (positionOffset * nextTitle.getLeft() +
            (1.0f - positionOffset) * left);
        right = (int) (positionOffset * nextTitle.getRight() +
            (1.0f - positionOffset) * right);
      }

      indicatorPaint.setColor(color);

      canvas.drawRect(left, height - selectedIndicatorThickness, right,
          height, indicatorPaint);
    }
  }

  /**
   * Ratio weights color1, here the next tab's color: next red 200 and current red 100 at 0.25 give
   * 125; alpha is dropped, so the result is always fully opaque.
   */
  private static int blendColors(int color1, int color2, float ratio) {
    final float inverseRatio = 1f - ratio;
    float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
    float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
    float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
    return Color.rgb((int) r, (int) g, (int) b);
  }
}
