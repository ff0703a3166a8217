package pt.synotor.walkmebase.utils

import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/** With a screen reader on, moves its focus to the view once the view is laid out. */
object AccessibilityEventChecker {
    fun focusOnView(view: View) {
        if (!Utils.isVoiceOverActive()) return
        view.post {
            view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
            view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
        }
    }
}
