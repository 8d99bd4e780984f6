/*
 * Holds one parsed password entry: its map, code and date strings.
 */
package com.selnenor.app.data

data class PasswordEntry(val map: String, val code: String, val date: String)
