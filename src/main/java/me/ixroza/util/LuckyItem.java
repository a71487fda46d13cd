package me.ixroza.util;

import org.json.JSONObject;

/**
 * One row of the lucky-draw list: icon address, title and description, the keys of the same
 * names in the server JSON.
 */
public class LuckyItem {
    public String icon;
    public String title;
    public String desc;

    public LuckyItem(JSONObject json) {
        icon = json.optString("icon");
        title = json.optString("title");
        desc = json.optString("desc");
    }
}
