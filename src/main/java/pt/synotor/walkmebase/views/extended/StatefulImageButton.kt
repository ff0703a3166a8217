package pt.synotor.walkmebase.views.extended

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageButton

/**
 * An on/off image button: a tap switches it and tells the delegate. Its drawable shows the state
 * through state_selected.
 */
class StatefulImageButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    AppCompatImageButton(context, attrs, defStyleAttr) {

    interface OnButtonStateChanged {
        fun onButtonStateChanged(button: StatefulImageButton, isOn: Boolean)
        fun onButtonTouchEnd()
    }

    private var delegate: OnButtonStateChanged? = null

    var isChecked = false
        private set

    fun setDelegate(delegate: OnButtonStateChanged) {
        this.delegate = delegate
    }

    /** fromUser: the change is the player's, so the delegate hears it. */
    fun setChecked(checked: Boolean, fromUser: Boolean) {
        isChecked = checked
        isSelected = checked
        if (fromUser) delegate?.onButtonStateChanged(this, checked)
    }

    override fun performClick(): Boolean {
        setChecked(!isChecked, true)
        val handled = super.performClick()
        delegate?.onButtonTouchEnd()
        return handled
    }
}
