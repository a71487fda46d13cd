package me.ixroza.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random id of this installation, made on first use and kept, sent as "uuid" next to the
 * Android id and the MAC address.
 */
public final class DeviceId {
    private static final String NAME = "ixroza_device";
    private static String id;

    private DeviceId() {
    }

    public static synchronized String id(Context context) {
        if (id == null) {
            SharedPreferences sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
            id = sp.getString("uuid", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                sp.edit().putString("uuid", id).commit();
            }
        }
        return id;
    }
}
