/*
 * Holds one check-in step parsed from JSON and passed between components as a Parcelable. The JSON
 * constructor leaves award and status at 0 when their keys are absent and uses "" for missing
 * texts. It throws JSONException when award or status is present but not numeric. The Parcel
 * constructor must read the four fields in the order writeToParcel writes them: double, string,
 * int, string.
 */
package velvilia.plat;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One check-in step of an ad, from the "ad_step" object of each element of "cks".
 * status: 0 to do, 1 doing, 2 done, 4 timed out, 9 award claimed.
 */
public class Cks implements Parcelable {
    private double award;
    private String guide;
    private int status;
    private String waitText;

    public Cks(JSONObject object) throws JSONException {
        if (object.has("award")) {
            award = object.getDouble("award");
        }
        guide = object.optString("guide", "");
        if (object.has("status")) {
            // getInt also accepts a numeric string, such as "2".
            status = object.getInt("status");
        }
        waitText = object.optString("wait_text", "");
    }

    public static final Creator<Cks> CREATOR = new Creator<Cks>() {
        @Override
        public Cks createFromParcel(Parcel in) {
            return new Cks(in);
        }

        @Override
        public Cks[] newArray(int size) {
            return new Cks[size];
        }
    };

    private Cks(Parcel source) {
        award = source.readDouble();
        guide = source.readString();
        status = source.readInt();
        waitText = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(award);
        dest.writeString(guide);
        dest.writeInt(status);
        dest.writeString(waitText);
    }

    public double getAward() {
        return award;
    }

    public String getGuide() {
        return guide;
    }

    public int getStatus() {
        return status;
    }

    public String getWaitText() {
        return waitText;
    }
}
