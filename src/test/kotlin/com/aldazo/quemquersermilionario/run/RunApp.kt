package com.aldazo.quemquersermilionario.run

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * "Run the program": starts it like a player (see Start), prints the screen it reaches and the texts
 * on it, and saves a PNG of it (-Drun.screenshot=path). Not part of the test run (its name is no *Test):
 * mvn -q test -Dtest=RunApp, or mvn -q test-compile exec:exec@run-app.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class RunApp {
    @Test
    fun run() {
        val activity = Start.launch()
        val root = activity.window.decorView.rootView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("run.screenshot", "target/screenshots/main.png")).absoluteFile
        file.parentFile.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[RunApp] screen: ${activity.javaClass.simpleName}")
        println("[RunApp] texts: ${Start.texts(activity)}")
        println("[RunApp] picture: $file")
    }
}
