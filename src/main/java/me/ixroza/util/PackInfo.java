package me.ixroza.util;

import org.json.JSONObject;

/**
 * A package as the package list gives it: the same record as PackageInfo, under the name the
 * list uses.
 */
public class PackInfo extends PackageInfo {

    public PackInfo(JSONObject pack) {
        super(pack);
    }
}
