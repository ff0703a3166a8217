/*
 * Presents one statistic as a localized name, a description showing the formatted denominator, and
 * the ratio of numerator to denominator. percentage rounds the ratio, so 3 of 8 gives 0.375, shown
 * as "38%". The category set through setCategory chooses the image and the colour, and it stays -1
 * if never set.
 */
package com.aldazo.quemquersermilionario.lib.objetos

import androidx.annotation.StringRes
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.utils.GameManager
import com.aldazo.quemquersermilionario.lib.utils.Utils
import com.aldazo.quemquersermilionario.millonario.lite.R

class Stat

(@param:StringRes
 private val _name: Int,
 @param:StringRes
 private val _formatKey: Int,
 private val _numeratorValue: Long,
 private val _denominatorValue: Long) {
    private var _category: Int = -1

    val name: String
        get() = App.getLocalizedString(this._name)

    val description: String
        get() = App.getLocalizedString(this._formatKey) + ": " + Utils.formatNumber(_denominatorValue)

    val percentage: String
        get() = Math.round(this.percentageFloat * 100f).toString() + "%"

    // A zero or negative denominator yields 0 instead of dividing.
    val percentageFloat: Float
        get() = if (_denominatorValue > 0) _numeratorValue / _denominatorValue.toFloat() else 0f

    // When memory is low, the launcher icon replaces the category image.
    val categoryImage: Int
        get() = if (App.isRunningLowOnMemory) R.drawable.ic_launcher else GameManager.getImageForCategory(this._category)

    val categoryColor: Int
        get() = GameManager.getBackgroundColorForCategory(this._category)

    fun setCategory(category: Int) {
        _category = category
    }
}
