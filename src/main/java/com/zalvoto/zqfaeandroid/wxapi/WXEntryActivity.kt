/*
 * An empty activity that takes all its behavior from Umeng's WeChat callback activity.
 */
package com.zalvoto.zqfaeandroid.wxapi

import com.umeng.socialize.weixin.view.WXCallbackActivity

/**
 * The WeChat SDK finds this class by its package and name.
 */
class WXEntryActivity : WXCallbackActivity()
