/*
 * Builds a closed path for a bar with rounded upper corners and a symmetric hill centred on its
 * top edge.
 */
package com.selnenor.app

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

// 顶边正中带对称小丘、两侧上角为圆角的形状。
// 由一条 path（贝塞尔）画出，上边与丘边是同一条线，衔接无硬边。
class HillBarShape(
    private val bumpHalf: Float,
    private val peak: Float,
    private val corner: Float
) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val w = size.width
        val h = size.height
        val cx = w / 2f
        // The flat top sits peak down, so only the hill reaches y = 0.
        val y = peak
        val p = Path().apply {
            moveTo(0f, corner + y)
            quadraticBezierTo(0f, y, corner, y)
            lineTo(cx - bumpHalf, y)
            // 对称小丘（同上边同一条链，贝塞尔）
            cubicTo(cx - bumpHalf * 0.45f, y, cx - bumpHalf * 0.52f, 0f, cx, 0f)
            // Mirrors the left curve; with width 200 and bumpHalf 40 the hill spans x 60 to 140.
            cubicTo(cx + bumpHalf * 0.52f, 0f, cx + bumpHalf * 0.45f, y, cx + bumpHalf, y)
            lineTo(w - corner, y)
            quadraticBezierTo(w, y, w, corner + y)
            // Sides and bottom stay square.
            lineTo(w, h)
            lineTo(0f, h)
            close()
        }
        return Outline.Generic(p)
    }
}
