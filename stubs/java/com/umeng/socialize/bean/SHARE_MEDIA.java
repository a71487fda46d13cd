// Stand-in for the Umeng social share SDK 6.x (com.umeng.socialize), which no registry serves:
// the share platforms the app names.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    SINA, QZONE, QQ, WEIXIN, WEIXIN_CIRCLE
}
