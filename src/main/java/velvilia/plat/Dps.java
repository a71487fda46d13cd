/*
 * Holds a deep task parsed from JSON and passed between screens and services as a Parcelable.
 * fromJson sets only the keys present and stamps realtime on each call, so an object from a list
 * can later be completed by a detail reply without losing the fields that reply omits. A nested
 * "ad" object becomes an Ads instance. writeToParcel and the private Parcel constructor must list
 * the fields in the same order and types, with realtime and the nested Ads last.
 */
package velvilia.plat;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A deep task (steps after the install, screenshot uploads, finance offers), sibling of Ads.
 * Lists send each one wrapped as {"deep": {...}}.
 */
public class Dps implements Parcelable {
    private long id;
    private long aid;
    private String name;
    private String description;
    private String icon;
    private String url;
    private String packageName;
    private double award;
    private int status;
    private int dtype;
    private int pdeep;
    private int uitype;
    private int upic;
    private int viewOut;
    private int reqed;
    /**
     * A countdown in seconds from left_time, valid as of realtime. For example, 600 stamped at
     * 10,000 ms has 540 seconds left at an elapsedRealtime of 70,000 ms.
     */
    private long leftTime;
    private String guide;
    private String guide_url;
    private String doneCount;
    private String preCondition;
    private String statusGuide;
    private int difficulty;
    private String difficulty_text;
    private String licai_desc;
    private String licai_hongbao;
    private int licai_incoming;
    private int licai_duration;
    private int licai_start;
    private String licai_security;
    private String licai_risk;
    private int listorder;
    private int detail;
    private int cpl;
    /** The ad this task belongs to, from its "ad" object. */
    private Ads ads;
    /**
     * SystemClock.elapsedRealtime() when the data was parsed, so leftTime (a server countdown in
     * seconds) can be measured from it. Not from JSON; kept through parcelling.
     */
    private long realtime;

    /**
     * Leaves every field at its default, ads null and realtime 0, until fromJson or the setters
     * fill it.
     */
    public Dps() {
    }

    /**
     * Throws JSONException if a present key holds a value of the wrong type.
     */
    public Dps(JSONObject object) throws JSONException {
        // Same as new Dps() followed by fromJson; realtime is stamped even for an empty object.
        fromJson(object);
    }

    /**
     * Lets Intents and Bundles rebuild a Dps through the private Parcel constructor.
     */
    public static final Creator<Dps> CREATOR = new Creator<Dps>() {
        @Override
        public Dps createFromParcel(Parcel in) {
            return new Dps(in);
        }

        @Override
        public Dps[] newArray(int size) {
            return new Dps[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so this returns 0.
        return 0;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    private Dps(Parcel source) {
        id = source.readLong();
        aid = source.readLong();
        name = source.readString();
        description = source.readString();
        icon = source.readString();
        url = source.readString();
        packageName = source.readString();
        award = source.readDouble();
        status = source.readInt();
        dtype = source.readInt();
        pdeep = source.readInt();
        uitype = source.readInt();
        upic = source.readInt();
        viewOut = source.readInt();
        reqed = source.readInt();
        leftTime = source.readLong();
        guide = source.readString();
        guide_url = source.readString();
        doneCount = source.readString();
        preCondition = source.readString();
        statusGuide = source.readString();
        difficulty = source.readInt();
        difficulty_text = source.readString();
        licai_desc = source.readString();
        licai_hongbao = source.readString();
        licai_incoming = source.readInt();
        licai_duration = source.readInt();
        licai_start = source.readInt();
        licai_security = source.readString();
        licai_risk = source.readString();
        listorder = source.readInt();
        detail = source.readInt();
        cpl = source.readInt();
        // realtime is carried over rather than stamped again, so the countdown keeps its original
        // base. elapsedRealtime counts from boot, so that base is valid in any process on the
        // device.
        realtime = source.readLong();
        // Passing the Ads class loader lets the nested ad be rebuilt. A null written by
        // writeParcelable comes back as null.
        ads = source.readParcelable(Ads.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(aid);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(icon);
        dest.writeString(url);
        dest.writeString(packageName);
        dest.writeDouble(award);
        dest.writeInt(status);
        dest.writeInt(dtype);
        dest.writeInt(pdeep);
        dest.writeInt(uitype);
        dest.writeInt(upic);
        dest.writeInt(viewOut);
        dest.writeInt(reqed);
        dest.writeLong(leftTime);
        dest.writeString(guide);
        dest.writeString(guide_url);
        dest.writeString(doneCount);
        dest.writeString(preCondition);
        dest.writeString(statusGuide);
        dest.writeInt(difficulty);
        dest.writeString(difficulty_text);
        dest.writeString(licai_desc);
        dest.writeString(licai_hongbao);
        dest.writeInt(licai_incoming);
        dest.writeInt(licai_duration);
        dest.writeInt(licai_start);
        dest.writeString(licai_security);
        dest.writeString(licai_risk);
        dest.writeInt(listorder);
        dest.writeInt(detail);
        dest.writeInt(cpl);
        dest.writeLong(realtime);
        // flags are passed on, so the nested Ads is written in the same context.
        dest.writeParcelable(ads, flags);
    }

    /**
     * Updates only the keys present, so a detail reply can complete an object from a list.
     */
    public Dps fromJson(JSONObject object) throws JSONException {
        // The getters throw JSONException for a present value of the wrong type, which stops the
        // update partway with the earlier keys already applied.
        if (object.has("id")) {
            id = object.getLong("id");
        }
        if (object.has("aid")) {
            aid = object.getLong("aid");
        }
        if (object.has("name")) {
            // String fields use optString, so a numeric value becomes its text instead of
            // throwing.
            name = object.optString("name", "");
        }
        if (object.has("description")) {
            description = object.optString("description", "");
        }
        if (object.has("icon")) {
            icon = object.optString("icon", "");
        }
        if (object.has("url")) {
            url = object.optString("url", "");
        }
        if (object.has("package_name")) {
            packageName = object.optString("package_name", "");
        }
        if (object.has("award")) {
            award = object.getDouble("award");
        }
        if (object.has("status")) {
            status = object.getInt("status");
        }
        if (object.has("dtype")) {
            dtype = object.getInt("dtype");
        }
        if (object.has("pdeep")) {
            pdeep = object.getInt("pdeep");
        }
        if (object.has("uitype")) {
            uitype = object.getInt("uitype");
        }
        if (object.has("upic")) {
            upic = object.getInt("upic");
        }
        if (object.has("view_out")) {
            viewOut = object.getInt("view_out");
        }
        if (object.has("reqed")) {
            reqed = object.getInt("reqed");
        }
        if (object.has("left_time")) {
            // A new left_time restarts the countdown from the realtime stamped at the end of this
            // call.
            leftTime = object.getLong("left_time");
        }
        if (object.has("guide")) {
            guide = object.optString("guide", "");
        }
        if (object.has("guide_url")) {
            guide_url = object.optString("guide_url", "");
        }
        if (object.has("done_count")) {
            doneCount = object.optString("done_count", "");
        }
        if (object.has("pre_condition")) {
            preCondition = object.optString("pre_condition", "");
        }
        if (object.has("status_guide")) {
            statusGuide = object.optString("status_guide", "");
        }
        if (object.has("difficulty")) {
            difficulty = object.getInt("difficulty");
        }
        if (object.has("difficulty_text")) {
            difficulty_text = object.optString("difficulty_text", "");
        }
        if (object.has("licai_desc")) {
            licai_desc = object.optString("licai_desc", "");
        }
        if (object.has("licai_hongbao")) {
            licai_hongbao = object.optString("licai_hongbao", "");
        }
        if (object.has("licai_incoming")) {
            licai_incoming = object.getInt("licai_incoming");
        }
        if (object.has("licai_duration")) {
            licai_duration = object.getInt("licai_duration");
        }
        if (object.has("licai_start")) {
            licai_start = object.getInt("licai_start");
        }
        if (object.has("licai_security")) {
            licai_security = object.optString("licai_security", "");
        }
        if (object.has("licai_risk")) {
            licai_risk = object.optString("licai_risk", "");
        }
        if (object.has("listorder")) {
            listorder = object.getInt("listorder");
        }
        if (object.has("detail")) {
            detail = object.getInt("detail");
        }
        if (object.has("cpl")) {
            cpl = object.getInt("cpl");
        }
        // A present "ad" replaces ads with a new Ads, so a reply without it keeps the ad read
        // before.
        if (object.has("ad")) {
            JSONObject ad = object.getJSONObject("ad");
            // Lists wrap an ad as {"ad": {...}}; the inner object is taken when present.
            ads = new Ads(ad.has("ad") ? ad.getJSONObject("ad") : ad);
        }
        // Stamped on every call, whether or not left_time was present, so the countdown base is
        // always the time of the latest update.
        realtime = SystemClock.elapsedRealtime();
        // Returns this so it can be chained, as in new Dps().fromJson(jo).
        return this;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getAid() {
        return aid;
    }

    public void setAid(long aid) {
        this.aid = aid;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getIcon() {
        return icon;
    }

    public String getUrl() {
        return url;
    }

    public String getPackageName() {
        return packageName;
    }

    public double getAward() {
        return award;
    }

    public int getStatus() {
        return status;
    }

    public int getDtype() {
        return dtype;
    }

    public void setDtype(int dtype) {
        this.dtype = dtype;
    }

    public int getPdeep() {
        return pdeep;
    }

    public void setPdeep(int pdeep) {
        this.pdeep = pdeep;
    }

    public int getUitype() {
        return uitype;
    }

    public void setUitype(int uitype) {
        this.uitype = uitype;
    }

    public int getUpic() {
        return upic;
    }

    public int getViewOut() {
        return viewOut;
    }

    public int getReqed() {
        return reqed;
    }

    public long getLeftTime() {
        return leftTime;
    }

    public String getGuide() {
        return guide;
    }

    public void setGuide(String guide) {
        this.guide = guide;
    }

    public String getGuide_url() {
        return guide_url;
    }

    public void setGuide_url(String guide_url) {
        this.guide_url = guide_url;
    }

    public String getDoneCount() {
        return doneCount;
    }

    public String getPreCondition() {
        return preCondition;
    }

    public String getStatusGuide() {
        return statusGuide;
    }

    public int getDifficulty() {
        return difficulty;
    }

    public String getDifficulty_text() {
        return difficulty_text;
    }

    public String getLicai_desc() {
        return licai_desc;
    }

    public String getLicai_hongbao() {
        return licai_hongbao;
    }

    public int getLicai_incoming() {
        return licai_incoming;
    }

    public int getLicai_duration() {
        return licai_duration;
    }

    public int getLicai_start() {
        return licai_start;
    }

    public String getLicai_security() {
        return licai_security;
    }

    public String getLicai_risk() {
        return licai_risk;
    }

    public int getListorder() {
        return listorder;
    }

    public void setDetail(int detail) {
        this.detail = detail;
    }

    /**
     * Null until an "ad" key has been read or a non-null ad has been unparcelled.
     */
    public Ads getAds() {
        return ads;
    }

    /**
     * elapsedRealtime of the latest fromJson, or the value carried through a parcel; 0 for a new
     * Dps() that was never filled.
     */
    public long getRealtime() {
        return realtime;
    }

    /** detail 1: the cached detail may be shown while fresh data loads. */
    public boolean isLoader() {
        // Only 1 counts; a missing key leaves 0, which is false.
        return detail == 1;
    }

    /** cpl 1: a CPL task. */
    public boolean isCpl() {
        // Only 1 counts; any other value, including a missing key's 0, is false.
        return cpl == 1;
    }
}
