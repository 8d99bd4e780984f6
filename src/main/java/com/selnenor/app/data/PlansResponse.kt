package com.selnenor.app.data

/**
 * syncedAt is kept as a plain string; nothing here parses it.
 */
data class PlansResponse(
    val maps: List<GameMap>,
    val syncedAt: String
)
