/*
 * Holds the state of one falling snowflake and builds randomized flakes for SnowFlakeView.
 * createSnowFlake picks a size, start position, fall speed and rotation, and shares one scaled
 * bitmap among all flakes of the same width through a companion cache.
 */
package com.aldazo.quemquersermilionario.lib.views

import android.annotation.SuppressLint
import android.graphics.Bitmap
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.millonario.lite.R

@SuppressLint("UseSparseArrays")
class Flake {
    internal var x = 0f
    internal var y = 0f
    internal var originalX = 0f
    internal var originalY = 0f
    internal var previousRotation = 0f
    internal var rotation = 0f
    internal var rotationSpeed = 0f
    internal var speed = 0f
    internal var width = 0
    internal var height = 0
    internal var bitmap: Bitmap? = null
    private var direcao = 1.0f
    private var direcaoX = 1.0f

    private var alpha = 100

    companion object {
        private var DIRECAO_GLOBAL = 1
        private var DIRECAO_GLOBAL_X = 1

        private val bitmapMap = HashMap<Int, Bitmap>()
        /**
         * Shared by every flake and keyed only by pixel width, so each width is scaled once and
         * its bitmap is reused.
         */
        internal val bitmapSnowMap = HashMap<Int, Bitmap>()

        internal fun createSnowFlake(width: Float, originalBitmap: Bitmap): Flake {
            val flake = Flake()
            val isLdpi = App.myResources.getBoolean(R.bool.isLdpi)
            val isTablet = App.myResources.getBoolean(R.bool.isTablet)

            // Width is truncated to an int: 5 to under 15 px on ldpi, under 65 on tablets, under
            // 45 otherwise; a random value of 0.5 on a phone gives 5 + 20 = 25.
            flake.width = (5 + Math.random().toFloat() * (if (isLdpi) 10 else if (isTablet) 60 else 40)).toInt()
            val aspectRatio = originalBitmap.height.toFloat() / originalBitmap.width
            flake.height = (flake.width * aspectRatio).toInt()

            // Keeps the whole flake inside the given view width, so the view must already be laid
            // out with a nonzero width.
            flake.x = Math.random().toFloat() * (width - flake.width)
            flake.originalX = flake.x
            // Starts fully above the top edge, up to 500 px higher, so flakes enter the screen at
            // different times.
            flake.y = (0 - (flake.height + Math.random().toFloat() * 500))
            flake.originalY = flake.y
            // SnowFlakeView multiplies this by elapsed seconds, so it is pixels per second: 50 to
            // 100 on ldpi, 50 to 200 elsewhere.
            flake.speed = 50 + Math.random().toFloat() * (if (isLdpi) 50 else 150)
            flake.rotation = Math.random().toFloat() * 180 - 90
            flake.rotationSpeed = Math.random().toFloat() * 90 - 45
            flake.bitmap = bitmapSnowMap[flake.width]
            if (flake.bitmap == null) {
                // bitmap hasn't been scaled to this size yet - do it now
                flake.bitmap = Bitmap.createScaledBitmap(originalBitmap, flake.width, flake.height, true)
                // Only the first flake of a given width pays for the scaling; later ones read this
                // entry.
                bitmapSnowMap[flake.width] = flake.bitmap!!
            }
            // We use the actual bitmap width/height in all calculations because it could be
            // different from the original flake width/height due to rounding
            flake.width = flake.bitmap!!.width
            flake.height = flake.bitmap!!.height
            return flake
        }
    }
}
