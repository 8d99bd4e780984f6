package com.selnenor.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app under Robolectric against the stub server: mvn -B test -Dtest=RunApp
 * (not matched by surefire's default patterns, so plain test runs leave it out). It lets the
 * splash pass, prints what the plan tab shows and saves target/screenshots/app.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val rule = appRule()

    @Test fun run() {
        println("RunApp: server " + Stub.server.url())
        rule.passSplash()
        runCatching { rule.waitForText("数据更新于") }
        println(rule.onRoot(useUnmergedTree = true).printToString())
        val root = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File("target/screenshots/app.png").apply { parentFile?.mkdirs() }
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("RunApp: screenshot " + out.absolutePath)
    }
}
