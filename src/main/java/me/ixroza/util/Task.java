/*
 * Holds one task record as a mutable bean that can be built from a JSONObject, written to and
 * rebuilt from an Android Parcel, and shallow-copied with clone. fromJson copies only the keys
 * present in the object, so it fills a new instance or updates an existing one in place. The
 * Parcel constructor and writeToParcel must stay in lockstep: both walk the same fields in the
 * same order, turning each Date into a string through AppUtils. The int constants give status
 * values and task-kind codes, and nothing in the class branches on them.
 */
package me.ixroza.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Task implements Parcelable, Cloneable {
    /**
     * Possible values for status, the field that fromJson fills from the JSON key a_status; no
     * code in this class compares status with them.
     */
    public static final int A_STATUS_READY = 0;
    public static final int A_STATUS_READY_C1 = 10;
    public static final int A_STATUS_READY_C2 = 20;
    public static final int A_STATUS_READY_CX = 25;
    public static final int A_STATUS_READY_UL = 28;
    public static final int A_STATUS_WAIT_C1 = 30;
    public static final int A_STATUS_WAIT_C2 = 40;
    public static final int A_STATUS_WAIT_CX = 45;
    public static final int A_STATUS_DONE = 99;

    /**
     * Intent action strings; this class neither sends nor receives them.
     */
    public static final String INTENT_ACTION_TASK_ACCOUNT_SUCCESS = "me.ixroza.intent.action.TASK.ACCOUNT.SUCCESS";
    public static final String INTENT_ACTION_TASK_LOAD_DONE = "me.ixroza.intent.action.TASK.LOAD.DONE";

    // 广点通原生广告
    public static final int TK_GDT_NATIVEAD = 101;
    /**
     * Task-kind codes. Each value appears once across all TK_ constants, but declaration order
     * does not follow numeric order (101 comes before 46 and 1), so check the whole list for
     * collisions before adding a code.
     */
    public static final int TK_VIEW_SOHU_VIDEO = 108;
    public static final int TK_FINANCE = 109;
    public static final int TK_GUIDE_INS_AWARD = 111;

    public static final int TK_AWARD = 46;

    public static final int TK_ME = 47;

    public static final int TK_MESSAGE = 48;

    public static final int TK_INVITE = 1;
    public static final int TK_SHARE = 2;
    public static final int TK_INSTALL = 3;
    public static final int TK_SUB_REFERER = 4;
    public static final int TK_CHECKIN = 5;
    public static final int TK_REG = 6;
    // WAPS积分墙
    public static final int TK_WAPS = 7;
    public static final int TK_AFFILIATE = 8;
    // 积分 - TAPJOY积分墙
    public static final int TK_TAPJOY = 9;
    // 积分 - 有米应用墙
    public static final int TK_YOUMI = 10;
    // 积分 - 友盟应用墙
    public static final int TK_UMENG = 11;
    // 积分 - 点乐游戏墙
    public static final int TK_DIANJOY = 12;
    public static final int TK_LUCK = 13;
    public static final int TK_REG_20 = 15;
    public static final int TK_JUZI = 16;
    public static final int TK_JIANG = 17;
    public static final int TK_HTML = 18;
    public static final int TK_UUCUN = 19;
    /** 积分 - appdriver游戏墙 */
    public static final int TK_APPDRIVER = 20;
    public static final int TK_DIANJIN = 21;
    /** 积分 - 大头游戏墙 */
    public static final int TK_DATOU = 22;
    /** 推广 - 应用列表 */
    public static final int TK_INSTALL_LIST = 23;
    public static final int TK_LOTTERY = 24;
    /** 推广 - 签到列表 */
    public static final int TK_CHECKIN_LIST = 25;
    /** 积分 - 签到(应用) */
    public static final int TK_APP_CHECKIN = 26;
    public static final int TK_YJF = 27;
    /** 积分 - wiyun游戏墙 */
    public static final int TK_WIYUN = 28;
    /** 积分 - 用户评论 */
    public static final int TK_COMMENT = 29;
    public static final int TK_DEEP = 30;
    public static final int TK_MIJI = 31;
    /** 积分 - 点聚游戏墙 */
    public static final int TK_DIANJU = 32;
    public static final int TK_ZHUAMAO = 33;
    public static final int TK_RENREN = 34;
    public static final int TK_MIIDI = 35;
    public static final int TK_QUMI = 36;
    public static final int TK_AARKI = 37;
    public static final int TK_WAPSTUAN = 38;
    public static final int TK_DOMOB = 39;
    public static final int TK_OPEN_YM = 70;
    /** 积分 - winads应用墙 */
    public static final int TK_WINADS = 40;
    public static final int TK_BAIDU = 41;
    /** 积分 - 360联盟 */
    public static final int TK_360UNION = 42;
    public static final int TK_LIMEI = 43;
    /** 积分 - 新手指南 */
    public static final int TK_GUIDE_LIST = 44;
    public static final int TK_GAME_INSTALL = 45;
    public static final int TK_GUIDE_M_RATE = 201;
    public static final int TK_GUIDE_QUANS = 202;
    /** 领取礼包 */
    public static final int TK_GUIDE_GIFT = 203;
    public static final int TK_GUIDE_PACK = 204;
    public static final int TK_MOBILE = 205;
    /** 忘记密码-找回密码 */
    public static final int TK_FORGET = 206;
    public static final int TK_MPAN = 301;
    public static final int TK_MSSP = 303;
    /** 点入方案 */
    public static final int TK_DIANRU = 302;
    /** 点采方案 */
    public static final int TK_DIANCAI = 304;
    /** 超级应用方案 */
    public static final int TK_SUPER_APP = 305;
    public static final int TK_ADS_CHECKLIST = 306;
    /** 中易方案 */
    public static final int TK_ZHONGYI = 307;
    /** VJ方案 */
    public static final int TK_VJ = 308;
    /** BP方案 */
    public static final int TK_BP = 309;
    /** 微信红包 */
    public static final int TK_WX_HONGBAO = 310;
    public static final int TK_OPEN_SHARE = 300;
    public static final int TK_KANKAN = 312;
    public static final int TK_KANKAN_LIST = 313;

    public static final int TK_XIANWAN = 314;

    public static final int TK_HONGBAO_PICK = 315;

    // 数据
    private long id;
    private String name;
    private String description;
    private int cat;
    private int maward;
    private String guide;
    /**
     * Filled from the JSON key pic, not icon.
     */
    private String icon;
    private String url;
    /**
     * Filled from the JSON key field1, while field2 below keeps its JSON name.
     */
    private String packageName;
    private String field2;
    private int listorder;
    private String size;
    // 依赖
    private String preCondition;
    private int percentFirst;
    private int percentSecond;
    // 动态
    private int status;
    /**
     * These dates, like deepDone, start null and change only through setters, a non-null result of
     * AppUtils.parseDate in fromJson, or a non-empty string read from a Parcel.
     */
    private Date install;
    private Date doneFirst;
    private Date doneSecond;
    private int expTime;
    private int todaylimit;
    private int todaydone;
    private String descr;
    private int acat;
    private int areq;
    private int daward;
    /**
     * picFirst and picSecond come from the JSON keys apic1 and apic2.
     */
    private String picFirst;
    private String picSecond;
    /**
     * Filled from the JSON key ios_jb.
     */
    private int htype;
    private int ckaward;
    private Date deepDone; // 深度到达时间
    /**
     * Starts at -1 rather than 0, and fromJson keeps -1 when d_status is absent, so -1 marks a
     * value never supplied; a Parcel read always replaces it with whatever was written.
     */
    private int deepStatus = -1; // 深度任务状态
    private String deepGuide; // 深度任务说明
    /**
     * Changed only through setDeep; fromJson, the Parcel constructor and writeToParcel never touch
     * it, so an instance rebuilt from a Parcel starts with false.
     */
    private boolean deep; // 是深度任务
    private int checkDay1;
    private int checkDay2;
    /**
     * isCpl treats only 1 as true; values such as 2 or -1 read as false.
     */
    private int cpl;
    private int pdeep;

    /**
     * Leaves every field at its default (deepStatus -1, the rest zero, false or null) for callers
     * that fill it through setters or fromJson.
     */
    public Task() {
    }

    /**
     * Delegates to fromJson, so missing keys keep their defaults, and a present key of the wrong
     * type (for example "cat":"abc") lets the JSONException escape the constructor.
     */
    public Task(JSONObject json) throws JSONException {
        fromJson(json);
    }

    /**
     * Used only by CREATOR. Reads exactly the sequence writeToParcel writes, type by type; a
     * Parcel carries no field names, so reordering or adding a field on one side only would shift
     * every later value into the wrong field.
     */
    private Task(final Parcel in) {
        id = in.readLong();
        name = in.readString();
        description = in.readString();
        cat = in.readInt();
        maward = in.readInt();
        guide = in.readString();
        icon = in.readString();
        url = in.readString();
        packageName = in.readString();
        field2 = in.readString();
        listorder = in.readInt();
        size = in.readString();
        preCondition = in.readString();
        percentFirst = in.readInt();
        percentSecond = in.readInt();
        status = in.readInt();
        // Dates travel as strings; TextUtils.isEmpty is true for both null and "", so such a value
        // skips AppUtils.parseDate and leaves the field null.
        final String c1 = in.readString();
        if (!TextUtils.isEmpty(c1)) {
            install = AppUtils.parseDate(c1);
        }
        final String c2 = in.readString();
        if (!TextUtils.isEmpty(c2)) {
            doneFirst = AppUtils.parseDate(c2);
        }
        final String c3 = in.readString();
        if (!TextUtils.isEmpty(c3)) {
            doneSecond = AppUtils.parseDate(c3);
        }
        expTime = in.readInt();
        todaylimit = in.readInt();
        todaydone = in.readInt();
        descr = in.readString();
        acat = in.readInt();
        areq = in.readInt();
        daward = in.readInt();
        picFirst = in.readString();
        picSecond = in.readString();
        htype = in.readInt();
        ckaward = in.readInt();
        final String c4 = in.readString();
        if (!TextUtils.isEmpty(c4)) {
            deepDone = AppUtils.parseDate(c4);
        }
        // Overwrites the -1 default with the written value, which may itself be -1.
        deepStatus = in.readInt();
        deepGuide = in.readString();
        checkDay1 = in.readInt();
        checkDay2 = in.readInt();
        cpl = in.readInt();
        pdeep = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // Writes in the same order the Parcel constructor reads; flags is ignored.
        out.writeLong(id);
        out.writeString(name);
        out.writeString(description);
        out.writeInt(cat);
        out.writeInt(maward);
        out.writeString(guide);
        out.writeString(icon);
        out.writeString(url);
        out.writeString(packageName);
        out.writeString(field2);
        out.writeInt(listorder);
        out.writeString(size);
        out.writeString(preCondition);
        out.writeInt(percentFirst);
        out.writeInt(percentSecond);
        out.writeInt(status);
        // AppUtils.format produces the string the reader later passes to AppUtils.parseDate, so
        // the two must agree on the format for a Date to survive the round trip.
        out.writeString(AppUtils.format(install));
        out.writeString(AppUtils.format(doneFirst));
        out.writeString(AppUtils.format(doneSecond));
        out.writeInt(expTime);
        out.writeInt(todaylimit);
        out.writeInt(todaydone);
        out.writeString(descr);
        out.writeInt(acat);
        out.writeInt(areq);
        out.writeInt(daward);
        out.writeString(picFirst);
        out.writeString(picSecond);
        out.writeInt(htype);
        out.writeInt(ckaward);
        out.writeString(AppUtils.format(deepDone));
        out.writeInt(deepStatus);
        out.writeString(deepGuide);
        out.writeInt(checkDay1);
        out.writeInt(checkDay2);
        out.writeInt(cpl);
        out.writeInt(pdeep);

    }

    /**
     * Android looks up this static field by name to rebuild Task objects from a Parcel; newArray
     * only allocates, leaving every slot null.
     */
    public static final Parcelable.Creator<Task> CREATOR = new Parcelable.Creator<Task>() {
        @Override
        public Task createFromParcel(final Parcel in) {
            return new Task(in);
        }

        @Override
        public Task[] newArray(final int size) {
            return new Task[size];
        }
    };

    public long getId() {
        return id;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public int getCat() {
        return cat;
    }

    public void setCat(final int cat) {
        this.cat = cat;
    }

    public int getMaward() {
        return maward;
    }

    public void setMaward(final int maward) {
        this.maward = maward;
    }

    public String getGuide() {
        return guide;
    }

    public void setGuide(final String guide) {
        this.guide = guide;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(final String icon) {
        this.icon = icon;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(final String packageName) {
        this.packageName = packageName;
    }

    public String getField2() {
        return field2;
    }

    public void setField2(final String field2) {
        this.field2 = field2;
    }

    public int getListorder() {
        return listorder;
    }

    public void setListorder(final int listorder) {
        this.listorder = listorder;
    }

    public String getSize() {
        return size;
    }

    public void setSize(final String size) {
        this.size = size;
    }

    public String getPreCondition() {
        return preCondition;
    }

    public void setPreCondition(final String preCondition) {
        this.preCondition = preCondition;
    }

    public int getPercentFirst() {
        return percentFirst;
    }

    public void setPercentFirst(final int percentFirst) {
        this.percentFirst = percentFirst;
    }

    public int getPercentSecond() {
        return percentSecond;
    }

    public void setPercentSecond(final int percentSecond) {
        this.percentSecond = percentSecond;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(final int status) {
        this.status = status;
    }

    public Date getInstall() {
        return install;
    }

    public void setInstall(final Date install) {
        this.install = install;
    }

    public Date getDoneFirst() {
        return doneFirst;
    }

    public void setDoneFirst(final Date doneFirst) {
        this.doneFirst = doneFirst;
    }

    public Date getDoneSecond() {
        return doneSecond;
    }

    public void setDoneSecond(final Date doneSecond) {
        this.doneSecond = doneSecond;
    }

    public int getExpTime() {
        return expTime;
    }

    public void setExpTime(final int expTime) {
        this.expTime = expTime;
    }

    public int getTodaylimit() {
        return todaylimit;
    }

    public void setTodaylimit(final int todaylimit) {
        this.todaylimit = todaylimit;
    }

    public int getTodaydone() {
        return todaydone;
    }

    public void setTodaydone(final int todaydone) {
        this.todaydone = todaydone;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(final String descr) {
        this.descr = descr;
    }

    public int getAcat() {
        return acat;
    }

    public void setAcat(final int acat) {
        this.acat = acat;
    }

    public int getAreq() {
        return areq;
    }

    public void setAreq(final int areq) {
        this.areq = areq;
    }

    public int getDaward() {
        return daward;
    }

    public void setDaward(final int daward) {
        this.daward = daward;
    }

    public String getPicFirst() {
        return picFirst;
    }

    public void setPicFirst(final String picFirst) {
        this.picFirst = picFirst;
    }

    public String getPicSecond() {
        return picSecond;
    }

    public void setPicSecond(final String picSecond) {
        this.picSecond = picSecond;
    }

    public int getHtype() {
        return htype;
    }

    public void setHtype(final int htype) {
        this.htype = htype;
    }

    public int getCkaward() {
        return ckaward;
    }

    public void setCkaward(final int ckaward) {
        this.ckaward = ckaward;
    }

    public Date getDeepDone() {
        return deepDone;
    }

    public void setDeepDone(final Date deepDone) {
        this.deepDone = deepDone;
    }

    public int getDeepStatus() {
        return deepStatus;
    }

    public void setDeepStatus(final int deepStatus) {
        this.deepStatus = deepStatus;
    }

    public String getDeepGuide() {
        return deepGuide;
    }

    public void setDeepGuide(final String deepGuide) {
        this.deepGuide = deepGuide;
    }

    @Override
    public String toString() {
        // Returns only the id as text, e.g. id 42 gives "42", so two tasks with the same id print
        // the same whatever their other fields hold.
        return String.valueOf(getId());
    }

    /**
     * Copies only keys that are present and leaves other fields untouched, so calling it on an
     * existing task merges an update: with {"id":5,"cat":2} only id and cat change. Returns this
     * so the call can be chained. A present key with a value of the wrong type throws
     * JSONException partway through, leaving the fields read before it already updated.
     */
    public Task fromJson(final JSONObject json) throws JSONException {
        if (json.has("id")) {
            id = json.getLong("id");
        }
        if (json.has("name")) {
            name = json.getString("name");
        }
        if (json.has("description")) {
            description = json.getString("description");
        }
        if (json.has("cat")) {
            cat = json.getInt("cat");
        }
        if (json.has("maward")) {
            maward = json.getInt("maward");
        }
        if (json.has("guide")) {
            guide = json.getString("guide");
        }
        // Several keys differ from their fields: pic feeds icon, field1 feeds packageName,
        // a_status feeds status, apic1 and apic2 feed the pictures, ios_jb feeds htype; keep these
        // pairs intact when renaming fields.
        if (json.has("pic")) {
            icon = json.getString("pic");
        }
        if (json.has("url")) {
            url = json.getString("url");
        }
        if (json.has("field1")) {
            packageName = json.getString("field1");
        }
        if (json.has("field2")) {
            field2 = json.getString("field2");
        }
        if (json.has("listorder")) {
            listorder = json.getInt("listorder");
        }
        if (json.has("size")) {
            size = json.getString("size");
        }
        if (json.has("pre_condition")) {
            preCondition = json.getString("pre_condition");
        }
        if (json.has("percent_c1")) {
            percentFirst = json.getInt("percent_c1");
        }
        if (json.has("percent_c2")) {
            percentSecond = json.getInt("percent_c2");
        }
        if (json.has("a_status")) {
            status = json.getInt("a_status");
        }
        // When AppUtils.parseDate returns null the field keeps its previous value, so this key and
        // the other date keys can set a date but never clear one.
        if (json.has("install_at")) {
            final Date date = AppUtils.parseDate(json.getString("install_at"));
            if (date != null) {
                install = date;
            }
        }
        if (json.has("done_at_c1")) {
            final Date date = AppUtils.parseDate(json.getString("done_at_c1"));
            if (date != null) {
                doneFirst = date;
            }
        }
        if (json.has("done_at_c2")) {
            final Date date = AppUtils.parseDate(json.getString("done_at_c2"));
            if (date != null) {
                doneSecond = date;
            }
        }
        if (json.has("exp_time")) {
            expTime = json.getInt("exp_time");
        }
        if (json.has("today_limit")) {
            todaylimit = json.getInt("today_limit");
        }
        if (json.has("today_done")) {
            todaydone = json.getInt("today_done");
        }
        if (json.has("descr")) {
            descr = json.getString("descr");
        }
        if (json.has("acat")) {
            acat = json.getInt("acat");
        }
        if (json.has("areq")) {
            areq = json.getInt("areq");
        }
        if (json.has("daward")) {
            daward = json.getInt("daward");
        }
        if (json.has("apic1")) {
            picFirst = json.getString("apic1");
        }
        if (json.has("apic2")) {
            picSecond = json.getString("apic2");
        }
        if (json.has("ios_jb")) {
            htype = json.getInt("ios_jb");
        }
        if (json.has("ckaward")) {
            ckaward = json.getInt("ckaward");
        }
        if (json.has("d_done_at")) {
            final Date date = AppUtils.parseDate(json.getString("d_done_at"));
            if (date != null) {
                deepDone = date;
            }
        }
        // Apart from the setter and the Parcel constructor, the only place that moves deepStatus
        // off its -1 default.
        if (json.has("d_status")) {
            deepStatus = json.getInt("d_status");
        }
        if (json.has("d_guide")) {
            deepGuide = json.getString("d_guide");
        }
        if (json.has("check_day1")) {
            checkDay1 = json.getInt("check_day1");
        }
        if (json.has("check_day2")) {
            checkDay2 = json.getInt("check_day2");
        }
        if (json.has("cpl")) {
            cpl = json.getInt("cpl");
        }
        if (json.has("pdeep")) {
            pdeep = json.getInt("pdeep");
        }
        return this;
    }

    /**
     * True when url is non-null and non-empty; decided by url alone, e.g. a url of "" gives false.
     */
    public boolean isLoader() {
        return !TextUtils.isEmpty(getUrl());
    }

    /**
     * Returns the flag stored by setDeep; it is not derived from deepStatus, deepGuide or pdeep.
     */
    public boolean isDeep() {
        return deep;
    }

    public void setDeep(final boolean deep) {
        this.deep = deep;
    }

    public int getCheckDay1() {
        return checkDay1;
    }

    public void setCheckDay1(final int checkDay1) {
        this.checkDay1 = checkDay1;
    }

    public int getCheckDay2() {
        return checkDay2;
    }

    public void setCheckDay2(final int checkDay2) {
        this.checkDay2 = checkDay2;
    }

    public int getCpl() {
        return cpl;
    }

    public void setCpl(final int cpl) {
        this.cpl = cpl;
    }

    /**
     * Compares against exactly 1, so a cpl of 0, 2 or any other number gives false.
     */
    public boolean isCpl() {
        return cpl == 1;
    }

    public int getPdeep() {
        return pdeep;
    }

    public void setPdeep(final int pdeep) {
        this.pdeep = pdeep;
    }

    /**
     * Shallow copy from Object.clone: primitives and String references are copied, but install,
     * doneFirst, doneSecond and deepDone point at the same mutable Date objects, so changing a
     * Date through one copy shows in the other. Task implements Cloneable, so super.clone does not
     * throw here despite the declared exception.
     */
    @Override
    protected Task clone() throws CloneNotSupportedException {
        return (Task) super.clone();
    }

}
