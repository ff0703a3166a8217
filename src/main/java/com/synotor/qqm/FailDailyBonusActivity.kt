/*
 * Shows the daily challenge failure popup and offers either closing or one video-based retry,
 * chosen by DailyChallengeManager.canWatchVideo. doPostCreateInit builds the view binding by hand
 * and routes all three buttons to onClick. Tapping the video button turns off user interaction and
 * hands this activity to VideoManager. The outcome is then settled in the IWMRewardedAd callbacks:
 * a granted reward sets didWatchVideo, and on hide either a new classic game starts and the retry
 * is used up, or interaction comes back. refreshView fills in every localized text.
 */
package com.synotor.qqm

import android.content.pm.ActivityInfo
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.viewbinding.ViewBindings

import com.aldazo.quemquersermilionario.lib.popup.LoadingDialog
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.databinding.PopUpDailyFailBinding
import com.synotor.qqm.managers.AnalyticsWrapper
import com.synotor.qqm.managers.DailyChallengeManager
import com.synotor.qqm.managers.GameManager
import com.synotor.qqm.supers.SuperActivity
import com.synotor.qqm.utils.LoadingIndicator
import com.synotor.qqm.views.dialogs.GameModeDialog.GameModeDialogAction
import com.synotor.wmads.interfaces.IWMRewardedAd

import pt.synotor.walkmebase.managers.PreferencesManager
import pt.synotor.walkmebase.managers.misc.VideoManager
import pt.synotor.walkmebase.utils.MediaUtils
import pt.synotor.walkmebase.utils.localize
import pt.synotor.walkmebase.views.dialogs.InfoDialog

class FailDailyBonusActivity : SuperActivity(), View.OnClickListener, IWMRewardedAd {

    lateinit var binding: PopUpDailyFailBinding
    /**
     * Lets onRewardedAdHide tell a completed reward apart from an ad closed before the reward.
     */
    var didWatchVideo: Boolean = false

    override fun doPostCreateInit() {
        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // Inflated with no parent and attachToRoot false; setContentView attaches the root
        // afterwards.
        val view = layoutInflater.inflate(R.layout.pop_up_daily_fail, null, false)
        // Every child view is required; the first missing one aborts with its resource name
        fun <T : View> requireChild(id: Int): T =
            ViewBindings.findChildViewById<T>(view, id)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
        // Arguments must follow the binding constructor's parameter order; swapping two views of
        // the same type still compiles but binds the wrong views.
        binding = PopUpDailyFailBinding(
            view as ConstraintLayout,
            requireChild<Guideline>(R.id.bottomButtonTopGuideline),
            requireChild<Guideline>(R.id.bottomImageViewGuideline),
            requireChild<ImageView>(R.id.characterCrashImageView),
            requireChild<ImageButton>(R.id.closeButton),
            requireChild<AppCompatButton>(R.id.closeButtonGreen),
            requireChild<Guideline>(R.id.leftMarginGuideline),
            requireChild<LinearLayout>(R.id.linearLayout),
            requireChild<AppCompatTextView>(R.id.popupMessageTextView),
            requireChild<AppCompatTextView>(R.id.popupTitleTextView),
            requireChild<Guideline>(R.id.rightMarginGuideline),
            requireChild<Guideline>(R.id.topContentGuideline),
            requireChild<Guideline>(R.id.topImageViewGuideline),
            requireChild<AppCompatButton>(R.id.watchVideoButton)
        )
        setContentView(binding.root)

        binding.closeButton.setOnClickListener(this)
        binding.closeButtonGreen.setOnClickListener(this)
        binding.watchVideoButton.setOnClickListener(this)

        AnalyticsWrapper.sendEvent("DailyChallenge", "Fail")

        // Exactly one of these two buttons shows: the green close when no retry is left, the video
        // button otherwise; closeButton is visible in both states.
        binding.closeButtonGreen.visibility =
            if (DailyChallengeManager.canWatchVideo) View.GONE else View.VISIBLE
        binding.watchVideoButton.visibility =
            if (DailyChallengeManager.canWatchVideo) View.VISIBLE else View.GONE
    }

    override fun onClick(v: View?) {
        // The click sound depends on userInteractionOn, but the click itself is handled either
        // way.
        if (userInteractionOn) {
            MediaUtils.play(1, "click", false)
        }
        when (v?.id) {
            R.id.closeButton, R.id.closeButtonGreen -> doButtonBack()
            R.id.watchVideoButton -> {
                // Turned back on in onRewardedAdHide only when no reward was given.
                userInteractionOn = false
                VideoManager.watchVideo(this, "Daily Challenge Fail", false)
            }
            else -> {}
        }
    }

    override fun onRewardedAdError() {
        InfoDialog.show(this)
        InfoDialog.setMessage(localize(R.string.generalError))
        // The OK button in the error dialog leaves through doButtonBack, so a failed ad closes the
        // popup.
        InfoDialog.setButtonTextAndListener(localize(R.string.ok), { v ->
            doButtonBack()
        }, 1)
    }

    override fun onRewardedAdRewardGiven() {
        didWatchVideo = true
    }

    override fun onRewardedAdShow() {
        // ignore
    }

    override fun onRewardedAdHide() {
        // A granted reward uses up the single retry, so canWatchVideo is set to false before the
        // game starts.
        if ( didWatchVideo ) {
            DailyChallengeManager.canWatchVideo = false // no more video watching

            // start the new game...
            PreferencesManager.setSelectedGameCategory(-1)
            PreferencesManager.setSelectedGameMode(GameModeDialogAction.CLASSIC)
            // Any loading dialog left from earlier is hidden first, with its exceptions ignored,
            // and a new one replaces it in the shared LoadingIndicator slot.
            try {
                LoadingIndicator.loadingDialog?.hide(false)
            } catch (e: Exception) {
                // ignore
            }
            LoadingIndicator.loadingDialog = LoadingDialog(this)
            LoadingIndicator.loadingDialog?.showDialog(this)
            // GameActivity opens only from the init callback, once GameManager.init reports
            // completion.
            GameManager.init(this, false, true) {
                presentNextActivity(GameActivity::class.java, clearTask = false, deleteTask = true)
            }
        } else {
            // The ad closed without a reward: interaction returns and canWatchVideo is unchanged,
            // so the video button stays and can be tried again.
            userInteractionOn = true
        }
    }

    /**
     * Sets every text from localize, including the close button's content description used by
     * accessibility services.
     */
    override fun refreshView() {
        binding.popupMessageTextView.text = localize(R.string.notThisTimeDescription)
        binding.popupTitleTextView.text = localize(R.string.notThisTime)
        binding.closeButtonGreen.text = localize(R.string.close)
        binding.watchVideoButton.text = localize(R.string.tryAgain)
        binding.closeButton.contentDescription = localize(R.string.close)
    }
}
