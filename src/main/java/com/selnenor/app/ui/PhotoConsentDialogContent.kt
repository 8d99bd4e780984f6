/*
 * Renders the stateless body of a consent prompt shown before the system photo picker opens: a
 * title, an explanation of how the avatar photo is read and uploaded, and a two-button row. Colors
 * come from the caller's DFColors, and taps are only forwarded to onCancel or onAgree, so the
 * caller must dismiss the dialog and launch the picker itself.
 */
package com.selnenor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 打开系统相册前的说明弹窗内容
@Composable
fun ColumnScope.PhotoConsentDialogContent(c: DFColors, onCancel: () -> Unit, onAgree: () -> Unit) {
    Column(modifier = Modifier.padding(20.dp)) {
        Text("选择头像", color = c.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(12.dp))
        Text(
            "接下来会打开系统相册，让你挑一张照片作为头像。\n\n" +
            "说明：\n" +
            "· 由系统相册选择器读取照片，App 不会自行扫描你的相册\n" +
            "· 只会上传你亲手选中的那一张，其他照片不会被读取或上传\n" +
            "· 上传后的图片保存在本应用的服务器，用于展示你的头像",
            color = c.textSecondary, fontSize = 13.sp, lineHeight = 20.sp
        )
        Spacer(Modifier.height(18.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // clip comes before background so the fill gets the rounded corners, and clickable
            // comes before padding so the 12dp vertical padding is part of the tap target.
            Text("取消", modifier = Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).background(c.background.copy(alpha = 0.7f)).clickable(onClick = onCancel).padding(vertical = 12.dp),
                color = c.textSecondary, fontSize = 14.sp, textAlign = TextAlign.Center)
            // Weights 1 and 1.3 split the width left after the 10dp gap; for example, 230dp gives
            // 100dp to cancel and 130dp here.
            Text("同意并继续", modifier = Modifier.weight(1.3f).clip(RoundedCornerShape(10.dp)).background(c.olive).clickable(onClick = onAgree).padding(vertical = 12.dp),
                color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
        }
    }
}
