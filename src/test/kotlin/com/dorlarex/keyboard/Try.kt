package com.dorlarex.keyboard

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import com.dorlarex.keyboard.settings.SettingsActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start, not a test: `mvn -q test -Dtest=Try -Dtype="Teh cat sat. "` types the text through
 * the keys and prints the field; `-Dopen=settings` opens the settings screen instead. Each saves
 * a picture of what it shows under target/.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w540dp-h960dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Try {
    @Test
    fun run() {
        if (System.getProperty("open") == "settings") {
            val screen = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            save(screen.window.decorView, "target/settings.png")
            return
        }
        val host = Harness()
        host.type(System.getProperty("type") ?: "Hello world, teh end. ")
        println("field: ${host.text}")
        save(host.view, "target/keyboard.png")
    }

    private fun save(view: View, path: String) {
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(picture))
        File(path).outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: $path")
    }
}
