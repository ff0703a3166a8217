/*
 * Base activity for the app's screens, covering the question update check, the podium award queue,
 * pending challenges, the notification permission result and gold bar reward animations. An Update
 * object reports back through onUpdateExists and onUpdateFinished, which show InfoDialog prompts.
 * New podiums are merged into _podiums, and dismissing a prompt calls checkPodiums, which shows
 * the queued awards one at a time. checkChallenges runs on resume and when the challenge
 * preference key changes. It shows a waiting challenge when no other blocking dialog or game is
 * active, and otherwise falls through to checkPodiums. The three gold animations add views to a
 * window's decor view or a Toast and move the shown balance up as each bar lands.
 */
package com.synotor.qqm.supers

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Point
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import com.aldazo.quemquersermilionario.lib.popup.LoadingDialog
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.managers.GameManager
import com.synotor.qqm.managers.db.models.Analytics
import com.synotor.qqm.managers.db.models.Podium
import com.synotor.qqm.managers.gold.GoldInApp
import com.synotor.qqm.managers.parse.ChallengeManager
import com.synotor.qqm.managers.parse.ParseManager
import com.synotor.qqm.managers.parse.UserGame
import com.synotor.qqm.utils.updatechecker.Update
import com.synotor.qqm.views.dialogs.AcceptChallengeDialog
import com.synotor.qqm.views.dialogs.DailyBonusDialog
import com.synotor.qqm.views.dialogs.EditProfileDialog
import com.synotor.qqm.views.dialogs.PodiumAwardDialog
import com.synotor.qqm.views.dialogs.WelcomeDialog
import com.synotor.wmanalytics.WMAnalyticsManager
import pt.synotor.api.apis.GlobalAPI
import pt.synotor.walkmebase.managers.PreferencesManager
import pt.synotor.walkmebase.supers.BaseApp
import pt.synotor.walkmebase.supers.BaseSuperActivity
import pt.synotor.walkmebase.utils.Utils
import pt.synotor.walkmebase.views.dialogs.InfoDialog
import pt.synotor.walkmebase.views.extended.OutlineTextView
import java.util.ArrayList
import java.util.Random

/**
 * Implements the delegates for Update, PodiumAwardDialog, AcceptChallengeDialog and LoadingDialog,
 * so those objects call back into this activity.
 */
abstract class SuperActivity : BaseSuperActivity(), Update.IUpdateTaskDelegate, PodiumAwardDialog.PodiumAwardDelegate,
    AcceptChallengeDialog.AcceptChallengeDelegate, LoadingDialog.LoadingDialogDelegate {
    /**
     * The update task currently running or waiting for an answer, or null when none is active; it
     * is stopped before every replacement and in onDestroy.
     */
    private var _update: Update? = null
    /**
     * FIFO queue of podium awards still to show; index 0 is shown next and removed as it is shown.
     */
    private val _podiums = ArrayList<Podium>()
    /**
     * Toggled by checkPodiums to tell a call made while an award dialog is showing apart from a
     * fresh call.
     */
    private var isCheckingPodiums: Boolean = false

    /**
     * Rebuilds the podium queue from the local database for the logged in user; without a login
     * the queue is left empty.
     */
    override fun updateLoginStatus() {
        synchronized(_podiums) {
            _podiums.clear()
            if (PreferencesManager.hasLogin()) {
                _podiums.addAll(App.UserDB().podiumDao().getAll(App.user.id))
            }
        }
    }

    /**
     * Shows at most one queued podium per call, taking the head of the queue. The dialog is given
     * this activity as its delegate.
     */
    protected open fun checkPodiums(){
        // When the flag is already set, this call only clears it and shows nothing. The next call
        // will then show the next queued award.
        if(isCheckingPodiums) isCheckingPodiums = false
        else {
            // The flag stays set while the award dialog is open and is cleared at once when the
            // queue is empty.
            isCheckingPodiums = true
            if (_podiums.size > 0) {
                val p = _podiums[0]
                _podiums.removeAt(0)
                PodiumAwardDialog(this, p, 3).showDialog(this)
            } else {
                isCheckingPodiums = false
            }
        }
    }

    override fun doPostCreateInit() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * Called by Update with its result. It first merges the reported podiums into the queue, then
     * picks one of three prompts: download offer, informational message, or silent teardown.
     */
    override fun onUpdateExists(hasUpdate: Boolean, showPopUp: Boolean, podiums: ArrayList<Podium>) {
        // Store podiums that are not queued yet
        try {
            val tmpLst = ArrayList<Podium>()
            try {
                // Only ids already in _podiums are checked, not those added earlier in this loop.
                // So two entries with the same id in podiums are both queued. For example, a queue
                // with id 5 and input ids 5, 7, 7 ends as 5, 7, 7.
                podiums.forEach out@{nP ->
                    _podiums.forEach {
                        // Leaves the labelled outer lambda, skipping this podium and moving to the
                        // next one.
                        if (it.id == nP.id) return@out
                    }
                    tmpLst.add(nP)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            _podiums.addAll(tmpLst)
        } catch (ex: Exception) {
            // Silent. Nothing to do...
        }
        // Podiums are still queued when the activity is not running or a daily bonus or welcome
        // dialog is open; only the prompt is skipped.
        if (!isRunning || DailyBonusDialog.isOpen() || WelcomeDialog.isOpen()) return
        // Yes starts the download on the same Update object with its popup flag on. No dismisses
        // and moves on to the podium queue.
        if (hasUpdate) {
            InfoDialog.lockHide = true
            InfoDialog.show(this)
            InfoDialog.setMessage(Utils.localize(R.string.downloadNewQuestions))
            InfoDialog.setButtonTextAndListener(Utils.localize(R.string.yes), { dialog, _ ->
                Handler(Looper.getMainLooper()).post {
                    dialog.dismiss()
                    _update?.showPopUp = true
                    _update?.startUpdate()
                }
            }, 1)
            InfoDialog.setButtonTextAndListener(Utils.localize(R.string.no), { dialog, _ ->
                Handler(Looper.getMainLooper()).post {
                    dialog.dismiss()
                    checkPodiums()
                }
            }, 2)
        } else if (showPopUp) {
            InfoDialog.lockHide = true
            InfoDialog.show(this)
            InfoDialog.setMessage(
                Utils.localize(if (GlobalAPI.isOnMaintenance) R.string.underMaintainance else R.string.noNewQuestions)
            )
            InfoDialog.setButtonTextAndListener(Utils.localize(R.string.ok), { dialog, _ ->
                Handler(Looper.getMainLooper()).post {
                    dialog.dismiss()
                    checkPodiums()
                }
            }, 1)
        } else {
            // No update and no popup requested: the task is stopped and dropped, and podiums are
            // shown straight away.
            try {
                _update?.stop()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            checkPodiums()
            _update = null
        }
    }

    /**
     * Ignored when the activity is not running. Otherwise the task is always torn down before the
     * success or error prompt is shown.
     */
    override fun onUpdateFinished(success: Boolean) {
        if(!this.isRunning) return
        try {
            _update?.stop()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        // Cleared so the next startUpdateCheck creates a new Update rather than replaying this
        // one.
        _update = null
        if (success) {
            InfoDialog.lockHide = true
            InfoDialog.show(this)
            InfoDialog.setMessage(Utils.localize(R.string.questionsSuccess))
            InfoDialog.setButtonTextAndListener(Utils.localize(R.string.ok), { dialog, _ ->
                Handler(Looper.getMainLooper()).post {
                    dialog.dismiss()
                }
            }, 1)
        } else {
            InfoDialog.lockHide = true
            InfoDialog.show(this)
            InfoDialog.setMessage(
                Utils.localize(if (GlobalAPI.isOnMaintenance) R.string.underMaintainance else R.string.generalError)
            )
            InfoDialog.setButtonTextAndListener(Utils.localize(R.string.ok), { dialog, _ ->
                Handler(Looper.getMainLooper()).post {
                    dialog.dismiss()
                }
            }, 1)
        }
    }

    /**
     * forceUpdate is not read. An Update that already found new questions is replayed instead of
     * checking again.
     */
    open fun startUpdateCheck(forceUpdate: Boolean) {
        // Replays the stored result through the delegate, so the download prompt and the podium
        // merge run as if the check had just ended.
        if(_update != null && _update!!.hasUpdate) {
            _update?.delegate?.onUpdateExists(_update!!.hasUpdate, _update!!.showPopUp, _update!!.podiums)
            return
        } else {
            try {
                _update?.stop()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            _update = null
        }
        // A new check is started only after any previous task has been stopped and cleared above.
        _update = Update(this, false)
        _update?.startUpdateCheck()
    }

    /**
     * Stops the update task before the activity is torn down, so it cannot call back into a
     * destroyed activity.
     */
    override fun onDestroy() {
        _update?.stop()
        _update = null
        super.onDestroy()
    }

    /**
     * Gives the implemented delegate interfaces this activity as their host.
     */
    override val activityContext: Activity
        get() = this

    override fun onLoadingClose() {
        // Nothing to do here...
    }

    /**
     * Reacts only to the key built from the package name plus "_challenge". Errors from the
     * challenge check are printed and swallowed.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        super.onSharedPreferenceChanged(sharedPreferences, key)
        if(key == BaseApp.context.packageName + "_challenge") {
            try {
                checkChallenges()
            } catch (e: Exception){
                e.printStackTrace()
            }
        }
    }

    /**
     * Each return to the foreground looks for a challenge, and through it for podiums.
     */
    override fun onResume() {
        super.onResume()
        checkChallenges()
    }

    /**
     * Shows at most one waiting challenge. When a game or any of the listed dialogs is active, or
     * when no challenge is returned, control goes to checkPodiums instead.
     */
    fun checkChallenges(){
        if(!this.isRunning || GameManager.isPlaying || PodiumAwardDialog.isOpen() || DailyBonusDialog.isOpen() ||
                EditProfileDialog.isOpen() || AcceptChallengeDialog.isOpen()) {
            checkPodiums()
            return
        }
        val ch = ChallengeManager.getChallenge()
        if(ch != null){
            // Only the "waiting" status opens the accept dialog.
            if(ch.status == "waiting"){
                AcceptChallengeDialog(this, ch).showDialog(this)
            } else {
                // Any other status calls this method again, which asks ChallengeManager for a
                // challenge anew.
                checkChallenges()
            }
        } else {
            checkPodiums()
        }
    }

    /**
     * ACCEPT shows a loading dialog until ParseManager reports back. REFUSE marks the game
     * "cancelled" and saves it. Any other action just moves on to the next challenge.
     */
    override fun onAcceptChallengeClosed(challengeAction: AcceptChallengeDialog.ChallengeAction, game: UserGame) {
        if(challengeAction == AcceptChallengeDialog.ChallengeAction.ACCEPT){
            val dialog = LoadingDialog(this)
            dialog.showDialog(this)
            // The callback only closes the loading dialog; the challenge queue is not re-checked
            // on this path.
            ParseManager.acceptChallenge(game.id){
                dialog.cancel()
            }
        } else {
            // Refusal and any other non-accept action both end by looking for the next challenge.
            if(challengeAction == AcceptChallengeDialog.ChallengeAction.REFUSE){
                game.status = "cancelled"
                game.saveEventually()
            }
            checkChallenges()
        }
    }

    /**
     * Final, so subclasses cannot replace the notification permission handling. Other request
     * codes fall through to super only.
     */
    final override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Both the request code and the presence of POST_NOTIFICATIONS must match; only the first
        // grant result is checked.
        if (requestCode == 79136373 && permissions.contains("android.permission.POST_NOTIFICATIONS")) {
            if(grantResults.isNotEmpty() && grantResults.first() == PackageManager.PERMISSION_GRANTED) {
                // With no analytics tracker registered, the event is stored in the local analytics
                // table instead of being sent. Storage errors are ignored.
                if (WMAnalyticsManager.trackerCount() == 0) {
                    try {
                        val model = Analytics()
                        model.category = "Notifications"
                        model.action = "PopUpToAcceptNotifications"
                        model.label = "Accepted"
                        App.UserDB().analyticsDao().insert(model)
                    } catch (ex: Exception) {
                        // Silent;
                    }
                } else {
                    WMAnalyticsManager.sendEvent("Notifications", "PopUpToAcceptNotifications", "Accepted")
                }
                // Records that the last request was not rejected; the rejected branch below stores
                // true under the same key.
                PreferencesManager.saveValueBooleanNoEnc("prefs_push_notification_permission_requested_and_rejected", false)
            } else {
                if (WMAnalyticsManager.trackerCount() == 0) {
                    try {
                        val model = Analytics()
                        model.category = "Notifications"
                        model.action = "PopUpToAcceptNotifications"
                        model.label = "Rejected"
                        App.UserDB().analyticsDao().insert(model)
                    } catch (ex: Exception) {
                        // Silent;
                    }
                } else {
                    WMAnalyticsManager.sendEvent("Notifications", "PopUpToAcceptNotifications", "Rejected")
                }
                PreferencesManager.saveValueBooleanNoEnc("prefs_push_notification_permission_requested_and_rejected", true)
            }
        }
    }

    /**
     * Flies gold bars from random points in the lower part of the screen to target, adding
     * goldInApp.amount to the user at the start. The shown text counts up one increment per landed
     * bar. User interaction is off until the last bar lands, then onFinish runs.
     */
    fun doGoldAnimation(target: ImageView, targetTextView: TextView, goldInApp: GoldInApp, onFinish: (() -> Unit)?, fnTrackFiverTubes: ((Any?) -> Unit)? = null, window: Window? = null) {
        userInteractionOn = false

        // Bars are added to the given window's decor view, or to this activity's own when none is
        // given.
        val frameLayout = (window ?: this.window).decorView as ViewGroup

        // Position of the target relative to the decor view
        var gXY = PointF(target.x, target.y)
        // Adds each ancestor's offset to turn target's position into decor view coordinates;
        // target must sit inside frameLayout.
        var vg = target.parent as ViewGroup
        while (vg != frameLayout){
            gXY.x += vg.x
            gXY.y += vg.y
            vg = vg.parent as ViewGroup
        }

        // One bar per increment, e.g. amount 1000 with increments 100 gives 10 bars.
        val goldenBarsTotal = (goldInApp.amount / goldInApp.animationIncrements)

        val midXY = PointF(0.0f, 0.0f)
        val display = Point()
        windowManager.defaultDisplay.getSize(display)
        val displayXY = PointF(display)

        val goldBarsSize = resources.getDimensionPixelSize(R.dimen.imageGoldenBarsSizeLarge)
        val goldBarsSizeSmall = resources.getDimensionPixelSize(R.dimen.imageGoldenBarsSizeSmall).toFloat()
        // Bars shrink from the large size to the small size as they fly, e.g. 60 / 120 gives 0.5.
        val scale = goldBarsSizeSmall / goldBarsSize.toFloat()

        // Top left corner that centres a large bar on the display; only its y is used below, as
        // the top of the start band.
        midXY.x = (displayXY.x - goldBarsSize.toFloat()) / 2.0f
        midXY.y = (displayXY.y - goldBarsSize.toFloat()) / 2.0f

        // Moves the destination so the bar's centre meets the target's centre, e.g. a 200 px
        // target and 120 px bar add 40.
        gXY.x += (target.width - goldBarsSize.toFloat()) / 2.0f
        gXY.y += (target.height - goldBarsSize.toFloat()) / 2.0f

        val goldenBarsDrawable = Utils.drawable(R.drawable.icn_gold_bars)!!
        // The balance is read before addGold, so the text starts from the old value and the last
        // bar shows the real new one.
        var startValue: Long = App.user.goldBars
        App.user.addGold(goldInApp.amount, "")

        val rnd = Random()
        (0 until goldenBarsTotal).forEach {i ->
            val goldBar = ImageView(this)
            goldBar.layoutParams = FrameLayout.LayoutParams(
                resources.getDimensionPixelSize(R.dimen.imageGoldenBarsSizeLarge),
                resources.getDimensionPixelSize(R.dimen.imageGoldenBarsSizeLarge)
            )

            // Random start point in the lower half of the screen
            val xy = PointF(midXY.x, midXY.y)
            // y falls between the centred bar top and the display bottom, e.g. display 2000 and
            // bar 120 give 940 to 2000.
            xy.y = (rnd.nextFloat() * (displayXY.y - xy.y)) + xy.y
            // x ranges from one bar width left of the screen edge up to the display width, e.g.
            // -120 to 1080 on a 1080 px wide screen.
            xy.x = (rnd.nextFloat() * (displayXY.x - (0.0f - goldBarsSize.toFloat()))) + (0.0f - goldBarsSize.toFloat())

            goldBar.x = xy.x
            goldBar.y = xy.y
            // Only the last bar is tagged true; its listener finishes the sequence.
            goldBar.tag = i == goldenBarsTotal - 1
            // mutate gives each bar its own drawable state rather than sharing state through the
            // one drawable.
            goldBar.setImageDrawable(goldenBarsDrawable.mutate())

            // Starts are staggered 50 ms apart and each flight lasts 1000 ms, so the last bar
            // lands last, e.g. 10 bars end after 450 + 1000 ms.
            val delay: Long = 50L * i

            frameLayout.postDelayed({
                frameLayout.addView(goldBar)
                val animSetXY = AnimatorSet()

                val y = ObjectAnimator.ofFloat(goldBar, View.Y, goldBar.y, gXY.y)
                val x = ObjectAnimator.ofFloat(goldBar, View.X, goldBar.x, gXY.x)
                val sY = ObjectAnimator.ofFloat(goldBar, View.SCALE_Y, 1.0f, scale)
                val sX = ObjectAnimator.ofFloat(goldBar, View.SCALE_X, 1.0f, scale)

                animSetXY.playTogether(y, x, sX, sY)
                animSetXY.startDelay = 0

                animSetXY.duration = 1000L
                animSetXY.interpolator = AccelerateDecelerateInterpolator()
                goldBar.visibility = View.VISIBLE
                animSetXY.start()

                animSetXY.addListener(object : AnimatorListenerAdapter(){
                    override fun onAnimationEnd(animation: Animator) {
                        frameLayout.removeView(goldBar)
                        // The last bar replaces the running count with the stored balance, so
                        // rounding in the increments does not show.
                        if((goldBar.tag as Boolean)) {
                            startValue = App.user.goldBars

                            // Tracking runs only for purchases with a dollar value and when Global
                            // allows it.
                            if(goldInApp.dollars > 0) {
                                if (Global.allowFivetubesTracks)
                                    fnTrackFiverTubes?.invoke(goldInApp)
                            }

                            targetTextView.removeCallbacks(null)
                            targetTextView.text = Global.formatGoldBars(startValue)
                            targetTextView.startAnimation(AnimationUtils.loadAnimation(this@SuperActivity, R.anim.balance_pulse_2))
                            userInteractionOn = true

                            onFinish?.invoke()
                        } else {
                            // Earlier bars each add one increment to the shown count and pulse the
                            // text.
                            startValue += goldInApp.animationIncrements
                            targetTextView.removeCallbacks(null)
                            targetTextView.text = Global.formatGoldBars(startValue)
                            targetTextView.startAnimation(AnimationUtils.loadAnimation(this@SuperActivity, R.anim.balance_pulse_2))
                        }
                    }
                })
            }, delay)
        }
    }

    /**
     * Shows a "+amount" label over the source area, then flies bars from it to targetImageView
     * while the shown balance counts up. The balance goes from startValue to startValue plus
     * amount. canSend decides whether gold is really added, and the callbacks run when the label
     * hides and after the last bar.
     */
    fun doGoldAnimation2(window: Window, targetImageView: ImageView, startX: Float, startY: Float, sourceWidth: Float, sourceHeight: Float, targetTextView: TextView, amount: Long, onFinish: (() -> Unit)? = null, fnTrackFiverTubes: ((Any?) -> Unit)? = null, waitForAnimation3: (() -> Unit)? = null, fromGameOver: Boolean = false, gemAmount: Long = -1, canSend: Boolean = true, trackPurchase: Boolean = true, analyticsString: String = "", isWinningJPPot: Boolean = false, endValue: Long = App.user.goldBars, mainActivityCheckPopUps: (() -> Unit)? = null) {
        userInteractionOn = false

        // endValue defaults to the balance at call time, before addGold; for a jackpot pot win the
        // count instead starts amount below endValue.
        var startValue: Long = if(isWinningJPPot) (endValue - amount) else endValue


        if(canSend) App.user.addGold(amount, analyticsString)

        // Doing animation //

        val steps: Long = when {
            // Bar count grows with the amount, e.g. 7 gives 2 bars and 300 gives 10; zero gives 1,
            // and negatives and values above 50000 give 40.
            amount in 0..5 -> 1
            amount in 6..10 -> 2
            amount in 11..15 -> 3
            amount in 16..20 -> 4
            amount in 21..25 -> 5
            amount in 26..90 -> 6
            amount in 91..500 -> 10
            amount in 501..5000 -> 20
            amount in 5001..50000 -> 30
            else -> 40
        }
        // Bars and the label go into the given window's decor view, and target coordinates are
        // summed up to that view.
        val activityContent = window.decorView as ViewGroup
        var gXY = PointF(targetImageView.x, targetImageView.y)
        var vg = targetImageView.parent as ViewGroup
        while (vg != activityContent){
            gXY.x += vg.x
            gXY.y += vg.y
            vg = vg.parent as ViewGroup
        }

        val fXY = PointF(startX, startY)

        val goldBarsSize = resources.getDimensionPixelSize(R.dimen.imageGoldenBarsSizeLarge)
        // Bars end at the target image's width, e.g. 60 / 120 gives a scale of 0.5.
        val scale = targetImageView.width.toFloat() / goldBarsSize.toFloat()

        // The bar is centred inside the source area, e.g. startX 100, sourceWidth 300, bar 120
        // gives x = 100 + 90 = 190.
        fXY.x += (sourceWidth - goldBarsSize.toFloat()) / 2.0f
        fXY.y += (sourceHeight - goldBarsSize.toFloat()) / 2.0f + 0.0f

        gXY.x += (targetImageView.width - goldBarsSize.toFloat()) / 2.0f
        gXY.y += (targetImageView.height - goldBarsSize.toFloat()) / 2.0f

        val goldenBarsDrawable = Utils.drawable(R.drawable.icn_gold_bars)!!

        val floatingLayout = RelativeLayout(this)
        floatingLayout.layoutParams = FrameLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)

        // Add floating text
        val floatingText = OutlineTextView(this)
        val flLayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        floatingText.typeface = ResourcesCompat.getFont(this, R.font.avenir_next_heavy)
        floatingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.textSizeExtraLarge).toFloat())
        floatingText.setTextColor(Utils.colorForId(R.color.whiteColor))

        val text = StringBuilder()
        text.append("+")
        // -1 means no gem amount was passed, so the gold amount is shown instead.
        if(gemAmount == (-1).toLong())
            text.append(amount)
        else
            text.append(gemAmount)
        floatingText.text = text.toString()

        // Near zero rather than zero, so the label still takes part in layout while invisible
        // until the show animation.
        floatingText.alpha = 1e-05f
        floatingText.scaleX = 0.001f
        floatingText.scaleY = 0.001f
        floatingText.gravity = Gravity.CENTER
        floatingText.setStrokeWidth(floatingText.textSize * 0.10f)
        floatingText.setStrokeColor(Utils.colorForId(R.color.strokeFlagColor))
        floatingText.layoutParams = flLayoutParams
        floatingText.setSingleLine()
        floatingText.maxLines = 1
        // For the game over screen the label is placed over the source area; otherwise it is
        // centred on the screen.
        if(fromGameOver) {
            floatingText.measure(
                View.MeasureSpec.makeMeasureSpec(
                    activityContent.width,
                    View.MeasureSpec.AT_MOST
                ), View.MeasureSpec.makeMeasureSpec(
                    activityContent.height,
                    View.MeasureSpec.AT_MOST
                )
            )
            // The text must be measured by hand because it has no layout yet. Using 1.5 times its
            // height lifts it above centre, e.g. sourceHeight 300 and height 100 give a top of
            // startY + 75 instead of startY + 100.
            flLayoutParams.leftMargin =
                (startX + ((sourceWidth - floatingText.measuredWidth) / 2.0f)).toInt()
            flLayoutParams.topMargin =
                (startY + ((sourceHeight - floatingText.measuredHeight * 1.5f) / 2.0f)).toInt()

        } else {
            flLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        }
        floatingText.layoutParams = flLayoutParams
        floatingLayout.addView(floatingText)
        activityContent.addView(floatingLayout)

        // Posted so the label has been laid out before animating it.
        floatingText.post {
            // Pop the amount in and out, then fly the gold bars to the target
            val showSet = AnimatorSet().apply {
                playTogether(
                    ObjectAnimator.ofFloat(floatingText, View.ALPHA, 0.05f, 1.0f),
                    ObjectAnimator.ofFloat(floatingText, View.SCALE_X, 0.05f, 1.0f),
                    ObjectAnimator.ofFloat(floatingText, View.SCALE_Y, 0.05f, 1.0f)
                )
                duration = 500L
            }
            val hideSet = AnimatorSet().apply {
                playTogether(
                    ObjectAnimator.ofFloat(floatingText, View.ALPHA, 1.0f, 0.0f),
                    ObjectAnimator.ofFloat(floatingText, View.SCALE_X, 1.0f, 0.0f),
                    ObjectAnimator.ofFloat(floatingText, View.SCALE_Y, 1.0f, 0.0f)
                )
                duration = 250L
            }
            val animSet = AnimatorSet()
            // The 500 ms pop in is followed by a 250 ms fade out, and only then do the bars start.
            animSet.playSequentially(showSet, hideSet)
            animSet.addListener(object : AnimatorListenerAdapter(){
                override fun onAnimationEnd(a: Animator) {
                    floatingLayout.removeAllViews()
                    activityContent.removeView(floatingLayout)
                    // Called once the label is gone and before any bar is created.
                    waitForAnimation3?.invoke()

                    // Integer division; the last bar adds the remainder. For example amount 7 in 2
                    // steps gives increments 3, and the last bar adds 7 - 3 = 4.
                    val increments = amount / steps
                    (0 until steps).forEach { i ->
                        val goldBar = ImageView(this@SuperActivity)
                        goldBar.layoutParams = FrameLayout.LayoutParams(goldBarsSize, goldBarsSize)
                        goldBar.x = fXY.x
                        goldBar.y = fXY.y
                        // Only the last bar is tagged true; it finishes the count and runs the
                        // callbacks.
                        goldBar.tag = i == steps - 1
                        goldBar.setImageDrawable(goldenBarsDrawable.mutate())

                        // Each bar starts 50 ms after the previous one and flies for 1000 ms, so
                        // the last one lands last.
                        activityContent.postDelayed({
                            activityContent.addView(goldBar)
                            val animSetXY = AnimatorSet()

                            val y = ObjectAnimator.ofFloat(goldBar, View.Y, goldBar.y, gXY.y)
                            val x = ObjectAnimator.ofFloat(goldBar, View.X, goldBar.x, gXY.x)
                            val sY = ObjectAnimator.ofFloat(goldBar, View.SCALE_Y, 1.0f, scale)
                            val sX = ObjectAnimator.ofFloat(goldBar, View.SCALE_X, 1.0f, scale)

                            animSetXY.playTogether(y, x, sX, sY)
                            animSetXY.duration = 1000L
                            animSetXY.interpolator = AccelerateDecelerateInterpolator()
                            animSetXY.addListener(object : AnimatorListenerAdapter() {
                                override fun onAnimationEnd(animation: Animator) {
                                    activityContent.removeView(goldBar)
                                    if ((goldBar.tag as Boolean)) {
                                        // The count ends exactly at startValue plus amount, e.g.
                                        // 300 in 10 steps adds 270 from earlier bars and 30 here.
                                        startValue += amount - increments * (steps - 1)

                                        // The tracker receives the full amount as a Double,
                                        // independent of canSend.
                                        if (trackPurchase)
                                            fnTrackFiverTubes?.invoke(amount.toDouble())

                                        targetTextView.removeCallbacks(null)
                                        targetTextView.text = Global.formatGoldBars(startValue)
                                        targetTextView.startAnimation(
                                            AnimationUtils.loadAnimation(this@SuperActivity, R.anim.balance_pulse_2)
                                        )
                                        // Order after the last bar: interaction back on, then
                                        // onFinish, then mainActivityCheckPopUps.
                                        userInteractionOn = true
                                        onFinish?.invoke()
                                        mainActivityCheckPopUps?.invoke()
                                    } else {
                                        startValue += increments
                                        targetTextView.removeCallbacks(null)
                                        targetTextView.text = Global.formatGoldBars(startValue)
                                        targetTextView.startAnimation(
                                            AnimationUtils.loadAnimation(this@SuperActivity, R.anim.balance_pulse_2)
                                        )
                                    }
                                }
                            })
                            animSetXY.start()
                        }, 50L * i)
                    }
                }
            })
            animSet.start()
        }
    }

    /**
     * Shows a fixed "100" label with a gold bar image below it on a dimmed full screen Toast. No
     * gold is added. The Toast disappears on its own after its long duration.
     */
    fun doGoldAnimationWindowless() {
        // A Toast window stays visible on top, unlike views placed in one activity's decor view.
        val to = Toast(applicationContext)
        to.setGravity(Gravity.FILL, 0, 0)

        // Create banner
        val frameLayout = RelativeLayout(this)
        frameLayout.setBackgroundColor(Utils.colorForId(R.color.blackAlpha40))
        frameLayout.layoutParams = FrameLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        val goldenBarsDrawable = Utils.drawable(R.drawable.icn_gold_bars)!!

        // Add floating text
        val floatingText = OutlineTextView(this)
        val flLayoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        floatingText.typeface =
            ResourcesCompat.getFont(this, R.font.avenir_next_heavy)
        // An id is needed so the image can be placed BELOW the label.
        floatingText.id = 18
        floatingText.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            resources.getDimensionPixelSize(R.dimen.textSizeExtraExtraLarge).toFloat()
        )
        floatingText.setTextColor(Utils.colorForId(R.color.whiteColor))
        floatingText.text = (100).toString()


        // Near zero rather than zero, so both views are laid out but unseen until the pop in.
        floatingText.alpha = 1e-05f
        floatingText.scaleX = 0.001f
        floatingText.scaleY = 0.001f
        floatingText.gravity = Gravity.CENTER
        floatingText.setStrokeWidth(floatingText.textSize * 0.10f)
        floatingText.setStrokeColor(Utils.colorForId(R.color.strokeFlagColor))
        floatingText.layoutParams = flLayoutParams
        flLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        floatingText.layoutParams = flLayoutParams
        frameLayout.addView(floatingText)

        // Add floating gbars
        val goldImageView2 = ImageView(this)
        val flLayoutParams2 = RelativeLayout.LayoutParams(
            resources.getDimensionPixelSize(R.dimen.imageGoldenBarsSizeLarge),
            resources.getDimensionPixelSize(R.dimen.imageGoldenBarsSizeLarge)
        )
        flLayoutParams2.addRule(RelativeLayout.BELOW, floatingText.id)
        flLayoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL)
        goldImageView2.setImageDrawable(goldenBarsDrawable)
        goldImageView2.alpha = 1e-05f
        goldImageView2.scaleX = 0.001f
        goldImageView2.scaleY = 0.001f
        goldImageView2.layoutParams = flLayoutParams2
        frameLayout.addView(goldImageView2)

        // Let the toast window lay out over the whole screen
        try {
            // First tries a public getWindowParams method by reflection to add
            // FLAG_LAYOUT_IN_SCREEN.
            val windowParamsMethod =
                Toast::class.java.getMethod("getWindowParams")
            val windowParams =
                windowParamsMethod.invoke(to) as WindowManager.LayoutParams
            windowParams.flags = windowParams.flags or
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
        } catch (e: Exception) {
            e.printStackTrace()
            // Fallback: reads the toast's private mTN field and its mParams layout params.
            // Failures of both attempts are only printed.
            try {
                var mTNField =
                    to.javaClass.getDeclaredField("mTN")
                mTNField.isAccessible = true
                val mTN = mTNField[to]
                mTNField = mTN.javaClass.getDeclaredField("mParams")
                mTNField.isAccessible = true
                val mParams = mTNField[mTN] as WindowManager.LayoutParams
                mParams.flags = mParams.flags or
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            } catch (e1: Exception) {
                e1.printStackTrace()
            }
        }

        // The custom view must be set before show.
        to.duration = Toast.LENGTH_LONG
        to.view = frameLayout
        to.show()

        // Posted so both views are laid out before they scale and fade in together over 500 ms.
        floatingText.post {
            // Pop in the amount and the gold bars
            floatingText.animate().alpha(1.0f).scaleX(1.0f).scaleY(1.0f).setDuration(500L).start()
            goldImageView2.animate().alpha(1.0f).scaleX(1.0f).scaleY(1.0f).setDuration(500L).start()
        }
    }
}
