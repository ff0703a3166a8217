/*
 * Keeps one shared GenericDialog popup and manages a progress overlay that is added straight onto
 * a window's decor view. show creates the popup for a given button count, and may add pending text
 * fields; the setters then fill in its message, buttons, fields and back listener, and hide closes
 * it. If the first showDialog throws, the popup is tried again after a delay a few more times.
 * isOpen and App.popUpShowing track its state. The @JvmStatic members give Java callers
 * Portuguese-named wrappers over the same dialog.
 */
package com.aldazo.quemquersermilionario.lib.popup

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RelativeLayout

import androidx.annotation.IdRes

import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.millonario.lite.R

object PopUp {
    /**
     * Set true as soon as show builds a dialog, even before showing succeeds. It goes false in
     * hide, or after the last retry fails.
     */
    var isOpen = false

    /**
     * Only one popup exists at a time, and every setter does nothing while this is null.
     */
    private var pw: GenericDialog? = null
    /**
     * Counts delayed show attempts; show resets it to 0 before the first retry.
     */
    private var retry = 0

    private var numOfButtons = 1
    /**
     * Pending field count for the next show only; show reads it and then resets it to 0.
     */
    private var numOfInputs = 0

    @SuppressLint("ResourceType")
    @IdRes
    private var PROGRESS_VIEW_ID = 17

    fun buildProgressView(ctx: Context, window: Window, topEdgeMinY: Number, bottomEdgeMaxY: Number): View =
        buildProgressView(ctx, window, topEdgeMinY.toFloat(), bottomEdgeMaxY.toFloat())

    fun buildProgressView(ctx: Context, window: Window, topEdgeMinY: Float, bottomEdgeMaxY: Float): View {
        // Returning the existing overlay keeps repeated calls from stacking several overlays on
        // one window.
        if (window.decorView != null && window.decorView.findViewById<View>(PROGRESS_VIEW_ID) != null) {
            return window.decorView.findViewById<View>(PROGRESS_VIEW_ID)
        }

        val layout = RelativeLayout(ctx)
        // Height is bottomEdgeMaxY itself, and y is shifted by topEdgeMinY, so top 100 and bottom
        // 800 give a band from y 100 to y 900.
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            bottomEdgeMaxY.toInt()
        )
        layout.setLayoutParams(params)
        layout.y = topEdgeMinY

        View.inflate(ctx, R.layout.simple_progressdialog, layout)
        layout.id = PROGRESS_VIEW_ID

        // Takes the first inflated child to be the spinner and centres it in the band.
        val progressBar = layout.getChildAt(0)
        val spinnerParams = progressBar.layoutParams as RelativeLayout.LayoutParams
        spinnerParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        layout.setBackgroundColor(ctx.resources.getColor(R.color.blackWithAlphaProgressDialog))

        val windowView = window.decorView as ViewGroup
        windowView.addView(layout)

        return layout
    }


    /**
     * Returns true only when an overlay with PROGRESS_VIEW_ID was found and removed; a null window
     * gives false.
     */
    fun removeProgressView(window: Window?): Boolean {
        if (window != null) {
            val windowView = window.decorView as ViewGroup
            if (windowView.findViewById<View>(PROGRESS_VIEW_ID) != null) {
                windowView.removeView(windowView.findViewById(PROGRESS_VIEW_ID))
                return true
            }
        }
        return false
    }

    fun show(activity: Activity?, numOfButtons: Int) {
        if (pw != null) {
            // An existing popup is closed through hide first, which cancels it rather than
            // dismissing it.
            hide()
        }
        if (activity == null) return
        PopUp.numOfButtons = numOfButtons
        pw = GenericDialog(activity, PopUp.numOfButtons)
        // Adds one EditText per pending input; those set up through setTextoInput and read through
        // getEditTextInput.
        repeat(numOfInputs) { pw!!._inputs.add(EditText(activity)) }
        numOfInputs = 0
        isOpen = true
        try {
            pw!!.showDialog(activity)
            App.popUpShowing = true
        } catch (e: Exception) {
            e.printStackTrace()
            retry = 0
            // This first failure starts a fresh retry count.
            retryShow(activity)
        }
    }

    /**
     * Each call adds one to retry and tries showDialog again after 2000 ms on the calling thread's
     * Handler. It does nothing if hide cleared the popup in the meantime.
     */
    internal fun retryShow(activity: Activity) {
        retry++
        Handler().postDelayed(object: Runnable {
            override fun run() {
                try {
                    if (pw != null) {
                        pw!!.showDialog(activity)
                        App.popUpShowing = true
                    }
                }
                catch (e: Exception) {
                    e.printStackTrace()
                    // Gives up after four delayed attempts: retry goes 1, 2, 3 and 4, and the
                    // fourth failure clears isOpen.
                    if (retry < 4)
                        retryShow(activity)
                    else
                        isOpen = false
                }

            }
        }, 2000)
    }

    fun setMessage(message: String) {
        if (pw != null) {
            pw!!.setMessage(message)
        }
    }

    fun setButtonTextAndListener(text: String, listener: (() -> Unit), buttonNumber: Int) {
        if (pw != null) {
            pw!!.setTextAndListenerForButton(buttonNumber, text, listener)
        }
    }

    fun hide(immediately: Boolean = false) {
        if (pw != null) {
            try {
                if (immediately) {
                    // Immediate closing uses dismiss, otherwise cancel; pw is cleared only if that
                    // call did not throw.
                    pw!!.dismiss()
                } else {
                    pw!!.cancel()
                }
                pw = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // The flags are cleared even when there was no popup or closing threw.
        isOpen = false
        App.popUpShowing = false
    }

    // The older screens' form: text fields (numbered from 1) over the buttons, Java listeners.

    @JvmStatic
    fun show(ctx: Context?, numOfInputs: Int, numOfButtons: Int) {
        this.numOfInputs = numOfInputs
        // A context that is not an Activity becomes null, and show then closes any open popup and
        // returns without showing one.
        show(ctx as? Activity, numOfButtons)
    }

    @JvmStatic
    fun setMensagem(message: String) = setMessage(message)

    @JvmStatic
    fun setTextoEListenerBotao(text: String, listener: View.OnClickListener, buttonNumber: Int) =
        setButtonTextAndListener(text, { listener.onClick(null) }, buttonNumber)

    @JvmStatic
    fun setTextoInput(text: String, hint: String, inputNumber: Int) {
        // Unknown field numbers are ignored.
        getEditTextInput(inputNumber)?.apply { setText(text); this.hint = hint }
    }

    @JvmStatic
    fun getEditTextInput(inputNumber: Int): EditText? = pw?._inputs?.getOrNull(inputNumber - 1)

    /** The text of the field after the [index]th (getTextoInput(0) reads field 1). */
    @JvmStatic
    fun getTextoInput(index: Int): String = getEditTextInput(index + 1)?.text?.toString() ?: ""

    /**
     * Ignored when no popup is open.
     */
    fun setBackListener(onClickListener: (() -> Unit)) {
        if (pw != null) {
            pw!!.setBackListener(onClickListener)
        }
    }
}
