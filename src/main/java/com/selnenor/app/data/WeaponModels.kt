package com.selnenor.app.data

import org.json.JSONObject

/**
 * optInt alone returns 0 for absent or null keys; this returns null instead.
 */
private fun JSONObject.optIntOrNull(key: String): Int? =
    if (has(key) && !isNull(key)) optInt(key) else null
