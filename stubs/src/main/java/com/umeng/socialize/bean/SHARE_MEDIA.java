// Plain stand-in for the Umeng share SDK (a share service not available here): it reports every share as done.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN,
    WEIXIN_CIRCLE,
    WEIXIN_FAVORITE
}
