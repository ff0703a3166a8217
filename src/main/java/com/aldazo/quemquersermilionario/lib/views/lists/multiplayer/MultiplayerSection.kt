/*
 * A header row entry holding its section, row type, position and a string resource id for its
 * title.
 */
package com.aldazo.quemquersermilionario.lib.views.lists.multiplayer

import androidx.annotation.StringRes
import com.aldazo.quemquersermilionario.lib.classes.App

class MultiplayerSection : MultiplayerItem {

    var section: Int = 0
    @get:JvmName("typeValue") var type: Int = 0
    @get:JvmName("positionValue") var position: Int = 0

    override fun getType(): Int = type
    override fun getPosition(): Int = position

    @StringRes
    private var _title: Int = 0
    /**
     * The title is looked up again from the resource id on each read.
     */
    val title: String
        get() = App.getLocalizedString(_title)

    fun setTitle(@StringRes title: Int) {
        _title = title
    }
}
