package com.zalvoto.zqfaeandroid.model

// 风险评测的单条问题信息
data class RiskEvaluateQuestionInfo(val questionId     : Int,
                                    val question       : String,
                                    val answers        : ArrayList<String>,
                                    val answersId      : ArrayList<Int>,
                                    val answersWe      : ArrayList<String>,
                                    val answersPt      : ArrayList<Int>,
                                    var choosedAnswerIndex : Int)
