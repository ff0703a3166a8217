/*
 * Shows a small progress spinner and also acts as a list item, so the adapter can return the item
 * itself as its row view.
 */
package com.aldazo.quemquersermilionario.lib.views.lists.factory

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

import com.aldazo.quemquersermilionario.millonario.lite.R

class QuestionFactoryLoadingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr), QuestionFactoryItem {
    override var type: Int = 0
    override var position: Int = 0

    init {
        init()
    }

    private fun init() {
        // Attaches the progress layout as this view's child.
        inflate(context, R.layout.simple_progressdialog_small, this)
    }

    fun setExpanded(expanded: Boolean) {}
}
