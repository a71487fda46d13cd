/*
 * Builds the view tree for a full-screen ad inside a caller-supplied RelativeLayout and returns
 * that container. setAdData must run first, because the mixed layout reads the ad data and the
 * size record without null checks, and the touch listener is attached from the stored field.
 * initView picks a placement from loc and a content style from bgColor: the mixed card from
 * getMixedLayout, an MRAIDView, or the plain image with a text strip. It then adds the optional
 * counter bar and corner logos. addLogo and loadDrawable load images from classpath resources or
 * file paths, and addLogo finds the logo bar by its fixed id.
 */
package com.jalnotra.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import com.jalnotra.mraid.MRAIDView;
import com.jalnotra.mraid.interfaces.MRAIDNativeFeatureListener;
import com.jalnotra.mraid.interfaces.MRAIDViewListener;
import com.jalnotra.obj.AdsBean;
import com.jalnotra.obj.ApplyAdBean;

/**
 * A RelativeLayout subclass, though initView places every view it builds into the container passed
 * in, not into this view.
 */
public class SpreadView extends RelativeLayout {
	private RelativeLayout parentLayout = null;
	private ImageView adImage = null, logoImage = null;
	private ImageView icon=null;
	private TextView adText = null, adCounter = null;
	/**
	 * Starts at 2.0 and is replaced in the constructor; addLogo scales logo bitmaps from this
	 * cached value.
	 */
	private double 			density=2.0;
	private AdsBean adsBean=null;
	private View.OnTouchListener 	onTouchListener;
	private ApplyAdBean applyAdBean=null;

	/**
	 * Stores what getMixedLayout and initView read later; call it before initView. The same
	 * listener is reused for every clickable view built afterwards.
	 */
	public void setAdData(AdsBean adBean, ApplyAdBean ad,View.OnTouchListener mOnTouchListener) {
		this.adsBean = adBean;
		this.applyAdBean=ad;
		this.onTouchListener=mOnTouchListener;
	}

	@SuppressWarnings("deprecation")
	public RelativeLayout getParentLayout() {
		return parentLayout;
	}

	public SpreadView(Context context) {
		super(context);
		// Caches the display density once, so addLogo uses the value read at construction time.
		density=(double)AdViewUtils.getDensity(getContext());
	}

	
	/**
	 * Rebuilds the whole ad tree on each call and returns the same container. The view's context
	 * must be an Activity, because the density lookups cast it.
	 */
	public ViewGroup initView(RelativeLayout newContainer, Context badContext,
			int loc, int width, int height, int type, boolean isTrans,
			int bgColor, String imageURL, final String upString,
			MRAIDNativeFeatureListener nativeFeatureListener,
			MRAIDViewListener adListener) {
		RelativeLayout container=newContainer;
		Context context=badContext;
		int defWidth=0,defHight=0;
		// Width and height used for every proportional size below. For example, a width of 1080
		// gives paddings and margins of 1080/48 = 22 and a text margin of 1080/24 = 45.
		int[] sizeParams=AdViewUtils.getWidthAndHeight(context, true);
		defWidth=sizeParams[0];
		defHight=sizeParams[1];
		// Clears the views from any earlier call, so repeated calls do not stack ad trees.
		container.removeAllViews();
		context.getSharedPreferences("sp_spread_info", Context.MODE_PRIVATE);
		adImage = new ImageView(context);
		MRAIDView mraidView = new MRAIDView(context,nativeFeatureListener, adListener,true);
		WebView mraidWebView=mraidView.getMraidWebView();
		logoImage = new ImageView(context);
		adText = new TextView(context);
		adCounter = new TextView(context);
		ImageView imageView=new ImageView(context);
		RelativeLayout eventBar = new RelativeLayout(context);
		LinearLayout contentLayout=new LinearLayout(context);
		RelativeLayout lastLayout=new RelativeLayout(context);
		LinearLayout mixLayout = new LinearLayout(context);
		imageView.setImageDrawable(loadDrawable("/assets/icon_web.png"));
		imageView.setPadding(defWidth/48, defWidth/48, defWidth/48, defWidth/48);
		adImage.setScaleType(ImageView.ScaleType.MATRIX);

		LayoutParams contentParam=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		LayoutParams logoParams = new LayoutParams(LayoutParams.MATCH_PARENT,height / 4);
		LayoutParams lastParam = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		LayoutParams imageViewParams=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		imageViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		imageViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		adCounter.setPadding(defWidth/48, defWidth/48, defWidth/48, defWidth/48);
		imageViewParams.rightMargin=defWidth/48;
		imageViewParams.topMargin=defWidth/48;

		int logoHeight;
		// A bar height of 0 collapses the logo bar when isTrans is false; with a width of 1080,
		// true gives 270.
		if(isTrans)
			logoHeight=defWidth/4;
		else
			logoHeight=0;
		LinearLayout.LayoutParams mixLayoutParams;
		LayoutParams logoImageParam;
		LayoutParams mraidParams;
		// The text strip is capped at a fifth of the screen height. For example, with a screen
		// height of 1920 and height of 1600, height/4 = 400 exceeds unit = 384, so the strip is
		// 384 tall.
		int unit=defHight/5;
		// bgColor chooses the content style. 2 is the mixed card, so the strip gets height 0. 4 is
		// the MRAID view, clamped to the screen width. Any other value is the image plus the text
		// strip.
		switch (bgColor) {
		case 2:
			 mixLayoutParams=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,0);
			 logoImageParam = new LayoutParams(LayoutParams.MATCH_PARENT,logoHeight);
			mraidParams=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			break;
		case 4:
			 mixLayoutParams=new LinearLayout.LayoutParams(width,height/4>unit?unit:height/4);
			 logoImageParam = new LayoutParams(LayoutParams.MATCH_PARENT,logoHeight);
			 mraidParams =new LayoutParams(defWidth, LayoutParams.MATCH_PARENT);

			break;
		default:
			 mixLayoutParams=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,height/4>unit?unit:height/4);
			 logoImageParam = new LayoutParams(LayoutParams.MATCH_PARENT,logoHeight);
			 mraidParams =new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
			break;
		}
		LinearLayout.LayoutParams txtParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,1);
		txtParams.leftMargin=defWidth/24;
		LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,5);
		mixLayout.addView(adText, txtParams);
		mixLayout.addView(imageView,imageParam);

		// Fixed ids let the RelativeLayout rules reference siblings such as lastLayout (ABOVE
		// lastLayout.getId()), and let addLogo look up 70004 later.
		contentLayout.setId(70003);
		lastLayout.setId(70004);
		mixLayout.setId(70006);
		mraidView.setId(20007);
		mraidWebView.setId(70007);
		adImage.setId(70001);
		logoImage.setId(70002);
		adText.setId(70005);
		adCounter.setId(70008);
		eventBar.setId(70009);

		container.setGravity(Gravity.CENTER_HORIZONTAL);
		adText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		adText.setGravity(Gravity.CENTER_VERTICAL);
		adText.setMaxLines(2);
		logoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		container.setLayoutParams(contentParam);
		lastLayout.setGravity(Gravity.CENTER);
		adCounter.setGravity(Gravity.CENTER);
		// Reads density again from the context cast to Activity and picks the counter text size:
		// 3.0 and up gives 17sp, below 2.0 gives 12sp, everything in between gives 14sp.
		double density = AdViewUtils.getDensity((Activity) getContext());
		if (density >= 3.0) {
			adCounter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		} else if (density < 2.0) {
			adCounter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		} else {
			adCounter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		}
		adCounter.setTextColor(Color.WHITE);

		// loc chooses the placement. -3 pins content to the top with the strip at the bottom and
		// no logo bar. -2 and -1 add a bottom logo bar. 1, 2 and 3 stack content vertically with
		// top, center or bottom gravity. 4 centers a floating column. Any other value shows only
		// the logo bar.
		switch (loc) {
		    case -3:
			mraidParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			logoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			switch (bgColor) {
			case 2:
				contentLayout.addView(getMixedLayout());
				break;
			case 4:
				contentLayout.addView(mraidView,mraidParams);
				mraidParams.addRule(RelativeLayout.CENTER_HORIZONTAL);				
				break;
			default:
				contentLayout.addView(adImage);
				break;
			}
			container.addView(contentLayout,mraidParams);
			// Only the plain-image style gets the separate text strip; the mixed card and the
			// MRAID view fill the content area themselves.
			if(bgColor!=2 && bgColor !=4)
			container.addView(mixLayout,logoParams);
			break;
		    case -2:
		    case -1:
			mraidParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			logoImageParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			// With a visible logo bar the strip sits just above it; otherwise it takes the bottom
			// edge.
			if (isTrans)
				logoParams.addRule(RelativeLayout.ABOVE, lastLayout.getId());
			else
				logoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			switch (bgColor) {
			case 2:
				contentLayout.addView(getMixedLayout());
				break;
			case 4:
				contentLayout.addView(mraidView,mraidParams);
				mraidParams.addRule(RelativeLayout.CENTER_HORIZONTAL);				
				break;
			default:
				contentLayout.addView(adImage);
				break;
			}
			lastLayout.addView(logoImage);
			container.addView(contentLayout,mraidParams);
			if(bgColor!=2 && bgColor !=4)
			container.addView(mixLayout,logoParams);
			container.addView(lastLayout, logoImageParam);
			break;
		    case 1:
				contentLayout.setGravity(Gravity.TOP);
				mraidParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				logoImageParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				contentLayout.setOrientation(LinearLayout.VERTICAL);
				switch (bgColor) {
				case 2:
					contentLayout.addView(getMixedLayout());
					break;
				case 4:
					contentLayout.addView(mraidView,mraidParams);
					mraidParams.addRule(RelativeLayout.CENTER_HORIZONTAL);				
					break;
				default:
					contentLayout.addView(adImage,LayoutParams.MATCH_PARENT);
					contentLayout.addView(mixLayout,mixLayoutParams);
					break;
				}
				lastLayout.addView(logoImage);
				container.addView(contentLayout,mraidParams);
				container.addView(lastLayout,logoImageParam);
			break;
		    case 2:
			contentLayout.setGravity(Gravity.CENTER);
			mraidParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			logoImageParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			contentLayout.setOrientation(LinearLayout.VERTICAL);
			switch (bgColor) {
			case 2:
				contentLayout.addView(getMixedLayout());
				break;
			case 4:
				contentLayout.addView(mraidView,mraidParams);
				mraidParams.addRule(RelativeLayout.CENTER_HORIZONTAL);				
				break;
			default:
				contentLayout.addView(adImage);
				contentLayout.addView(mixLayout,mixLayoutParams);
				break;
			}
			lastLayout.addView(logoImage);
			container.addView(contentLayout,mraidParams);
			container.addView(lastLayout,logoImageParam);
			break;
		    case 3:
			contentLayout.setGravity(Gravity.BOTTOM);
			// Content is anchored above the logo bar only when that bar will be added, which
			// happens at the end of this case only when isTrans is true. Otherwise the content
			// goes to the bottom edge and the bar is left out.
			if (isTrans)
				mraidParams.addRule(RelativeLayout.ABOVE, lastLayout.getId());
			else
				mraidParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			logoImageParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			contentLayout.setOrientation(LinearLayout.VERTICAL);
			switch (bgColor) {
			case 2:
				contentLayout.addView(getMixedLayout());
				break;
			case 4:
				contentLayout.addView(mraidView,mraidParams);
				mraidParams.addRule(RelativeLayout.CENTER_HORIZONTAL);				
				break;
			default:
				contentLayout.addView(adImage);
				contentLayout.addView(mixLayout,mixLayoutParams);
				break;
			}
			lastLayout.addView(logoImage);
			container.addView(contentLayout,mraidParams);
			if (isTrans)
				container.addView(lastLayout,logoImageParam);
			break;
			case 4:
				// Content and logo bar are stacked in their own column centered in the container,
				// so lastLayout is not a direct child here and addLogo falls back to the bottom
				// edge.
				LinearLayout floatingContainer = new LinearLayout(context);
				LayoutParams floatingParams = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
				floatingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				contentLayout.setOrientation(LinearLayout.VERTICAL);
				switch (bgColor) {
				case 2:
					contentLayout.addView(getMixedLayout());
					break;
				case 4:
					contentLayout.addView(mraidView,mraidParams);
					contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);				
					break;
				default:
					contentLayout.addView(adImage);
					contentLayout.addView(mixLayout,mixLayoutParams);
					break;
				}
				lastLayout.addView(logoImage);
				floatingContainer.setOrientation(LinearLayout.VERTICAL);
				floatingContainer.addView(contentLayout);
				floatingContainer.addView(lastLayout);
				container.addView(floatingContainer, floatingParams);
				break;
			default:
				// Unknown placements add no content at all, only the logo bar pinned to the
				// bottom.
				lastLayout.addView(logoImage);
				logoImageParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				container.addView(lastLayout, logoImageParam);				
				break;
		}
		
		
		// The counter sits at the top-right of a full-width bar that has no position rules, so the
		// bar lands at the container's top. It is added after the content, so it draws over it.
		eventBar.addView(adCounter,imageViewParams);
		
		// Types 1 and 2 show the bar with the counter hidden, type 3 shows an empty bar, and any
		// other type adds no bar.
		switch (type) {
		case 1:
			container.addView(eventBar,lastParam);
			adCounter.setVisibility(RelativeLayout.GONE);
			break;
		case 2:
			container.addView(eventBar, lastParam);
			adCounter.setVisibility(RelativeLayout.GONE);
			break;
		case 3:
			eventBar.removeAllViews();
			container.addView(eventBar,lastParam);
			break;
		}

		// upString goes to the bottom-left corner (loc 0) and imageURL to the bottom-right corner
		// (loc 1). Each is skipped when null or empty.
		if (!TextUtils.isEmpty(upString)) {
			addLogo(container, 0, upString);
		}
		if (!TextUtils.isEmpty(imageURL)) {
			addLogo(container, 1, imageURL);
		}
		
		// Touch handling goes on the strip and image only when the ad has a non-empty link; the
		// mixed card wires its own listener in getMixedLayout.
		if (adsBean != null && adsBean.getAdLink() != null && adsBean.getAdLink().length() > 0)
		{

			mixLayout.setOnTouchListener(onTouchListener);
			if(adImage!=null)
				adImage.setOnTouchListener(onTouchListener);
		}
		return container;
	}
	@SuppressWarnings("deprecation")
	private void addLogo(ViewGroup container, int loc, String u) {
		try {
			BitmapDrawable b = null;
			// Paths starting with /assets are read as classpath resources through loadDrawable;
			// anything else is passed to the BitmapDrawable file-path constructor.
			if (u.startsWith("/assets")) {
				b = loadDrawable(u);
			} else {
				b = new BitmapDrawable(u);
			}
			ImageView mLogo = new ImageView(getContext());
			mLogo.setBackgroundDrawable(b);
			RelativeLayout.LayoutParams lp;
		     // Scaling uses the cached field: below 2.0 the bitmap size doubles, exactly 2.0 keeps
		     // it, exactly 3.0 multiplies by 2.5, above 3.0 by 3.5, and any value strictly between
		     // 2.0 and 3.0 reaches the last branch with 4.5. For example, a 40x20 bitmap at
		     // density 3.0 becomes 100x50.
		     if (density < 2.0) {
					lp = new RelativeLayout.LayoutParams((int) (b.getBitmap().getWidth() * 2.0),
							(int) (b.getBitmap().getHeight() * 2.0));
				} else if (density == 2.0) {
					lp = new RelativeLayout.LayoutParams(b.getBitmap().getWidth(),b.getBitmap().getHeight());
				} else if (density == 3.0) {
					lp = new RelativeLayout.LayoutParams((int) (b.getBitmap().getWidth() * 2.5),
							(int) (b.getBitmap().getHeight() * 2.5));
				} else if (density > 3.0) {
					lp = new RelativeLayout.LayoutParams((int) (b.getBitmap().getWidth() * 3.5),
							(int) (b.getBitmap().getHeight() * 3.5));
				} else {
					lp = new RelativeLayout.LayoutParams((int) (b.getBitmap().getWidth() * 4.5),
							(int) (b.getBitmap().getHeight() * 4.5));
				}
			// Sits above the logo bar when it is a direct child of the container, otherwise on the
			// bottom edge.
			View logoBar = container.findViewById(70004);
			if (logoBar != null && logoBar.getParent() == container) {
				lp.addRule(RelativeLayout.ABOVE, 70004);
			} else {
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
			// This loc is the corner selector passed by initView, not initView's placement code: 0
			// is left and anything else is right.
			if (loc == 0)
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			else
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			container.addView(mLogo, lp);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	private BitmapDrawable loadDrawable(String path) {
		InputStream in = getClass().getResourceAsStream(path);
		try {
			return new BitmapDrawable(in);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	private LinearLayout getMixedLayout() {
		int[] sParams=AdViewUtils.getWidthAndHeight(getContext(), true);
		LinearLayout mLayout = new LinearLayout(getContext());	
		RelativeLayout imageLayout = new RelativeLayout(getContext());
		LinearLayout textLayout = new LinearLayout(getContext());
		LinearLayout infoLayout = new LinearLayout(getContext());
		RelativeLayout adButtonLayout = new RelativeLayout(getContext());
		TextView desText=new TextView(getContext());
		Button adButton = new Button(getContext());
		 icon = new ImageView(getContext());
		 TextView adTitle = new TextView(getContext());
		TextView adDes = new TextView(getContext());
		// For a width of 1080 the card is 1080x900, the header is 1080*140/600 = 252 tall, the
		// icon is 135 square, the info block is 720-54 = 666 wide, and the button is 432x120 with
		// a bottom margin of 72.
		LinearLayout.LayoutParams lParams=new LinearLayout.LayoutParams(sParams[0], sParams[0]*5/6);
		LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (sParams[0]*140)/600);
		RelativeLayout.LayoutParams imageTxtParams=new RelativeLayout.LayoutParams((sParams[0]/10)*9, LinearLayout.LayoutParams.MATCH_PARENT);
		imageTxtParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		LinearLayout.LayoutParams iParams=new LinearLayout.LayoutParams(sParams[0]/8, sParams[0]/8);
		LinearLayout.LayoutParams infoParams=new LinearLayout.LayoutParams(((sParams[0]/3)*2)-(sParams[0]/20), LinearLayout.LayoutParams.MATCH_PARENT);
		infoParams.leftMargin=sParams[0]/36;
		LinearLayout.LayoutParams txtLayoutParam=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams adDesLayout=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams adTextParams=new LinearLayout.LayoutParams((sParams[0]/10)*9, LinearLayout.LayoutParams.MATCH_PARENT);
		adTextParams.gravity=Gravity.CENTER_HORIZONTAL;
		// Body text height is what remains of the card after the header, a twelfth of the width
		// and the button margin; for a width of 1080 that is 900-252-90-72 = 486.
		RelativeLayout.LayoutParams adDesParams=new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ((sParams[0]*5)/6)-((sParams[0]*140)/600)-(sParams[0]/12)-(sParams[0]/15));
		RelativeLayout.LayoutParams adButtonParams=new RelativeLayout.LayoutParams((sParams[0]/5)*2, sParams[0]/9);
		adButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		adButtonParams.bottomMargin=sParams[0]/15;
		mLayout.setId(20001);
		adButton.setId(20005);
		adButton.setOnTouchListener(onTouchListener);
		mLayout.setOrientation(LinearLayout.VERTICAL);
		infoLayout.setOrientation(LinearLayout.HORIZONTAL);
		textLayout.setOrientation(LinearLayout.VERTICAL);
		textLayout.setGravity(Gravity.CENTER_VERTICAL);
		infoLayout.setGravity(Gravity.CENTER_VERTICAL);
		icon.setId(70010);
		textLayout.addView(adTitle,txtLayoutParam);
		// The subtitle view is added, and later filled, only when the subtitle is non-empty, so
		// the title is centered alone otherwise.
		if (adsBean.getAdSubTitle() != null && adsBean.getAdSubTitle().length() > 0)
			textLayout.addView(adDes,adDesLayout);

		infoLayout.addView(icon,iParams);
		infoLayout.addView(textLayout, infoParams);
		imageLayout.addView(infoLayout,imageTxtParams);

		adButtonLayout.addView(desText, adDesParams);
		adButtonLayout.addView(adButton,adButtonParams);

		mLayout.addView(imageLayout, layoutParams);
		mLayout.addView(adButtonLayout,adTextParams);
		mLayout.setLayoutParams(lParams);
		imageLayout.setBackgroundDrawable(loadDrawable("/assets/mixed_bg.jpg"));
		double density=2.0;
		density = AdViewUtils.getDensity((Activity)getContext());
		// Text sizes follow density: exactly 1.5 gets the middle set, anything above 1.5 the
		// largest, and anything below 1.5 the smallest.
		if (density == 1.5) {
			adTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);//修改标题字体大小
			adDes.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);//修改广告描述字体大小
			desText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);//修改广告文字字体大小
			adButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);//修改广告按钮字体大小
		}
		else if(density>1.5){
			adTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);//修改标题字体大小
			adDes.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);//修改广告描述字体大小
			desText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);//修改广告文字字体大小
			adButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);//修改广告按钮字体大小
		}
		else{
			adTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			adDes.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			desText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			adButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		}
		adTitle.setMaxLines(1);
		adDes.setMaxLines(1);
		adTitle.setEllipsize(TextUtils.TruncateAt.END);
		adDes.setEllipsize(TextUtils.TruncateAt.END);
		desText.setGravity(Gravity.CENTER_VERTICAL);
		
		adTitle.setTextColor(Color.WHITE);
		adDes.setTextColor(Color.WHITE);
		adButton.setTextColor(Color.WHITE);
		desText.setTextColor(Color.parseColor("#3e3d3d"));
		mLayout.setBackgroundColor(Color.parseColor("#ebe8e5"));
		adTitle.setText(adsBean.getAdTitle());
		if (adsBean.getAdSubTitle() != null && adsBean.getAdSubTitle().length() > 0)
		adDes.setText(adsBean.getAdSubTitle());
		desText.setText(adsBean.getAdText());
		// Action 2 gets its own button label; action 1 and every other value share one label.
		switch (adsBean.getAdAct()) {
		case 1:
			adButton.setText("免费查看");
			break;
		case 2:
			adButton.setText("免费下载");
			break;
		default:
			adButton.setText("免费查看");
			break;
		}

		adButton.setBackgroundDrawable(AdViewUtils.getColorDrawable(getContext(),"#2c91a6"));
		// Reports the card's computed pixel size, not the measured size, to the ad record set in
		// setAdData.
		applyAdBean.setAdWidth(lParams.width);
		applyAdBean.setAdHeight(lParams.height);
		mLayout.setOnTouchListener(onTouchListener);
		return mLayout;
	}

}
