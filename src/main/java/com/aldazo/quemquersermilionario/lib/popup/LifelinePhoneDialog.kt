/*
 * Shows the phone-a-friend answer text in a full-screen, title-less dialog with a single OK
 * button. It follows the same lifecycle as the audience dialog: the layout is built in onCreate
 * and rebuilt on rotation. showDialog registers the dialog with a SuperActivity host, and cancel
 * and dismiss unregister it. OK closes the dialog and then calls the optional listener.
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

class LifelinePhoneDialog(
    activity: Activity,
    private val _phoneAnswer: String,
    listener: View.OnClickListener?,
    private val _cancelListener: DialogInterface.OnCancelListener
) : Dialog(activity, R.style.modalDialogStyleMatchParent), SuperDialog {
    /**
     * Called after OK dismisses the dialog. A null value makes OK only close it.
     */
    internal var _buttonListener: View.OnClickListener? = listener

    /**
     * Stays null unless showDialog was given a SuperActivity, in which case unregistering on close
     * is skipped.
     */
    private var _superActivity: SuperActivity? = null

    private lateinit var _rootView: View

    init {
        // This must run before setContentView, which first happens in onCreate.
        window!!.requestFeature(Window.FEATURE_NO_TITLE)
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)

        // default properties
        setCancelable(true)
        // A back-out cancel goes to _cancelListener; the OK path never calls it.
        setOnCancelListener(_cancelListener)
    }

    override fun doOnRotationChanges() {
        // Re-inflates the layout so the answer text and OK listener are bound to the new views.
        buildLayout()
    }

    fun showDialog(activity: Activity?) {
        // The dialog is shown before registration, so a non-SuperActivity caller still gets a
        // working, unregistered dialog.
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
        setContentView(getLayoutId())

        _rootView = window!!.decorView.findViewById(android.R.id.content)

        (_rootView.findViewById<View>(R.id.txt_respostaTelefone) as TextView).text = _phoneAnswer
        (_rootView.findViewById<View>(R.id.phoneTitleTextView) as TextView).text = App.getLocalizedString(R.string.telephone)

        (_rootView.findViewById<View>(R.id.btn_ok) as TextView).text = App.getLocalizedString(R.string.ok)

        // The dialog is dismissed first, then the listener runs. Separate try blocks keep an
        // exception in either step from skipping the other.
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

        // The decorative hanging image is hidden when the isLdpi resource flag is true.
        if (context.resources.getBoolean(R.bool.isLdpi)) {
            _rootView.findViewById<View>(R.id.hangingImageView).visibility = View.GONE
        }

    }

    override fun getLayoutId(): Int {

        return R.layout.activity_ajuda_telefone

    }
}
