package com.selnenor.app.data

/** 护甲/头盔数据模型 */
data class GearItem(
    val name: String,
    val type: String,
    val lv: Int,
    val dur: Int,
    val aim: Int,
    val move: Int,
    val snd: Int,
    val price: Int,
    val price7: Int,
    val bl: Double,
    val score: Double
)
