package com.selnenor.app.ui

import androidx.compose.ui.graphics.Color

/** 色盤 */
data class DFColors(
  val background: Color,
  val backgroundDeep: Color,
  val card: Color,
  val border: Color,
  val olive: Color,
  val amber: Color,
  val amberBright: Color,
  val red: Color,
  val green: Color,
  val blue: Color,
  val textPrimary: Color,
  val textSecondary: Color,
)
