package com.selnenor.app.data

// ─────────────────────────────────────────────
// 数据类  （数据层）
// ─────────────────────────────────────────────
data class PlanItem(
    val name: String,
    val type: String,
    val price: Int
)
