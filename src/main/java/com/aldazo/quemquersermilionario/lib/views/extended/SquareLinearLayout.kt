/*
 * Makes the layout square by measuring with one spec for both sides, taken from whichever side
 * offers more room. The editor preview keeps the normal measurement.
 */
package com.aldazo.quemquersermilionario.lib.views.extended

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

open class SquareLinearLayout @JvmOverloads constructor(context: Context, set: AttributeSet? = null, defStyle: Int = 0, var preferBigSize: Boolean = true) : LinearLayout(context, set, defStyle) {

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
