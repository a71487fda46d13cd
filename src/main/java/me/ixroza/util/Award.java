package me.ixroza.util;

import org.json.JSONObject;

/**
 * One award row (the "aw" object of the award list). status: 1 claimable, 0 in progress
 * (cnum of snum done), -5 not yet time, -9 claimed.
 */
public class Award {
    private long id;
    private String name;
    private String desc;
    private int award;
    private int status;
    private int cnum;
    private int snum;

    public Award(JSONObject aw) {
        id = aw.optLong("id");
        name = aw.optString("name");
        desc = aw.optString("desc");
        award = aw.optInt("award");
        status = aw.optInt("status");
        cnum = aw.optInt("cnum");
        snum = aw.optInt("snum");
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public int getAward() {
        return award;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getCnum() {
        return cnum;
    }

    public int getSnum() {
        return snum;
    }
}
