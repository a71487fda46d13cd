/*
 * Keeps a row of tabs in step with a ViewPager. setViewPager installs an internal listener on the
 * pager and inflates one tab per adapter page using the ids from setCustomTabView, so
 * setCustomTabView must be called first. The internal listener moves the indicator, scrolls the
 * strip and forwards every callback to the listener given to setOnPageChangeListener. TabStrip
 * draws a bottom border and an indicator whose edges are blended between the current tab and the
 * next one by the scroll offset.
 */
package velvilia.plat.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip bound to a ViewPager (after the Android samples' SlidingTabLayout): one tab per page
 * title, an indicator under the selected tab that follows scrolling, and page changes passed on.
 * The indicator spans the title text, or the whole tab with setCustomTabIndicatorWidth(true).
 */
public class SlidingTabLayout extends HorizontalScrollView {
	private static final int INDICATOR_COLOR = 0xFFFF6A36;
	private static final int BORDER_COLOR = 0xFFD4D1CC;

	/**
	 * The scroll view's only child. It holds the tab views in page order, so a child's index
	 * equals its page position.
	 */
	private final TabStrip tabStrip;
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener viewPagerPageChangeListener;
	private int tabViewLayoutId;
	private int tabViewTextViewId;

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		// Filling the viewport lets the weighted tabs stretch across the full width when they fit.
		setFillViewport(true);
		tabStrip = new TabStrip(context);
		addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	public void setCustomTabView(int layoutResId, int textViewId) {
		tabViewLayoutId = layoutResId;
		tabViewTextViewId = textViewId;
	}

	public void setCustomTabIndicatorWidth(boolean fullWidth) {
		tabStrip.fullWidth = fullWidth;
		tabStrip.invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		viewPagerPageChangeListener = listener;
	}

	public void setViewPager(ViewPager viewPager) {
		// Old tabs are removed even when the new pager is null, which leaves an empty strip.
		tabStrip.removeAllViews();
		this.viewPager = viewPager;
		if (viewPager != null) {
			// This replaces any listener set directly on the pager, so clients must register
			// through this class's setOnPageChangeListener to keep receiving callbacks.
			viewPager.setOnPageChangeListener(new InternalViewPagerListener());
			populateTabStrip();
		}
	}

	private void populateTabStrip() {
		final PagerAdapter adapter = viewPager.getAdapter();
		// Tabs are built once here. A later change in the adapter's page count is not shown until
		// setViewPager is called again.
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			View tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
			TextView title = (TextView) tabView.findViewById(tabViewTextViewId);
			title.setText(adapter.getPageTitle(i));
			// Width 0 with weight 1 gives every tab an equal share of the strip's width.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
			tabView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(position);
				}
			});
			tabStrip.addView(tabView, lp);
			// Marks the current page's tab as selected from the start, so its selected-state
			// styling matches the pager.
			tabView.setSelected(i == viewPager.getCurrentItem());
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (viewPager != null) {
			scrollToTab(viewPager.getCurrentItem(), 0);
		}
	}

	private void scrollToTab(int tabIndex, int positionOffset) {
		if (tabIndex < 0 || tabIndex >= tabStrip.getChildCount()) {
			return;
		}
		View selected = tabStrip.getChildAt(tabIndex);
		// Scrolls so that the tab's left edge plus the offset sits at the left edge of the
		// viewport. HorizontalScrollView clamps values that go past the end of the content.
		scrollTo(selected.getLeft() + positionOffset, 0);
	}

	private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
		private int scrollState;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Ignores positions outside the tabs, for example when the adapter has more pages than
			// tabs were built.
			if (position < 0 || position >= tabStrip.getChildCount()) {
				return;
			}
			tabStrip.setIndicatorPosition(position, positionOffset);
			View selected = tabStrip.getChildAt(position);
			// The scroll follows the drag: at offset 0.5 on a 200-pixel tab, the strip scrolls to
			// that tab's left edge plus 100.
			scrollToTab(position, selected == null ? 0 : (int) (positionOffset * selected.getWidth()));
			if (viewPagerPageChangeListener != null) {
				viewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			scrollState = state;
			if (viewPagerPageChangeListener != null) {
				viewPagerPageChangeListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageSelected(int position) {
			// Only snaps when the pager is idle, as after setCurrentItem without animation. During
			// a drag or settle, onPageScrolled already moves the indicator and the scroll, and
			// snapping here would make them jump.
			if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
				tabStrip.setIndicatorPosition(position, 0f);
				scrollToTab(position, 0);
			}
			for (int i = 0; i < tabStrip.getChildCount(); i++) {
				tabStrip.getChildAt(i).setSelected(position == i);
			}
			if (viewPagerPageChangeListener != null) {
				viewPagerPageChangeListener.onPageSelected(position);
			}
		}
	}

	private final class TabStrip extends LinearLayout {
		private final Paint indicatorPaint = new Paint();
		private final Paint borderPaint = new Paint();
		private final int indicatorThickness;
		private final int borderThickness;
		boolean fullWidth;
		private int selectedPosition;
		private float selectionOffset;

		TabStrip(Context context) {
			super(context);
			// Without this, a LinearLayout skips onDraw, so neither the indicator nor the border
			// would be drawn.
			setWillNotDraw(false);
			float density = getResources().getDisplayMetrics().density;
			// The indicator is 3dp, for example 6 pixels at density 2. The border is at least 1
			// pixel, so density 0.75 still gives 1.
			indicatorThickness = (int) (3 * density);
			borderThickness = Math.max(1, (int) density);
			indicatorPaint.setColor(INDICATOR_COLOR);
			borderPaint.setColor(BORDER_COLOR);
		}

		void setIndicatorPosition(int position, float offset) {
			selectedPosition = position;
			selectionOffset = offset;
			invalidate();
		}

		private float left(View tab) {
			View text = tab.findViewById(tabViewTextViewId);
			// The text view's left edge is relative to the tab, so the tab's left is added to get
			// strip coordinates. The whole tab is used instead when full width is requested or the
			// text view is not found.
			return fullWidth || text == null ? tab.getLeft() : tab.getLeft() + text.getLeft();
		}

		private float right(View tab) {
			View text = tab.findViewById(tabViewTextViewId);
			return fullWidth || text == null ? tab.getRight() : tab.getLeft() + text.getRight();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int height = getHeight();
			canvas.drawRect(0, height - borderThickness, getWidth(), height, borderPaint);
			// The border is drawn first, so the indicator covers it under the selected tab.
			if (getChildCount() == 0 || selectedPosition >= getChildCount()) {
				return;
			}
			View selected = getChildAt(selectedPosition);
			float left = left(selected);
			float right = right(selected);
			// The last tab has no next tab, so its indicator stays where it is.
			if (selectionOffset > 0f && selectedPosition < getChildCount() - 1) {
				View next = getChildAt(selectedPosition + 1);
				// A linear blend by the scroll offset: at 0.25, moving from a tab spanning 0–100
				// to one spanning 100–200, the indicator spans 25–125.
				left = selectionOffset * left(next) + (1f - selectionOffset) * left;
				right = selectionOffset * right(next) + (1f - selectionOffset) * right;
			}
			canvas.drawRect(left, height - indicatorThickness, right, height, indicatorPaint);
		}
	}
}
