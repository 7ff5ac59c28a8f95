package com.zalvoto.zqfaeandroid.model

/**
 * Description:<AssetInfo> 资产信息
 */
data class AssetInfo(val availableAmount: String,
                     val totalAssets: String,
                     val canGetBalance: String,
                     val moneyAmount: String,
                     val moneyFreeze: String,
                     val productValue: String,
                     val totalProfit: String,
                     val transferProfit: String,
                     val payedProfit: String,
                     val transferSurplus: String,
                     val expectHoldIncome: String,
                     val yesterdayHoldProfit: String,
                     val isFreshHand: Boolean)
