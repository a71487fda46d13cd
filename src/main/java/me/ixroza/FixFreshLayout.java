/*
 * A FrameLayout that hands each touch event to an optional callback before normal dispatch to its
 * children. The callback only observes: it cannot consume or alter the event, because the result
 * always comes from the superclass.
 */
package me.ixroza;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class FixFreshLayout extends FrameLayout {
	private CanRefreshChecker refreshChecker;

	public void setCanRefresh(CanRefreshChecker obj) {
		refreshChecker = obj;
	}

	public FixFreshLayout(Context context) {
		super(context);
	}

	public FixFreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FixFreshLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// With no checker set, the layout behaves like a plain FrameLayout.
		if (refreshChecker != null) {
			refreshChecker.testCanRefresh(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	public interface CanRefreshChecker {
		public void testCanRefresh(MotionEvent ev);
	}
}
