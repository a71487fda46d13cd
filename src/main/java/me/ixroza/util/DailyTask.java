/*
 * Holds the header's daily task, filled from JSON and passed between components as a Parcelable.
 */
package me.ixroza.util;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * The daily task of the hot list header, read from the "new_ct" object of the hot and check-in
 * replies. task_type: 1 install, 2 check-in, 3 game, 4 news / a given task; task_state: 0 in
 * progress (current_num of task_num done), 1 claimable, -9 done.
 */
public class DailyTask implements Parcelable {
    private long task_id;
    private int task_type;
    private int task_state;
    private int task_num;
    private int current_num;
    private String task_title;
    private String task_desc;

    public DailyTask() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other shifts every later value.
     */
    private DailyTask(Parcel in) {
        task_id = in.readLong();
        task_type = in.readInt();
        task_state = in.readInt();
        task_num = in.readInt();
        current_num = in.readInt();
        task_title = in.readString();
        task_desc = in.readString();
    }

    /**
     * Overwrites every field, so a key missing from the reply resets that field to 0 or an empty
     * string rather than keeping its old value.
     */
    public void fromJson(JSONObject ct) {
        task_id = ct.optLong("task_id");
        task_type = ct.optInt("task_type");
        task_state = ct.optInt("task_state");
        task_num = ct.optInt("task_num");
        current_num = ct.optInt("current_num");
        task_title = ct.optString("task_title");
        task_desc = ct.optString("task_desc");
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to flag.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(task_id);
        out.writeInt(task_type);
        out.writeInt(task_state);
        out.writeInt(task_num);
        out.writeInt(current_num);
        out.writeString(task_title);
        out.writeString(task_desc);
    }

    /**
     * Android uses this to rebuild a DailyTask, or an array of them, from a Parcel.
     */
    public static final Parcelable.Creator<DailyTask> CREATOR = new Parcelable.Creator<DailyTask>() {
        @Override
        public DailyTask createFromParcel(Parcel in) {
            return new DailyTask(in);
        }

        @Override
        public DailyTask[] newArray(int size) {
            return new DailyTask[size];
        }
    };

    public long getTask_id() {
        return task_id;
    }

    public int getTask_type() {
        return task_type;
    }

    public int getTask_state() {
        return task_state;
    }

    public int getTask_num() {
        return task_num;
    }

    public int getCurrent_num() {
        return current_num;
    }

    /**
     * The only setter, which lets progress change without a new reply; task_num and task_state
     * stay as the server sent them.
     */
    public void setCurrent_num(int current_num) {
        this.current_num = current_num;
    }

    public String getTask_title() {
        return task_title;
    }

    public String getTask_desc() {
        return task_desc;
    }
}
