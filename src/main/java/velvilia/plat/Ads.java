/*
 * Holds one offer record that is built from a server JSON object and passed between Android
 * components as a Parcelable. fromJson copies each known key into a field only when the key is
 * present, but resets several text fields to a default when the key is missing. The private Parcel
 * constructor reads the fields back in exactly the order that writeToParcel writes them, including
 * three typed lists of Column, Cks and Dps children. Public constants give the status and category
 * codes compared against parsed fields, and the intent action strings used for broadcasts.
 */
package velvilia.plat;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come from three paths that leave different defaults: the JSON constructor (fields
 * follow fromJson), the no-arg constructor plus setters (strings and lists null, numbers zero,
 * from equal to 1), and CREATOR (lists never null).
 */
public class Ads implements Parcelable {

    /**
     * Values that status can hold, taken from the a_status key; nothing here checks that a parsed
     * status is one of these codes.
     */
    public static final int A_STATUS_READY = 0;

    public static final int A_STATUS_READY_C = 20;

    public static final int A_STATUS_READY_D = 30;

    public static final int A_STATUS_READY_DR = 35;

    public static final int A_STATUS_READY_CD = 25;

    public static final int A_STATUS_WAIT_CD = 10;

    public static final int A_STATUS_DONE = 99; //完成

    /**
     * Values compared against cat, which fromJson reads from the cat key.
     */
    public static final int APP_CAT = 2;

    public static final int GAME_CAT = 1;

    /**
     * Intent actions match by exact string, so a sender and its receivers must use the same
     * constant; changing any value breaks delivery to receivers registered with the old text.
     */
    public static final String INTENT_ACTION_ADS_UPDATE_POINT = "velvilia.plat.intent.action.ADS.UPDATE.POINT";
    public static final String ACTION_NOTIFICATION_CLICKED = "velvilia.plat.intent.action.ADS.NOTIFIER.CLICKED";
    public static final String INTENT_ACTION_ADS_CHECK_SUCCESS = "velvilia.plat.intent.action.ADS.CHECK.SUCCESS";
    public static final String INTENT_ACTION_ADS_DOING_SUCCESS = "velvilia.plat.intent.action.ADS.DOING.SUCCESS";
    public static final String INTENT_ACTION_ADS_LOAD_DONE = "velvilia.plat.intent.action.ADS.LOAD.DONE";
    public static final String INTENT_ACTION_ADS_VERIFY_SUCCESS = "velvilia.plat.intent.action.ADS.VERIFY.SUCCESS";
    public static final String INTENT_ACTION_ADS_CPLGET_SUCCESS = "velvilia.plat.intent.action.ADS.CPLGET.SUCCESS";
    public static final String ACTION_CPL_NOTIFICATION_CLICKED = "velvilia.plat.intent.action.CPL.ADS.NOTIFIER.CLICKED";

    public static final String INTENT_ACTION_ADS_DOWNLOAD_PROGRESS = "velvilia.plat.intent.action.ADS.DOWNLOAD.PROGRESS";
    public static final String INTENT_ACTION_ADS_UPLOAD_DONE = "velvilia.plat.intent.action.ADS.UPLOAD.DONE";
    public static final String INTENT_ACTION_ADS_DOWNLOAD_STATUS = "velvilia.plat.intent.action.ADS.DOWNLOAD.STATUS";
    private long id;
    private String name;
    private String promo;
    private int atype;
    private int cat;
    private int req;
    private String icon;
    private String packageName;
    private int listorder;
    private String guide;
    private String url;
    private String size;
    private String preCondition;
    private String picFirst;
    private String picSecond;
    private String guideInstall;
    private int guideIS;
    /**
     * Award amounts are doubles; JSON numbers and numeric strings both parse into them.
     */
    private double award;
    private double totalAward;
    private double guideAward;
    private double eaward;
    private double daward;
    /**
     * appAward and ecount are kept as raw strings and are never parsed to numbers here.
     */
    private String appAward;
    private String ecount;
    private int todayLimit;
    private int todayDone;
    private int status; //a_status

    //extra info
    private String giftPacksTitle;
    private String giftPacks;
    private String downloadCount;
    private String doneCount;

    private String expTimeText;
    /**
     * fromJson never touches from, so it stays 1 unless a setter or an unparceled value changes
     * it.
     */
    private int from = 1;

    /**
     * Parsed from the doing key, but written to the parcel after did while declared before it; the
     * order that counts is the one shared by writeToParcel and the Parcel constructor.
     */
    private int doing;
    /**
     * Like from, did is only set by setDid or by unparceling; JSON input never changes it.
     */
    private long did = 0;

    private int detail; //1显示loader

    private int cpl; //1表示cpl

    /**
     * Public and mutable; they stay null after the no-arg constructor or when the JSON lacks the
     * matching key.
     */
    public List<Column> columnList;
    public List<Cks> cksList;
    public List<Dps> dpsList;


    /**
     * Delegates to fromJson, so a present key whose value has the wrong type makes construction
     * fail with JSONException.
     */
    public Ads(JSONObject object) throws JSONException {
        fromJson(object);
    }


    public Ads() {

    }

    /**
     * Required by the Parcelable contract; the framework calls it to rebuild instances and arrays
     * when reading a Parcel.
     */
    public static final Creator<Ads> CREATOR = new Creator<Ads>() {

        @Override
        public Ads createFromParcel(Parcel in) {
            return new Ads(in);
        }

        @Override
        public Ads[] newArray(int size) {
            return new Ads[size];
        }
    };

    /**
     * Zero because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each read must match writeToParcel in type and position; adding, removing or reordering a
     * field on one side only shifts every later value and corrupts the object.
     */
    private Ads(Parcel source) {
        id = source.readLong();
        name = source.readString();
        promo = source.readString();
        atype = source.readInt();
        cat = source.readInt();
        req = source.readInt();
        icon = source.readString();
        packageName = source.readString();
        listorder = source.readInt();
        guide = source.readString();
        url = source.readString();
        size = source.readString();
        preCondition = source.readString();
        picFirst = source.readString();
        picSecond = source.readString();
        guideInstall = source.readString();
        guideIS = source.readInt();
        award = source.readDouble();
        totalAward = source.readDouble();
        guideAward = source.readDouble();
        eaward = source.readDouble();
        daward = source.readDouble();
        appAward = source.readString();
        ecount = source.readString();
        todayLimit = source.readInt();
        todayDone = source.readInt();
        status = source.readInt();

        giftPacksTitle = source.readString();
        giftPacks = source.readString();
        downloadCount = source.readString();
        doneCount = source.readString();
        expTimeText = source.readString();

        from = source.readInt();
        did = source.readLong();
        doing = source.readInt();

        detail = source.readInt();
        cpl = source.readInt();

        // readTypedList fills a list that already exists instead of creating one, so each list is
        // made first; a list written as null comes back as an empty list.
        if (columnList == null) {
            columnList = new ArrayList<Column>();
        }
        source.readTypedList(columnList, Column.CREATOR);

        if (cksList == null) {
            cksList = new ArrayList<Cks>();
        }
        source.readTypedList(cksList, Cks.CREATOR);

        if (dpsList == null) {
            dpsList = new ArrayList<Dps>();
        }
        source.readTypedList(dpsList, Dps.CREATOR);

    }

    /**
     * flags is ignored; every field is written every time, in the order the Parcel constructor
     * expects.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(promo);
        dest.writeInt(atype);
        dest.writeInt(cat);
        dest.writeInt(req);
        dest.writeString(icon);
        dest.writeString(packageName);
        dest.writeInt(listorder);
        dest.writeString(guide);
        dest.writeString(url);
        dest.writeString(size);
        dest.writeString(preCondition);
        dest.writeString(picFirst);
        dest.writeString(picSecond);
        dest.writeString(guideInstall);
        dest.writeInt(guideIS);
        dest.writeDouble(award);
        dest.writeDouble(totalAward);
        dest.writeDouble(guideAward);
        dest.writeDouble(eaward);
        dest.writeDouble(daward);
        dest.writeString(appAward);
        dest.writeString(ecount);
        dest.writeInt(todayLimit);
        dest.writeInt(todayDone);
        dest.writeInt(status);

        dest.writeString(giftPacksTitle);
        dest.writeString(giftPacks);
        dest.writeString(downloadCount);
        dest.writeString(doneCount);
        dest.writeString(expTimeText);

        dest.writeInt(from);
        dest.writeLong(did);
        dest.writeInt(doing);
        dest.writeInt(detail);
        dest.writeInt(cpl);

        // Each element is written with its own writeToParcel, so Column, Cks and Dps must keep
        // their read and write sides in step as well; list order is preserved.
        dest.writeTypedList(columnList);
        dest.writeTypedList(cksList);
        dest.writeTypedList(dpsList);
    }

    /**
     * Merges the keys of object into this instance and returns this. Number and list fields with
     * no key keep their current value, so calling it twice on one instance combines both objects.
     * The eight text fields with an else branch are reset instead. An exception thrown part way
     * leaves the fields already assigned changed.
     */
    public Ads fromJson(JSONObject object) throws JSONException {
        // has() is true even when the value is JSON null, and getLong then throws, so a present
        // but null id fails the whole parse.
        if (object.has("id")) {
            id = object.getLong("id");
        }
        if (object.has("ad_name")) {
            name = object.getString("ad_name");
        }
        // optString never throws, and the else branch overwrites any earlier promo with an empty
        // string when the key is absent.
        if (object.has("description")) {
            promo = object.optString("description", "");
        } else {
            promo = "";
        }
        if (object.has("atype")) {
            atype = object.getInt("atype");
        }
        if (object.has("cat")) {
            cat = object.getInt("cat");
        }
        if (object.has("req")) {
            req = object.getInt("req");
        }
        if (object.has("icon")) {
            icon = object.getString("icon");
        }
        if (object.has("package_name")) {
            packageName = object.getString("package_name");
        }
        if (object.has("listorder")) {
            listorder = object.getInt("listorder");
        }
        // Unlike the other text defaults, a missing guide becomes the literal text guide, not an
        // empty string.
        if (object.has("guide")) {
            guide = object.optString("guide", "guide");
        } else {
            guide = "guide";
        }
        if (object.has("url")) {
            url = object.getString("url");
        }
        if (object.has("size")) {
            size = object.getString("size");
        }
        if (object.has("pre_condition")) {
            preCondition = object.getString("pre_condition");
        }
        if (object.has("pic1")) {
            picFirst = object.getString("pic1");
        }
        if (object.has("pic2")) {
            picSecond = object.getString("pic2");
        }
        if (object.has("guide_i")) {
            guideInstall = object.optString("guide_i", "");
        } else {
            guideInstall = "";
        }
        // getInt also accepts a numeric string, so {"guide_is":"1"} yields 1; a non-numeric string
        // throws.
        if (object.has("guide_is")) {
            guideIS = object.getInt("guide_is");
        }
        // For example {"award":"1.5"} gives award 1.5, while {"award":"abc"} throws JSONException.
        if (object.has("award")) {
            award = object.getDouble("award");
        }
        if (object.has("taward")) {
            totalAward = object.getDouble("taward");
        }
        if (object.has("guide_award")) {
            guideAward = object.getDouble("guide_award");
        }
        if (object.has("eaward")) {
            eaward = object.getDouble("eaward");
        }
        if (object.has("daward")) {
            daward = object.getDouble("daward");
        }
        if (object.has("app_award")) {
            appAward = object.getString("app_award");
        }
        if (object.has("ecount")) {
            ecount = object.getString("ecount");
        }
        if (object.has("today_limit")) {
            todayLimit = object.getInt("today_limit");
        }
        if (object.has("today_done")) {
            todayDone = object.getInt("today_done");
        }
        // This value is what the A_STATUS_ constants are compared against.
        if (object.has("a_status")) {
            status = object.getInt("a_status");
        }

        // These extra display fields share one pattern: present gives optString, absent gives an
        // empty string, so none stays null after fromJson.
        if (object.has("gift_packs_title")) {
            giftPacksTitle = object.optString("gift_packs_title", "");
        } else {
            giftPacksTitle = "";
        }
        if (object.has("gift_packs")) {
            giftPacks = object.optString("gift_packs", "");
        } else {
            giftPacks = "";
        }
        if (object.has("download_count")) {
            downloadCount = object.optString("download_count", "");
        } else {
            downloadCount = "";
        }
        if (object.has("done_count")) {
            doneCount = object.optString("done_count", "");
        } else {
            doneCount = "";
        }
        if (object.has("exptime_text")) {
            expTimeText = object.optString("exptime_text", "");
        } else {
            expTimeText = "";
        }
        // doing, detail and cpl keep their previous values when absent, unlike the text fields
        // above.
        if (object.has("doing")) {
            doing = object.getInt("doing");
        }
        if (object.has("detail")) {
            detail = object.getInt("detail");
        }
        if (object.has("cpl")) {
            cpl = object.getInt("cpl");
        }
        // Each array element must wrap its payload under column, as in [{"column":{...}}]; a
        // missing wrapper throws mid-loop, leaving columnList partly filled and cks and dps
        // unparsed.
        if (object.has("table")) {
            JSONArray jsonArray = object.getJSONArray("table");
            // The list is replaced, not appended to, so a second fromJson with a table key
            // discards earlier columns.
            columnList = new ArrayList<Column>();
            int i = 0;
            while (i < jsonArray.length()) {
                JSONObject jaa = jsonArray.getJSONObject(i).getJSONObject("column");
                Column column = new Column(jaa);
                columnList.add(column);
                i++;
            }

        }
        // Same shape as table, but each element wraps its payload under ad_step.
        if (object.has("cks")) {
            JSONArray jsonArray = object.getJSONArray("cks");
            cksList = new ArrayList<Cks>();
            int i = 0;
            while (i < jsonArray.length()) {
                JSONObject jaa = jsonArray.getJSONObject(i).getJSONObject("ad_step");
                Cks step = new Cks(jaa);
                cksList.add(step);
                i++;
            }
        }
        // Same shape again, with each payload under deep; an empty array gives an empty, non-null
        // list.
        if (object.has("dps")) {
            JSONArray jsonArray = object.getJSONArray("dps");
            dpsList = new ArrayList<Dps>();
            int i = 0;
            while (i < jsonArray.length()) {
                JSONObject jaa = jsonArray.getJSONObject(i).getJSONObject("deep");
                Dps dps = new Dps(jaa);
                dpsList.add(dps);
                i++;
            }
        }

        // Returning this lets a caller parse into an existing instance and use the result in one
        // expression.
        return this;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPromo() {
        return promo;
    }

    public void setPromo(String promo) {
        this.promo = promo;
    }

    public int getAtype() {
        return atype;
    }

    public void setAtype(int atype) {
        this.atype = atype;
    }

    public int getCat() {
        return cat;
    }

    public void setCat(int cat) {
        this.cat = cat;
    }

    public int getReq() {
        return req;
    }

    public void setReq(int req) {
        this.req = req;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getListorder() {
        return listorder;
    }

    public void setListorder(int listorder) {
        this.listorder = listorder;
    }

    public String getGuide() {
        return guide;
    }

    public void setGuide(String guide) {
        this.guide = guide;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getPreCondition() {
        return preCondition;
    }

    public void setPreCondition(String preCondition) {
        this.preCondition = preCondition;
    }

    public String getPicFirst() {
        return picFirst;
    }

    public void setPicFirst(String picFirst) {
        this.picFirst = picFirst;
    }

    public String getPicSecond() {
        return picSecond;
    }

    public void setPicSecond(String picSecond) {
        this.picSecond = picSecond;
    }

    public String getGuideInstall() {
        return guideInstall;
    }

    public void setGuideInstall(String guideInstall) {
        this.guideInstall = guideInstall;
    }

    public int getGuideIS() {
        return guideIS;
    }

    public void setGuideIS(int guideIS) {
        this.guideIS = guideIS;
    }

    public double getAward() {
        return award;
    }

    public void setAward(double award) {
        this.award = award;
    }

    public double getTotalAward() {
        return totalAward;
    }

    public void setTotalAward(double totalAward) {
        this.totalAward = totalAward;
    }

    public double getGuideAward() {
        return guideAward;
    }

    public void setGuideAward(double guideAward) {
        this.guideAward = guideAward;
    }

    public double getEaward() {
        return eaward;
    }

    public void setEaward(double eaward) {
        this.eaward = eaward;
    }

    public double getDaward() {
        return daward;
    }

    public void setDaward(double daward) {
        this.daward = daward;
    }

    public String getAppAward() {
        return appAward;
    }

    public void setAppAward(String appAward) {
        this.appAward = appAward;
    }

    public String getEcount() {
        return ecount;
    }

    public void setEcount(String ecount) {
        this.ecount = ecount;
    }

    public int getTodayLimit() {
        return todayLimit;
    }

    public void setTodayLimit(int todayLimit) {
        this.todayLimit = todayLimit;
    }

    public int getTodayDone() {
        return todayDone;
    }

    public void setTodayDone(int todayDone) {
        this.todayDone = todayDone;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getGiftPacksTitle() {
        return giftPacksTitle;
    }

    public void setGiftPacksTitle(String giftPacksTitle) {
        this.giftPacksTitle = giftPacksTitle;
    }

    public String getGiftPacks() {
        return giftPacks;
    }

    public void setGiftPacks(String giftPacks) {
        this.giftPacks = giftPacks;
    }

    public String getDownloadCount() {
        return downloadCount;
    }

    public void setDownloadCount(String downloadCount) {
        this.downloadCount = downloadCount;
    }

    public String getDoneCount() {
        return doneCount;
    }

    public void setDoneCount(String doneCount) {
        this.doneCount = doneCount;
    }

    public String getExpTimeText() {
        return expTimeText;
    }

    public void setExpTimeText(String expTimeText) {
        this.expTimeText = expTimeText;
    }

    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public long getDid() {
        return did;
    }

    public void setDid(long did) {
        this.did = did;
    }

    public int getDoing() {
        return doing;
    }

    public void setDoing(int doing) {
        this.doing = doing;
    }

    public int getDetail() {
        return detail;
    }

    public void setDetail(int detail) {
        this.detail = detail;
    }

    public int getCpl() {
        return cpl;
    }

    public void setCpl(int cpl) {
        this.cpl = cpl;
    }


    /**
     * Returns the stored list itself, so changes by the caller change this object; it may be null.
     */
    public List<Column> getColumnList() {
        return columnList;
    }

    public void setColumnList(List<Column> columnList) {
        this.columnList = columnList;
    }

    public List<Cks> getCksList() {
        return cksList;
    }

    public void setCksList(List<Cks> cksList) {
        this.cksList = cksList;
    }

    public List<Dps> getDpsList() {
        return dpsList;
    }

    public void setDpsList(List<Dps> dpsList) {
        this.dpsList = dpsList;
    }

    /**
     * True only when detail is exactly 1; 0, 2 or any other value gives false.
     */
    public boolean isLoader() {
        return detail == 1 ? true : false;
    }

    /**
     * True only when cpl is exactly 1, read from the cpl key or from a parcel.
     */
    public boolean isCpl() {
        return cpl == 1 ? true : false;
    }
}
