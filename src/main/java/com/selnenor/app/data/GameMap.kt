package com.selnenor.app.data

/**
 * Plain holder; values are stored as given, with no validation.
 */
data class GameMap(
    val name: String,
    val difficulty: String,
    val entryCombatValue: Int,
    val updated: String,
    val plans: List<CombatPlan>
)
