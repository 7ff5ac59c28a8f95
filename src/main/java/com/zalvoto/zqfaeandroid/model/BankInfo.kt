package com.zalvoto.zqfaeandroid.model

import android.graphics.drawable.Drawable

/**
 * Description:<BankInfo> 银行信息
 */
data class BankInfo(val bankName: String,//银行名称
                    val iconPic: Drawable,//银行logo图片
                    val iconStr:String,//银行logo字符
                    val appLocation:String//银行app位置
)
