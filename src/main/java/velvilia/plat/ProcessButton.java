package velvilia.plat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Action button that shows download progress: between 1 and 99 a fill covers that share of its
 * width and the loading text replaces the label; 0 is the plain button.
 */
public class ProcessButton extends Button {
	private int progress;
	private CharSequence loadingText;
	private CharSequence normalText;
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ProcessButton(Context context) {
		super(context);
		init();
	}

	public ProcessButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		progressPaint.setColor(0x5533B5E5);
	}

	public void setLoadingText(CharSequence loadingText) {
		this.loadingText = loadingText;
	}

	public void setProgress(int progress) {
		if (normalText == null && progress > 0) {
			normalText = getText();
		}
		this.progress = Math.max(0, Math.min(100, progress));
		if (this.progress > 0 && this.progress < 100) {
			if (loadingText != null) {
				setText(loadingText);
			}
		} else if (normalText != null) {
			setText(normalText);
			normalText = null;
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (progress > 0 && progress < 100) {
			canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), progressPaint);
		}
		super.onDraw(canvas);
	}
}
