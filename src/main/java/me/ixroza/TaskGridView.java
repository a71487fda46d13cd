/*
 * Builds a vertical grid of task cells on a LinearLayout: an optional header child followed by
 * horizontal row layouts, each holding up to spanCount cells and, in a short last row, a filler
 * view. The constructor fixes the view type and margin; setData then reconciles the existing
 * children with the new list in place, rebinding cells whose row shape still matches and replacing
 * rows that don't, before trimming leftover rows and showing the view. Three cell kinds exist,
 * chosen by viewType, each with its own holder stored as the cell's tag. Each bind writes the task
 * position into the holder, so click handlers look up the current task in tasks. For the check-in
 * type, getRowItemCount and getRowStyle shrink the last row to one or two wider cells.
 */
package me.ixroza;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashMap;
import java.util.List;

import me.ixroza.util.AppUtils;
import velvilia.plat.lib.LogUtil;
import me.ixroza.util.Task;

import velvilia.plat.util.FontHelper;
import velvilia.plat.util.PlatUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

// 自己定义的grid view
public class TaskGridView extends LinearLayout {

    /**
     * Row shape codes returned by getRowStyle; they share values with the view types below
     * (VIEW_TYPE_NORMAL equals TYPE_HOT_CHECKIN, VIEW_TYPE_2 equals TYPE_KK_COUNT), so a viewType
     * comparison against either name matches the same case.
     */
    public static final int VIEW_TYPE_NORMAL = 1;
    public static final int VIEW_TYPE_1 = 2;
    public static final int VIEW_TYPE_2 = 3;

    /**
     * Icon width in dp used in the margin calculation for the TYPE_WJZ and VIEW_TYPE_2 types.
     */
    public static final int WJZ_IMAGE_WIDTH = 38;

    /**
     * Values for viewType: TYPE_WJZ builds grid_wjz cells under a HotItemTitleView,
     * TYPE_HOT_CHECKIN builds check-in cells under an inflated hot_task_title header, and the
     * value 3 builds grid_kankan cells under a KankanTitleView.
     */
    public static final int TYPE_WJZ = 0;
    public static final int TYPE_HOT_CHECKIN = 1;
    public static final int TYPE_KK_COUNT = 3;

    /**
     * Icon width in dp used in the margin calculation for every other view type.
     */
    public static final int HOT_IMAGE_WIDTH = 45;

    public static final int view_tag = 101;

    private static final String logTag = LogUtil.makeLogTag(TaskGridView.class);

    /**
     * Horizontal margin in pixels, computed once in the constructor from the screen width and
     * handed to the header views.
     */
    public int mMargin;

    /**
     * Unit in dp for the width of the check-in filler: each missing slot adds 50dp.
     */
    private final int rowHeight = 50;

    List<Task> tasks;
    Context context;
    private int viewType;
    private int spanCount;
    /**
     * Per-task countdown seconds, indexed like tasks; only the VIEW_TYPE_2 cells read it and only
     * the four-argument setData sets it.
     */
    private int[] openSecs;

    private String title;

    /**
     * Cursor of the next child slot while setData walks the header and rows; reset to 0 on every
     * setData call.
     */
    private int childIndex;

    private LayoutInflater inflater;

    /**
     * The view starts hidden with no children; rows are added only by setData.
     */
    public TaskGridView(Context context, int spanCount, int type) {
        super(context);

        this.spanCount = spanCount;
        this.viewType = type;
        this.context = context;
        childIndex = 0;

        // 隐藏，待有数据时再显示
        setVisibility(View.GONE);
        setOrientation(LinearLayout.VERTICAL);

        inflater = LayoutInflater.from(this.context);

        int w = AppUtils.getScreenSize(context).x;
        if (viewType == TYPE_WJZ || viewType == VIEW_TYPE_2) {
            // With a 1080px screen at density 3 the icon is 114px, so mMargin = 1080/10 - 57 - 8 =
            // 43.
            mMargin = (int) (w / (3 * 3 + 1f) - AppUtils.dipToPixels(context, WJZ_IMAGE_WIDTH) / 2.0f - 8);
        } else {
            // Same screen: 1080/8 - 135/2 = 67.5, truncated to 67.
            mMargin = (int) (w / (3 * 3 - 1f) - AppUtils.dipToPixels(context, HOT_IMAGE_WIDTH) / 2.0f);
        }
    }

    /**
     * 设置有倒计时的grid数据
     */
    public void setData(List<Task> tasks, String title, int[] openSecs, int
            span) {
        // openSecs stays in place for later two-argument calls until this overload replaces it.
        this.openSecs = openSecs;
        this.spanCount = span;
        setData(tasks, title);
    }

    /**
     * Can be called repeatedly on the same instance; children from the previous call are reused
     * where their shape still fits, so cells are rebound instead of inflated again.
     */
    public void setData(List<Task> tasks, String title) {
        this.tasks = tasks;
        this.title = title;

        // Hidden while children are rebuilt; only the final step makes it visible again.
        setVisibility(View.GONE);

        childIndex = 0;

        // On an empty or null list the earlier header and rows stay as children, only hidden, so a
        // later call can reuse them.
        if (this.tasks == null || this.tasks.size() == 0) {
            setVisibility(View.GONE);
            return;
        }

        // Each of these header branches leaves the header at child 0 and childIndex at 1, so rows
        // start at child 1.
        if (viewType == TYPE_HOT_CHECKIN) {
            View title_v;
            // A second call reuses child 0 as the header and sets its title text again.
            if (getChildCount() > 0) {
                title_v = getChildAt(childIndex);
                ((TextView) title_v.findViewById(R.id.title_text)).setText(title);
                ++childIndex;
            } else {
                title_v = inflater.inflate(R.layout.hot_task_title, this, false);
                TextView title_tv = (TextView) title_v.findViewById(R.id.title_text);
                title_tv.setText(title);
                addView(title_v, childIndex++);
                View more = title_v.findViewById(R.id.more);
                more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TabFragmentActivity.showCheckin();
                    }
                });
                // The arrow image tracks touches, pressed while down or moving and normal on any
                // other action; returning false lets the click listener still fire.
                final ImageView iv = (ImageView) title_v.findViewById(R.id.more_image);
                more.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent e) {
                        int action = e.getAction();
                        switch (action) {
                            case MotionEvent.ACTION_DOWN:
                            case MotionEvent.ACTION_MOVE:
                                iv.setImageResource(R.drawable.expand_arrow_pressed);
                                break;
                            default:
                                iv.setImageResource(R.drawable.expand_arrow);
                        }
                        return false;
                    }

                });
            }
            View more = title_v.findViewById(R.id.more);
            // The more link shows only when tasks fill every row exactly, e.g. 8 tasks with
            // spanCount 4, and hides for 6 or 7.
            if (tasks.size() % spanCount == 0) {
                more.setVisibility(View.VISIBLE);
            } else {
                more.setVisibility(View.GONE);
            }
            title_v.setClickable(true);

        } else if (viewType == TYPE_WJZ) {
            HotItemTitleView header;
            if (getChildCount() > 0) {
                // The cast assumes child 0 is the HotItemTitleView added by an earlier call on
                // this same instance.
                header = (HotItemTitleView) getChildAt(0);
                ++childIndex;
            } else {
                header = new HotItemTitleView(context, mMargin);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        AppUtils.dipToPixels(context, 50));
                addView(header, childIndex++, params);
            }
            header.setTitle(title);

        } else if (viewType == VIEW_TYPE_2) {
            KankanTitleView header;
            if (getChildCount() > 0) {
                header = (KankanTitleView) getChildAt(0);
                ++childIndex;
            } else {
                header = new KankanTitleView(context, mMargin);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        AppUtils.dipToPixels(context, 50));
                addView(header, childIndex++, params);
            }
            header.setTitle(title);
        }

        int size = this.tasks.size();
        // childs is the count after the header was placed; removing a mismatched row and adding
        // its replacement at the same index keeps the real count equal to it, so it stays valid
        // through the loop.
        int childs = getChildCount();
        // i advances only when a cell is bound or created, so each pass of the outer loop fills
        // one row starting at position i.
        for (int i = 0; i < size; ) {
            // check if there are already rows
            if (childIndex < childs) {
                // An existing row is reused only when its shape matches what position i needs now;
                // for check-in grids the shape is read from the row's child count (one or two
                // children means a short row), for the other types both sides are always
                // VIEW_TYPE_NORMAL.
                int style = getRowStyle(i);
                LinearLayout row = (LinearLayout) getChildAt(childIndex);
                int rowStyle = VIEW_TYPE_NORMAL;
                if (viewType == VIEW_TYPE_NORMAL) {
                    if (row.getChildCount() == 1) {
                        rowStyle = VIEW_TYPE_1;
                    } else if (row.getChildCount() == 2) {
                        rowStyle = VIEW_TYPE_2;
                    }
                }
                if (style == rowStyle) {
                    row = (LinearLayout) getChildAt(childIndex++);
                    int k = getRowItemCount(i);
                    // Cells are matched slot by slot: a tagged child is a cell and is rebound in
                    // place, an untagged child is a filler and is removed so a cell or a new
                    // filler can take its slot.
                    for (int j = 0; j < k; ++j) {
                        if (row.getChildCount() > j) {
                            // Tasks ran out mid-row: everything from slot j on is dropped and one
                            // filler weighted for the spanCount - j empty slots closes the row.
                            if (i == size) {
                                row.removeViews(j, row.getChildCount() - j);
                                row.addView(createDivider(spanCount - j), j);
                                break;
                            }
                            // 移除多余的
                            View v = row.getChildAt(j);
                            if (v.getTag() != null) {
                                // Binding moves i forward, and continue skips the creation step
                                // below for this slot.
                                int pos = i++;
                                switch (viewType) {
                                    case TYPE_WJZ:
                                        bindWjzCell(v, (WjzHolder) v.getTag(), pos);
                                        break;
                                    case TYPE_HOT_CHECKIN:
                                        bindCheckinCell((CheckinHolder) v.getTag(), pos);
                                        break;
                                    case VIEW_TYPE_2:
                                        bindKankanCell(v, (KankanHolder) v.getTag(), pos);
                                        break;
                                    default:
                                        break;
                                }
                                continue;
                            } else {
                                row.removeViewAt(j);
                            }
                        }
                        // 加divider
                        if (i == size) {
                            row.addView(createDivider(spanCount - j), j);
                            break;
                        }
                        View view = createCell(i++, j);
                        row.addView(view, j);
                    }
                    // The row is done; the outer loop moves on without reaching the replacement
                    // code.
                    continue;
                }
            }
            // A row whose shape does not match is dropped and rebuilt in the same slot.
            if (childIndex < childs) {
                removeViewAt(childIndex);
            }

            LinearLayout row = new LinearLayout(context); // new row
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setLayoutParams(params);
            row.setClickable(true);
            // Check-in rows get 15dp side padding, or 10dp for a one- or two-cell last row.
            if (viewType == TYPE_HOT_CHECKIN) {
                int padding = AppUtils.dipToPixels(context, 15);
                if (getRowStyle(i) == VIEW_TYPE_1 || getRowStyle(i) == VIEW_TYPE_2) {
                    padding = AppUtils.dipToPixels(context, 10);
                }
                row.setPadding(padding, 0, padding, 0);
            }
            row.setGravity(Gravity.BOTTOM);
            row.setBackgroundColor(Color.WHITE);
            addView(row, childIndex++);

            // Example with spanCount 4 and 7 tasks: the second row gets k = 4, creates cells for
            // positions 4 to 6, then a filler of weight 1 in slot 3.
            int k = getRowItemCount(i);
            for (int j = 0; j < k; ++j) {
                if (i == size) {
                    row.addView(createDivider(spanCount - j), j);
                    break;
                }
                View view = createCell(i++, j);
                row.addView(view, j);
            }
        }

        // Rows left over from a longer earlier list are removed in one call.
        if (childIndex < childs) {
            removeViews(childIndex, childs - childIndex);
        }

        setVisibility(View.VISIBLE);
    }

    /**
     * Builds the filler that closes a short row; weight is the number of empty slots. Returns null
     * for any view type other than the three handled here.
     */
    private View createDivider(int weight) {
        View divider = null;
        // A zero-width view whose weight claims the row share of the missing slots.
        if (viewType == TYPE_WJZ) {
            divider = new View(context);
            LayoutParams params = new LayoutParams(
                    0, LayoutParams.MATCH_PARENT);
            params.weight = weight;
            divider.setLayoutParams(params);
            divider.setClickable(true);
        } else if (viewType == VIEW_TYPE_NORMAL) {
            // Check-in branch, since VIEW_TYPE_NORMAL has the value of TYPE_HOT_CHECKIN; when the
            // last task sits in a one- or two-cell row the filler is a bare view with default
            // layout params.
            if (getRowStyle(tasks.size() - 1) == VIEW_TYPE_1
                    || getRowStyle(tasks.size() - 1) == VIEW_TYPE_2) {
                divider = new View(context);
            } else {
                divider = new View(context);
                divider.setBackgroundResource(R.color.new_divide_color);
                LayoutParams params = new LayoutParams(
                        AppUtils.dipToPixels(context, weight
                                * rowHeight), AppUtils.dipToPixels(context,
                        0.5f));
                // Weight 2w - 1 matches the cell weights set in createCell, where middle columns
                // weigh 2 and the last weighs 1: with w = 1 the filler stands in for the last
                // column, so a three-cell row still totals 1 + 2 + 2 + 1 = 6.
                params.weight = weight + weight - 1;
                divider.setLayoutParams(params);
            }
        } else if (viewType == VIEW_TYPE_2) {
            divider = new View(context);
            LayoutParams params = new LayoutParams(
                    0, LayoutParams.MATCH_PARENT);
            params.weight = weight;
            divider.setLayoutParams(params);
            divider.setClickable(true);
        }

        return divider;
    }

    /**
     * Inflates a cell for the task at position, stores its holder as the view tag so setData can
     * rebind it later, binds it once and returns it; subPosition is the slot within the row.
     * Returns null for other view types.
     */
    private View createCell(int position, int subPosition) {
        View item = null;
        switch (viewType) {
            case TYPE_WJZ:
                item = inflater.inflate(R.layout.grid_wjz, this, false);
                WjzHolder widgetHolder = new WjzHolder();
                widgetHolder.icon = (ImageView) item.findViewById(R.id.icon);
                widgetHolder.name = (TextView) item.findViewById(R.id.name);
                item.setTag(widgetHolder);

                bindWjzCell(item, widgetHolder, position);

                break;
            case TYPE_HOT_CHECKIN:
                // The layout follows the row shape of position, so a last row of one or two
                // check-in tasks uses grid_checkin_1 or grid_checkin_2.
                switch (getRowStyle(position)) {
                    case VIEW_TYPE_NORMAL:
                        item = inflater.inflate(R.layout.grid_checkin, this, false);
                        break;
                    case VIEW_TYPE_1:
                        item = inflater.inflate(R.layout.grid_checkin_1, this, false);
                        break;
                    case VIEW_TYPE_2:
                        item = inflater.inflate(R.layout.grid_checkin_2, this, false);
                        break;
                }

                if (getRowStyle(position) == VIEW_TYPE_NORMAL) {
                    LinearLayout layout = (LinearLayout) item.findViewById(R.id.root_checkin);
                    LinearLayout.LayoutParams rl = (LinearLayout.LayoutParams) layout.getLayoutParams();
                    // Column alignment uses the slot modulo 4 regardless of spanCount: slot 0
                    // aligns left with weight 1, slot 3 right with weight 1, slots 1 and 2 centre
                    // with weight 2.
                    if (subPosition % 4 == 0) {
                        layout.setGravity(Gravity.LEFT);
                        rl.weight = 1;
                    } else if (subPosition % 4 == 3) {
                        layout.setGravity(Gravity.RIGHT);
                        rl.weight = 1;
                    } else {
                        layout.setGravity(Gravity.CENTER);
                        rl.weight = 2;
                    }
                } else if (getRowStyle(position) == VIEW_TYPE_2) {
                    // In a two-cell row the right-hand cell gets 10dp left padding, replacing any
                    // other padding on checkin_root.
                    if (subPosition % 2 == 1) {
                        item.findViewById(R.id.checkin_root).setPadding(
                                AppUtils.dipToPixels(context, 10), 0, 0, 0);

                    }
                }

                CheckinHolder holder = new CheckinHolder();
                holder.icon = (ImageView) item.findViewById(R.id.icon);
                holder.name = (TextView) item.findViewById(R.id.name);
                holder.tomorrow = (TextView) item.findViewById(R.id.tomorrow);
                holder.award = (TextView) item.findViewById(R.id.award);
                holder.awardDesc = (TextView) item.findViewById(R.id.award_desc);

                FontHelper.TYPEFACE.setImpactTypeface(holder.award);

                item.setTag(holder);

                bindCheckinCell(holder, position);
                // The listener is set only here, not in bindCheckinCell; it reads the position
                // from the holder tag, so it follows whatever task a later rebind put in this
                // cell.
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CheckinHolder holder = (CheckinHolder) view.getTag();
                        Task task = tasks.get(holder.position);
                        AppUtils.startFragment((Activity) context, task);
                        String event = "newHot";
                        // The event name gains a _new suffix when HotListFragment.isnew is 1; the
                        // payload carries the task id, its award and the type.
                        if (HotListFragment.isnew == 1) {
                            event += "_new";
                        }
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("keyid",
                                String.format("task_id#%s",task.getId()));
                        map.put("award", String.valueOf(task.getMaward()));
                        map.put("type", "checkin");
                        com.umeng.analytics.MobclickAgent.onEvent(context, event,
                                map);
                    }
                });

                break;
            case VIEW_TYPE_2:
                item = inflater.inflate(R.layout.grid_kankan, this, false);
                KankanHolder kankanHolder = new KankanHolder();
                kankanHolder.icon = (ImageView) item.findViewById(R.id.icon);
                kankanHolder.name = (TextView) item.findViewById(R.id.name);
                kankanHolder.award = (TextView) item.findViewById(R.id.award);

                item.setTag(kankanHolder);

                bindKankanCell(item, kankanHolder, position);

                break;
            default:
                break;
        }

        return item;
    }

    /**
     * Loads the icon through Picasso with the default drawable as placeholder and error image,
     * sets the name, and replaces the click listener on every bind.
     */
    private void bindWjzCell(View item, WjzHolder wjzHolder, int position) {
        final Task task = tasks.get(position);
        wjzHolder.position = position;

        Picasso.with(context).load(task.getIcon())
                .placeholder(R.drawable.detailicon_default)
                .error(R.drawable.detailicon_default)
                .into(wjzHolder.icon);

        wjzHolder.name.setText(task.getName());

        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WjzHolder holder = (WjzHolder) view.getTag();
                Task task = tasks.get(holder.position);
                AppUtils.startFragment((Activity) context, task);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("task", String.valueOf(task.getId()));
                // installed is true only for category 45 tasks whose package is present on the
                // device; every other task reports false.
                if (task.getCat() == 45 && PlatUtils.checkApkExist(context, task.getPackageName())) {
                    map.put("installed", "true");
                } else {
                    map.put("installed", "false");
                }
                com.umeng.analytics.MobclickAgent.onEvent(context, "wanjiazuan", map);
            }
        });
    }

    private void bindKankanCell(View item, KankanHolder kankanHolder, int position) {
        // Binds only when openSecs is absent or has an entry for each task, so openSecs[position]
        // below stays in range; otherwise the cell keeps its previous contents, position and
        // listener.
        if (openSecs == null || openSecs.length >= tasks.size()) {
            final Task task = tasks.get(position);
            kankanHolder.position = position;

            Picasso.with(context).load(task.getIcon())
                    .placeholder(R.drawable.detailicon_default)
                    .error(R.drawable.detailicon_default)
                    .into(kankanHolder.icon);

            kankanHolder.name.setText(task.getName());

            // Without countdown data, status 99 shows the claimed label in the count colour and
            // any other status shows the award; category 312 tasks with countdown data take the
            // else branch.
            if (task.getCat() != 312 || openSecs == null) {
                if (task.getStatus() == 99) {
                    kankanHolder.award.setText("已领取");
                    kankanHolder.award.setTextColor(getResources().getColor(
                            R.color.count_text_color));
                } else {
                    kankanHolder.award.setText("+" + AppUtils.miText2(task.getMaward()));
                    kankanHolder.award.setTextColor(getResources().getColor(
                            R.color.normal_text_color));
                }

            } else {
                int seconds = openSecs[position];
                // Zero seconds shows the award; any other value shows the time from
                // formatElapsedTime in the count colour.
                if (seconds == 0) {
                    kankanHolder.award.setText("+" + AppUtils.miText2(task.getMaward()));
                    kankanHolder.award.setTextColor(getResources().getColor(
                            R.color.normal_text_color));
                } else {
                    kankanHolder.award.setText(AppUtils.formatElapsedTime(seconds));
                    kankanHolder.award.setTextColor(getResources().getColor(
                            R.color.count_text_color));
                }
            }
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        KankanHolder holder = (KankanHolder) view.getTag();
                        Task task = tasks.get(holder.position);

                        // For category 312 the current countdown is written into the task's field2
                        // JSON as kankan_open_sec before opening, changing the Task object held in
                        // tasks.
                        if (task.getCat() == 312 && openSecs != null) {
                            String info = task.getField2();
                            JSONObject json = (JSONObject) new JSONTokener(info).nextValue();
                            json.put("kankan_open_sec", openSecs[holder.position]);
                            task.setField2(json.toString());
                        }

                        AppUtils.startFragment((Activity) context, task);
                    } catch (JSONException e) {
                        LogUtil.LOGE(logTag, e.getMessage(), e);
                    }
                }
            });
        }
    }

    /**
     * Fills text by row shape and loads the icon through a Picasso Target that greys it for status
     * 10 or 25; the click listener set in createCell is left untouched.
     */
    private void bindCheckinCell(final CheckinHolder holder, int position) {
        final Task task = tasks.get(position);
        holder.position = position;
        switch (getRowStyle(position)) {
            case VIEW_TYPE_NORMAL:
                holder.name.setText(task.getName());
                if (task.getMaward() > 0) {
                    holder.award.setText("+" + AppUtils.miText2(task.getMaward()));
                } else {
                    holder.award.setText("");
                }
                holder.awardDesc.setText(task.getDescr());

                // Status 10 shows the not-yet-time label and 25 the all-taken label in the
                // tomorrow view; any other status hides it.
                if (task.getStatus() == 10) {
                    holder.tomorrow.setText("未到时间");
                    holder.tomorrow.setVisibility(View.VISIBLE);
                } else if (task.getStatus() == 25) {
                    holder.tomorrow.setText("已抢完");
                    holder.tomorrow.setVisibility(View.VISIBLE);
                } else {
                    holder.tomorrow.setVisibility(View.GONE);
                }
                break;
            case VIEW_TYPE_1:
                if (task.getMaward() > 0) {
                    holder.award.setText("+" + AppUtils.miText2(task.getMaward()));
                } else {
                    holder.award.setText("");
                }
                holder.tomorrow.setVisibility(View.GONE);
                // The single-cell row swaps roles: name holds a fixed line and awardDesc names the
                // task, worded for the next day when the status is 10 or 25.
                if (task.getStatus() == 10
                        || task.getStatus() == 25) {
                    holder.awardDesc.setText(String.format("明天继续使用%s", task.getName()));
                    holder.name.setText("后续每天都有使用奖励");
                } else {
                    holder.awardDesc.setText(String.format("使用%s", task.getName()));
                    holder.name.setText("只要使用一下就能获得奖励");
                }

                break;
            case VIEW_TYPE_2:
                holder.name.setText(task.getName());
                if (task.getMaward() > 0) {
                    holder.award.setText("+" + AppUtils.miText2(task.getMaward()));
                } else {
                    holder.award.setText("");
                }
                holder.awardDesc.setText(task.getDescr());

                if (task.getStatus() == 10) {
                    holder.tomorrow.setText("未到时间");
                    holder.tomorrow.setVisibility(View.VISIBLE);
                } else if (task.getStatus() == 25) {
                    holder.tomorrow.setText("已抢完");
                    holder.tomorrow.setVisibility(View.VISIBLE);
                } else {
                    holder.tomorrow.setVisibility(View.GONE);
                }

                break;
            default:
                break;
        }

        Target target = new Target() {

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                holder.icon.setImageResource(R.drawable.detailicon_default);

            }

            @Override
            public void onBitmapLoaded(final Bitmap bitmap,
                                       Picasso.LoadedFrom from) {

                if (task.getStatus() == 10
                        || task.getStatus() == 25) {
                    Bitmap greyBitmap = AppUtils.getGreyImage(bitmap);
                    // If getGreyImage returns null the icon keeps the placeholder set in
                    // onPrepareLoad.
                    if (greyBitmap != null) {
                        holder.icon.setImageBitmap(greyBitmap);
                    }
                } else {
                    holder.icon.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                holder.icon.setImageResource(R.drawable.detailicon_default);
            }

        };
        // Picasso keeps only a weak reference to a Target, so the tag holds it strongly until the
        // load finishes.
        holder.icon.setTag(target);
        Picasso.with(context).load(task.getIcon()).into(target);
    }

    /**
     * For check-in grids the count depends on how many tasks fall in position's row; with
     * spanCount 4, 6 tasks give 4 then 2, 5 tasks give 4 then 1, and 7 give 4 and 4, the last slot
     * becoming a filler. Other types always use spanCount.
     */
    private int getRowItemCount(int position) {
        int k = spanCount;
        if (viewType != TYPE_HOT_CHECKIN) {
            return k;
        }
        int row = position / spanCount;
        int num;
        // num is the end index of this row capped at the list size; full rows give num % spanCount
        // of 0, so only a last row can give 1 or 2.
        if ((row + 1) * spanCount < tasks.size()) {
            num = (row + 1) * spanCount;
        } else {
            num = tasks.size();
        }
        if (num % spanCount == 1) {
            return 1;
        } else if (num % spanCount == 2) {
            return 2;
        }
        return k;
    }

    /**
     * Same arithmetic as getRowItemCount, so a one-item row always has style VIEW_TYPE_1 and a
     * two-item row VIEW_TYPE_2; non-check-in grids always report VIEW_TYPE_NORMAL.
     */
    private int getRowStyle(int position) {
        int style = VIEW_TYPE_NORMAL;
        if (viewType != TYPE_HOT_CHECKIN) {
            return style;
        }
        int row = position / spanCount;
        int num;
        if ((row + 1) * spanCount < tasks.size()) {
            num = (row + 1) * spanCount;
        } else {
            num = tasks.size();
        }

        if (num % spanCount == 1) {
            style = VIEW_TYPE_1;
        } else if (num % spanCount == 2) {
            style = VIEW_TYPE_2;
        }
        return style;
    }

    /**
     * Holder stored as a cell's tag; position is rewritten on every bind and read by the click
     * listener.
     */
    private final class WjzHolder {
        ImageView icon;
        TextView name;
        int position;
    }

    /**
     * Check-in holder; its icon view additionally carries the Picasso Target as its own tag.
     */
    final class CheckinHolder {
        ImageView icon;
        TextView name;
        TextView tomorrow;
        TextView award;
        TextView awardDesc;
        int position;
    }

    private final class KankanHolder {
        ImageView icon;
        TextView name;
        TextView award;
        int position;
    }

    /**
     * Returns the list reference last passed to setData, or null before the first call.
     */
    public List<Task> getData() {
        return tasks;
    }
}
