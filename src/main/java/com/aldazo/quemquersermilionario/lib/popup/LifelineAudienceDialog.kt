/*
 * Shows the audience-poll result as a full-screen, title-less dialog with one percentage row per
 * answer A to D, hiding the rows of answers that are out of play. The layout is built in onCreate
 * and built again by doOnRotationChanges. showDialog registers the dialog with a SuperActivity
 * host, and cancel and dismiss unregister it. The OK button closes the dialog and then runs the
 * optional click listener.
 */
package com.aldazo.quemquersermilionario.lib.popup

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView

import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.classes.SuperActivity
import com.aldazo.quemquersermilionario.millonario.lite.R

class LifelineAudienceDialog(
    activity: Activity,
    private val _answers: IntArray,
    private val _visibility: BooleanArray,
    listener: View.OnClickListener?,
    private val _cancelListener: DialogInterface.OnCancelListener
) : Dialog(activity, R.style.modalDialogStyleMatchParent), SuperDialog {
    /**
     * Runs after the dialog closes on OK. It is a var, so it can be replaced after construction,
     * and null means OK only closes the dialog.
     */
    internal var _buttonListener: View.OnClickListener? = listener

    /**
     * Set only when showDialog receives a SuperActivity; otherwise it stays null and cancel and
     * dismiss skip unregistering.
     */
    private var _superActivity: SuperActivity? = null

    private lateinit var _rootView: View

    init {
        // The window feature must be requested before any content is set, and content is only set
        // later by buildLayout from onCreate.
        window!!.requestFeature(Window.FEATURE_NO_TITLE)
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)

        // default properties
        setCancelable(true)
        // Because the dialog is cancelable, backing out of it cancels it, which reaches
        // _cancelListener rather than _buttonListener.
        setOnCancelListener(_cancelListener)
    }

    override fun doOnRotationChanges() {
        // Rebuilds the whole view tree, so the texts, hidden rows and OK listener are applied
        // again.
        buildLayout()
    }

    fun showDialog(activity: Activity?) {
        super.show()

        if (activity != null && activity is SuperActivity) {
            _superActivity = activity

            _superActivity?.registerDialog(this)
        }
    }

    override fun cancel() {
        super.cancel()
        _superActivity?.unRegisterDialog(this)
    }

    override fun dismiss() {
        super.dismiss()
        _superActivity?.unRegisterDialog(this)
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        buildLayout()
    }

    @SuppressLint("SetTextI18n")
    private fun buildLayout() {
        // Replacing the content view discards earlier views, so rows hidden by a previous build
        // start visible again and are re-evaluated.
        setContentView(getLayoutId())

        _rootView = window!!.decorView.findViewById(android.R.id.content)

        (_rootView.findViewById<View>(R.id.audienceTitleTextView) as TextView).text = App.getLocalizedString(R.string.results) //Resultado do Público

        (_rootView.findViewById<View>(R.id.btn_ok) as TextView).text = App.getLocalizedString(R.string.close)

        (_rootView.findViewById<View>(R.id.txt_respostaA) as TextView).text = App.getLocalizedString(R.string.answer) + " A:"
        (_rootView.findViewById<View>(R.id.txt_respostaB) as TextView).text = App.getLocalizedString(R.string.answer) + " B:"
        (_rootView.findViewById<View>(R.id.txt_respostaC) as TextView).text = App.getLocalizedString(R.string.answer) + " C:"
        (_rootView.findViewById<View>(R.id.txt_respostaD) as TextView).text = App.getLocalizedString(R.string.answer) + " D:"

        // _answers holds values only for visible answers, in A-to-D order, and this index walks
        // it. With _visibility [true, false, true, true] and _answers [50, 30, 20], A shows 50%, B
        // is hidden, C shows 30% and D shows 20%. _answers needs at least as many entries as there
        // are true flags, and _visibility needs four.
        var answers = 0
        if (_visibility[0]) {
            (_rootView.findViewById<View>(R.id.txt_percentagemA) as TextView).text = _answers[answers++].toString() + "%"
        } else {
            _rootView.findViewById<View>(R.id.ll_respostaA).visibility = View.GONE
        }

        if (_visibility[1]) {
            (_rootView.findViewById<View>(R.id.txt_percentagemB) as TextView).text = _answers[answers++].toString() + "%"
        } else {
            _rootView.findViewById<View>(R.id.ll_respostaB).visibility = View.GONE
        }

        if (_visibility[2]) {
            (_rootView.findViewById<View>(R.id.txt_percentagemC) as TextView).text = _answers[answers++].toString() + "%"
        } else {
            _rootView.findViewById<View>(R.id.ll_respostaC).visibility = View.GONE
        }

        if (_visibility[3]) {
            (_rootView.findViewById<View>(R.id.txt_percentagemD) as TextView).text = _answers[answers].toString() + "%"
        } else {
            _rootView.findViewById<View>(R.id.ll_respostaD).visibility = View.GONE
        }

        // The dialog is dismissed before the caller's listener runs. Each step has its own try, so
        // a failure in one still lets the other run.
        _rootView.findViewById<View>(R.id.btn_ok).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                try {
                    dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                try {
                    if (_buttonListener != null) {
                        _buttonListener!!.onClick(view)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        })

        // On screens where the isLdpi resource is true, the decorative hanging image is removed to
        // save space.
        if (context.resources.getBoolean(R.bool.isLdpi)) {
            _rootView.findViewById<View>(R.id.hangingImageView).visibility = View.GONE
        }

    }

    override fun getLayoutId(): Int {

            return R.layout.activity_ajuda_publico

    }
}
