/*
 * Draws a saved plan onto a fixed 1080×720 bitmap and shares it as a PNG. build reuses one Paint
 * and restyles it for each section, so each apply block changes only some of its properties. share
 * expects a bitmap from build, writes it to the cache and sends a content URI.
 */
package com.selnenor.app.util

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import androidx.core.content.FileProvider
import java.io.File

/** 收藏方案的分享海报：画成位图，经 FileProvider 分享。 */
object Poster {
    fun build(ctx: Context, weapon: String, desc: String, code: String, priceW: Int, gearText: String): Bitmap {
        val bmp = Bitmap.createBitmap(1080, 720, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bmp)
        cv.drawColor(Color.parseColor("#0B0D11"))
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#E8EDF2"); textSize = 64f; typeface = Typeface.DEFAULT_BOLD }
        cv.drawText(weapon, 60f, 130f, p)
        p.apply { color = Color.parseColor("#E39E38"); textSize = 56f }
        cv.drawText("${priceW}W", 60f, 220f, p)
        p.apply { color = Color.parseColor("#949CA8"); textSize = 36f; typeface = Typeface.DEFAULT }
        if (desc.isNotBlank()) cv.drawText(desc, 60f, 290f, p)
        if (gearText.isNotBlank()) cv.drawText(gearText, 60f, 350f, p)
        p.apply { color = Color.parseColor("#7A9150"); textSize = 30f }
        // The code is cut into 40-character lines spaced 44 px apart, so a 90-character code gives
        // lines at y 460, 504 and 548.
        code.chunked(40).forEachIndexed { i, line -> cv.drawText(line, 60f, 460f + i * 44f, p) }
        p.apply { color = Color.parseColor("#949CA8"); textSize = 28f }
        cv.drawText(ctx.applicationInfo.loadLabel(ctx.packageManager).toString(), 60f, 670f, p)
        return bmp
    }

    fun share(ctx: Context, bmp: Bitmap) {
        // The file name is fixed, so every share overwrites the previous poster.
        val file = File(ctx.cacheDir, "poster.png")
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The authority must match a FileProvider declared for the app, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // NEW_TASK lets ctx be a non-Activity context.
        ctx.startActivity(Intent.createChooser(send, "分享海报").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
