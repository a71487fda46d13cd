/*
 * Header for the pull-to-refresh frame that switches between an arrow and a progress bar, with
 * status text, as the frame reports the pull. The frame calls onUIRefreshPrepare when a pull
 * starts, onUIPositionChange while dragging, and onUIRefreshBegin once the refresh starts. The
 * released flag limits the arrow animation and text change to the first crossing of the refresh
 * offset in each pull.
 */
package velvilia.plat.lib;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

import velvilia.plat.util.PlatUtils;

public final class RefreshHeaderView extends LinearLayout implements PtrUIHandler {

    /**
     * Cleared in onUIRefreshPrepare and set once the drag first passes the refresh offset.
     */
    private boolean released;

    private ProgressBar progressBar;
    private ImageView arrowView;
    private TextView descView;

    private Animation arrowAnimation;

    public RefreshHeaderView(Context context) {
        // The default padding of 10 dp on top and 5 dp below is converted to pixels in the other
        // constructor.
        this(context, 10, 5);
    }

    public RefreshHeaderView(Context context, int paddingTop, int paddingBottom) {

        super(context);
        // With this as the root, the layout is attached as a child and this view is returned, so
        // the lookups below search this header.
        View headerView = inflate(context, AppResources.LayoutRes.list_padding_refresh_layout, this);
        View root = headerView.findViewById(AppResources.IdRes.root);
        root.setPadding(0, PlatUtils.dipToPixels(context, paddingTop), 0, PlatUtils.dipToPixels(context, paddingBottom));

        progressBar = (ProgressBar) headerView.findViewById(AppResources.IdRes.refresh_pb);
        arrowView = (ImageView) headerView.findViewById(AppResources.IdRes.fresh_arrow);
        descView = (TextView) headerView.findViewById(AppResources.IdRes.fresh_desc);

        // setFillAfter keeps the arrow at the animation's last frame until onUIRefreshBegin clears
        // it.
        arrowAnimation = AnimationUtils.loadAnimation(getContext(), AppResources.DimenRes.refresh_arrow);
        arrowAnimation.setFillAfter(true);
    }

    @Override
    public final void onUIReset(PtrFrameLayout frame) {

    }

    @Override
    public final void onUIRefreshPrepare(PtrFrameLayout frame) {

        released = false;
        progressBar.setVisibility(View.GONE);
        arrowView.setVisibility(View.VISIBLE);
        // Prompt shown while pulling, before the refresh offset is reached.
        descView.setText("下拉刷新");

    }

    @Override
    public final void onUIRefreshBegin(PtrFrameLayout frame) {

        progressBar.setVisibility(View.VISIBLE);
        arrowView.setVisibility(GONE);
        descView.setText("正在刷新");

        arrowView.clearAnimation();
        arrowAnimation.cancel();

    }

    @Override
    public final void onUIRefreshComplete(PtrFrameLayout frame) {

    }

    @Override
    public final void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {

        // Called for every drag movement, but the flag limits this to the first crossing; dragging
        // back below the offset does not restore the earlier text or arrow.
        if (!released && ptrIndicator.isOverOffsetToRefresh()) {
            progressBar.setVisibility(View.GONE);
            arrowView.setVisibility(View.VISIBLE);
            descView.setText("释放刷新");
            arrowView.startAnimation(arrowAnimation);
            released = true;
        }

    }
}
