package com.synotor.qqm.views.dialogs

import android.app.Activity
import android.view.View

import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.databinding.PopupWatchVideoBinding
import com.synotor.qqm.managers.GameManager
import com.synotor.qqm.supers.App

import pt.synotor.walkmebase.utils.MediaUtils
import pt.synotor.walkmebase.utils.formatNumber
import pt.synotor.walkmebase.utils.localize
import pt.synotor.walkmebase.views.dialogs.BaseDialog

/**
 * The offer after a wrong answer, once a game: watch a video, or pay gold, to go on playing. The
 * screen (a WatchVideoDelegate) plays the video or gives the life and sets isSuccess; when the offer
 * has gone it hears onWatchVideoClosed(), and the game goes on when isSuccess is set.
 */
class WatchVideoDialog(private val activity: Activity) : BaseDialog(activity, R.style.modalDialogStyleMatchParentSmallDim) {

    interface WatchVideoDelegate {
        fun onWatchVideoAction(action: WatchVideoAction)
        fun onWatchVideoClosed()
    }

    /** A video; a life paid with gold; the gold shop (too little gold). */
    enum class WatchVideoAction { VIDEO, GOLD, STORE }

    lateinit var binding: PopupWatchVideoBinding
    var isSuccess = false
    var didClick = false

    private val delegate: WatchVideoDelegate? get() = activity as? WatchVideoDelegate

    override val layoutId: Int
        get() = R.layout.popup_watch_video

    override fun layout(): View {
        binding = PopupWatchVideoBinding.inflate(layoutInflater)
        return binding.root
    }

    override fun onBuildLayout() {
        setCancelable(false)
        GameManager.canWatchVideo = false
        binding.watchVideoTitleTextView.text = localize(R.string.wrongAnswerContinue)
        binding.watchVideoButton.text = localize(R.string.watchAVideoToContinue)
        binding.useGoldButton.text = localize(R.string.continueForGold, formatNumber(LIFE_PRICE))
        binding.closeButton.contentDescription = localize(R.string.close)
        binding.watchVideoButton.setOnClickListener(this)
        binding.useGoldButton.setOnClickListener(this)
        binding.closeButton.setOnClickListener(this)
    }

    override fun onIsOpen() {
        binding.userTotalGoldVideoTextView.text = formatNumber(App.user.goldBars)
    }

    override fun onClick(view: View) {
        super.onClick(view)
        if (didClick) return
        when (view.id) {
            R.id.watchVideoButton -> {
                didClick = true
                delegate?.onWatchVideoAction(WatchVideoAction.VIDEO)
            }
            R.id.useGoldButton -> if (App.user.goldBars < LIFE_PRICE) {
                delegate?.onWatchVideoAction(WatchVideoAction.STORE)
            } else {
                didClick = true
                App.user.addGold(-LIFE_PRICE, "WATCH VIDEO: EXTRA LIFE")
                delegate?.onWatchVideoAction(WatchVideoAction.GOLD)
            }
            R.id.closeButton -> cancel()
        }
    }

    override fun onDialogOutAnimationFinished() {
        realCancel()
        MediaUtils.play(1, "popUpClose", false)
        delegate?.onWatchVideoClosed()
    }

    companion object {
        /** The gold a life costs. */
        const val LIFE_PRICE = 25L
    }
}
