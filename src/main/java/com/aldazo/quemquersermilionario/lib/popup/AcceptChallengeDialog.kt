/*
 * Shows a popup asking the player to accept or reject a challenge, with all text filled in through
 * App.getLocalizedString. buildLayout loads the layout given by getLayoutId and sets _rootView. It
 * then wires both buttons to this dialog as their shared click listener, telling them apart by
 * tag. doOnRotationChanges runs buildLayout again, so texts, tags and listeners are set afresh
 * after each rotation. When a screen reader is active, the title is left out of accessibility and
 * folded into the question's description. After the opening animation, focus is moved onto the
 * question.
 */
package com.aldazo.quemquersermilionario.lib.popup

import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView

import com.aldazo.quemquersermilionario.lib.R
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.utils.Utils

class AcceptChallengeDialog(delegate: GeneralDialog.GeneralDialogInterface) : GeneralDialog(delegate) {

    override fun doOnRotationChanges() {
        buildLayout()
    }

    override fun buildLayout() {
        setContentView(layoutId)

        // _rootView must be set before the lookups below; onStartAnimationEnded later dereferences
        // it with !!.
        _rootView = window!!.decorView.findViewById(android.R.id.content)

        _rootView!!.findViewById<TextView>(R.id.popUpTitleTextView).text = App.getLocalizedString(R.string.challengeTitle)
        _rootView!!.findViewById<TextView>(R.id.doYouAcceptTheChallengeTextView).text = App.getLocalizedString(R.string.doYouAcceptTheChallenge)
        _rootView!!.findViewById<TextView>(R.id.acceptChallengeButton).text = App.getLocalizedString(R.string.acceptChallenge)
        _rootView!!.findViewById<TextView>(R.id.rejectChallengeButton).text = App.getLocalizedString(R.string.reject)
        _rootView!!.findViewById<View>(R.id.btn_closePopUp).contentDescription = App.getLocalizedString(R.string.close)

        // Both buttons share one listener, so the tag is what separates them: 0 marks accept and 1
        // marks reject, and any handling that reads the tag depends on these values.
        _rootView!!.findViewById<View>(R.id.acceptChallengeButton).tag = 0
        _rootView!!.findViewById<View>(R.id.acceptChallengeButton).setOnClickListener(this)
        _rootView!!.findViewById<View>(R.id.rejectChallengeButton).tag = 1
        _rootView!!.findViewById<View>(R.id.rejectChallengeButton).setOnClickListener(this)
        // The title gets no focus of its own, so a screen reader hears it once, as the start of
        // the question's description, e.g. title + " " + question.
        if (Utils.isVoiceOverActive()) {
            _rootView!!.findViewById<View>(R.id.popUpTitleTextView).isFocusable = false
            _rootView!!.findViewById<View>(R.id.popUpTitleTextView).isFocusableInTouchMode = false
            _rootView!!.findViewById<View>(R.id.popUpTitleTextView).importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            _rootView!!.findViewById<View>(R.id.doYouAcceptTheChallengeTextView).contentDescription = App.getLocalizedString(R.string.challengeTitle) + " " + App.getLocalizedString(R.string.doYouAcceptTheChallenge)
        }
    }

    override fun onStartAnimationEnded() {
        if (Utils.isVoiceOverActive()) {
            // post defers the focus change until the view's queued work has run; any exception is
            // printed and swallowed, so a failed focus attempt does not end the dialog.
            _rootView!!.post {
                try {
                    _rootView!!.findViewById<View>(R.id.doYouAcceptTheChallengeTextView).requestFocus()
                    // A fixed series of accessibility events is sent on the same question view,
                    // starting and ending with accessibility-focused.
                    _rootView!!.findViewById<View>(R.id.doYouAcceptTheChallengeTextView).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
                    _rootView!!.findViewById<View>(R.id.doYouAcceptTheChallengeTextView).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED)
                    _rootView!!.findViewById<View>(R.id.doYouAcceptTheChallengeTextView).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)
                    _rootView!!.findViewById<View>(R.id.doYouAcceptTheChallengeTextView).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
                    _rootView!!.findViewById<View>(R.id.doYouAcceptTheChallengeTextView).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED)
                    _rootView!!.findViewById<View>(R.id.doYouAcceptTheChallengeTextView).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun getLayoutId(): Int =
        R.layout.popup_accept_reject_challenge
}
