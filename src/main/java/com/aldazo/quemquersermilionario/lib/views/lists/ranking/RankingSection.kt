/*
 * Header entry in the ranking list: a RankingItem whose type is always SECTION. It keeps its
 * section number and list position in plain fields and resolves its title from a string resource
 * each time the title is read.
 */
package com.aldazo.quemquersermilionario.lib.views.lists.ranking

import androidx.annotation.LayoutRes
import androidx.annotation.StringRes

import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.views.lists.ranking.RankingItem.RANKING_TYPE
import com.aldazo.quemquersermilionario.millonario.lite.R

class RankingSection : RankingItem {

    @StringRes
    private var _title: Int = 0

    private var _section: Int = 0
    private var _position: Int = 0

    @LayoutRes
    var layout: Int = R.layout.item_ranking_section

    override fun getSection(): Int {
        return _section
    }

    override fun setSection(value: Int) {
        this._section = value
    }

    override fun getType(): RANKING_TYPE = RANKING_TYPE.SECTION

    override fun getListPosition(): Int {
        return _position
    }

    override fun setListPosition(i: Int) {
        _position = i
    }

    /**
     * Resolved on every read, so it follows the current locale; before setTitle is called the
     * resource id is 0.
     */
    val title: String
        get() = App.getLocalizedString(_title)

    fun setTitle(@StringRes i: Int) {
        _title = i
    }
}
