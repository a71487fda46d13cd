package me.ixroza.util;

import org.json.JSONObject;

/**
 * A banner of the list headers (the "banner_ad" object of the "ads" arrays); not the offer record
 * velvilia.plat.Ads. type says what a click opens (BannerPagerAdapter.itemClicked): 0 web page
 * (path is the address), 1 install task, 2/6/12/13 deep tasks (path is the id, jid the package),
 * 3 guide list, 4 display only, 5 share task, 11 GDT native ad (a GdtBanner). pos orders them.
 */
public class Ads {
    protected long id;
    protected int type;
    protected String path;
    protected String jid;
    protected String pic;
    protected int pos;

    public Ads(JSONObject bannerAd) {
        id = bannerAd.optLong("id");
        type = bannerAd.optInt("type");
        path = bannerAd.optString("path");
        jid = bannerAd.optString("jid");
        pic = bannerAd.optString("pic");
        pos = bannerAd.optInt("pos");
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public String getJid() {
        return jid;
    }

    public String getPic() {
        return pic;
    }

    public int getPos() {
        return pos;
    }
}
