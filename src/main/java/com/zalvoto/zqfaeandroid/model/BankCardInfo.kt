/*
 * Holds a bound card's details for the UI and resolves its bank by looking up the card number's
 * bank name among the app's supported banks.
 */
package com.zalvoto.zqfaeandroid.model

import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.bin.CardBinInfo

/**
 * Description:<BankCardInfo> 在UI层使用的银行卡信息
 */
class BankCardInfo(val cardNumber: String,//卡号
                   val bank:String,//银行名称
                   val cardType:String,//卡类型
                   val bindChannel:String,//绑卡通道
                   val isNeedActive: Boolean){//是否需要激活

    /**
     * 根据当前银行卡号获取银行信息
     */
    val bankInfo:BankInfo
    get(){
        // The lookup reruns on each access, building a new CardBinInfo every time.
        val nameOfBank = CardBinInfo().getNameOfBank(cardNumber)
        return AppApplication.instance.getBankFromSupportBanks(nameOfBank)
    }
}
