/*
 * Presents a full-screen modal for picking one of four game modes and reports the choice to an
 * IPopUpDelegate. The window is configured in init, the layout is built in onCreate, and it fades
 * in on onStart. Every button routes to onClick, which either closes the dialog or maps the button
 * id to a MODE_ constant. Closing through cancel plays a fade-out and only really cancels once
 * that animation ends, while dismiss closes at once. When shown through showDialog from a
 * SuperActivity, the dialog registers there and unregisters on cancel or dismiss.
 */
package com.aldazo.quemquersermilionario.lib.popup

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.widget.TextView

import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.classes.SuperActivity
import com.aldazo.quemquersermilionario.lib.interfaces.IPopUpDelegate
import com.aldazo.quemquersermilionario.lib.interfaces.IPopUpView
import com.aldazo.quemquersermilionario.lib.utils.MediaUtils
import com.aldazo.quemquersermilionario.lib.utils.OptAnimationLoader
import com.aldazo.quemquersermilionario.millonario.lite.R

class GameModeDialog constructor(delegate: IPopUpDelegate?) : Dialog(delegate?.activityContext as Context?, R.style.modalDialogStyle),  View.OnClickListener, IPopUpView, SuperDialog {

    /**
     * Content frame of the window, set by buildLayout. It stays null until onCreate runs, so
     * onStart and cancel use safe calls on it.
     */
    internal var _rootView: View?

    private val _delegate: IPopUpDelegate?

    private var mModalInAnim: AnimationSet? = null
    private var mModalOutAnim: AnimationSet? = null

    /**
     * Held so that cancel and dismiss unregister from the same activity that showDialog registered
     * with. It is null when the dialog was not shown from a SuperActivity.
     */
    private var _superActivity: SuperActivity? = null


    override fun getLayoutId(): Int =
        R.layout.popup_game_mode

    override fun doOnRotationChanges(){
        buildLayout();
    }

    init {

        _rootView = null
        _delegate = delegate

        // Window features must be requested before any content is added, which is why this happens
        // here and setContentView waits until onCreate.
        getWindow()!!.requestFeature(Window.FEATURE_NO_TITLE)
        getWindow()!!.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // With both turned off, the back key and outside touches do not close the dialog, so
        // closing goes through the close button or through code.
        setCancelable(false)
        setCanceledOnTouchOutside(false)

        initAnimations(_delegate!!.activityContext as Context)
    }

    fun showDialog(currentActivity: Activity?) {
        super.show()
        // The is check already rejects null. Other activity types still show the dialog but are
        // not registered.
        if ((currentActivity != null)&&(currentActivity is SuperActivity)) {
            _superActivity = currentActivity as SuperActivity
            _superActivity!!.registerDialog(this)
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        buildLayout()
    }

    private fun buildLayout() {
        setContentView(layoutId)
        val window = window
        _rootView = window!!.decorView.findViewById(android.R.id.content)

        (_rootView!!.findViewById(com.aldazo.quemquersermilionario.lib.R.id.gamemModeTitleTextView) as TextView).setText(App.getLocalizedString(R.string.gameMode))
        (_rootView!!.findViewById(com.aldazo.quemquersermilionario.lib.R.id.gameModeNormalTextView) as TextView).setText(App.getLocalizedString(R.string.classic))
        (_rootView!!.findViewById(com.aldazo.quemquersermilionario.lib.R.id.gameModeMultiplayerTextView) as TextView).setText(App.getLocalizedString(R.string.multiplayer))
        (_rootView!!.findViewById(com.aldazo.quemquersermilionario.lib.R.id.gameModeTimeTrialTextView) as TextView).setText(App.getLocalizedString(R.string.timeTrial))
        (_rootView!!.findViewById(com.aldazo.quemquersermilionario.lib.R.id.gameModeCategoriesTextView) as TextView).setText(App.getLocalizedString(R.string.categories))


        (_rootView!!.findViewById<View>(com.aldazo.quemquersermilionario.lib.R.id.buttonClosePopup)).setContentDescription(App.getLocalizedString(R.string.close))
        (_rootView!!.findViewById<View>(com.aldazo.quemquersermilionario.lib.R.id.gameModeNormalImageButton)).setContentDescription(App.getLocalizedString(R.string.classic))
        (_rootView!!.findViewById<View>(com.aldazo.quemquersermilionario.lib.R.id.gameModeMultiplayerImageButton)).setContentDescription(App.getLocalizedString(R.string.multiplayer))
        (_rootView!!.findViewById<View>(com.aldazo.quemquersermilionario.lib.R.id.gameModeTimeTrialImageButton)).setContentDescription(App.getLocalizedString(R.string.timeTrial))
        (_rootView!!.findViewById<View>(com.aldazo.quemquersermilionario.lib.R.id.gameModeCategoriesImageButton)).setContentDescription(App.getLocalizedString(R.string.categories))


        _rootView!!.findViewById<View>(com.aldazo.quemquersermilionario.lib.R.id.buttonClosePopup).setOnClickListener(this);
         _rootView!!.findViewById<View>(com.aldazo.quemquersermilionario.lib.R.id.gameModeNormalImageButton).setOnClickListener(this);
         _rootView!!.findViewById<View>(com.aldazo.quemquersermilionario.lib.R.id.gameModeMultiplayerImageButton).setOnClickListener(this);
         _rootView!!.findViewById<View>(com.aldazo.quemquersermilionario.lib.R.id.gameModeTimeTrialImageButton).setOnClickListener(this);
         _rootView!!.findViewById<View>(com.aldazo.quemquersermilionario.lib.R.id.gameModeCategoriesImageButton).setOnClickListener(this);

    }

    public override fun onStart() {
        super.onStart()
        // Runs on each start, so the fade-in plays every time the dialog is shown.
        _rootView?.startAnimation(mModalInAnim);
    }

    /**
     * The animated flag is ignored; this path always closes immediately without the fade-out.
     */
    override fun dismiss(animated: Boolean) {
        dismiss()
    }

    public override fun onClick(v: View) {
        var buttonClicked = v.getId();

        if (buttonClicked == com.aldazo.quemquersermilionario.lib.R.id.buttonClosePopup)  {
            doButtonClose();
        } else {
            // Defaults to MODE_NORMAL, so an unexpected id still reports the classic mode.
            // Example: the time-trial button sets gameMode to 2, and the delegate gets
            // onOptionChoosen(2, "gameMode"). This branch does not close the dialog.
            var gameMode = MODE_NORMAL;

            if (buttonClicked == com.aldazo.quemquersermilionario.lib.R.id.gameModeNormalImageButton) gameMode = MODE_NORMAL
            else if (buttonClicked == com.aldazo.quemquersermilionario.lib.R.id.gameModeMultiplayerImageButton) gameMode = MODE_MULTIPLAYER
            else if (buttonClicked == com.aldazo.quemquersermilionario.lib.R.id.gameModeTimeTrialImageButton) gameMode = MODE_TIME_TRIAL
            else if (buttonClicked == com.aldazo.quemquersermilionario.lib.R.id.gameModeCategoriesImageButton) gameMode = MODE_CATEGORIES

            // With no delegate, the tap plays no click sound and is ignored.
            if (_delegate != null) {
                MediaUtils.playClick();
                _delegate.onOptionChoosen(gameMode, POPUP_GAME_MODE);
            }
        }
    }


    private fun initAnimations(context: Context) {
        mModalInAnim = OptAnimationLoader.loadAnimation(context, R.anim.dialog_modal_fade_in) as AnimationSet
        mModalOutAnim = OptAnimationLoader.loadAnimation(context, R.anim.dialog_modal_fade_out) as AnimationSet

        mModalOutAnim!!.setAnimationListener(object : Animation.AnimationListener {

            override fun onAnimationStart(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {

                if (_rootView != null) {
                    // The cancel is posted to the view's queue, so it runs after the animation
                    // callback has returned.
                    _rootView!!.post(object : Runnable {
                        override fun run() {
                            try {
                                super@GameModeDialog.cancel()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        }
                    })
                }
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
    }

    private fun doButtonClose() {
        MediaUtils.playClick();

        // The delegate is told about the close before the fade-out starts.
        if (_delegate != null)
            _delegate.onPopUpClose();

        cancel();
    }

    public override fun cancel() {
        // Only starts the fade-out and unregisters at once. The window is cancelled later, by the
        // fade-out's end listener.
        _rootView?.startAnimation(mModalOutAnim);
        _superActivity?.unRegisterDialog(this);
    }

    public override fun dismiss(){
        // Unlike cancel, this closes at once without the fade-out.
        super.dismiss();
        _superActivity?.unRegisterDialog(this);
    }

    companion object {
        /**
         * Mode ids sent to the delegate, paired with POPUP_GAME_MODE as the key naming the source
         * popup.
         */
        public val MODE_NORMAL = 0;
        public val MODE_MULTIPLAYER = 1;
        public val MODE_TIME_TRIAL = 2;
        public val MODE_CATEGORIES = 3;

        public val POPUP_GAME_MODE = "gameMode"
    }


}
