/*
 * Shows a modal that searches for a random multiplayer opponent, animates the opponent's avatar
 * and hands the joined game to GameManager. showDialog opens it, onCreate fills the localized
 * texts and onStart fades it in, asks ParseManager to join a game and starts the avatar
 * transition. ParseManager answers in onJoinedGame, which picks the avatar's final image. The
 * avatar view answers in onFinalAvatar, which shows the name and, two seconds later, passes the
 * duel on. The delegate and the duel stay held until cancel clears them, and the end of the
 * fade-out performs the real Dialog cancel.
 */
package com.aldazo.quemquersermilionario.lib.popup

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.widget.TextView
import com.aldazo.quemquersermilionario.lib.api.ParseManager
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.classes.SuperActivity
import com.aldazo.quemquersermilionario.lib.interfaces.IPopUpDelegate
import com.aldazo.quemquersermilionario.lib.interfaces.IPopUpView
import com.aldazo.quemquersermilionario.lib.objetos.multiplayer.Game
import com.aldazo.quemquersermilionario.lib.utils.GameManager
import com.aldazo.quemquersermilionario.lib.utils.MediaUtils
import com.aldazo.quemquersermilionario.lib.utils.OptAnimationLoader
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.lib.utils.Utils
import com.aldazo.quemquersermilionario.lib.views.extended.AvatarImageView
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.aldazo.quemquersermilionario.lib.R as LibR

/**
 * Acts as its own click listener, join callback and avatar listener, so every callback reads and
 * writes the same fields below.
 */
class RandomOpponentDialog(delegate: IPopUpDelegate?) : Dialog(delegate?.activityContext, R.style.modalDialogStyle), View.OnClickListener, ParseManager.OnJoinedGame, IPopUpView, SuperDialog, AvatarImageView.AvatarViewListener {

    /**
     * Set in onCreate. Most methods dereference it with !!, so they rely on onCreate having run.
     */
    internal var _rootView: View? = null
    /**
     * Cancel sets this to null, so the close button and finishGetDuel do nothing once the dialog
     * is closing.
     */
    private var _delegate: IPopUpDelegate? = delegate
    private var mModalInAnim: AnimationSet? = null
    private var mModalOutAnim: AnimationSet? = null
    /**
     * Set only when showDialog receives a SuperActivity. It is used to unregister on dismiss and
     * cancel.
     */
    private var _superActivity: SuperActivity? = null
    /**
     * Holds the game from onJoinedGame. It is kept across the 200 ms retries and cleared on
     * hand-off or cancel.
     */
    private var _duel: Game? = null

    init {
        window!!.requestFeature(Window.FEATURE_NO_TITLE)
        window!!.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // The back key and outside taps cannot close the dialog. That leaves the close button and
        // the error popup's OK as the only exits.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        // Both animations are loaded once here, so onStart and cancel reuse the same instances.
        initAnimations(_delegate!!.activityContext!!)
    }

    override fun getLayoutId(): Int {
        return R.layout.popup_random_opponent
    }

    override fun onClick(view: View) {
        when (view.id) {
            // Acts only while the delegate is set, so taps after cancel are ignored.
            LibR.id.closeImageButton -> if (_delegate != null) {
                _rootView!!.findViewById<AvatarImageView>(LibR.id.avatarImageView).stopAnimation()
                MediaUtils.playClick()
                _delegate?.onPopUpClose()
                // Goes through the overridden cancel, which fades out before the real Dialog
                // cancel.
                this.cancel()
            }
        }
    }

    /**
     * The animated flag is ignored. Both overloads take the same path.
     */
    override fun dismiss(animated: Boolean) {
        this.dismiss()
    }

    override fun dismiss() {
        super.dismiss()
        // This is also reached when the Dialog's own cancel dismisses, so unregistering can happen
        // after cancel already did it.
        _superActivity?.unRegisterDialog(this)
    }

    override fun doOnRotationChanges() {}

    fun showDialog(activity: Activity?) {
        // show runs onCreate and onStart first, so the game search starts before the dialog is
        // registered with the activity.
        super.show()
        if (activity != null && activity is SuperActivity) {
            _superActivity = activity
            _superActivity!!.registerDialog(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)
        // The content frame is the root for every later view lookup.
        _rootView = window!!.decorView.findViewById<View>(android.R.id.content)
        (_rootView!!.findViewById<View>(LibR.id.gamemModeTitleTextView) as TextView).text = App.getLocalizedString(R.string.opponent)
        (_rootView!!.findViewById<View>(LibR.id.txt_random_opponent) as TextView).text = App.getLocalizedString(R.string.searchingRandomPlayer)
        _rootView!!.findViewById<View>(LibR.id.closeImageButton).contentDescription = App.getLocalizedString(R.string.close)
        _rootView!!.findViewById<View>(LibR.id.closeImageButton).setOnClickListener(this)
        // INVISIBLE keeps the name's layout space until onFinalAvatar reveals it.
        _rootView!!.findViewById<View>(LibR.id.txt_random_opponent_name).visibility = View.INVISIBLE
    }

    private fun initAnimations(context: Context) {
        mModalInAnim = OptAnimationLoader.loadAnimation(context, R.anim.dialog_modal_fade_in) as AnimationSet
        mModalOutAnim = OptAnimationLoader.loadAnimation(context, R.anim.dialog_modal_fade_out) as AnimationSet
        mModalOutAnim!!.setAnimationListener(object: Animation.AnimationListener {
            override fun onAnimationStart(anim: Animation) {}

            override fun onAnimationRepeat(anim: Animation) {

            }

            override fun onAnimationEnd(anim: Animation) {
                // Posting defers the close until this animation callback returns.
                _rootView?.post(Runnable {
                    try {
                        // Calls Dialog's cancel through super. The override would only restart the
                        // fade-out.
                        super@RandomOpponentDialog.cancel()
                    } catch (e2: Exception) {
                        e2.printStackTrace()
                    }
                })
            }
        })
    }

    private fun finalViewSetup() {
        // Passing this routes the result to onJoinedGame.
        ParseManager.joinNewGameWithPlayer(PreferencesManager.getUserId(), this)
        // Passing this routes the end of the transition to onFinalAvatar.
        _rootView!!.findViewById<AvatarImageView>(LibR.id.avatarImageView).startTransition(this)
    }

    private fun stopAnimating() {
        try {
            _rootView!!.clearAnimation()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onFinalAvatar() {
        Log.e("RO", "onFinalAvatar")
        val name = _rootView!!.findViewById<View>(LibR.id.txt_random_opponent_name) as TextView
        name.visibility = View.VISIBLE
        // Shows an empty name when the game has no opponent, which matches the "?" avatar.
        name.text = if (_duel!!.opponent != null) _duel!!.opponent!!.name else ""
        // Leaves the name on screen for two seconds before handing off.
        Handler().postDelayed(Runnable {
            finishGetDuel()
        }, 2000)
    }

    override fun onStart() {
        super.onStart()
        if (_rootView != null) {
            _rootView!!.startAnimation(mModalInAnim)
            // Runs every time onStart finds a root view, and each run joins a new game.
            finalViewSetup()
        }
    }

    override fun onJoinedGame(game: Game?) {
        Log.e("RO", "onJoinedGame: " + if (game == null) "NULL" else "NOT NULL")
        if (game != null) {
            _duel = game
            // With no opponent the avatar ends on a "?".
            if (_duel!!.opponent == null) {
                Log.e("RO", "onJoinedGame: ?")
                _rootView!!.findViewById<AvatarImageView>(LibR.id.avatarImageView).setLastDrawable("?")
            } else if (Utils.isEmpty(_duel!!.opponent!!.photo)
                    || _duel!!.opponent!!.photo.startsWith("http")
                    || _duel!!.opponent!!.photo.startsWith("https")
                    || App.getMyDrawable(_duel!!.opponent!!.photo) <= 0) {
                // Initials are used when the photo is empty, is a web address, or gives no
                // positive drawable id.
                Log.e("RO", "onJoinedGame: Letters")
                // Trailing empty pieces are dropped. For example, "Ana Maria Silva" gives "AS" and
                // "Ana " gives "A".
                val names = _duel!!.opponent!!.name.split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()
                var letters = names[0].substring(0, 1)
                if (names.size > 1) {
                    letters += names[names.size - 1].substring(0, 1)
                }
                _rootView!!.findViewById<AvatarImageView>(LibR.id.avatarImageView).setLastDrawable(letters)
            } else {
                Log.e("RO", "onJoinedGame: Avatar")
                // Otherwise the photo names a local drawable resource, which becomes the final
                // image.
                _rootView!!.findViewById<AvatarImageView>(LibR.id.avatarImageView).setLastDrawable(App.myResources.getDrawable(App.getMyDrawable(_duel!!.opponent!!.photo)))
            }
        } else {
            // A null game stops the avatar and shows an error popup. Its OK button closes both the
            // popup and this dialog.
            _rootView!!.findViewById<AvatarImageView>(LibR.id.avatarImageView).stopAnimation()
            if (_delegate != null && _delegate!!.activityContext != null) {
                PopUp.show(_delegate!!.activityContext, 1)
                PopUp.setMessage(App.getLocalizedString(R.string.generalError))
                PopUp.setButtonTextAndListener(App.getMyString(R.string.ok), {
                    PopUp.hide(false)
                    stopAnimating()
                    _delegate?.onPopUpClose()
                    this.cancel()
                }, 1)
            }
        }
    }

    private fun finishGetDuel() {
        Log.e("RO", "finishGetDuel: in")
        if (_duel != null) {
            Log.e("RO", "finishGetDuel: has duel")
            if (_delegate != null) {
                Log.e("RO", "finishGetDuel: has delegate")
                // The second argument is true when this player is not player 1.
                if (GameManager.setGame(_duel!!, !_duel!!.amPlayer1())) {
                    Log.e("RO", "finishGetDuel: setting game")
                    val size = Point()
                    _delegate!!.activityContext!!.windowManager.defaultDisplay.getSize(size)
                    // The progress view is sized from the status bar height and the display
                    // height.
                    PopUp.buildProgressView(_delegate!!.activityContext!!, _delegate!!.activityContext!!.window, Utils.getStatusBarHeight(_delegate!!.activityContext!!), size.y)
                    // Retry until the game manager has the game ready; the duel must be kept for the retry
                    Handler().postDelayed(Runnable {
                        finishGetDuel()
                    }, 200)
                    return
                } else {
                    Log.e("RO", "finishGetDuel: got game")
                    // When setGame returns false, this removes the progress view and reports
                    // choice -1 with this popup's key to the delegate.
                    PopUp.removeProgressView(_delegate!!.activityContext!!.window)
                    _delegate!!.onOptionChoosen(-1, POPUP_RANDOM_OPPONENT)
                    this.cancel()
                }
            }
            // Reached only when no retry was scheduled. It also clears a duel left when the
            // delegate was already null.
            _duel = null
        }
    }

    override fun cancel() {
        // Clears all state first, then starts the fade-out whose end runs the real cancel.
        stopAnimating()
        _duel = null
        _delegate = null
        App.popUpShowing = false
        _rootView!!.findViewById<AvatarImageView>(LibR.id.avatarImageView).stopAnimation()
        _rootView?.startAnimation(mModalOutAnim)
        _superActivity?.unRegisterDialog(this)
    }

    companion object {

        /**
         * The key sent with onOptionChoosen so the delegate can tell which popup made the choice.
         * It can be read publicly but set only here.
         */
        var POPUP_RANDOM_OPPONENT = "randomOpponent"
            private set
    }
}
