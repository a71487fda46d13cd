package me.ixroza.util;

import org.json.JSONObject;

/**
 * A lucky-draw package (the "pack" object of the list and detail replies): its id, the cost of
 * one draw, and the rule and message texts (HTML) of its page.
 */
public class PackageInfo extends LuckyItem {
    public int pack_id;
    public long mcost;
    public String rule;
    public String msg;

    public PackageInfo(JSONObject pack) {
        super(pack);
        pack_id = pack.optInt("pack_id");
        mcost = pack.optLong("mcost");
        rule = pack.optString("rule");
        msg = pack.optString("msg");
    }
}
