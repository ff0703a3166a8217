/*
 * Runs a daily-bonus screen with six chests, each labelled with a different gold amount drawn from
 * GOLD_VALUES. A key opens one chest, and a rewarded video gives the key back for one more pick.
 * doPostCreateInit wires the clicks, labels the chests and loads the ad. A chest click reaches
 * doButtonDoor, which locks further picks, plays the opening effects and, 800 ms later, starts the
 * payout: through doGoldUpAnimation for a key pick, or by handing it to DailyBonusActivityRunnable
 * once a video was rewarded. giveDailyBonusGold reads the amount back from the chest's label,
 * records it and animates it into the total. Through all of this, userInteractionOn gates onClick;
 * the ad-hide and error paths turn it back on.
 */
package com.synotor.qqm

import android.content.pm.ActivityInfo
import android.graphics.PointF
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.synotor.qqm.databinding.ActivityDoorsBinding
import com.synotor.qqm.managers.AnalyticsWrapper
import com.synotor.qqm.managers.db.models.Analytics
import com.synotor.qqm.supers.App
import com.synotor.qqm.supers.SuperActivity
import com.synotor.qqm.views.animation.PulseAnimation
import com.synotor.wmads.WMAdManager
import com.synotor.wmads.interfaces.IWMRewardedAd
import com.synotor.wmanalytics.WMAnalyticsManager
import java.util.Collections
import pt.synotor.walkmebase.managers.misc.VideoManager
import pt.synotor.walkmebase.utils.MediaUtils
import pt.synotor.walkmebase.utils.Utils
import pt.synotor.walkmebase.views.dialogs.InfoDialog
import tyrantgit.explosionfield.ExplosionField

class DailyBonusActivity : SuperActivity(), View.OnClickListener, IWMRewardedAd {

    /**
     * Set only by onRewardedAdRewardGiven. doButtonDoor reads it to choose the video payout path,
     * and giveDailyBonusGold's callback clears it after a rewarded payout.
     */
    var didWatchVideo = false
    /**
     * Holds the infinite pulse currently playing, on a gold layout or on the video button, so that
     * the close button and onRewardedAdShow can stop it.
     */
    var pulseAnimation: YoYo.YoYoString? = null
    /**
     * True while a key is available. doButtonDoor consumes it and onRewardedAdHide restores it
     * after a reward. It also sets the key image, the stars and the video button's starting state.
     */
    var canSelectKey = true

    lateinit var binding: ActivityDoorsBinding

    fun doButtonDoor(door: Int) {
        // Blocks double picks: the first click clears the flag before any animation starts, so
        // taps on other chests do nothing until a reward returns the key.
        if (!canSelectKey) {
            return
        }

        userInteractionOn = false

        canSelectKey = false

        MediaUtils.play(1, "chest", false)
        // A full-screen overlay is added on top of the content so the explosion can draw beyond
        // the chest's bounds. A new overlay is added on every pick.
        val explosionField = ExplosionField(this)
        explosionField.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        (findViewById<View>(android.R.id.content) as ViewGroup).addView(explosionField)
        explosionField.invalidate()

        // Doors 1 to 5 select their own chest; any other value selects chest 6.
        val view = when (door) {
            1 -> binding.chestImageView1
            2 -> binding.chestImageView2
            3 -> binding.chestImageView3
            4 -> binding.chestImageView4
            5 -> binding.chestImageView5
            else -> binding.chestImageView6
        }

        explosionField.explode(view)

        // 140 ms after the explosion starts, all six chests, including the exploded one, tilt 10
        // degrees and dim to 75% alpha.
        binding.chestImageView1.postDelayed({
            binding.chestImageView1.animate().setDuration(150).rotation(10f).alpha(0.75f).start()
            binding.chestImageView2.animate().setDuration(150).rotation(10f).alpha(0.75f).start()
            binding.chestImageView3.animate().setDuration(150).rotation(10f).alpha(0.75f).start()
            binding.chestImageView4.animate().setDuration(150).rotation(10f).alpha(0.75f).start()
            binding.chestImageView5.animate().setDuration(150).rotation(10f).alpha(0.75f).start()
            binding.chestImageView6.animate().setDuration(150).rotation(10f).alpha(0.75f).start()
        }, 140)

        // The chest opens and its gold rises and is paid: a key's through doGoldUpAnimation, a
        // video's (the door in the button's tag) through DailyBonusActivityRunnable. Then the video
        // button shows: playable after the key's chest (6), not after the video's (7).
        val fromVideo = didWatchVideo
        // Example: door 3 gives index 2, and the button's tag keeps the 1-based value 3.
        val index = door.coerceIn(1, 6) - 1
        binding.watchVideoButton.tag = index + 1
        // The opened-chest image fades in, and its callback receives a per-door code from this
        // table: door 1 gives 0, doors 2 to 5 give their own number, and door 6 gives 1.
        YoYo.with(Techniques.FadeIn).duration(500).delay(300)
                .onEnd(DailyBonusActivityAnimatorCallback(intArrayOf(0, 2, 3, 4, 5, 1)[index], this))
                .playOn(listOf(binding.chestOpenImageView1, binding.chestOpenImageView2, binding.chestOpenImageView3,
                        binding.chestOpenImageView4, binding.chestOpenImageView5, binding.chestOpenImageView6)[index])
        val goldLayout = listOf(binding.dailyBonusContainer1, binding.dailyBonusContainer2, binding.dailyBonusContainer3,
                binding.dailyBonusContainer4, binding.dailyBonusContainer5, binding.dailyBonusContainer6)[index]
        // The video path shows the gold layout at once, without doGoldUpAnimation's fade and
        // pulse. fromVideo is captured when the chest is picked, so later changes to didWatchVideo
        // do not affect this choice.
        if (fromVideo) {
            goldLayout.visibility = View.VISIBLE
            binding.watchVideoButton.postDelayed(DailyBonusActivityRunnable(0, this), 800)
        } else {
            binding.watchVideoButton.postDelayed({ doGoldUpAnimation(index + 1, goldLayout) }, 800)
        }
        // The video button fades in 1500 ms after the pick. Its callback gets 6 after a key pick
        // and 7 after a video pick.
        YoYo.with(Techniques.FadeIn).duration(500).delay(1500)
                .onEnd(DailyBonusActivityAnimatorCallback(if (fromVideo) 7 else 6, this))
                .playOn(binding.watchVideoButton)
    }

    /**
     * Counts down once per second on the button's handler and pays when the count reaches zero.
     * For example, doSeconds 3 pays on the third tick, and doSeconds of 1 or less pays after the
     * first second. Once the activity stops running, no further tick is scheduled and nothing is
     * paid.
     */
    fun keepCheckingVideo(door: Int, doSeconds: Int) {
        if (!isRunning) {
            return
        }

        var iteration = doSeconds

        binding.watchVideoButton.postDelayed({
            // iteration is a fresh local in each call, and each tick passes the decremented value
            // to the next call.
            iteration--

            if (iteration <= 0) {
                giveDailyBonusGold(door, true)
                return@postDelayed
            }

            keepCheckingVideo(door, iteration)
        }, 1000)
    }

    override fun onClick(view: View?) {
        // Taps are ignored while a pick, a video or the error dialog holds interaction off, so the
        // click sound plays only for accepted taps.
        if (!userInteractionOn) {
            return
        }

        MediaUtils.play(1, "click", false)

        when (view?.id) {
            R.id.closeButton -> {
                // The infinite pulse is stopped before leaving so it does not keep running on its
                // view.
                pulseAnimation?.stop()
                pulseAnimation = null
                doButtonBack()
            }
            R.id.chestImageView1 -> {
                doButtonDoor(1)
            }
            R.id.chestImageView2 -> {
                doButtonDoor(2)
            }
            R.id.chestImageView3 -> {
                doButtonDoor(3)
            }
            R.id.chestImageView4 -> {
                doButtonDoor(4)
            }
            R.id.chestImageView5 -> {
                doButtonDoor(5)
            }
            R.id.chestImageView6 -> {
                doButtonDoor(6)
            }
            R.id.watchVideoButton -> {
                // Interaction stays off until onRewardedAdHide or onRewardedAdError turns it back
                // on. onRewardedAdError is passed to the video call as its payload.
                userInteractionOn = false

                AnalyticsWrapper.sendEvent("DailyBonus", "Video")
                VideoManager.watchVideo(this, "DailyBonus", admobsAtTheEnd = false, showNoMoney = false, payload = { onRewardedAdError() })
            }
        }
    }

    /**
     * Pays out the amount shown on the chosen chest's label. Doors 1 to 6 select that chest's
     * label and gold image.
     */
    fun giveDailyBonusGold(door: Int, fromRewardedAd: Boolean) {
        val giveGoldTextView: AppCompatTextView
        val gitGoldImageView: ImageView
        when (door) {
            1 -> {
                giveGoldTextView = binding.dailyBonusTextView1
                gitGoldImageView = binding.dailyGoldBarsImageView1
            }
            2 -> {
                giveGoldTextView = binding.dailyBonusTextView2
                gitGoldImageView = binding.dailyGoldBarsImageView2
            }
            3 -> {
                giveGoldTextView = binding.dailyBonusTextView3
                gitGoldImageView = binding.dailyGoldBarsImageView3
            }
            4 -> {
                giveGoldTextView = binding.dailyBonusTextView4
                gitGoldImageView = binding.dailyGoldBarsImageView4
            }
            5 -> {
                giveGoldTextView = binding.dailyBonusTextView5
                gitGoldImageView = binding.dailyGoldBarsImageView5
            }
            6 -> {
                giveGoldTextView = binding.dailyBonusTextView6
                gitGoldImageView = binding.dailyGoldBarsImageView6
            }
            else -> {
                giveGoldTextView = binding.dailyBonusTextView6
                gitGoldImageView = binding.dailyGoldBarsImageView3
            }
        }
        val goldText = giveGoldTextView.text
        val sb = StringBuilder()
        // Keeps only the digits, so the plus sign and any separators drop out; for example, "+25"
        // becomes 25. A label with no digits makes toLong throw NumberFormatException.
        for (element in goldText) {
            if (Character.isDigit(element)) {
                sb.append(element)
            }
        }
        val goldValue = sb.toString().toLong()
        val goldValueString = goldValue.toString()
        // without trackers the event is stored locally
        if (WMAnalyticsManager.trackerCount() == 0) {
            // A failed local insert is swallowed so the payout still runs.
            try {
                val analytic = Analytics()
                analytic.category = "DailyBonus"
                analytic.action = "Reward"
                analytic.label = goldValueString
                App.UserDB().analyticsDao().insert(analytic)
            } catch (_: Exception) {
            }
        } else {
            WMAnalyticsManager.sendEvent("DailyBonus", "Reward", goldValueString)
        }

        // The view's x and y are relative to its parent, so this is only the starting offset.
        val distance = PointF(gitGoldImageView.x, gitGoldImageView.y)

        // sum the offsets of all parents up to the decor view
        var currentParent: ViewGroup = gitGoldImageView.parent as ViewGroup
        val rootView = window.decorView as ViewGroup
        // Adds each ancestor's offset until the decor view, giving the image's position in the
        // window. Example: an image at (10, 20) inside a container at (50, 300) gives (60, 320).
        // The image must be attached under the decor view, or the parent cast fails.
        while (currentParent !== rootView) {
            distance.x += currentParent.x
            distance.y += currentParent.y
            currentParent = currentParent.parent as ViewGroup
        }

        // Animates the gold from the chest image's window position and size to the total-gold
        // views, passing goldValue both as the amount and as gemAmount.
        doGoldAnimation2(window, binding.userTotalGoldImageView, distance.x, distance.y, gitGoldImageView.width.toFloat(), gitGoldImageView.height.toFloat(), binding.userTotalGoldTextView, goldValue, {
            binding.userTotalGoldTextView.post {
                // Only a rewarded payout reacts here. If didWatchVideo is already false, the error
                // dialog shows; otherwise the flag is reset and refreshView shows the empty key,
                // because canSelectKey stays false after the pick.
                if (fromRewardedAd) {
                    if (!didWatchVideo) {
                        onRewardedAdError()
                    } else {
                        didWatchVideo = false
                        refreshView()
                    }
                }
            }

        }, {}, fromGameOver = true, gemAmount = goldValue, analyticsString = "DAILY BONUS")
    }

    /**
     * Called after a rewarded ad closes and after a rewarded payout. The key image and the star
     * animation follow canSelectKey.
     */
    override fun refreshView() {
        binding.popupTitleTextView.text = Utils.localize(R.string.youHaveTheKey)
        binding.popupMessageTextView.text = Utils.localize(R.string.selectOneBox)
        binding.watchVideoTextView.text = Utils.localize(R.string.watchAVideo)

        val image = if (canSelectKey) R.drawable.img_key else R.drawable.img_key_empty
        binding.goldKeyImageView.setImageResource(image)

        @Suppress("SpellCheckingInspection")
        binding.pyramidStarAnimation.apply {
            mMaxStarCount = 9
            starSizeRation = 0.6f
            minX = 0.1f
            minY = 0.3f
            maxX = 0.9f
            maxY = 0.75f
            // The stars animate only while a key is available.
            setAnimating(canSelectKey)
        }
    }

    /**
     * layoutIndex is the 1-based door number; giveDailyBonusGold uses it once the fade ends.
     */
    fun doGoldUpAnimation(layoutIndex: Int, view: LinearLayout) {
        YoYo.with(Techniques.FadeIn)
                .duration(1000)
                .onStart { view.visibility = View.VISIBLE }
                .onEnd { giveDailyBonusGold(layoutIndex, false) }
                .playOn(view)

        // This replaces the stored pulse reference; the close button or onRewardedAdShow stops it
        // later.
        pulseAnimation = YoYo.with(PulseAnimation(scale = 2000f))
                .duration(2000)
                .repeat(YoYo.INFINITE)
                .playOn(view)
    }

    override fun onRewardedAdError() {
        InfoDialog.show(this)
        InfoDialog.setMessage(Utils.localize(R.string.generalError))
        // The dialog's OK button turns interaction back on, which the video click had turned off.
        InfoDialog.setButtonTextAndListener(Utils.localize(R.string.ok), { userInteractionOn = true }, 1)
    }

    override fun onRewardedAdRewardGiven() {
        // onRewardedAdHide reads this when the ad closes to decide whether to return the key.
        didWatchVideo = true
    }

    override fun onRewardedAdShow() {
        // The clickable check stops the pulse only on the first show; onRewardedAdHide makes the
        // button clickable again when there is no reward.
        if (binding.watchVideoButton.isClickable) {
            binding.watchVideoButton.isClickable = false
            pulseAnimation?.stop()
            pulseAnimation = null
        }
    }

    /**
     * Without a reward the button pulses again and stays enabled, so a new video can be started
     * from it.
     */
    override fun onRewardedAdHide() {
        if (didWatchVideo) {
            // The key comes back: refreshView restores the full key image and the stars, and the
            // next chest pick takes the video path because didWatchVideo is still true.
            runOnUiThread {
                canSelectKey = true
                refreshView()
                userInteractionOn = true
            }
        } else {
            binding.watchVideoButton.isClickable = true
            pulseAnimation = YoYo.with(PulseAnimation(scale = 2000f))
                .duration(2000)
                .repeat(YoYo.INFINITE)
                .playOn(binding.watchVideoButton)

            binding.watchVideoButton.isEnabled = true
            userInteractionOn = true
        }
    }

    override fun doPostCreateInit() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        binding = ActivityDoorsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.closeButton.setOnClickListener(this)

        binding.chestImageView1.setOnClickListener(this)
        binding.chestImageView2.setOnClickListener(this)
        binding.chestImageView3.setOnClickListener(this)
        binding.chestImageView4.setOnClickListener(this)
        binding.chestImageView5.setOnClickListener(this)
        binding.chestImageView6.setOnClickListener(this)

        binding.watchVideoButton.setOnClickListener(this)

        // Shuffles the shared companion list in place, so the new order persists for later
        // instances.
        Collections.shuffle(GOLD_VALUES)

        // each chest gets a different value
        val usedRnds: ArrayList<Long> = arrayListOf()

        var rnd = GOLD_VALUES.random().toLong()
        while (usedRnds.contains(rnd)) {
            rnd = GOLD_VALUES.random().toLong()
        }
        usedRnds.add(rnd)

        binding.dailyBonusTextView1.text = "+" + Utils.formatNumber(rnd)

        rnd = GOLD_VALUES.random().toLong()
        while (usedRnds.contains(rnd)) {
            rnd = GOLD_VALUES.random().toLong()
        }
        usedRnds.add(rnd)

        binding.dailyBonusTextView2.text = "+" + Utils.formatNumber(rnd)

        rnd = GOLD_VALUES.random().toLong()
        while (usedRnds.contains(rnd)) {
            rnd = GOLD_VALUES.random().toLong()
        }
        usedRnds.add(rnd)

        binding.dailyBonusTextView3.text = "+" + Utils.formatNumber(rnd)

        rnd = GOLD_VALUES.random().toLong()
        while (usedRnds.contains(rnd)) {
            rnd = GOLD_VALUES.random().toLong()
        }
        usedRnds.add(rnd)

        binding.dailyBonusTextView4.text = "+" + Utils.formatNumber(rnd)

        rnd = GOLD_VALUES.random().toLong()
        while (usedRnds.contains(rnd)) {
            rnd = GOLD_VALUES.random().toLong()
        }
        usedRnds.add(rnd)

        binding.dailyBonusTextView5.text = "+" + Utils.formatNumber(rnd)

        rnd = GOLD_VALUES.random().toLong()
        while (usedRnds.contains(rnd)) {
            rnd = GOLD_VALUES.random().toLong()
        }
        usedRnds.add(rnd)

        binding.dailyBonusTextView6.text = "+" + Utils.formatNumber(rnd)

        WMAdManager.loadRewardedAd(this)

        // While the key is unused, the video button starts nearly invisible and unclickable;
        // doButtonDoor's fade-in reveals it.
        val alpha = if (canSelectKey) 0.00001f else 1f
        binding.watchVideoButton.alpha = alpha

        binding.watchVideoButton.isClickable = !canSelectKey

        // Shows the user's current gold total, which doGoldAnimation2 later animates toward.
        binding.userTotalGoldTextView.text = Utils.formatNumber(App.user.goldBars)

        AnalyticsWrapper.sendEvent("DailyBonus", "Open")
    }

    companion object {
        @JvmField
        val GOLD_VALUES = arrayListOf(5L, 10L, 15L, 20L, 25L, 30L, 35L, 40L, 45L, 50L)
    }

}
