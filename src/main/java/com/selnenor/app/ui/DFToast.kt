package com.selnenor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 統一 toast 樣式：底部 pill + 1.5s 自動消失。
 * 用法：頁面里 BoxScope 裡疊加：
 *   DFToastHost(message = toast) { toast = "" }  // 放在 Box { ... } 最後
 */
@Composable
fun BoxScope.DFToastHost(message: String, onDone: () -> Unit) {
  // Empty text draws nothing, so a host left in place after onDone clears the text disappears.
  if (message.isEmpty()) return
  // Keyed on message: new text restarts the 1.5 s timer, but the same text sent again does not. If
  // the host leaves composition first, the delay is cancelled and onDone never runs.
  LaunchedEffect(message) {
    kotlinx.coroutines.delay(1500)
    onDone()
  }
  Box(
    modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 110.dp),
    contentAlignment = Alignment.TopStart,
  ) {
    Text(
      text = message,
      modifier = Modifier
        .clip(RoundedCornerShape(20.dp))
        .background(Color(0xE6_222222))
        .padding(horizontal = 20.dp, vertical = 10.dp),
      color = Color.White,
      fontSize = 13.sp,
      fontWeight = FontWeight.Medium,
    )
  }
}
