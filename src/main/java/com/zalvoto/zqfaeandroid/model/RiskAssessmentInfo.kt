/*
 * Wraps a risk assessment score and type, deciding purchase eligibility and whether no assessment
 * exists yet.
 */
package com.zalvoto.zqfaeandroid.model

class RiskAssessmentInfo(val point          : Int,
                         val riskType       : String,
                         val assessAnswer   : String) {

  // 40分以上才可以购买产品
  val boundaryValue = 40

  /**
   * A score of 40 passes and 39 fails.
   */
  fun canBuyProducts() = (point >= boundaryValue)

  fun neverDoRiskEvaluateBefore() = ((point <= 0) && riskType.isEmpty())
}
