/*
 * Applies the same square measurement to a CFTextView subclass, passing the spec with the larger
 * size to both sides outside the editor preview.
 */
package com.aldazo.quemquersermilionario.lib.views.extended

import android.content.Context
import android.util.AttributeSet
import android.view.View

class SquareTextView(context: Context, attrs: AttributeSet) : CFTextView(context, attrs) {

    var preferBigSize = true

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (!isInEditMode) {
            val width = View.MeasureSpec.getSize(widthMeasureSpec)
            val height = View.MeasureSpec.getSize(heightMeasureSpec)

            // both dimensions use the spec with the larger size
            val measureSpec = if (height > width) heightMeasureSpec else widthMeasureSpec

            super.onMeasure(measureSpec, measureSpec)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
