package com.selnenor.app.data

/** 装备数据快照 */
data class GearSnapshot(
    val items: List<GearItem>,
    val updated: String
)
