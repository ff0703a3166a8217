/*
 * Zero-argument function object that, for any id, sets canClose on its AnnouncementDialog so later
 * taps close it.
 */
package com.synotor.qqm.views.dialogs

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

class CloseEnabler(private val dialog: AnnouncementDialog, private val id: Int) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        when (id) {
            else -> {
                dialog.canClose = true
            }
        }
    }
}
