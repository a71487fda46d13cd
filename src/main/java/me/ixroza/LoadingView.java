/*
 * Plays a loading animation whose redraws are driven by a worker thread that posts invalidate
 * requests to the UI thread. While running, each redraw advances a growing arc around the center.
 * Once a stop is requested, the thread finishes its current 20-frame loop, posts a task that sets
 * finished, then posts 20 more redraws. During those redraws onDraw raises step and reveals one
 * more piece each frame: a closed circle, then a tapered stroke mark. startAnim resets state and
 * replaces the thread, while stopAnim and detaching only request a stop.
 */
package me.ixroza;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import me.ixroza.util.AppUtils;

public class LoadingView extends View {

    /**
     * Counts finishing frames. It is raised once per finished onDraw, and each threshold it passes
     * reveals another piece.
     */
    private int step;

    private final float startAngle = -90f;
    /**
     * Advanced by 360/pulseCount, an integer 18 degrees, on every running frame.
     */
    private float currentAngle = -90f;
    /**
     * Grows by 300/20 = 15 degrees per running frame and stays at 300 after 20 frames. startAnim
     * does not reset it.
     */
    private float sweep;
    private final float maxSweep = 300f;

    /**
     * Set by the worker thread when it starts and never cleared, so nothing is drawn until some
     * thread has run.
     */
    private volatile boolean started;
    private volatile boolean finished;

    private final int arcCount = 10;
    private final int arcColor = Color.parseColor("#ffab32");
    /**
     * Each pulse loop is 20 frames at 40 ms, so about 800 ms. The fade is 20 frames at 50 ms.
     */
    private int pulseCount = 20;
    private int fadeCount = 20;

    private int arcRadius;
    private int smallGap;
    private int largeGap;
    private AnimThread animThread;

    private Context context;

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.setBackgroundColor(Color.parseColor("#ffffff"));
        arcRadius = AppUtils.dipToPixels(context, 40);
        smallGap = AppUtils.dipToPixels(context, 4);
        largeGap = AppUtils.dipToPixels(context, 7);
    }

    /**
     * Its posted Runnables run on the UI thread, so finished and all drawing are only touched
     * there.
     */
    private final class AnimThread extends Thread {
        private volatile boolean stopRequested;
        private final int repeatCount = 10;
        private Runnable invalidateTask = new Runnable() {
            @Override
            public final void run() {
                invalidate();
            }
        };
        private Runnable finishTask = new Runnable() {
            @Override
            public final void run() {
                // Only the current thread may switch to the finishing phase. A thread replaced by
                // startAnim therefore cannot put the new animation into the finished state.
                if (animThread == AnimThread.this) {
                    finished = true;
                }
            }
        };

        @Override
        public final void run() {
            started = true;
            // The stop flag is only checked after a full loop. At least one loop always runs, and
            // a stop takes effect up to about 800 ms late. Interrupted sleeps are ignored.
            do {

                for (int i = 0; i < pulseCount; ++i) {
                    post(invalidateTask);
                    try {
                        Thread.sleep(40);
                    } catch (InterruptedException e) {
                    }
                }
            } while (stopRequested == false);
            // Posted ahead of the fade redraws, so finished is already true when those redraws
            // run.
            post(finishTask);
            for (int i = 0; i < fadeCount; ++i) {
                post(invalidateTask);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
            }

        }

        public final void setStop() {
            stopRequested = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (started) {

            if (finished) {
                int w = getWidth();
                int h = getHeight();
                float cy = h / 2f;
                // Shifts the mark's start left by half its span. For example, smallGap 8 and
                // largeGap 14 give (22*4+20)/2 = 54 px, using integer arithmetic.
                float centerX = w / 2f - ((smallGap + largeGap) * 4 + 20) / 2;
                float centerY = cy;
                Paint paint = new Paint();
                paint.setColor(arcColor);
                paint.setStyle(Paint.Style.STROKE);
                paint.setAntiAlias(true);

                Paint pDot = new Paint();
                pDot.setColor(arcColor);
                pDot.setStyle(Paint.Style.FILL);
                pDot.setAntiAlias(true);

                int total = 0;
                // step is raised before the checks, so the first finished frame has step 1. Each
                // of the 10 passes draws the same arc when step > i, with a sweep of 36*step. That
                // gives a full circle from step 10 on, and total ends at 10.
                step++;
                for (int i = 0; i < arcCount; i++) {
                    if (step > total++)
                        drawArc(canvas, startAngle, 36 * step);
                }
                // 画点
                float tempX = centerX, tempY = centerY;
                // Appears from step 11. After a dot, each iteration draws a vertical line at x0+i
                // spanning y0-i to y0+i, which forms a wedge 8 px wide and 16 px tall at its right
                // end.
                if (step > total++) {
                    float DOT_RADIUS = 8f * 0.707f;
                    canvas.drawCircle(centerX + 4, centerY - 4, DOT_RADIUS, pDot);
                    for (int i = 0; i < 8; i++) {
                        canvas.drawLine(tempX, tempY, centerX, centerY, paint);
                        centerX++;
                        centerY++;
                        tempX++;
                        tempY--;

                    }
                }
                // Reached at steps 12 to 15, one piece per step. Both ends move down-right
                // together, so a 16 px vertical band slides diagonally down by smallGap pixels per
                // piece. total keeps rising on the failing check, so later thresholds also fail.
                for (int i = 0; i < 4; i++) {
                    if (step > total++) {
                        for (int k = 0; k < smallGap; ++k) {
                            canvas.drawLine(tempX, tempY, centerX, centerY, paint);
                            centerX++;
                            centerY++;
                            tempX++;
                            tempY++;
                        }
                    } else {
                        break;
                    }
                }
                // Reached at steps 16 to 19. The same 16 px band now moves up-right by largeGap
                // pixels per piece.
                for (int i = 0; i < 4; i++) {
                    if (step > total++) {
                        for (int k = 0; k < largeGap; ++k) {
                            canvas.drawLine(tempX, tempY, centerX, centerY, paint);
                            centerX++;
                            centerY--;
                            tempX++;
                            tempY--;
                        }
                    } else {
                        break;
                    }
                }
                // Reached from step 20 on. The top end moves down and the bottom end up by one
                // pixel each, so the band tapers from 16 px to a point over 8 lines before the
                // closing dot.
                if (step > total++) {
                    // 绘制第四部分
                    for (int i = 0; i < 8; i++) {
                        canvas.drawLine(tempX, tempY, centerX, centerY, paint);
                        centerX++;
                        centerY--;
                        tempX++;
                        tempY++;
                    }
                    canvas.drawCircle(tempX - 4, tempY - 4, 5.68f, pDot);
                }
            } else {

                // Running phase: the arc's start moves 18 degrees and its sweep grows 15 degrees
                // per frame until it reaches the 300-degree cap.
                sweep += (maxSweep / pulseCount);
                if (sweep > maxSweep) {
                    sweep = maxSweep;
                }
                currentAngle += 360 / pulseCount;
                drawArc(canvas, currentAngle, sweep);
            }
        }
    }

    /**
     * The arc lies on a circle of radius arcRadius centered in the view. Its stroke width is 10
     * raw pixels, not dip.
     */
    private void drawArc(Canvas canvas, float startAngle, float sweep) {
        int w = getWidth();
        int h = getHeight();
        float cx = w / 2f;
        float cy = h / 2f;
        float left = cx - arcRadius;
        float right = cx + arcRadius;
        float top = cy - arcRadius;
        float bottom = cy + arcRadius;

        RectF rectF = new RectF(left, top, right, bottom);
        Paint paint = new Paint();
        paint.setStrokeWidth(10);
        paint.setColor(arcColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        canvas.drawArc(rectF, startAngle,
                sweep, false, paint
        );
    }

    /**
     * The old thread keeps looping until its current pulse ends, but its finish task is ignored
     * once animThread points to the new thread. started is not reset.
     */
    public void startAnim() {
        if (animThread != null) {
            animThread.setStop();
        }
        finished = false;
        step = 0;
        animThread = new AnimThread();
        animThread.start();
    }

    /**
     * Requires a prior startAnim, since animThread is used without a null check.
     */
    public void stopAnim() {
        animThread.setStop();
    }

    @Override
    protected void onDetachedFromWindow() {
        // A stopped thread still posts its finish task and 20 fade redraws. The finish task only
        // has an effect if this thread is still the current animThread.
        if (animThread != null) {
            animThread.setStop();
        }
        super.onDetachedFromWindow();
    }
}
