/*
 * Value holder for one build mod; equality compares all four constructor fields.
 */
package com.selnenor.app.data

data class BuildMod(val slot: String, val name: String, val grade: Int, val price: Int)
