package com.aldazo.quemquersermilionario.lib.views.extended

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.Interpolator

import androidx.viewpager.widget.ViewPager

/**
 * ViewPager whose swiping can be switched off and whose page scroll can be slowed down.
 */
class DirectionalViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {

    enum class SwipeDirection { all, none }

    private var _allowedSwipeDirection = SwipeDirection.all
    private var _scroller: ScrollerCustomDuration? = null

    /**
     * Multiplies the duration of every page scroll, so 2.0 makes setCurrentItem(i, true) twice as
     * slow.
     */
    var scrollDurationFactor: Double = 1.0
        set(value) {
            field = value
            _scroller?.setScrollDurationFactor(value)
        }

    init {
        // ViewPager keeps its scroller in a private field, so a scroller that scales the duration
        // is put in its place, with the same interpolator.
        try {
            val interpolatorField = ViewPager::class.java.getDeclaredField("sInterpolator")
            interpolatorField.isAccessible = true
            val scroller = ScrollerCustomDuration(context, interpolatorField.get(null) as Interpolator)
            val scrollerField = ViewPager::class.java.getDeclaredField("mScroller")
            scrollerField.isAccessible = true
            scrollerField.set(this, scroller)
            _scroller = scroller
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setAllowedSwipeDirection(direction: SwipeDirection) {
        _allowedSwipeDirection = direction
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return _allowedSwipeDirection != SwipeDirection.none && super.onTouchEvent(event)
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return _allowedSwipeDirection != SwipeDirection.none && super.onInterceptTouchEvent(event)
    }
}
