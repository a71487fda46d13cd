package me.ixroza.util;

import android.view.View;

import com.qq.e.ads.nativ.NativeADDataRef;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A cat 101 task: a GDT native ad shown in the task list in place of the special task entry it
 * fills (whose id, award and listorder it keeps). Name, description and icon come from the ad;
 * its exposure and click go back to the SDK.
 */
public class GdtTask extends Task {
    private final NativeADDataRef ref;
    private View view;

    public GdtTask(JSONObject task, NativeADDataRef ref) throws JSONException {
        super(task);
        this.ref = ref;
        setCat(TK_GDT_NATIVEAD);
        setName(ref.getTitle());
        setDescription(ref.getDesc());
        setIcon(ref.getIconUrl());
    }

    public void onExposured(View v) {
        view = v;
        ref.onExposured(v);
    }

    public void onClicked() {
        ref.onClicked(view);
    }
}
