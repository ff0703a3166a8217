/*
 * Forwards touches to a control chosen by classId, casting target to the matching type. 1 is a
 * dropdown icon delegate, 0 is NewBadgeDialog, 2 is DailySpecialDialog, and any other value is
 * PremiumPackDialog. A target of the wrong type makes the cast throw ClassCastException.
 */
package com.synotor.qqm.views.dialogs

import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import com.google.android.material.textfield.DropdownMenuEndIconDelegate
import com.synotor.qqm.databinding.PopupLoginBinding

class PromoTouchListener(
    private val target:Any,
    private val classId:Int
) : View.OnTouchListener {

    override fun onTouch(v: View, event: MotionEvent): Boolean {

        return when(classId) {

                1 -> {
                    target as DropdownMenuEndIconDelegate

                    if (event.action == MotionEvent.ACTION_UP) {
                        // Time since the last toggle. A release within 0 to 300 ms keeps the dirty
                        // flag: 120 ms keeps it, while 450 ms or a negative gap clears it before
                        // the toggle.
                        val diff = System.currentTimeMillis() - target.dropdownPopupActivatedAt

                        if (diff !in 0..300) {
                            target.dropdownPopupDirty = false
                        }

                        target.showHideDropdown()
                        target.dropdownPopupDirty = true
                        target.dropdownPopupActivatedAt = System.currentTimeMillis()
                    }

                    // Returning false leaves the event unconsumed.
                    false
                }
                0 -> {
                    // Returns whatever the login button's grandparent reports from onTouchEvent.
                    target as NewBadgeDialog

                    ((target.binding as PopupLoginBinding).loginNowButton as AppCompatButton).parent.parent.let { it as View }.onTouchEvent(
                        event
                    )
                }
                2 -> {
                    target as DailySpecialDialog

                    (target.binding.buyButton.parent.parent as View).onTouchEvent(
                        event
                    )
                }
                else -> {
                    target as PremiumPackDialog

                    (target.binding.popupButton1.parent as View).onTouchEvent(
                        event
                    )
                }
            }
    }
}
