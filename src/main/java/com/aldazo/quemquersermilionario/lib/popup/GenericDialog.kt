/*
 * Shows a full-screen modal popup with a message, a column of inflated buttons, optional text
 * fields and an optional back image button. The constructor stores the button count and message
 * and loads the fade animations; onCreate calls buildLayout, which inflates the base layout and
 * runs initScreen to apply the stored message, inputs, button texts and listeners. Setters called
 * before showing only record values in fields and sparse arrays, and they touch live views only
 * once _rootView exists. showDialog registers the dialog with a SuperActivity, and cancel or
 * dismiss unregister it. cancel closes only after the fade-out animation ends.
 */
package com.aldazo.quemquersermilionario.lib.popup

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.accessibility.AccessibilityEvent
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.classes.SuperActivity
import com.aldazo.quemquersermilionario.lib.utils.MediaUtils
import com.aldazo.quemquersermilionario.lib.utils.OptAnimationLoader
import com.aldazo.quemquersermilionario.lib.utils.Utils
import com.aldazo.quemquersermilionario.millonario.lite.R

/**
 * Implements SuperDialog, whose doOnRotationChanges and getLayoutId are overridden below.
 */
class GenericDialog : Dialog, SuperDialog {

    /**
     * When non-null, initScreen shows this instead of the _message resource.
     */
    private var _messageStr: String? = null
    internal var _rootView: View? = null
        private set
    /**
     * Both constructors overwrite this through setMessage, which also fills _messageStr, so
     * initScreen falls back to this resource only if _messageStr is null.
     */
    @StringRes
    private var _message = R.string.errorNoInternet
    /**
     * Set only by showDialog, and only when the activity is a SuperActivity, so that cancel and
     * dismiss can unregister the dialog.
     */
    private var _superActivity: SuperActivity? = null
    /**
     * When null, the back button plays a click and calls PopUp.hide instead.
     */
    internal var _backListener: (() -> Unit)? = null
        private set
    /**
     * Keys follow the numbering in _buttons, which initScreen fills from 1 to _numOfButtons, so
     * callers pass 1-based indexes.
     */
    internal val _listeners = SparseArray<() -> Unit>()
    private var _buttonText = SparseArray<String>()
    /**
     * Empty until initScreen runs; entries are replaced on each rebuild.
     */
    private var _buttons = SparseArray<Button>()
    private var mModalInAnim: AnimationSet? = null
    private var mModalOutAnim: AnimationSet? = null
    private var _numOfButtons = 0
    /** The text fields of the older screens' popups (PopUp.show with inputs), shown over the buttons. */
    internal val _inputs = ArrayList<EditText>()

    /* CONSTRUCTORS */

    constructor(activity: Context, numOfButtons: Int, @StringRes message: Int) : super(activity, R.style.modalDialogStyle) {
        _numOfButtons = numOfButtons
        setMessage(message)
        // requestFeature has to come before setContentView, which runs later in onCreate.
        window!!.requestFeature(Window.FEATURE_NO_TITLE)
        // With both flags off, neither the back key nor an outside touch closes the dialog, so it
        // closes only through code such as the button and back listeners.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        initAnimations(activity)
    }


    /**
     * Message 0 stores an empty string, so the message view stays blank until setMessage is
     * called.
     */
    constructor(context: Context, numOfButtons: Int) : this(context, numOfButtons, 0)


    /**
     * Rebuilding works because message, texts, listeners and inputs live in fields, and initScreen
     * reapplies them to the new views.
     */
    override fun doOnRotationChanges() {
        buildLayout()
    }

    fun showDialog(activity: Activity?) {
        // The dialog is shown first; a null or non-SuperActivity activity still gets the dialog
        // but no registration.
        super.show()

        if (activity != null && activity is SuperActivity) {
            _superActivity = activity
            _superActivity!!.registerDialog(this)
        }
    }

    fun setTextAndListenerForButton(i: Int, @StringRes message: Int, listener: () -> Unit): GenericDialog {
        val stringToShow = App.getLocalizedString(message)
        setTextAndListenerForButton(i, stringToShow, listener)
        return this
    }

    /**
     * Before the layout exists _buttons is empty, so the values are only stored for initScreen;
     * afterwards the live button is updated too. For example, i = 2 sets the second button from
     * the top.
     */
    fun setTextAndListenerForButton(i: Int, text: String, listener: () -> Unit): GenericDialog {
        if(_buttons[i] != null) {
            _buttons[i].text = text
            _buttons[i].setOnClickListener { listener.invoke() }
        }
        _listeners.put(i, listener)
        _buttonText.put(i, text)

        return this
    }

    fun setMessage(@StringRes message: Int): GenericDialog {
        _message = message
        // 0 is treated as no message and becomes an empty string.
        val temp = if(message == 0) "" else App.getLocalizedString(message)
        setMessage(temp)
        return this
    }

    fun setMessage(message: String): GenericDialog {
        _messageStr = message
        // The text is written straight to the view only after buildLayout; before that, initScreen
        // picks up _messageStr.
        if (_rootView != null
                && _rootView!!.findViewById<View>(R.id.txt_popup_mensagem) != null
                && _messageStr != null) {
            (_rootView!!.findViewById<View>(R.id.txt_popup_mensagem) as TextView).text = _messageStr
        }

        return this
    }

    fun setBackListener(listener: (() -> Unit)?): GenericDialog {
        _backListener = listener
        // The live handler is replaced only for a non-null listener, when the layout already
        // exists.
        if (_rootView != null
                && _rootView!!.findViewById<View>(R.id.backImageButton) != null
                && listener != null) {
            _rootView!!.findViewById<View>(R.id.backImageButton).setOnClickListener { _backListener?.invoke() }
        }

        return this
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        buildLayout()
    }

    private fun buildLayout() {
        // layoutId resolves through getLayoutId below.
        setContentView(layoutId)
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // All later lookups search under the content frame.
        _rootView = window!!
                .decorView
                .findViewById(android.R.id.content)
        initScreen()
        // The back button is optional in the layout, so its absence is tolerated.
        if (_rootView!!.findViewById<View>(R.id.backImageButton) != null) {
            _rootView!!.findViewById<View>(R.id.backImageButton).setOnClickListener {
                if (_backListener != null) {
                    _backListener?.invoke()
                } else {
                    MediaUtils.playClick()
                    PopUp.hide()
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        if (_rootView != null) {
            // The fade-in plays on each start; its end handler then moves accessibility focus.
            _rootView!!.startAnimation(mModalInAnim)
        }
    }

    private fun initAnimations(context: Context) {

        mModalInAnim = OptAnimationLoader.loadAnimation(context, R.anim.dialog_modal_fade_in) as AnimationSet
        mModalInAnim!!.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                if (_rootView != null) {
                    // Posted so the focus and accessibility events run on a later pass of the UI
                    // thread; any exception is printed instead of crashing.
                    _rootView!!.post {
                        try {
                            if (Utils.isVoiceOverActive()) {
                                // move the screen reader to the message
                                _rootView!!.findViewById<View>(R.id.txt_popup_mensagem).requestFocus()
                                _rootView!!.findViewById<View>(R.id.txt_popup_mensagem).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
                                _rootView!!.findViewById<View>(R.id.txt_popup_mensagem).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED)
                                _rootView!!.findViewById<View>(R.id.txt_popup_mensagem).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)
                                _rootView!!.findViewById<View>(R.id.txt_popup_mensagem).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
                                _rootView!!.findViewById<View>(R.id.txt_popup_mensagem).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED)
                                _rootView!!.findViewById<View>(R.id.txt_popup_mensagem).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)


                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                }

            }

            override fun onAnimationRepeat(animation: Animation) {}
        })

        mModalOutAnim = OptAnimationLoader.loadAnimation(context, R.anim.dialog_modal_fade_out) as AnimationSet
        mModalOutAnim!!.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                if (_rootView != null) {
                    _rootView!!.post {
                        try {
                            // Calls Dialog.cancel directly, because the overridden cancel would
                            // just start the fade-out animation again.
                            super@GenericDialog.cancel()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                }

            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
    }

    private fun initScreen() {
        // initialize text views
        (findViewById<View>(R.id.txt_popup_mensagem) as TextView).text =
                _messageStr ?: App.getLocalizedString(_message)

        // for {NUMBER_OF_BUTTONS} buttons
        val root = _rootView!!.findViewById<View>(R.id.ll_popup_botoes) as LinearLayout
        // Each input is detached from any earlier parent, since a view can have only one parent,
        // and is inserted at the container's index. This places it above the buttons and pushes
        // them down.
        for (input in _inputs) {
            (input.parent as? ViewGroup)?.removeView(input)
            (root.parent as ViewGroup).addView(input, (root.parent as ViewGroup).indexOfChild(root))
        }

        if (_numOfButtons > 0) {

            //Desabilita o botão de voltar caso seja somente um
            if (_numOfButtons == 1) {
                // INVISIBLE hides the single-button back control but keeps its space in the
                // layout.
                if (_rootView!!.findViewById<View>(R.id.backImageButton) != null) {
                    val backImageButton = _rootView!!.findViewById<View>(R.id.backImageButton)
                    backImageButton.visibility = View.INVISIBLE
                }
            }

            for (i in 0 until _numOfButtons) {
                // inflate attaches to root, so getChildAt(i) works only if root starts empty and
                // each inflate adds one Button. With 3 buttons, children 0, 1 and 2 get keys 1, 2
                // and 3 and tags btn_1 to btn_3.
                View.inflate(context, R.layout.popup_layout_button, root)

                val btn = root.getChildAt(i) as Button

                btn.tag = "btn_" + (i + 1)

                // set margin bottom = 0
                if (i == _numOfButtons - 1) {
                    // Only the last button loses its bottom margin, so the column ends flush.
                    val p = btn.layoutParams as LinearLayout.LayoutParams
                    p.bottomMargin = 0

                    btn.layoutParams = p
                }

                _buttons.put(i + 1, btn)
            } // for

        } // if



        // Text or a listener stored under a key without a button, such as 0 or a key above
        // _numOfButtons, is never applied.
        for (i in 0 until _buttons.size()) {

            val key = _buttons.keyAt(i)
            // get the object by the key.
            val btn = _buttons.get(key)

            if (_buttonText[key] != null) {
                btn.text = _buttonText[key]
            }

            if(_listeners[key] != null) {
                btn.setOnClickListener {
                    // The listener is looked up at click time, so a later
                    // setTextAndListenerForButton call still takes effect.
                    _listeners[key].invoke()
                }
            }
        } // for
    }


    /**
     * The dialog is not closed here; the fade-out's end handler closes it. Unregistering happens
     * at once.
     */
    override fun cancel() {
        if (_rootView != null) {
            _rootView!!.startAnimation(mModalOutAnim)
        }

        if (_superActivity != null) {
            _superActivity!!.unRegisterDialog(this)
        }
    }

    override fun dismiss() {
        // Closes right away, without the fade-out.
        super.dismiss()

        if (_superActivity != null) {
            _superActivity!!.unRegisterDialog(this)
        }
    }

    override fun getLayoutId(): Int {
        // The base layout must contain txt_popup_mensagem and ll_popup_botoes, which initScreen
        // casts without null checks.
        return R.layout.popup_layout_base
    }

}
