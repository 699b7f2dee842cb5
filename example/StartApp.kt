/*
 * The start: plays the device's part under Robolectric (WorkManager initialised, the AndroidCAStore
 * stand-in registered), launches MainActivity, lets the first scan finish, then writes a PNG of the
 * screen to target/watchdog-home.png and prints where. Run with: mvn test -Pstart
 */
package com.telteren.watchdog

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test fun start() {
        TestDevice.reset()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestDevice.waitFor("the first scan") { TestDevice.shows("Security score") }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/watchdog-home.png").absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Watchdog started; screen written to $png")
    }
}
