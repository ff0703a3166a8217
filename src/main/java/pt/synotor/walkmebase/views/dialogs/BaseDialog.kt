package pt.synotor.walkmebase.views.dialogs

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import androidx.annotation.StyleRes

import com.aldazo.quemquersermilionario.millonario.lite.R

import pt.synotor.walkmebase.utils.MediaUtils

/**
 * The base of v7's dialogs: the subclass builds its view (layout(), then onBuildLayout()), which
 * comes in and goes out with the modal animations. cancel() plays the out animation and then calls
 * onDialogOutAnimationFinished(), which closes the dialog with realCancel().
 */
abstract class BaseDialog(activity: Activity, @StyleRes theme: Int) : Dialog(activity, theme), View.OnClickListener {

    var rootView: View? = null

    var mModalInAnim: Animation? = AnimationUtils.loadAnimation(activity, R.anim.dialog_modal_in)
    var mModalOutAnim: Animation? = AnimationUtils.loadAnimation(activity, R.anim.dialog_modal_out)

    private var isClosing = false

    abstract val layoutId: Int

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
    }

    open fun layout(): View = layoutInflater.inflate(layoutId, null, false)

    open fun onBuildLayout() {}

    /** Called each time the dialog is shown. */
    abstract fun onIsOpen()

    open fun onDialogInAnimationFinished() {}

    open fun onDialogOutAnimationFinished() {
        realCancel()
    }

    open fun onAccessibilityReady() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        rootView = layout()
        setContentView(rootView!!)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        onBuildLayout()
    }

    override fun onStart() {
        super.onStart()
        isClosing = false
        onIsOpen()
        mModalInAnim?.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                onDialogInAnimationFinished()
                onAccessibilityReady()
            }
        })
        rootView?.startAnimation(mModalInAnim)
    }

    /** Shows the dialog over the activity, unless that is closing. */
    fun showDialog(activity: Activity) {
        if (!activity.isFinishing) show()
    }

    /** Goes out with the out animation; onDialogOutAnimationFinished() then closes it. */
    override fun cancel() {
        if (isClosing) return
        isClosing = true
        val out = mModalOutAnim
        if (rootView == null || out == null) {
            onDialogOutAnimationFinished()
            return
        }
        out.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                rootView?.visibility = View.INVISIBLE
                onDialogOutAnimationFinished()
            }
        })
        rootView?.startAnimation(out)
    }

    /** Closes at once, with no out animation. */
    fun realCancel() {
        super.cancel()
    }

    override fun onClick(view: View) {
        MediaUtils.play(1, "click", false)
    }
}
