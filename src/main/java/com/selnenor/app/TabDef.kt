/*
 * Holds one tab's label, icon value and route value.
 */
package com.selnenor.app

data class TabDef(val label: String, val icon: Int, val route: Int)
