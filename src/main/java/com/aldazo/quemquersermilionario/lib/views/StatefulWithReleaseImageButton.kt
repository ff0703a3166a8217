/*
 * Shows an image button whose drawable, and optionally its background colour, follows a checked
 * flag that an inverted flag can flip. Press changes call setChecked with fromUser true, so only
 * they reach the OnButtonStateChanged delegate; setInverted and programmatic calls just redraw.
 * onTouchEvent reports a touch end to the delegate on cancel-type events or on a lift far from the
 * start point, then defers to normal button handling.
 */
package com.aldazo.quemquersermilionario.lib.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageButton
import com.aldazo.quemquersermilionario.millonario.lite.R

class StatefulWithReleaseImageButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatImageButton(context, attrs, defStyleAttr) {

    private var startX: Float = 0.toFloat()
    private var startY: Float = 0.toFloat()
    internal var _isChecked: Boolean = false
    internal var _normalStateDrawable: Int = R.drawable.ic_launcher
    internal var _pressedStateDrawable: Int = R.drawable.ic_launcher
    internal var _pressedStateColor: Int = -1
    /**
     * Background captured before the first colour swap, so the unchecked look can put it back.
     */
    internal var _defaultBackground: Drawable? = null
    internal var _delegate: OnButtonStateChanged? = null
    internal var _inverted: Boolean = false

    init {
        initAttrs(context, attrs, defStyleAttr)
    }

    private fun initAttrs(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        if (attrs != null) {
            val a = context.obtainStyledAttributes(
                attrs,
                com.aldazo.quemquersermilionario.lib.R.styleable.StatefulWithReleaseImageButton, defStyleAttr, 0
            )

            // Styleable indices: 0 normal drawable, 1 initial checked state, 2 pressed colour, 3
            // pressed drawable; each falls back to the launcher icon, -1 or false.
            _normalStateDrawable = a.getResourceId(0, R.drawable.ic_launcher)
            _pressedStateDrawable = a.getResourceId(3, R.drawable.ic_launcher)
            _pressedStateColor = a.getColor(2, -1)
            _isChecked = a.getBoolean(1, false)

            a.recycle()
        }

        // Runs even without XML attributes so the initial drawable is applied; no delegate exists
        // yet, so nothing is reported.
        setChecked(_isChecked)
    }

    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)

        // Each press change becomes a checked change with fromUser true, so the delegate hears
        // both press and release.
        setChecked(pressed, true)

        val name = context.resources.getResourceName(id)
        Log.e("Pressed", name + " - " + if (pressed) "TRUE" else "FALSE")
    }

    fun setDelegate(delegate: OnButtonStateChanged) {
        _delegate = delegate
    }

    @JvmOverloads
    fun setChecked(isChecked: Boolean, fromUser: Boolean = false) {
        _isChecked = isChecked

        // -1 means no pressed colour was configured
        if (_pressedStateColor != -1) {
            if (_defaultBackground == null) {
                _defaultBackground = background
            }

            background = null

            // The normal look applies when checked equals inverted; e.g. checked with inverted
            // true shows the default background and normal drawable.
            if (!_isChecked && !_inverted || _isChecked && _inverted) {
                setBackgroundColor(Color.TRANSPARENT)
                background = _defaultBackground
            } else {
                setBackgroundColor(_pressedStateColor)
            }
        }

        setImageResource(if (!_isChecked && !_inverted || _isChecked && _inverted) _normalStateDrawable else _pressedStateDrawable)

        // The callback gets the logical checked value, which is the opposite of what is drawn
        // while inverted.
        if (_delegate != null && fromUser) {
            _delegate!!.onButtonStateChanged(this, isChecked)
        }
    }

    /**
     * Keeps the checked state and only redraws it with the flipped mapping, silently.
     */
    fun setInverted(isInverted: Boolean) {
        _inverted = isInverted

        setChecked(_isChecked, false)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startX = event.x
                startY = event.y
            }
            MotionEvent.ACTION_UP -> {
                // A lift more than 200 px from the start on either axis counts as a drag release;
                // e.g. down at (10,10), up at (250,20) gives dx 240, so onButtonTouchEnd fires.
                if (!isAClick(startX, event.x, startY, event.y) && _delegate != null) {
                    _delegate!!.onButtonTouchEnd()
                }
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_HOVER_EXIT, MotionEvent.ACTION_BUTTON_RELEASE -> if (_delegate != null) {
                _delegate!!.onButtonTouchEnd()
            }
            else -> {
            }
        }

        return super.onTouchEvent(event)
    }

    private fun isAClick(startX: Float, endX: Float, startY: Float, endY: Float): Boolean {
        val differenceX = Math.abs(startX - endX)
        val differenceY = Math.abs(startY - endY)
        return !(differenceX > 200 || differenceY > 200)
    }

    interface OnButtonStateChanged {

        fun onButtonStateChanged(button: StatefulWithReleaseImageButton, isChecked: Boolean)

        fun onButtonTouchEnd()
    }
}
