/*
 * Checks the logged-out Me tab and saves a picture of the screen. The main looper is idled after
 * setup, so work posted during start has run before the labels are read.
 */
package com.lorrano.confession

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.io.FileOutputStream

/**
 * The app's start, as a phone does it: MyApplication, then the launcher MainActivity against the
 * server replacement; it writes what the screen shows to target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartTest : AppTest() {

    @Test
    fun startShowsTheLoggedOutMeTab() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        assertEquals("点击登录", activity.findViewById<TextView>(R.id.tvUserName).text.toString())
        assertEquals("积分: 0", activity.findViewById<TextView>(R.id.tvCoins).text.toString())
        // The logout entry is hidden while no one is logged in.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.goLogout).visibility)

        val view = activity.window.decorView.rootView
        // The bitmap takes the decor view's laid-out size, which the fixed 360x640dp xhdpi
        // qualifier pins down; NATIVE graphics mode makes the drawing real pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        FileOutputStream(File("target/screen.png")).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
