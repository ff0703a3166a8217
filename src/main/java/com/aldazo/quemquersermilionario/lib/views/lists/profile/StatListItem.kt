/*
 * Shows one statistic in a profile row: an icon, a name, the percentage text, a coloured progress
 * bar and a description, all filled in when stat is assigned. initViews looks the child views up
 * by id, so it has to run after the layout's children exist and before the first assignment. The
 * setter writes straight into the lateinit view fields, which throw while they are unset.
 */
package com.aldazo.quemquersermilionario.lib.views.lists.profile

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.aldazo.quemquersermilionario.lib.R
import com.aldazo.quemquersermilionario.lib.objetos.Stat

/**
 * One category statistic of the profile. Children are found by initViews, which must run before
 * stat is assigned; until then the setter throws.
 */
class StatListItem @JvmOverloads constructor(context: Context, set: AttributeSet? = null, defStyle: Int = 0) :
    LinearLayout(context, set, defStyle) {
    private lateinit var _stat: Stat
    private lateinit var _categoryImageView: ImageView
    private lateinit var _nameTextView: TextView
    private lateinit var _percentageTextView: TextView
    private lateinit var _progressBar: ProgressBar
    private lateinit var _descriptionTextView: TextView

    var stat: Stat
        get() = _stat
        set(stat) {
            _stat = stat
            _categoryImageView.setImageResource(stat.categoryImage)
            _nameTextView.text = stat.name
            _percentageTextView.text = stat.percentage
            // The bar fills by the same fraction as the percentage, in the category's colour.
            _progressBar.progress = Math.round(stat.percentageFloat * _progressBar.max)
            _progressBar.progressTintList = ColorStateList.valueOf(stat.categoryColor)
            _descriptionTextView.text = stat.description
            // Screen readers read the whole row as one text: name, percentage and description
            // joined by spaces.
            contentDescription = stat.name + " " + stat.percentage + " " + stat.description
        }

    fun initViews() {
        _categoryImageView = findViewById(R.id.statCategoryImageView)
        _nameTextView = findViewById(R.id.statNameTextView)
        _percentageTextView = findViewById(R.id.statPercentageTextView)
        _progressBar = findViewById(R.id.statProgressBar)
        _descriptionTextView = findViewById(R.id.statDescriptionTextView)
    }
}
