/*
 * Shows a popup for an earned badge. layout() inflates the popup binding and stores it, and
 * onBuildLayout then casts that binding to fill the title, badge name, description and image and
 * to wire the close button. So layout() must run before onBuildLayout. When the out animation
 * finishes, the callback runs first and realCancel follows.
 */
package com.synotor.qqm.views.dialogs

import android.app.Activity
import android.view.View

import androidx.viewbinding.ViewBinding

import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.databinding.PopupNewBadgeBinding
import com.synotor.qqm.managers.cards.Badge
import com.synotor.qqm.supers.App

import pt.synotor.walkmebase.utils.localize
import pt.synotor.walkmebase.utils.replaceFirst
import pt.synotor.walkmebase.views.dialogs.BaseDialog

class NewBadgeDialog(activity: Activity, val badge: Badge, private val callback: () -> Unit) : BaseDialog(activity, R.style.modalDialogStyleMatchParent) {

    /**
     * Set only by layout(); reading it before then throws because it is lateinit.
     */
    lateinit var binding : ViewBinding

    override val layoutId: Int
            get() = R.layout.popup_new_badge

    override fun onIsOpen() {

    }

    override fun layout(): View {
        val binding = PopupNewBadgeBinding.inflate(layoutInflater)
        this.binding = binding
        return binding.root
    }

    override fun onBuildLayout() {
        val b = binding as PopupNewBadgeBinding
        b.closeButton.setOnClickListener(this)

        // The localized title goes through replaceFirst only if it contains a space; single-word
        // text is shown unchanged.
        b.popupTitleTextView.text =
                localize(R.string.collectorExperience).let {
                    if (it.contains(" ")) {
                        replaceFirst(it)
                    } else {
                        it
                    }
                }
        b.currentBadgeNameTextView.text = badge.badgeName
        // The description is built from how many cards the user holds.
        b.currentBadgeDescriptionTextView.text = badge.description(App.user.cards.size)
        b.badgeImageView.setImageResource(badge.image)
    }

    override fun onDialogOutAnimationFinished() {
        // If the callback throws, realCancel is skipped and the exception is only printed.
        try {
            callback.invoke()
            realCancel()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onClick(view: View) {
        super.onClick(view)
        // Any view id is first passed to the base handler; only the close button adds a cancel
        // here.
        when (view.id) {
            R.id.closeButton -> {
                cancel()
            }
        }
    }
}
