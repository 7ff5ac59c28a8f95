package com.zalvoto.zqfaeandroid.component.bin

/**
 * Description:<CardBinInfo> 根据银行卡号的前几位（卡BIN）查出发卡银行的名称
 * 卡BIN表随程序发布：card_bin.txt，每行"卡BIN,银行名称"
 */
class CardBinInfo {

    /**
     * 最长的匹配卡BIN优先；查不到时返回空串
     */
    fun getNameOfBank(cardNumber: String): String {
        val number = cardNumber.filter { it.isDigit() }
        return bins.filterKeys { number.startsWith(it) }.maxByOrNull { it.key.length }?.value ?: ""
    }

    companion object {
        private val bins: Map<String, String> by lazy {
            val stream = CardBinInfo::class.java.getResourceAsStream("card_bin.txt")
            stream?.bufferedReader(Charsets.UTF_8)?.useLines { lines ->
                lines.map { it.split(",") }.filter { it.size == 2 }.associate { it[0].trim() to it[1].trim() }
            } ?: emptyMap()
        }
    }
}
