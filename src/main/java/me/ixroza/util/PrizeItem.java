package me.ixroza.util;

import org.json.JSONObject;

/**
 * One prize of a lucky-draw package (a "pack_item" object); pack_id is the package it belongs to.
 */
public class PrizeItem {
    public int pack_item_id;
    public int pack_id;
    public String icon;
    public String title;

    public PrizeItem(JSONObject packItem, int packId) {
        pack_item_id = packItem.optInt("pack_item_id");
        icon = packItem.optString("icon");
        title = packItem.optString("title");
        pack_id = packId;
    }
}
