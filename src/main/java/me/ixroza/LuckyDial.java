/*
 * A 12-cell prize dial: the cells sit around a square start button, each showing a prize's icon
 * and title, and one cell at a time is lit by an overlay image. setDate fills the cells, and
 * tapping the button asks the LuckyStartListener whether to start. A DialThread then steps the
 * light one cell per getDelay() interval, first speeding up, then running at a steady speed, then
 * slowing down. setResult picks the cell where the light must stop, and the slowing phase is timed
 * to land exactly on it. The main-thread Handler applies every view change, and once the dial is
 * at rest it resets the view and calls stop() on the listener.
 */
package me.ixroza;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.List;
import java.util.Random;

import me.ixroza.util.AppUtils;
import me.ixroza.util.PrizeItem;

/**
 * 抽奖转盘
 */
public class LuckyDial extends RelativeLayout {

    private Context context;

    private Button startButton;
    private TextView buttonDesc, stateText;

    /**
     * Parallel arrays indexed 0..11 by cell: the cell container (its background shows the prize
     * icon), the overlay ImageView used as the highlight, and the title text.
     */
    private View itemViews[];
    ImageView imageViews[];
    private TextView descViews[];

    /**
     * start() is asked on every tap, and returning false just resets the view; stop() runs on the
     * main thread after the dial has come to rest and initState() has run.
     */
    public interface LuckyStartListener {
        boolean start();

        void stop();
    }

    public LuckyDial(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        View.inflate(context, R.layout.lucky_dial, this);

        itemViews = new View[ITEM_SIZE];
        imageViews = new ImageView[ITEM_SIZE];
        descViews = new TextView[ITEM_SIZE];

        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Cells are laid out four per row, so each side is a quarter of the screen width minus
        // 49dp; e.g. 1080px at density 3 gives (1080 - 147) / 4 = 233px.
        int itemSize = (screenWidth - AppUtils.dipToPixels(context, 49)) / 4;

        itemViews[0] = findViewById(R.id.item_1);
        itemViews[1] = findViewById(R.id.item_2);
        itemViews[2] = findViewById(R.id.item_3);
        itemViews[3] = findViewById(R.id.item_4);
        itemViews[4] = findViewById(R.id.item_5);
        itemViews[5] = findViewById(R.id.item_6);
        itemViews[6] = findViewById(R.id.item_7);
        itemViews[7] = findViewById(R.id.item_8);
        itemViews[8] = findViewById(R.id.item_9);
        itemViews[9] = findViewById(R.id.item_10);
        itemViews[10] = findViewById(R.id.item_11);
        itemViews[11] = findViewById(R.id.item_12);

        for (int i = 0; i < ITEM_SIZE; i++) {
            ViewGroup.LayoutParams layoutParams = itemViews[i].getLayoutParams();
            layoutParams.height = itemSize;
            layoutParams.width = itemSize;
        }

        imageViews[0] = (ImageView) findViewById(R.id.image_1);
        imageViews[1] = (ImageView) findViewById(R.id.image_2);
        imageViews[2] = (ImageView) findViewById(R.id.image_3);
        imageViews[3] = (ImageView) findViewById(R.id.image_4);
        imageViews[4] = (ImageView) findViewById(R.id.image_5);
        imageViews[5] = (ImageView) findViewById(R.id.image_6);
        imageViews[6] = (ImageView) findViewById(R.id.image_7);
        imageViews[7] = (ImageView) findViewById(R.id.image_8);
        imageViews[8] = (ImageView) findViewById(R.id.image_9);
        imageViews[9] = (ImageView) findViewById(R.id.image_10);
        imageViews[10] = (ImageView) findViewById(R.id.image_11);
        imageViews[11] = (ImageView) findViewById(R.id.image_12);

        descViews[0] = (TextView) findViewById(R.id.desc_1);
        descViews[1] = (TextView) findViewById(R.id.desc_2);
        descViews[2] = (TextView) findViewById(R.id.desc_3);
        descViews[3] = (TextView) findViewById(R.id.desc_4);
        descViews[4] = (TextView) findViewById(R.id.desc_5);
        descViews[5] = (TextView) findViewById(R.id.desc_6);
        descViews[6] = (TextView) findViewById(R.id.desc_7);
        descViews[7] = (TextView) findViewById(R.id.desc_8);
        descViews[8] = (TextView) findViewById(R.id.desc_9);
        descViews[9] = (TextView) findViewById(R.id.desc_10);
        descViews[10] = (TextView) findViewById(R.id.desc_11);
        descViews[11] = (TextView) findViewById(R.id.desc_12);


        startButton = (Button) findViewById(R.id.lucky_item_start);
        startButton.setOnClickListener(startClickListener);

        View startButtonContainer = findViewById(R.id.lucky_item_button_container);
        ViewGroup.LayoutParams layoutParams = startButtonContainer.getLayoutParams();
        // The start button covers a 2x2 block of cells plus the 3dp gap between them; with 233px
        // cells it is 466 + 9 = 475px square.
        layoutParams.height = itemSize * 2 + AppUtils.dipToPixels(context, 3);
        layoutParams.width = itemSize * 2 + AppUtils.dipToPixels(context, 3);

        buttonDesc = (TextView) findViewById(R.id.lucky_item_button_desc);
        stateText = (TextView) findViewById(R.id.lucky_item_button_state);
        // The state label scales with the cell, e.g. 233px * 0.45 = 104px text.
        stateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (itemSize * FONT_RATIO));

        // Built on the constructing (UI) thread, so runnables posted from DialThread touch views
        // on that thread.
        mHandler = new Handler();

        initState();
    }

    private LuckyStartListener luckyStartListener;

    public void setLuckyStart(LuckyStartListener luckyStartListener) {
        this.luckyStartListener = luckyStartListener;
    }

    private OnClickListener startClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // setLuckyStart must have been called before the first tap. On success the light
            // starts on cell currentIndex (0 after initState), and the button stays disabled until
            // initState runs again.
            if (luckyStartListener.start()) {
                startButton.setBackgroundResource(R.drawable.lucky_button_click);
                imageViews[currentIndex].setImageResource(R.drawable.lucky_select);
                startButton.setEnabled(false);
                stateText.setText("正在抽奖");
                start();
            } else {
                initState();
            }
        }
    };

    // 当前选中的格子索引
    private int currentIndex = 0;

    /**
     * The array holds the image targets so they are not dropped while their images load. Each
     * slot is cleared once its image has loaded or failed.
     */
    private Target[] targets;

    // 转盘格子数
    private static final int ITEM_SIZE = 12;
    /**
     * Same order as the cells; setResult scans this list to map a prize id to a cell index.
     */
    private List<PrizeItem> items;

    /**
     * Phase of getDelay: 0 idle, 1 speeding up, 2 steady, 3 slowing down, 4 finished. counter
     * counts steps within the current phase and is reset at each change.
     */
    private volatile int state;
    private volatile int counter;
    /**
     * Stays -1 until setResult finds a match, and while it is -1 the steady phase never ends.
     */
    private int winnerIndex;

    /**
     * Phase 1 uses these seven intervals in order, so the first seven moves go from 800ms down to
     * 70ms.
     */
    private volatile long headDelays[] = {800, 500, 300, 150, 110, 90, 70};
    private final long minDelay = 70;
    /**
     * Replaced by start() before every spin with an array of tailCount + 1 entries.
     */
    private volatile long tailDelays[] = {70, 90, 130, 200, 450, 800, 1200};
    private final int phaseCount = 7;
    /**
     * Minimum number of steady-phase steps, chosen again by start().
     */
    private volatile int spinSteps = 36;
    private volatile int tailCount = 7;

    private Handler mHandler;

    private static final float FONT_RATIO = 0.45f;

    private Thread spinThread;

    /**
     * Expects exactly ITEM_SIZE prizes, otherwise it throws. Each icon loads asynchronously into
     * its cell's background, with the default icon shown while loading and on failure, and titles
     * are set at once.
     */
    public void setDate(List<PrizeItem> items, long reward) throws Exception {
        this.items = items;
        targets = new Target[ITEM_SIZE];
        final Target[] loadTargets = targets;

        if (items.size() != ITEM_SIZE) {
            throw new Exception("data error");
        }

        for (int i = 0; i < items.size(); i++) {

            PrizeItem item = items.get(i);
            final int position = i;
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // Clears this load's slot, so the 5-second check below can see when every load
                    // has finished.
                    loadTargets[position] = null;
                    if (bitmap != null) {
                        AppUtils.setBackground(itemViews[position], new BitmapDrawable(itemViews[position]
                                .getResources(), bitmap));
                    } else {
                        itemViews[position].setBackgroundResource(R.drawable.detailicon_default);
                    }
                }

                @Override
                public void onBitmapFailed(Drawable drawable) {
                    loadTargets[position] = null;
                    itemViews[position].setBackgroundResource(R.drawable.detailicon_default);
                }

                @Override
                public void onPrepareLoad(Drawable drawable) {
                    itemViews[position].setBackgroundResource(R.drawable.detailicon_default);
                }
            };
            targets[i] = target;
            // The Target is kept in targets[i] so it stays reachable, because Picasso keeps its
            // own reference to a Target only weakly.
            Picasso.with(context).load(item.icon).into(target);

            descViews[i].setText(item.title);
        }
        // After five seconds the target array is released if every image has already finished.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (Target t : loadTargets) {
                    if (t != null) {
                        return;
                    }
                }
                // Only releases the array if setDate has not been called again since, so a newer
                // batch's targets are never dropped.
                if (targets == loadTargets) {
                    targets = null;
                }
            }
        }, 5000);

        // Shows the cost per draw, formatted by AppUtils.miText2, in the label under the button.
        buttonDesc.setText("(" + AppUtils.miText2(reward) + "大米一次)");
    }

    /**
     * Returns to idle: no winner, phase 0, light on cell 0 and all highlights cleared, with the
     * button enabled again. It must run on the UI thread because it touches views.
     */
    public void initState() {
        winnerIndex = -1;
        state = 0; // 转盘状态归零
        counter = 0; // 计数器归零
        currentIndex = 0; // 当前位置归零
        for (int i = 0; i < ITEM_SIZE; i++) {
            imageViews[i].setImageDrawable(null);
        }

        startButton.setEnabled(true);
        startButton.setBackgroundResource(R.drawable.start_bg);
        stateText.setText("开始抽奖");
    }

    public void start() {
        Random rand = new Random();
        // tailCount is 5, 7, 9 or 11, which is the number of slowing moves at the end of the spin.
        tailCount = 5 + 2 * rand.nextInt(4);

        // Each array has tailCount + 1 entries. The first tailCount pace the slowing moves, and
        // the last, tailDelays[tailCount], is the pause before the reset; e.g. for 5 that pause is
        // 1500ms.
        switch (tailCount) {
            case 5:
                tailDelays = new long[]{70, 250, 500, 800, 1200, 1500};
                break;
            case 7:
                tailDelays = new long[]{70, 200, 400, 630, 900, 1200, 1500, 1800};
                break;
            case 9:
                tailDelays = new long[]{70, 200, 400, 450, 500, 650, 900, 1100, 1500, 1800};
                break;
            case 11:
                tailDelays = new long[]{70, 200, 400, 450, 500, 500, 500, 700, 900, 1500, 1800, 2000};
                break;
        }
        // 36, 48, 60 or 72 steady steps, always a whole number of laps.
        spinSteps = 36 + 12 * rand.nextInt(4);
        // A new thread is made per spin and the field is replaced, so stop() and getDelay() only
        // ever interrupt the latest one.
        spinThread = new DialThread();
        spinThread.start();
    }

    /**
     * Called once per move by DialThread and returns how long to sleep before the move. A phase
     * that ends falls through to the next phase in the same call, so that call still returns the
     * next phase's first delay.
     */
    private long getDelay() {
        long delay = 0;
        if (state == 0) {
            state = 1;
            currentIndex = 0;
            counter = 0;
        }

        if (state == 1) {
            // Seven speeding-up moves; the eighth call switches to phase 2 and falls through.
            if (counter < phaseCount) {
                delay = headDelays[counter];
                counter++;
            } else {
                state = 2;
                counter = 0;
            }
        }

        if (state == 2) {
            // 如果尚未达到既定的转动结束状态
            if (counter < spinSteps || winnerIndex == -1) {
                counter++;
                delay = minDelay;
                state = 2;
            } else {
                // Finds the cell from which exactly tailCount moves reach the winner. E.g. winner
                // 3, tailCount 5: theStep = (3 + 7) % 12 = 10. With currentIndex 4, currentStep =
                // 10 + 12 - 4 = 18 more steady moves, then five slowing moves end on 3.
                int theStep = (winnerIndex + (ITEM_SIZE - tailCount)) % ITEM_SIZE;
                int currentStep;
                if (theStep >= currentIndex) {
                    currentStep = theStep - currentIndex;
                } else {
                    currentStep = theStep + ITEM_SIZE - currentIndex;
                }
                // Recomputed on every call, so counter hits spinSteps exactly when the light
                // reaches theStep, and the same call then enters phase 3.
                counter = spinSteps - currentStep;
                if (counter < spinSteps) { // 表示本次结束尚未到底
                    counter++;
                    delay = minDelay;
                    state = 2;
                } else {
                    counter = 0;
                    state = 3;
                }
            }
        }

        if (state == 3) {
            // The slowing moves use tailDelays[0..tailCount-1]. When counter reaches tailCount the
            // call returns delay 0, ends the thread, and makes no further move.
            if (counter < tailCount) {
                delay = tailDelays[counter];
                counter++;
            } else {
                state = 4;
                counter = 0;
            }
        }

        if (state == 4) {
            // The thread tests the flag right after getDelay returns, so no extra move happens.
            spinThread.interrupt();
        }

        return delay;
    }

    private final class DialThread extends Thread {

        @Override
        public void run() {
            boolean isRun = true;
            long delay;

            while (isRun) {
                delay = getDelay();
                // The stop is only noticed here, after getDelay, whether the interrupt came from
                // phase 4 or from stop(). The reset is then scheduled after the final tailDelays
                // entry.
                if (isInterrupted()) {
                    isRun = false;
                    // 当转盘停止的时候提示抽奖结束
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            initState();
                            luckyStartListener.stop();
                        }
                    }, tailDelays[tailCount]);
                } else {
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        // Sleep clears the interrupt flag when it throws, so the flag is set
                        // again. This step still moves the light, and the next loop ends the
                        // thread.
                        interrupt();
                    }
                    // Copied before currentIndex advances, because the posted runnable runs later
                    // on the UI thread.
                    final int index = currentIndex;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            imageViews[index].setImageDrawable(null);
                            imageViews[(index + 1) % ITEM_SIZE]
                                    .setImageResource(R.drawable.lucky_select);
                        }
                    });
                    // Advanced on this thread after posting, so getDelay's next call sees the cell
                    // now being lit.
                    currentIndex = (currentIndex + 1) % ITEM_SIZE;
                }
            }
        }
    }

    /**
     * Needs setDate first. With no matching pack_item_id, winnerIndex keeps its old value, so
     * after initState the dial spins until stop() is called.
     */
    public void setResult(int prizeId) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).pack_item_id == prizeId) {
                winnerIndex = i;
                break;
            }
        }
    }

    public void stop() {
        // Interrupts the current spin; the thread exits on its next loop and the usual delayed
        // reset and stop callback follow.
        spinThread.interrupt();
    }
}
