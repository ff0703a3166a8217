package com.synotor.qqm.views.extended

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import com.aldazo.quemquersermilionario.millonario.lite.R

import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

/**
 * Stars that twinkle in a part of the view (minX..maxX, minY..maxY, as fractions of its size), at
 * most mMaxStarCount at a time, while it is animating.
 */
class StarAnimationView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    var mMaxStarCount = 5

    /** A star's size, as a share of a tenth of the view's width. */
    var starSizeRation = 1f
    var minX = 0f
    var minY = 0f
    var maxX = 1f
    var maxY = 1f

    private var animating = false

    /** Each star: x, y (fractions of the view) and its age (0 to 1). */
    private val stars = ArrayList<FloatArray>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.avatarChosenColor) }

    private val frame = object : Runnable {
        override fun run() {
            stars.forEach { it[2] += 0.05f }
            stars.removeAll { it[2] >= 1f }
            if (stars.size < mMaxStarCount) {
                stars.add(floatArrayOf(minX + Random.nextFloat() * (maxX - minX), minY + Random.nextFloat() * (maxY - minY), 0f))
            }
            invalidate()
            if (animating) postDelayed(this, 50)
        }
    }

    fun setAnimating(animating: Boolean) {
        if (this.animating == animating) return
        this.animating = animating
        removeCallbacks(frame)
        stars.clear()
        if (animating) post(frame)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        for (star in stars) {
            val shine = sin(PI * star[2]).toFloat()
            paint.alpha = (255 * shine).toInt()
            canvas.drawCircle(star[0] * width, star[1] * height, width * 0.05f * starSizeRation * shine, paint)
        }
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(frame)
        super.onDetachedFromWindow()
    }
}
