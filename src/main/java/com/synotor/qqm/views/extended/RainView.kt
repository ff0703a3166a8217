package com.synotor.qqm.views.extended

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import com.aldazo.quemquersermilionario.millonario.lite.R

import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

import pt.synotor.walkmebase.utils.Utils

/**
 * The gold rain: gold bars fall from the top, more often and faster as the rain goes on; a bar the
 * player touches is caught (onCatch). The tuning is shared (the debug screen sets it): speeds are a
 * share of the view's height per second, spawn intervals are in milliseconds.
 */
class RainView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    class Drop(val x: Float, var y: Float, val speed: Float)

    /** The bars falling, oldest first. */
    val drops = ArrayList<Drop>()

    var onCatch: (() -> Unit)? = null

    /** A bar's side, in pixels. */
    val barSize = resources.getDimensionPixelSize(R.dimen.imageGoldenBarsSizeLarge)

    private val bar = Utils.drawable(R.drawable.icn_gold_bars)!!
    private var running = false
    private var elapsed = 0L
    private var nextSpawn = 0L
    private var spawnRate = baseSpawnRate

    private val frame = object : Runnable {
        override fun run() {
            if (!running) return
            step()
            postDelayed(this, FRAME)
        }
    }

    /** Starts the rain from its beginning. */
    fun doAnimation() {
        drops.clear()
        elapsed = 0
        nextSpawn = 0
        spawnRate = baseSpawnRate
        running = true
        removeCallbacks(frame)
        post(frame)
    }

    /** Stops the rain; the bars still falling go. */
    fun stop() {
        running = false
        removeCallbacks(frame)
        drops.clear()
        invalidate()
    }

    private fun step() {
        elapsed += FRAME
        if (elapsed >= nextSpawn) {
            val speed = min(baseSpeedPercentage + speedIncrementPercentage * elapsed / 1000f, maxSpeedPercentage)
            drops.add(Drop(Random.nextFloat() * max(width - barSize, 0), -barSize.toFloat(), speed))
            spawnRate = max(spawnRate - spawnRateIncrement, minSpawnRate)
            nextSpawn = elapsed + spawnRate
        }
        drops.forEach { it.y += it.speed * height * FRAME / 1000f }
        drops.removeAll { it.y > height }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        for (drop in drops) {
            bar.setBounds(drop.x.toInt(), drop.y.toInt(), drop.x.toInt() + barSize, drop.y.toInt() + barSize)
            bar.draw(canvas)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!running) return false
        if (event.actionMasked == MotionEvent.ACTION_DOWN || event.actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
            val x = event.getX(event.actionIndex)
            val y = event.getY(event.actionIndex)
            // the newest bar on top is caught first
            drops.lastOrNull { x >= it.x && x <= it.x + barSize && y >= it.y && y <= it.y + barSize }?.let {
                drops.remove(it)
                invalidate()
                onCatch?.invoke()
            }
        }
        return true
    }

    companion object {
        private const val FRAME = 16L

        var maxSpeedPercentage = 0.9f
        var baseSpeedPercentage = 0.3f
        var speedIncrementPercentage = 0.02f
        var baseSpawnRate = 700L
        var minSpawnRate = 250L
        var spawnRateIncrement = 15L
    }
}
