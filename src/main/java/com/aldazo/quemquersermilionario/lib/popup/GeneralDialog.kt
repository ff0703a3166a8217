/*
 * A base modal dialog that fills its window, plays an opening animation on start and a fade-out on
 * cancel, and reports close or option choices to an optional delegate. Subclasses supply the
 * layout through buildLayout, which runs in onCreate before the root view and close button are
 * wired. A click either closes the dialog or, when the view's tag is an Int, passes that Int on as
 * an option, and both routes then call cancel. cancel only starts the fade-out; the real Dialog
 * cancel runs after that animation ends. showDialog registers the dialog with a SuperActivity
 * host, and cancel or dismiss unregisters it.
 */
package com.aldazo.quemquersermilionario.lib.popup

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.Animation
import android.view.animation.AnimationSet
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.classes.SuperActivity
import com.aldazo.quemquersermilionario.lib.utils.MediaUtils
import com.aldazo.quemquersermilionario.lib.utils.OptAnimationLoader
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.aldazo.quemquersermilionario.lib.R as LibR
import com.synotor.wmanalytics.WMAnalyticsManager

abstract class GeneralDialog : Dialog, View.OnClickListener, SuperDialog
{
    // Both sets are loaded in the constructor by initAnimations, and the cast assumes each
    // animation resource's root is a set.
    private lateinit var mModalInAnim: AnimationSet
    private lateinit var mModalOutAnim: AnimationSet
    private var _superActivity: SuperActivity? = null
    // Mirrors the last value given to setCancelable, so the constructor leaves it true.
    protected var _isCancelable = false
        private set
    // A subclass may assign this in buildLayout; otherwise onCreate falls back to the window's
    // content view.
    protected var _rootView: View? = null

    interface GeneralDialogInterface {
        fun onClose()
        fun onOptionChosen(option: Int)
        val activityContext: Activity?
    }

    internal var _delegate: GeneralDialogInterface? = null
    // Set once the delegate's onClose has run, so the close button path and the fade-out end path
    // together call it at most once.
    private var _didCallClose = false

    constructor(context: Context) : super(context, R.style.modalDialogStyle)
    {
        window!!.requestFeature(Window.FEATURE_NO_TITLE)
        setCancelable(true)
        setCanceledOnTouchOutside(false)
        initAnimations(context)
        WMAnalyticsManager.logScreen(javaClass.simpleName)
    }

    // The delegate's activityContext is force-unwrapped, so it must be non-null here.
    constructor(delegate: GeneralDialogInterface) : this(delegate.activityContext!!)
    {
        _delegate = delegate
    }

    // Uses the delegate's activity when there is one, otherwise the given context; a null delegate
    // is accepted.
    constructor(gdi: GeneralDialogInterface?, context: Context) : this(gdi?.activityContext ?: context)
    {
        _delegate = gdi
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        // buildLayout runs before the content-view lookup, so a root view set by the subclass
        // takes precedence.
        buildLayout()
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        if (_rootView == null)
        {
            _rootView = window!!.decorView.findViewById(android.R.id.content)
        }

        // The close button is optional; when the layout has one, it gets this click listener and a
        // localized description.
        if (_rootView!!.findViewById<View>(LibR.id.btn_closePopUp) != null)
        {
            _rootView!!.findViewById<View>(LibR.id.btn_closePopUp).setOnClickListener(this)
            _rootView!!.findViewById<View>(LibR.id.btn_closePopUp).contentDescription =
                App.getLocalizedString(R.string.close)
        }
    }

    override fun onStart()
    {
        super.onStart()
        playSound()
        _rootView?.startAnimation(mModalInAnim)
    }

    override fun cancel()
    {
        // The dialog stays visible until the fade-out's end listener calls the base cancel.
        _rootView?.startAnimation(mModalOutAnim)

        if (_superActivity != null)
        {
            _superActivity!!.unRegisterDialog(this)
        }
    }

    override fun dismiss()
    {
        super.dismiss()
        if (_superActivity != null)
        {
            _superActivity!!.unRegisterDialog(this)
        }
    }


    override fun onClick(v: View?)
    {
        if (v == null) return
        // Besides the two close ids, only views tagged with an Int count as options: a tag of 2
        // calls doButton(2), while untagged views are ignored.
        if (v.id == LibR.id.btn_closePopUp || v.id == LibR.id.btn_close_popup)
        {
            doButtonClose()
        }
        else
        {
            val tag = v.tag
            if (tag != null && tag is Int)
            {
                val option = tag
                doButton(option)
            }
        }
    }

    override fun setCancelable(flag: Boolean)
    {
        super.setCancelable(flag)
        _isCancelable = flag
    }

    protected abstract fun buildLayout()

    protected open fun playSound()
    {
        //  override to play custom sound
    }

    protected open fun onStartAnimationEnded()
    {
        //  override to perform custom actions after the opening animation
    }

    protected open fun onClosing()
    {
        //  override to perform custom actions before the popup dismiss
    }

    private fun initAnimations(context: Context)
    {
        mModalInAnim = OptAnimationLoader.loadAnimation(context, R.anim.dialog_modal_fade_in) as AnimationSet
        mModalOutAnim = OptAnimationLoader.loadAnimation(context, R.anim.dialog_modal_fade_out) as AnimationSet

        mModalInAnim.setAnimationListener(object: Animation.AnimationListener{
            override fun onAnimationStart(animation: Animation)
            {

            }

            override fun onAnimationEnd(animation: Animation)
            {
                onStartAnimationEnded()
            }

            override fun onAnimationRepeat(animation: Animation)
            {

            }
        })

        mModalOutAnim.setAnimationListener(object: Animation.AnimationListener{
            override fun onAnimationStart(animation: Animation)
            {

            }

            override fun onAnimationEnd(animation: Animation)
            {
                // the real cancel happens once the closing animation has finished
                if (_rootView != null) {
                    // Posting moves the close work out of the animation callback and onto the
                    // view's message queue.
                    _rootView!!.post {
                        if (_delegate != null && !_didCallClose) {
                            _delegate!!.onClose()
                            _didCallClose = true
                        }

                        // Replaces any dismiss listener with one that runs onClosing when the base
                        // cancel dismisses the dialog.
                        super@GeneralDialog.setOnDismissListener { onClosing() }

                        try {
                            // Exceptions from the base cancel are printed and not rethrown.
                            super@GeneralDialog.cancel()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }

            override fun onAnimationRepeat(animation: Animation)
            {

            }
        })
    }

    companion object
    {
        // Acts only on tablets, according to R.bool.isTablet. Blocking keeps the current
        // orientation while still allowing sensor flips, so portrait becomes sensor portrait;
        // unblocking restores full sensor.
        fun blockRotation(activity: Activity?, block: Boolean)
        {
            if (activity == null)
            {
                return
            }

            val isTablet = activity.resources.getBoolean(R.bool.isTablet)
            if (isTablet)
            {
                if (block)
                {
                    val orientation = activity.resources.configuration.orientation
                    activity.requestedOrientation = if (orientation == Configuration.ORIENTATION_PORTRAIT)
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    else
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                }
                else
                {
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                }
            }
        }
    }

    protected fun doButton(option: Int)
    {
        MediaUtils.playClick()
        // The option reaches the delegate before the fade-out starts, and because _didCallClose is
        // still false, the fade-out end then calls onClose as well.
        _delegate?.onOptionChosen(option)
        cancel()
    }

    protected fun doButtonClose()
    {
        MediaUtils.playClick()
        // Setting the flag here makes the fade-out end listener skip its own onClose call.
        if (_delegate != null && !_didCallClose) {
            _delegate!!.onClose()
            _didCallClose = true
        }
        cancel()
    }

    fun showDialog(activity: Activity?)
    {
        super.show()
        // Only SuperActivity hosts are registered, which pairs with the unRegisterDialog calls in
        // cancel and dismiss.
        if (activity != null && activity is SuperActivity)
        {
            _superActivity = activity
            _superActivity!!.registerDialog(this)
        }
    }
}
