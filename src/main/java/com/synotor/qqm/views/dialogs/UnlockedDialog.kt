/*
 * Shows that a themed quiz is unlocked: a title chosen by isNew, then the theme's icon and name,
 * and an OK button that closes it. The icon and the name are looked up by category number 6 +
 * theme.
 */
package com.synotor.qqm.views.dialogs

import android.app.Activity
import android.view.View

import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.databinding.PopupUnlockedBinding
import com.synotor.qqm.managers.GameManager

import pt.synotor.walkmebase.utils.localize
import pt.synotor.walkmebase.views.dialogs.BaseDialog

/** A themed quiz unlocked (1 music, 2 movies, 3 football): its icon and name; isNew says it is new. */
class UnlockedDialog(activity: Activity, private val theme: Int, private val isNew: Boolean) :
    BaseDialog(activity, R.style.modalDialogStyleMatchParentSmallDim) {

    /** The screens that show it. */
    interface UnlockedDelegate

    /**
     * Set in layout(), which must run before onBuildLayout() reads it.
     */
    private lateinit var binding: PopupUnlockedBinding

    override val layoutId: Int
        get() = R.layout.popup_unlocked

    override fun layout(): View {
        binding = PopupUnlockedBinding.inflate(layoutInflater)
        return binding.root
    }

    override fun onBuildLayout() {
        binding.unlockedTitleTextView.text = localize(if (isNew) R.string.newThemeUnlocked else R.string.themeUnlocked)
        // For example, theme 2 gives category 8. The same number feeds both the image and the
        // name, so the two always match.
        binding.unlockedImageView.setImageResource(GameManager.imageForCategory(6 + theme))
        binding.unlockedNameTextView.text = GameManager.nameForCategoryWithThemes(6 + theme)
        binding.okButton.text = localize(R.string.great)
        binding.okButton.setOnClickListener(this)
    }

    override fun onIsOpen() {}

    override fun onClick(view: View) {
        super.onClick(view)
        // The OK button is the only view given this listener, so any click closes the dialog.
        cancel()
    }
}
