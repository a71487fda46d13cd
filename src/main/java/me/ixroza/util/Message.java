package me.ixroza.util;

import org.json.JSONObject;

import velvilia.plat.lib.LogUtil;

/**
 * One message of the message list (the "message" object of each "msgs" element). status picks
 * the icon colour (1 red, 2 green, 3 blue). A message may carry a task ("task", opened through
 * the router) or a banner ("banner_ad", opened like a banner click); both are null when absent.
 */
public class Message {
    private static final String TAG = LogUtil.makeLogTag(Message.class);

    private long id;
    private String title;
    private String time;
    private String description;
    private int status;
    private boolean read;
    private Ads ads;
    private Task task;

    public Message(JSONObject m) {
        id = m.optLong("id");
        title = m.optString("title");
        time = m.optString("time");
        description = m.optString("description");
        status = m.optInt("status");
        read = m.optBoolean("read");
        JSONObject a = m.optJSONObject("banner_ad");
        if (a != null) {
            ads = new Ads(a);
        }
        JSONObject t = m.optJSONObject("task");
        if (t != null) {
            try {
                task = new Task(t);
            } catch (Exception e) {
                LogUtil.LOGE(TAG, e.getMessage(), e);
            }
        }
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getTime() {
        return time;
    }

    public String getDescription() {
        return description;
    }

    public int getStatus() {
        return status;
    }

    public boolean isRead() {
        return read;
    }

    public Ads getAds() {
        return ads;
    }

    public Task getTask() {
        return task;
    }
}
