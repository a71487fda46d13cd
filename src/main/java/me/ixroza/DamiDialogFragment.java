/*
 * Plays a reward animation in a full-screen translucent dialog for the amount passed to
 * getInstance. A large coin rises, pauses and fades, and when the pause ends a set of small coins,
 * between 5 and 12 depending on the amount, each spin out to a random point and then fly along a
 * curve to a point near the top-right corner. onAttach keeps the activity, onCreateView works out
 * that target point and adds the hidden small coins, and onResume starts the big coin. As each
 * small coin lands, TabFragmentActivity.damiAnim gets a running total. After the last one, a
 * total-changed broadcast is sent, the optional callback runs and the dialog closes.
 */
package me.ixroza;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.ixroza.util.AppUtils;
import me.ixroza.util.Prefs;

import java.util.ArrayList;

public class DamiDialogFragment extends DialogFragment{
	private static final String TAG = DamiDialogFragment.class.getSimpleName();
	
	private View coinView;
	int dami;
	ArrayList<ImageView> coinViews;
	private RelativeLayout rootLayout;
	Activity activity;
	private int targetX,targetY;
	private TextView damiText;
	AnimEndCallback callback;
	
	interface AnimEndCallback{
		void onAnimEnd();
	}

	interface AnimEndListener extends AnimEndCallback {}
	
	/**
	 * The amount goes into the arguments under "dami", but the callback is only stored on this
	 * instance's field.
	 */
	public static DamiDialogFragment getInstance(int dami,AnimEndCallback callback){
		DamiDialogFragment dialog = new DamiDialogFragment();
		dialog.callback = callback;
		Bundle args = new Bundle();
		args.putInt("dami", dami);
		dialog.setArguments(args);
		return dialog;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A translucent theme with no title bar lets the layout lie over the whole screen.
		setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.add_dami, container, false);
		dami = getArguments().getInt("dami");
		// Uses the activity saved in onAttach, which runs before onCreateView. The target is in
		// pixels, for example 1080 wide at 3x density gives targetX = 1080 - 75 = 1005.
		Point point = AppUtils.getScreenSize(activity);
		targetX = point.x - AppUtils.dipToPixels(activity, 25);
		targetY = AppUtils.getStatusBarHeight(activity) + AppUtils.dipToPixels(activity, 25);
		coinView = view.findViewById(R.id.coin);
		damiText = (TextView) view.findViewById(R.id.dami_text);
		damiText.setText(AppUtils.showMoney(dami));
		rootLayout = (RelativeLayout) view.findViewById(R.id.root);
		coinViews = new ArrayList<ImageView>();
		addCoinViews();
		return view;
	}

	/**
	 * 增加动画view
	 */
	private void addCoinViews() {
		// The coin count grows with the amount and uses integer division. For example, 8000 gives
		// 5, 15000 gives 7, 25000 gives 9, and 60000 gives 13, which the cap turns into 12. Zero
		// or negative amounts also give 5.
		int coinSize;
		if(dami<=10000){
			coinSize = 5;
		}else if(dami<=20000){
			coinSize = dami/5000+4;
		}else{
			coinSize = dami/10000 + 7;
		}
		if(coinSize>12){
			coinSize = 12;
		}
		int size = AppUtils.dipToPixels(activity,27);
		int bottom = AppUtils.dipToPixels(activity,150);
		for (int i = 0; i < coinSize; i++) {
			ImageView imageView = new ImageView(activity);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			// Every coin starts at the same spot, centered and 150dp above the bottom, and stays
			// invisible until its own animation starts.
			params.bottomMargin = bottom;
			imageView.setImageResource(R.drawable.add_dami);
			imageView.setVisibility(View.INVISIBLE);
			imageView.setLayoutParams(params);
			rootLayout.addView(imageView);
			coinViews.add(imageView);
		}
	}
	@TargetApi(Build.VERSION_CODES.LOLLIPOP) 
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		//屏蔽返回按键
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning true consumes both the down and up events of the back key, so the
				// dialog can't be closed during the animation. Other keys return false and are
				// handled as normal.
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});
		// API 19 and 20 only get a translucent status bar. Setting a status bar color needs API
		// 21, which is why the method carries @TargetApi.
		if (android.os.Build.VERSION.SDK_INT == 20||android.os.Build.VERSION.SDK_INT == 19) {
            getDialog().getWindow().addFlags(
            		WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else if (android.os.Build.VERSION.SDK_INT > 20) {
            getDialog()
                    .getWindow()
                    .addFlags(
                    		WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getDialog()
                    .getWindow()
                    .addFlags(
                    		WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

            getDialog().getWindow().setStatusBarColor(getResources().getColor(R.color.status_bg));
        }
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// The big-coin animation is started in onResume, after the views are laid out.
		AnimationSet animationSet = createCoinTransAnim();
		coinView.startAnimation(animationSet);
	}


	/**
	 * 创建硬币上下移动动画
	 */
	public AnimationSet createCoinTransAnim(){
		// Passing false lets each child keep its own interpolator. The timeline is 0–600 ms rising
		// 140dp, 600–1100 ms a pause, and 1100–1600 ms fading out.
		AnimationSet animationSet = new AnimationSet(false);
		int y1 = AppUtils.dipToPixels(activity, -140);
		TranslateAnimation translate = new TranslateAnimation(0, 0, 0, y1);
		translate.setDuration(600);
		translate.setFillAfter(true);
		translate.setStartOffset(0);
		translate.setInterpolator(new DecelerateInterpolator());
		animationSet.addAnimation(translate);
		// This translate moves nothing. It only marks the pause, so its end listener fires at the
		// 1100 ms point, when the small coins should take off.
		TranslateAnimation stop = new TranslateAnimation(0, 0, 0, 0);
		stop.setDuration(500);
		stop.setFillAfter(true);
		stop.setStartOffset(600);
		animationSet.addAnimation(stop);
		AlphaAnimation hide = new AlphaAnimation(1f, 0);
		hide.setDuration(500);
		hide.setFillAfter(true);
		hide.setStartOffset(1100);
		animationSet.addAnimation(hide);
		//停顿结束后让小硬币飞向钱袋
		stop.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation arg0) {
			}
			
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
			
			@Override
			public void onAnimationEnd(Animation arg0) {
				// The stored total is read once, before any coin moves, so every step below adds
				// to the same base.
				final long totalDami = Prefs.getLong(activity, "dami");
				//每个硬币代表的金额
				final long eachDami = dami/coinViews.size();
				//移动硬币到顶端钱袋中
				for (int i = 0; i < coinViews.size(); i++) {
					final int index = i;
					final ImageView view = coinViews.get(i);
					//退出动画起始位置
					final int coinX = (int) (view.getLeft() + view.getWidth() / 2);
					final int coinY = (int) (view.getTop() + view.getHeight() / 2);
					//随机散开后的位置
					int scatterX = coinX
							+ (int) (AppUtils.dipToPixels(activity, 120) * (Math.random() - 0.5));
					int scatterY = coinY
							+ (int) (AppUtils.dipToPixels(activity, 120) * (Math.random() - 0.5));
					int coinPivotX = view.getWidth() / 2;
					int coinPivotY = view.getHeight() / 2;
					//贝塞尔曲线控制点
					int controlX = (int) (coinX * 0.3 + targetX * 0.7);
					int controlY = (int) (coinY * 0.3 + targetY * 0.7);
					final AnimationSet set = new AnimationSet(false);
					set.setFillAfter(true);
					final CoinFlipAnimation flip = new CoinFlipAnimation(activity, coinX, coinY, scatterX, scatterY,
							coinPivotX, coinPivotY);
					flip.setDuration(1000);
					flip.setFillAfter(true);
					flip.setInterpolator(new DecelerateInterpolator(0.8f));
					flip.setStartOffset(0);
					flip.setStartTime(0);
					set.addAnimation(flip);
					// The flight ends 25dp inside the right edge and 25dp below the status bar, as
					// set in onCreateView.
					// 接着执行飞出动画
					final BezierFlyAnimation fly = new BezierFlyAnimation(activity, scatterX, scatterY, targetX, targetY, coinPivotX,
							coinPivotY, controlX, controlY);
					fly.setDuration(1000);
					fly.setFillAfter(true);
					fly.setInterpolator(new AccelerateInterpolator());
					fly.setStartTime(0);
					// The fly starts at 1000 ms, when the flip ends. Because the flip fills after,
					// its offset to the scatter point stays in place, and the set combines it with
					// the fly's offset measured from the scatter point. Together they carry the
					// coin from its start to the target.
					fly.setStartOffset(1000);
					set.addAnimation(fly);
					
					set.setAnimationListener(new AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation arg0) {
							// A coin becomes visible only when its own set begins, so the
							// staggered coins appear one by one.
							view.setVisibility(View.VISIBLE);
						}
						
						@Override
						public void onAnimationRepeat(Animation arg0) {
						}
						
						@Override
						public void onAnimationEnd(Animation arg0) {
							//最后一个硬币飞过之后，钱袋调用加钱的动画
							if(index == coinViews.size()-1){
								TabFragmentActivity.damiAnim(dami + totalDami);
								LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("me.ixroza.MzReceiver.TotalDami"));
								if(callback != null)
									callback.onAnimEnd();
								//动画结束就退出dialog
								view.post(new Runnable() {
									
									@Override
									public void run() {
										dismissAllowingStateLoss();
									}
								});
							}else{
								// This is the running total before the coin at this index. For
								// example, with a base of 1000, dami 25000 and 9 coins, eachDami
								// is 2777, and coin 3 reports 1000 + 8331 = 9331.
								TabFragmentActivity.damiAnim(totalDami+eachDami*index);
							}
							// Without this, fillAfter would keep the landed coin drawn at the
							// target.
							view.setVisibility(View.GONE);
						}
					});
					// 依次延迟启动每个硬币的动画
					int time = 100;
					// Coin i starts i × 100 ms after the pause. With 12 coins, the last one starts
					// at 1100 ms and lands at 3100 ms.
					view.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							view.startAnimation(set);
						}
					}, i*time);
				}

			}
			
		});
		//整体动画结束后隐藏大硬币
		animationSet.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation arg0) {
			}
			
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
			
			@Override
			public void onAnimationEnd(Animation arg0) {
				// Clearing the filled-after animation and hiding the big coin keeps it from
				// showing again once the set is gone.
				coinView.clearAnimation();
				coinView.setVisibility(View.GONE);
			}
		});
		return animationSet;
	}
	
	// 硬币飞出的动画
		/**
		 * 硬币飞出动画
		 * 
		 */
		public final static class BezierFlyAnimation extends Animation {
			private int pivotX; // 旋转中心点
			private int pivotY;
			private int startX; // 起始点
			private int startY;
			private int endX; // 结束点
			private int endY;
			private int controlX; // 用于确定贝塞尔曲线的控制点
			private int controlY;
			private int angle; // 旋转角度
			private Camera camera;

			/**
			 * @param startX
			 *            开始点
			 * @param startY
			 * @param endX
			 *            结束点
			 * @param endY
			 * @param pivotX
			 *            中心点
			 * @param pivotY
			 * @param controlX
			 *            控制点，用于确定贝塞尔的曲率
			 * @param controlY
			 */
			public BezierFlyAnimation(Context context, int startX, int startY, int endX, int endY, int pivotX, int pivotY, int controlX,
					int controlY) {
				this.startX = startX;
				this.startY = startY;
				this.endX = endX;
				this.endY = endY;
				this.controlX = controlX;
				this.controlY = controlY;
				this.angle = 720; // 旋转2圈
				this.camera = new Camera();
				this.pivotX = pivotX;
				this.pivotY = pivotY;
			}

			/**
			 * The position follows a quadratic Bézier curve, (1−p)²·start + 2p(1−p)·control +
			 * p²·end. At p = 0.5 this gives 0.25·start + 0.5·control + 0.25·end. The result is
			 * applied as an offset from start, because the view is drawn at its layout position.
			 * The coin spins 720·p degrees about Y. The pivot pre- and post-translates center that
			 * spin on the coin's middle.
			 */
			@Override
			protected void applyTransformation(float progress, Transformation t) {
				Matrix matrix = t.getMatrix();

				camera.save();
				int nowX = (int) (Math.pow(1 - progress, 2) * startX + 2 * progress * (1 - progress) * controlX
						+ Math.pow(progress, 2) * endX);
				int nowY = (int) (Math.pow(1 - progress, 2) * this.startY + 2 * progress * (1 - progress) * this.controlY
						+ Math.pow(progress, 2) * this.endY);
				int degrees = (int) (angle * progress);
				this.camera.rotateY(degrees); // 绕y轴旋转
				camera.getMatrix(matrix);

				camera.restore();
				matrix.postTranslate(nowX - startX, nowY - startY);
				matrix.preTranslate(-pivotX, -pivotY);
				matrix.postTranslate(pivotX, pivotY);
			}
		}

		/**
		 * 硬币翻转动画
		 * 
		 */
		public final static class CoinFlipAnimation extends Animation {
			private int startX; // 起始点
			private int startY;
			private int endX;
			private int endY;
			private int pivotX;
			private int pivotY;

			private Camera camera;
			private int angle;
			private int dep;// 深度

			/**
			 * 翻转动画
			 * 
			 * @param startX
			 *            开始点的x
			 * @param startY
			 *            开始点的y
			 * @param endX
			 *            结束点的x
			 * @param endY
			 *            结束点的y
			 * @param pivotX
			 *            旋转中心点
			 * @param pivotY
			 */
			public CoinFlipAnimation(Context context, int startX, int startY, int endX, int endY, int pivotX, int pivotY) {
				this.startX = startX;
				this.startY = startY;
				this.endX = endX;
				this.endY = endY;
				this.pivotX = pivotX;
				this.pivotY = pivotY;
				this.camera = new Camera();
				this.angle = 360;
				// The depth is converted from 100dp to pixels with the given context.
				this.dep = AppUtils.dipToPixels(context, 100);
			}

			/**
			 * The camera depth falls linearly from dep to 0, so the coin starts pushed back and
			 * looking smaller, then grows to full size. Meanwhile it turns one full circle about Y
			 * and moves in a straight line from start to end. For example, at p = 0.25 it is 75dp
			 * deep and turned 90°, edge-on.
			 */
			@Override
			protected void applyTransformation(float progress, Transformation t) {
				Matrix matrix = t.getMatrix();
				camera.save();

				float d = (1f - progress) * this.dep;
				float degree = angle * progress;

				camera.translate(0, 0, d);
				camera.rotateY(degree);

				camera.getMatrix(matrix);
				camera.restore();
				int nowX = (int) (this.startX * (1 - progress) + this.endX * progress);
				int nowY = (int) (this.startY * (1 - progress) + this.endY * progress);
				matrix.postTranslate(nowX - startX, nowY - startY);

				matrix.preTranslate(-pivotX, -pivotY);
				matrix.postTranslate(pivotX, pivotY);
			}

		}
}
