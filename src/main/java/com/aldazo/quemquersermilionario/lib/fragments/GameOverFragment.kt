/*
 * Shows the game-over summary screen: a score-dependent Lottie animation, time-trial totals,
 * navigation buttons and a button that offers either an extra lifeline for watching an ad or a
 * prompt to remove ads. After layout, the activity calls animateFinalScreen, which plays the intro
 * part once; onAnimationEnd or onAnimationCancel then switches to a slow endless loop over the
 * last frames, and onResume restarts that loop. The bonus button flips between its two faces while
 * the fragment is resumed, through a chain of flip animations. The ad and reward callbacks share
 * `_didWatchVideo`, which decides whether the button still accepts clicks and how it is labelled.
 */
package com.aldazo.quemquersermilionario.lib.fragments

import android.animation.Animator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.TextView

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieComposition
import com.aldazo.quemquersermilionario.lib.FinalScreenActivity
import com.aldazo.quemquersermilionario.lib.R
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.popup.LoadingDialog
import com.aldazo.quemquersermilionario.lib.popup.PopUp
import com.aldazo.quemquersermilionario.lib.popup.RemoveAdsDialog
import com.aldazo.quemquersermilionario.lib.utils.Constants
import com.aldazo.quemquersermilionario.lib.utils.GameManager
import com.aldazo.quemquersermilionario.lib.utils.LifelineManager
import com.aldazo.quemquersermilionario.lib.utils.MediaUtils
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.lib.utils.Stats
import com.aldazo.quemquersermilionario.lib.utils.TestConnection
import com.aldazo.quemquersermilionario.lib.utils.Utils
import com.aldazo.quemquersermilionario.lib.views.animation.FlipVerticalAnimation
import com.aldazo.quemquersermilionario.millonario.lite.R as LiteR
import com.synotor.wmads.WMAdManager
import com.synotor.wmads.interfaces.IWMFullScreenAdDelegate
import com.synotor.wmads.interfaces.IWMRewardVideoDelegate
import com.synotor.wmads.networks.WMSuperAd
import com.synotor.wmanalytics.WMAnalyticsManager

class GameOverFragment : SuperFragment(), Animator.AnimatorListener, View.OnClickListener,
	LoadingDialog.LoadingDialogDelegate, FlipVerticalAnimation.FlipAnimationDelegate, IWMFullScreenAdDelegate,
	IWMRewardVideoDelegate
{
	// Set by initViews and cleared only when the layout is inflated again, so listeners are bound
	// once per inflated view tree.
	private var _didInitView = false
	// Set as soon as an ad is shown (cleared again by onVideoError); once true, the lifeline face
	// shows its second icon and text and stops accepting clicks.
	private var _didWatchVideo = false
	// True while the flip chain is running; onAnimationEnd of each flip checks it to decide
	// whether to start the next one.
	internal var _isAnimating = false
	// Tells onResume to resume the loop rather than leave the intro frames showing.
	private var firstAnimationCompleted = false

	// Makes doFirstTimeInit run once per fragment instance, even when the layout is inflated
	// again.
	private var _firstTime = true
	// Which face the bonus button currently shows: true for the extra lifeline, false for the
	// remove-ads offer.
	private var _isExtraLifeline = true

	// Handle of the looping tick sound; -1 means no loop is playing.
	internal var loopSound = -1

	override fun getNameTag() : String
	{
		return "GameOverFragment"
	}

	protected override fun getLayoutId(): Int =
		LiteR.layout.fragment_game_over

	override val activityContext: Activity get() {
		return activity!!
	}

	// Lottie does not expose the loaded composition, so it is read through reflection
	val composition: LottieComposition?
		get()
		{
			try {
				val animationView = findViewById(R.id.finalScreenAnimationView) as? LottieAnimationView
				val field = animationView?.javaClass?.getDeclaredField("composition")
				field?.isAccessible = true
				val composition = field?.get(animationView) as LottieComposition
				return composition
			} catch (e: Exception) {
				return null
			}
		}

	private fun startExtraNoAdsAnimation()
	{
		if (_isAnimating)
			return

		stopExtraNoAdsAnimation()

		_isAnimating = true
		doAnimation(findViewById(R.id.ll_ExtraLifelineVideo))
	}

	// Called halfway through each flip, while the view is edge-on, so the swap of face is not
	// visible.
	override fun onHalfAnimationCompleted(view: View)
	{
		_isExtraLifeline = !_isExtraLifeline
		setRotationButtonState()
	}

	// The remove-ads face is used only for non-premium users; premium users always get the
	// lifeline face.
	private fun setRotationButtonState()
	{
		if (!PreferencesManager.isPremium() && !_isExtraLifeline)
		{
			findViewById(R.id.ll_ExtraLifelineVideo)!!.setBackgroundResource(FinalScreenActivity.getNoAdsBackground())
			(findViewById(R.id.icn_video) as ImageView).setImageResource(FinalScreenActivity.getNoAdsIcon())
			(findViewById(R.id.btn_bonus) as TextView)
					.setText(App.getLocalizedString(FinalScreenActivity.getNoAdsString()))
			findViewById(R.id.ll_ExtraLifelineVideo)!!.setOnClickListener(this)
		}
		else
		{
			findViewById(R.id.ll_ExtraLifelineVideo)!!.setBackgroundResource(FinalScreenActivity.getExtraLifelineBackground())
			(findViewById(R.id.icn_video) as ImageView).setImageResource(if (_didWatchVideo) FinalScreenActivity.getExtraLifelineIcon2() else FinalScreenActivity.extraLifelineIcon)
			(findViewById(R.id.btn_bonus) as TextView).setText(App.getLocalizedString(if (_didWatchVideo) FinalScreenActivity.getExtraLifelineString2() else FinalScreenActivity.extraLifelineString))
			// Clearing the listener after a video stops a second reward for the same game.
			findViewById(R.id.ll_ExtraLifelineVideo)!!.setOnClickListener(if (_didWatchVideo) null else this)
		}
	}

	// Each flip waits 2000 ms, then runs for 500 ms, and its end starts the next one, so the face
	// changes about every 2.5 s until _isAnimating is cleared.
	private fun doAnimation(view: View?)
	{
		// Premium users never see the no-ads face, so the button is fixed on the lifeline face and
		// no chain starts.
		if (PreferencesManager.isPremium())
		{
			_isExtraLifeline = true
			setRotationButtonState()
			_isAnimating = false
			return
		}

		val flipAnimation = FlipVerticalAnimation(view)
		flipAnimation.setDelegate(this)
		flipAnimation.duration = 500
		flipAnimation.startOffset = 2000

		flipAnimation.setAnimationListener(object : Animation.AnimationListener {
			override fun onAnimationStart(animation: Animation) {

			}

			override fun onAnimationEnd(animation: Animation) {
				if (_isAnimating)
					doAnimation(view)
			}

			override fun onAnimationRepeat(animation: Animation) {

			}

		})

		findViewById(R.id.ll_ExtraLifelineVideo)!!.startAnimation(flipAnimation)
	}

	private fun stopExtraNoAdsAnimation()
	{
		// Clearing the flag before clearAnimation keeps the pending onAnimationEnd from chaining
		// another flip.
		if (!_isAnimating )
			return

		_isAnimating = false
		findViewById(R.id.ll_ExtraLifelineVideo)!!.clearAnimation()
	}

	public override fun onResume()
	{
		super.onResume()

		startExtraNoAdsAnimation()

		// After the intro has played or been cancelled, coming back resumes the loop instead of
		// the one-shot part.
		if (firstAnimationCompleted)
			loopAnimation()
	}

	public override fun onPause()
	{
		super.onPause()

		stopExtraNoAdsAnimation()
	}

	override fun onActivityCreated(savedInstanceState: Bundle?)
	{
		super.onActivityCreated(savedInstanceState)

		initViews()
	}

	public override fun onBackPressed()
	{
		if (activity != null)
			doButtonBack()
	}

	// A non-empty container means the layout is being rebuilt (for example on rotation), so the
	// new views need their listeners and texts bound again; on the first inflation only the reward
	// video zone is checked, since onActivityCreated runs initViews.
	protected override fun onCreateViewForOrientation(inflater: LayoutInflater?, container: ViewGroup?): View? {
		if (inflater == null || container == null)
			return null

		val wasEmpty = container.childCount == 0
		container.removeAllViews()

		val view = inflater.inflate(layoutId, container, true)

		if (!wasEmpty)
		{
			_didInitView = false
			initViews()
		}
		else
			WMAdManager.checkRewardVideoForZone(WMSuperAd.WMAdsLocation.VideoDefault)

		val iconView = view.findViewById<View>(R.id.icn_video)
		val vto = iconView.viewTreeObserver
		// Once the icon has a measured width, its current size is copied into its layout params
		// and the listener removes itself, so the icon keeps that size when its image is swapped
		// later.
		vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
			@SuppressLint("WrongViewCast")
			override fun onGlobalLayout() {
				if (findViewById(R.id.icn_video) != null && findViewById(R.id.icn_video)!!.width > 0) {
					findViewById(R.id.icn_video)!!.viewTreeObserver.removeOnGlobalLayoutListener(this)

					findViewById(R.id.icn_video)!!.layoutParams.width = findViewById(R.id.icn_video)!!.width
					findViewById(R.id.icn_video)!!.layoutParams.height = findViewById(R.id.icn_video)!!.height
					findViewById(R.id.icn_video)!!.setLayoutParams(findViewById(R.id.icn_video)!!.layoutParams)
				}
			}
		})

		// The animation file follows the level reached; for example level 7 loads
		// superquiz_patamares_7.json.
		val score = GameManager.getLevelForScore(GameManager.currentScore.toInt())
		val animationView = view.findViewById<View>(R.id.finalScreenAnimationView) as LottieAnimationView?
		animationView?.setAnimation("superquiz_patamares_$score.json")

		animationView?.loop(false)
		animationView?.setSpeed(1.0f)
		animationView?.setMinFrame(0)

		return view
	}

	override fun onClick(v: View?)
	{
		if (v == null )
			return

		val viewId = v.id

		// The back, play, review and bonus views all share this fragment as click listener.
		if (viewId == R.id.backImageButton)
		{
			(activity as FinalScreenActivity).doButtonExit()
		}
		else if (viewId == R.id.playButton)
		{
			doButtonNewGame()
		}
		else if (viewId == R.id.reviewGameButton)
		{
			(activity as FinalScreenActivity).goToNextScreen()
		}
		else if (viewId == R.id.ll_ExtraLifelineVideo)
		{
			doButtonWatchVideo()
		}
	}

	private fun initViews()
	{
		if (_didInitView)
			return

		_didInitView = true

		if (_firstTime)
		{
			_firstTime = false
			doFirstTimeInit()
		}

		val animation = findViewById(R.id.backgroundAnimationView) as? LottieAnimationView
		animation?.setSpeed(0.3f)

		findViewById(R.id.backImageButton)!!.setOnClickListener(this)
		findViewById(R.id.playButton)!!.setOnClickListener(this)
		findViewById(R.id.reviewGameButton)!!.setOnClickListener(this)
		findViewById(R.id.ll_ExtraLifelineVideo)!!.setOnClickListener(this)

		// The time-trial total is shown only in time-trial games.
		findViewById(R.id.timeTrialContainerLayout)!!.setVisibility(if (GameManager.isTimeTrial) View.VISIBLE else View.GONE)
		(findViewById(R.id.txt_tempoTotal) as TextView).setText(Utils.buildTimeString(-1, GameManager.currentTime))

		findViewById(R.id.btn_bonus)!!.isClickable = false

		(findViewById(R.id.titleTextView) as TextView).setText(App.getLocalizedString(LiteR.string.summary))
		(findViewById(R.id.playButton) as TextView).setText(App.getLocalizedString(LiteR.string.play))
		(findViewById(R.id.reviewGameButton) as TextView).setText(App.getLocalizedString(LiteR.string.viewGame))

		findViewById(R.id.backImageButton)!!.setContentDescription(App.getLocalizedString(LiteR.string.back))

		setVideoState()
	}

	private fun doFirstTimeInit()
	{
		// Sends one event per game over, labelled by whether the user is premium, online or
		// offline.
		WMAnalyticsManager.sendEvent(if (PreferencesManager.isPremium()) "Premium" else if (TestConnection.test()) "HasNet" else "NoNet", "-", "-")

		val prevLevel = Stats.previousLevel
		val currentLevel = Stats.getCurrentLevel()

		// A level-up dialog takes the place of the achievements check; only one of them runs here.
		if (prevLevel < currentLevel)
			(activity as FinalScreenActivity).showLevelDialog(currentLevel)
		else
			(activity as FinalScreenActivity).checkAchievements()
	}

	// Returns the frame where the one-shot part stops and the loop begins, 24 frames before the
	// end; an end frame of 180 gives 156.
	@SuppressLint("RestrictedApi")
	private fun firstAnimationDuration() : Int {
		return (composition!!.endFrame - _animationFrameDuration).toInt()
	}

	// The composition loads asynchronously, so this retries every 100 ms until it exists, then
	// plays from frame 0 to the split frame with this fragment listening for start and end.
	fun animateFinalScreen() {
		val animationView = findViewById(R.id.finalScreenAnimationView) as? LottieAnimationView

		animationView?.let {
			it.setMinFrame(0)
			// the composition loads asynchronously, so retry until it is available
			if (composition == null) {
				it.postDelayed({
					animateFinalScreen()
				}, 100)
				return
			}
			it.setMaxFrame(firstAnimationDuration())
			it.addAnimatorListener(this)
			it.playAnimation()
		}
	}

	// Plays the tail of the animation from the split frame to the end at half speed, without end.
	@SuppressLint("RestrictedApi")
	private fun loopAnimation()
	{
		val animationView = findViewById(R.id.finalScreenAnimationView) as? LottieAnimationView
		animationView?.cancelAnimation()
		animationView?.setSpeed(0.5f)
		animationView?.loop(true)
		Log.e("Frames", "I-F: " + firstAnimationDuration() + " -> "+composition!!.endFrame)
		animationView?.setMinAndMaxFrame(firstAnimationDuration(), composition!!.endFrame.toInt())
		// Removing the listener keeps the loop from firing the start and end sounds again.
		animationView?.removeAnimatorListener(this)
		animationView?.post {
			animationView.playAnimation()
		}
	}

	// Resets game state before leaving, so the next screen starts clean.
	fun doButtonBack()
	{
		GameManager.resetGame()
		(activity as FinalScreenActivity).doButtonExit()
	}

	fun doButtonNewGame()
	{
		activity!!.sendBroadcast(Intent("killGlobal"))

		(activity as FinalScreenActivity).doButtonNewGame(true)
	}

	// Checks run in order: no-ads face opens the remove-ads dialog; no connection shows an error;
	// an available reward video is shown; otherwise a full-screen ad is loaded and polled for.
	private fun doButtonWatchVideo() {
		if (!_isExtraLifeline) {
			RemoveAdsDialog(activity as Activity, null).showDialog(activity as Activity?)
		} else if (!TestConnection.test()) {
			PopUp.show(activity as Activity?, 1)
			PopUp.setMessage(App.getLocalizedString(LiteR.string.errorNoInternet))
			PopUp.setButtonTextAndListener(App.getLocalizedString(LiteR.string.ok), {
				PopUp.hide()
			}, 1)
		}
		else if (!Constants.FORCE_5S_AD_CHECKBOX && WMAdManager.checkRewardVideoForZone(WMSuperAd.WMAdsLocation.VideoDefault)) {
			_didWatchVideo = true
			WMAnalyticsManager.sendEvent("WatchVideoForLifelines", "Game Over", "-")
			WMAdManager.showRewardVideoWithDelegate(this, WMSuperAd.WMAdsLocation.VideoDefault)
		} else {
			// Premium is turned off in the ad manager so the full-screen ad can load;
			// checkAdLoaded sets it back to the stored value.
			WMAdManager.setPremium(false)
			WMAdManager.loadFullScreenAds(activityContext, WMSuperAd.WMAdsLocation.FullScreenHome)

			val loading = LoadingDialog(this)
			loading.showDialog(activityContext)
			checkAdLoaded(System.currentTimeMillis(), loading)
		}
	}

	// polls every 500ms for up to 5 seconds until a full screen ad is loaded
	private fun checkAdLoaded(since: Long, loading: LoadingDialog) {
		try {
			val adLoaded: Boolean = WMAdManager.isAdLoaded(WMSuperAd.WMAdsLocation.FullScreenHome)
			val timeOK: Boolean = since + 5000 >= System.currentTimeMillis()
			if (!adLoaded && timeOK) {
				Handler().postDelayed(Runnable { checkAdLoaded(since, loading) }, 500)
				return
			}

			loading.hide(false)

			if (WMAdManager.showFullScreenAdsWithDelegate(this, WMSuperAd.WMAdsLocation.FullScreenHome)) {
				_didWatchVideo = true
				WMAdManager.setPremium(PreferencesManager.isPremium())
				WMAnalyticsManager.sendEvent("WatchVideoForLifelines", "Game Over", "-")
			} else {
				WMAdManager.setPremium(PreferencesManager.isPremium())
				PopUp.show(activityContext, 1)
				PopUp.setMessage(App.getMyString(LiteR.string.videoNotAvailable))
				PopUp.setButtonTextAndListener("OK", {
					PopUp.hide()
				}, 1)
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	// Only a completed reward adds a lifeline, but music and the button state come back either
	// way.
	override fun rewardVideoGiveReward(isRewarded : Boolean) {
		if (isRewarded)
			LifelineManager.addExtraLifelines(1)
		App.Music()!!.startGameMusic()
		setVideoState()
	}

	override fun onWillDisplayRewardVideo() {
		App.Music()!!.realGameMusicPause()
	}

	override fun onWillStartRewardVideo() {
		App.Music()!!.realGameMusicPause()
	}

	// Clearing the flag lets the user try the button again.
	override fun onVideoError() {
		_didWatchVideo = false
		try {
			PopUp.show(activity as Activity?, 1)
			PopUp.setMessage(App.getMyString(LiteR.string.videoNotAvailable))
			PopUp.setButtonTextAndListener("OK", {
				PopUp.hide()
			}, 1)
		} catch(e : Exception) {}
	}

	// Closing a full-screen ad always grants one lifeline, because that path has no reward flag.
	override fun adDidHide() {
		LifelineManager.addExtraLifelines(1)
		App.Music()!!.startGameMusic()
		setVideoState()
	}

	override fun videoDidHide() {}

	override fun adDidShow() {
		App.Music()!!.realGameMusicPause()
	}

	override fun onLoadingClose() {}

	// Before a video the button asks the user to watch one; afterwards it shows the face that
	// matches _isExtraLifeline and the watched state.
	private fun setVideoState()
	{
		if (_didWatchVideo)
		{
			try {
				setRotationButtonState()
			} catch(e : Exception) {e.printStackTrace()}
		}
		else
			(findViewById(R.id.btn_bonus) as TextView).setText(App.getLocalizedString(LiteR.string.watchAVideoToWinLifeline))
	}

	// Starts the looping tick sound that onAnimationEnd or onAnimationCancel stops.
	override fun onAnimationStart(animation: Animator)
	{
		loopSound = MediaUtils.play(MediaUtils.SOUND_TYPE.SoundTypeTick, -1)

		val level = GameManager.getLevelForScore(GameManager.currentScore.toInt())

		// Only on level 15 the winner sound replaces the tick close to the split frame: a split
		// frame of 156 gives 156 / 25 = 6 (integer division), then 6000 - 100 = 5900 ms.
		if (level == 15)
		{
			// last level
			val duration2 = firstAnimationDuration()
			var timeUntil75 = duration2.toLong() / 25
			timeUntil75 *= 1000
			timeUntil75 -= 100 // play the sound about 100ms before the first animation part ends

			(findViewById(R.id.finalScreenAnimationView) as? LottieAnimationView)?.postDelayed({
				if (loopSound != -1) {
					MediaUtils.stopLoop(loopSound)
					loopSound = -1
				}
				App.Music()!!.playSoundEffect(LiteR.raw.som_vencedor)
			}, timeUntil75)
		}
	}

	override fun onAnimationRepeat(animation: Animator) { }

	// Levels 6 to 14 get the good-score sound and 5 or lower the bad one; level 15 already had its
	// winner sound in onAnimationStart.
	override fun onAnimationEnd(animation: Animator) {
		if (loopSound != -1) {
			MediaUtils.stopLoop(loopSound)
			loopSound = -1
		}

		val level = GameManager.getLevelForScore(GameManager.currentScore.toInt())

		if (level in 6..14)
			App.Music()!!.playSoundEffect(LiteR.raw.sound_finished_good_score)
		else if (level <= 5)
			App.Music()!!.playSoundEffect(LiteR.raw.sound_finished_bad_score)

		firstAnimationCompleted = true
		loopAnimation()
	}

	// Marking the intro as done lets onResume go to the loop after an interruption.
	override fun onAnimationCancel(animation: Animator) {
		firstAnimationCompleted = true
		if (loopSound != -1) {
			MediaUtils.stopLoop(loopSound)
			loopSound = -1
		}
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

	companion object {
		/**
		 * Number of frames before the end where the loop section begins.
		 */
		private const val _animationFrameDuration = 24
	}

}
