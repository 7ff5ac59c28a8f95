/*
 * Holds a user's ids and token with optional, replaceable bank card, risk and asset details, and
 * builds a query string from the user id plus any bank card fields.
 */
package com.zalvoto.zqfaeandroid.model

class UserHsInfo(val userId          : Long,
                 val parentId        : Long,
                 val tokenId         : String,
                 var bankCardInfo    : BankCardInfo?,
                 var riskAssessmentInfo: RiskAssessmentInfo?,
                 var assetInfo       : AssetInfo?) {

  // 拼接 URL 参数，有银行卡信息时附带银行卡字段
  fun getUrlParameters(): String {
    var parameters = "hsUserId=$userId"
    // Copying the mutable property into a local lets it smart-cast to non-null.
    val bankCard = bankCardInfo
    if (bankCard != null) {
      parameters += "&cardNumber=${bankCard.cardNumber}&bank=${bankCard.bank}&cardType=${bankCard.cardType}&bindChannel=${bankCard.bindChannel}"
    }
    return parameters
  }
}
