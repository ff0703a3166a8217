/*
 * Outlines text by drawing it twice when strokeWidth is positive. The first pass uses the shared
 * paint in STROKE style with the stroke colour. The second restores FILL style and the saved text
 * colour. The setters store a value and invalidate, while the drawing flag stops the colour swaps
 * inside onDraw from scheduling another redraw.
 */
package pt.synotor.walkmebase.views.extended

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

/** Text drawn with an outline: the stroke first, then the text's own colour over it. */
class OutlineTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    /**
     * 0 is transparent, so the outline is invisible until setStrokeColor is called.
     */
    private var strokeColor = 0
    private var strokeWidth = 0f
    private var drawing = false

    fun setStrokeColor(color: Int) {
        strokeColor = color
        invalidate()
    }

    fun setStrokeWidth(width: Float) {
        strokeWidth = width
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (strokeWidth > 0f) {
            // the colour changes below redraw nothing
            drawing = true
            // The colour is saved before setTextColor overwrites it, so the fill pass gets it
            // back.
            val textColor = currentTextColor
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = strokeWidth
            setTextColor(strokeColor)
            super.onDraw(canvas)
            paint.style = Paint.Style.FILL
            setTextColor(textColor)
            drawing = false
        }
        // This runs in every case, and with no stroke it is the only pass.
        super.onDraw(canvas)
    }

    override fun invalidate() {
        if (!drawing) super.invalidate()
    }
}
