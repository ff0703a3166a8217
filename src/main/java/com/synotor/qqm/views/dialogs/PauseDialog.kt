/*
 * Shows the pause popup and reports the player's choice once it has gone. A button tap stores
 * RESUME or QUIT in action and starts closing with cancel(). When the out animation ends, the
 * dialog is removed and the activity is told the stored action, if it is a PauseDelegate.
 */
package com.synotor.qqm.views.dialogs

import android.app.Activity
import android.view.View

import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.databinding.PopupPauseBinding

import pt.synotor.walkmebase.views.dialogs.BaseDialog
import pt.synotor.walkmebase.utils.localize

/** The game paused: go on playing, or walk away with what was won. The screen (a PauseDelegate) hears the choice. */
class PauseDialog(private val activity: Activity) : BaseDialog(activity, R.style.modalDialogStyleMatchParentSmallDim) {

    interface PauseDelegate {
        fun onPauseClosed(action: PauseAction)
    }

    enum class PauseAction { RESUME, QUIT }

    private lateinit var binding: PopupPauseBinding
    /**
     * Starts as RESUME, so a close that comes without a button tap reports RESUME.
     */
    private var action = PauseAction.RESUME

    override val layoutId: Int
        get() = R.layout.popup_pause

    override fun layout(): View {
        // layout() must run before onBuildLayout(), which reads binding.
        binding = PopupPauseBinding.inflate(layoutInflater)
        return binding.root
    }

    override fun onBuildLayout() {
        binding.pauseTitleTextView.text = localize(R.string.pause)
        binding.resumeButton.text = localize(R.string.resumeGame)
        binding.quitButton.text = localize(R.string.walkAway)
        binding.resumeButton.setOnClickListener(this)
        binding.quitButton.setOnClickListener(this)
    }

    override fun onIsOpen() {}

    override fun onClick(view: View) {
        super.onClick(view)
        // Any view other than the quit button counts as resume.
        action = if (view.id == R.id.quitButton) PauseAction.QUIT else PauseAction.RESUME
        cancel()
    }

    override fun onDialogOutAnimationFinished() {
        // The dialog is removed before the delegate hears the choice.
        realCancel()
        (activity as? PauseDelegate)?.onPauseClosed(action)
    }
}
