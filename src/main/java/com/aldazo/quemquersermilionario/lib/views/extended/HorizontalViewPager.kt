/*
 * Keeps a sideways swipe inside this pager. Each touch goes to a gesture detector until it reports
 * a mostly horizontal scroll. From then until the finger lifts, the parent is barred from
 * intercepting, so an enclosing vertical scroller cannot take the drag.
 */
package com.aldazo.quemquersermilionario.lib.views.extended

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

import kotlin.math.abs

class HorizontalViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {

    private val mGestureDetector: GestureDetector = GestureDetector(context, XScrollDetector())
    private var mIsLockOnHorizontalAxis: Boolean = false

    private class XScrollDetector : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // A step of 12 across and 5 down gives true, while 3 across and 9 down gives false.
            return abs(distanceX) > abs(distanceY)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!mIsLockOnHorizontalAxis) {
            // Once locked, the detector is skipped for the rest of the gesture.
            mIsLockOnHorizontalAxis = mGestureDetector.onTouchEvent(event)
        }
        if (event.action == MotionEvent.ACTION_UP) {
            mIsLockOnHorizontalAxis = false
        }

        parent.requestDisallowInterceptTouchEvent(mIsLockOnHorizontalAxis)
        return super.onTouchEvent(event)
    }
}
