/*
 * Draws three coloured bars with labels underneath. init builds three equal-width columns, each a
 * zero-height bar above a label. buildGraph() sets each bar's height to its _progress share of the
 * height left above the labels. animateProgressTo() grows the three shares from 0 to their targets
 * over one second, rebuilding the graph on every frame.
 */
package com.synotor.qqm.views.extended

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.aldazo.quemquersermilionario.millonario.lite.R

/** Three bars side by side (wins, draws, defeats), each as tall as its share, with a label under it. */
class TripleGraphView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    /**
     * Read by buildGraph(). Set them and then call it, or use animateProgressTo().
     */
    var _progress1 = 0f
    var _progress2 = 0f
    var _progress3 = 0f

    private val bars = ArrayList<View>()
    private val labels = ArrayList<TextView>()

    init {
        orientation = HORIZONTAL
        for (color in listOf(R.color.victoriesColor, R.color.drawsColor, R.color.defeatsColor)) {
            val column = LinearLayout(context).apply {
                orientation = VERTICAL
                gravity = Gravity.BOTTOM
                // Raw pixels, not density-scaled.
                setPadding(8, 0, 8, 0)
            }
            val bar = View(context).apply { setBackgroundColor(ContextCompat.getColor(context, color)) }
            val label = TextView(context).apply {
                gravity = Gravity.CENTER
                setTextColor(ContextCompat.getColor(context, R.color.whiteColor))
            }
            // Height 0 at first; buildGraph() sets the real height.
            column.addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, 0))
            column.addView(label, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            // Weight 1 with width 0 gives each column a third of the width.
            addView(column, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
            bars.add(bar)
            labels.add(label)
        }
    }

    /**
     * The labels follow the column order: victories, draws, defeats.
     */
    fun setTexts(text1: String, text2: String, text3: String) {
        labels[0].text = text1
        labels[1].text = text2
        labels[2].text = text3
    }

    /** Each bar's height from its progress (0 to 1; the share of no games, NaN, is 0). */
    fun buildGraph() {
        // For example, a view 300 px tall with 40 px labels leaves room = 260, so progress 0.5
        // gives a 130 px bar.
        val room = height - labels[0].height
        listOf(_progress1, _progress2, _progress3).forEachIndexed { i, progress ->
            bars[i].layoutParams.height = (room * if (progress.isNaN()) 0f else progress.coerceIn(0f, 1f)).toInt().coerceAtLeast(0)
            // Needed for the new height to take effect.
            bars[i].requestLayout()
        }
    }

    /**
     * Each frame scales the targets by the animated fraction f. For example, target 0.6 at f = 0.5
     * gives 0.3.
     */
    fun animateProgressTo(progress1: Float, progress2: Float, progress3: Float) {
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1000
            addUpdateListener {
                val f = it.animatedValue as Float
                _progress1 = progress1 * f
                _progress2 = progress2 * f
                _progress3 = progress3 * f
                buildGraph()
            }
            start()
        }
    }
}
