/*
 * Animates a field of snowflake bitmaps falling down the view. onSizeChanged rebuilds the flakes
 * for the new size and restarts an endless ValueAnimator. Each animator tick moves the flakes by
 * speed times the real time since the previous tick and calls invalidate. onDraw then paints each
 * flake at its position and updates a frames-per-second figure.
 */
package com.aldazo.quemquersermilionario.lib.views

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Camera
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.view.View
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.millonario.lite.R

class SnowFlakeView(context: Context) : View(context) {

    internal var flakes = ArrayList<Flake>()
    internal var numFlakes = 0
        /**
         * Keeps numFlakesString in step with the count whenever it changes.
         */
        private set(num) {
            field = num
            numFlakesString = "numFlakes: $field"
        }
    private lateinit var droid: Bitmap
    internal var prevTime: Long = 0
    internal var startTime: Long = 0
    internal var frames = 0
    internal var fps = 0f
    internal var animator = ValueAnimator.ofFloat(0.0f, 1.0f)

    internal lateinit var textPaint: Paint


    init {
        initMe()
    }

    private fun initMe() {
        droid = BitmapFactory.decodeResource(resources, R.drawable.ven_snowflake)

        // Initialize text paint for displaying stats
        textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        textPaint.color = Color.WHITE
        textPaint.textSize = 24f

        // Animator just drives the draw() loop - values are not used
        animator.addUpdateListener {
            val newTime = System.currentTimeMillis()
            // Movement uses wall-clock milliseconds converted to seconds, so fall speed does not
            // depend on the animator's duration or frame rate.
            val timeDelta = (newTime - prevTime) / 1000f
            prevTime = newTime
            for (i in 0 until numFlakes) {
                val flake = flakes[i]
                flake.y += flake.speed * timeDelta
                // A flake that passes the bottom edge goes back just above the top at its starting
                // x, so the same flakes keep falling.
                if (flake.y > height) {
                    flake.y = (0 - flake.height).toFloat()
                    flake.x = flake.originalX
                }
                if (flake.x < 0) {
                    flake.x = (0 - flake.width).toFloat()
                } else if (flake.x > width) {
                    flake.x = (width + flake.width).toFloat()
                }
                flake.previousRotation = flake.rotation
                flake.rotation += flake.rotationSpeed * timeDelta
            }
            invalidate()
        }
        // The animator only serves as a per-frame tick, so it repeats forever and its 1800 ms
        // duration has no effect on motion.
        animator.repeatCount = ValueAnimator.INFINITE
        animator.duration = 1800
    }

    internal var fpsString = ""
    internal var numFlakesString = ""
    internal var m = Matrix()
    internal var mCamera = Camera()

    internal fun addFlakes(num: Int) {
        for (i in 0 until num) {
            // Flakes are sized and placed against the current width, which is why this runs from
            // onSizeChanged after layout.
            flakes.add(Flake.createSnowFlake(width.toFloat(), droid))
        }
        numFlakes = numFlakes + num
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        flakes.clear()
        numFlakes = 0

        // Clearing first keeps flakes and numFlakes equal after every resize; 100 flakes are used
        // on tablets, 30 on ldpi and 60 otherwise.
        addFlakes(if(App.myResources.getBoolean(R.bool.isTablet)) 100 else (if(App.myResources.getBoolean(R.bool.isLdpi)) 30 else 60))

        animator.cancel()
        startTime = System.currentTimeMillis()
        // Setting prevTime to now stops the first tick from seeing a large time step.
        prevTime = startTime
        frames = 0
        animator.start()
    }

    protected override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (i in 0 until numFlakes) {
            val flake = flakes[i]
            // Position the bitmap at the flake's coordinates
            m.setTranslate((-flake.width / 2).toFloat(), (-flake.height / 2).toFloat())
            // The two translations cancel out to a shift of (x, y): for width 20 and x 100, -10
            // and then 10 + 100 place the bitmap at 100.
            m.postTranslate((flake.width / 2 + flake.x).toFloat(), (flake.height / 2 + flake.y).toFloat())
            canvas.drawBitmap(flake.bitmap!!, m, null)
        }

        // Update stats
        frames++
        val frameCount = frames
        val newTime = System.currentTimeMillis()
        val elapsedTime = newTime - startTime
        // FPS is recomputed about once a second; for example, 66 frames over 1100 ms gives 66 /
        // 1.1 = 60.
        if (elapsedTime > 1000) {
            fps = frames / (elapsedTime / 1000f)
            fpsString = "fps: $fps"
            startTime = newTime
            frames = 0
        }
    }

    fun pause() {
        // Cancelling stops the ticks, so the flakes freeze until resume starts the animator again.
        animator.cancel()
    }

    fun resume() {
        animator.start()
    }

}
