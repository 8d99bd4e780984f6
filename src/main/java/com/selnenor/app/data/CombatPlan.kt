package com.selnenor.app.data

/**
 * Data class equality and copy cover all five fields, including items.
 */
data class CombatPlan(
    val name: String,
    val combatValue: Int,
    val cost: Int,
    val saved: Int,
    val items: List<PlanItem>,
)
