package com.aldazo.quemquersermilionario.lib.popup

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.GridView
import android.widget.TextView
import com.aldazo.quemquersermilionario.lib.R
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.lib.utils.Utils
import com.aldazo.quemquersermilionario.lib.views.lists.avatar.AvatarGridAdapter
import com.aldazo.quemquersermilionario.lib.views.lists.avatar.AvatarItem

/**
 *
 *
 * SelectAvatarDialog:
 * This class shows the dialog that lets the user choose an avatar.
 *
 */
public class SelectAvatarDialog(delegate: GeneralDialog.GeneralDialogInterface) : GeneralDialog(delegate), AvatarGridAdapter.OnAvatarSelected {

    /**
     * Throws when the delegate is null, so read this only while the dialog still has its delegate.
     */
    val activity: Activity
        get() = _delegate?.activityContext!!

    /**
     * Set by loadGridView during buildLayout, so buildLayout must have run before
     * doOnRotationChanges reads it.
     */
    private lateinit var _gridView: GridView

    override fun getLayoutId(): Int {
        // The layout comes from the app module's resources, while the view ids below come from the
        // lib's R, so both must resolve to the same ids.
        return com.aldazo.quemquersermilionario.millonario.lite.R.layout.popup_choose_avatar
    }
    /**
     * Rebuilding the layout creates a new grid, so the first visible position is read from the old
     * grid and applied to the new one to keep the scroll place.
     */
    override fun doOnRotationChanges() {
        //we reload the layout on rotation
        val currentPosition = _gridView.getFirstVisiblePosition()
        // Replaces _gridView, so nothing may keep a reference to the old grid past this call.
        buildLayout()
        //we just need to scroll it to the current position
        _gridView.setSelection(currentPosition)
    }

    // ##################################
    // BUILD LAYOUT AND LOAD DATA METHODS
    // ##################################

    override fun buildLayout() {

        //First we set the XML of the layout
        setContentView(getLayoutId())

        //We get the root view
        _rootView = window!!.getDecorView().findViewById<View>(android.R.id.content)

        //Setup of the title and close button, and other elements
        val titleLabel = _rootView?.findViewById<View>(R.id.avatarTitleTextView) as TextView
        // Title and close-button description use localized strings, so they are set again on every
        // rebuild.
        titleLabel.setText(App.getLocalizedString(com.aldazo.quemquersermilionario.millonario.lite.R.string.chooseYourAvatar))
        _rootView?.findViewById<View>(R.id.btn_close_popup)?.contentDescription = App.getLocalizedString(com.aldazo.quemquersermilionario.millonario.lite.R.string.close)

        //attach the button close action
        _rootView?.findViewById<View>(R.id.btn_close_popup)?.tag = 0
        // This dialog is the click listener; onClick routes the close button to doButtonClose.
        _rootView?.findViewById<View>(R.id.btn_close_popup)?.setOnClickListener(this)

        //we load the grid view data
        loadGridView()

    }

    override fun onClick(v: View?) {
        // Only the close button is handled here; every other view falls through to GeneralDialog.
        if (v != null && v.id == R.id.btn_close_popup) {
            //we want to close the dialog
            doButtonClose()
        }
        else {
            super.onClick(v)
        }
    }

    //this method takes care of the load gridview data
    private fun loadGridView() {

        // Looked up after setContentView, so each rebuild gets a fresh grid and adapter.
        _gridView = findViewById<View>(R.id.avatarGridView) as GridView
        // The adapter gets this dialog as its OnAvatarSelected listener, so adapter callbacks and
        // item clicks both end in onAvatarSelected.
        val adapter = AvatarGridAdapter(this)
        _gridView.setAdapter(adapter)

        _gridView.setOnItemClickListener { adapterView, view, pos, id ->

            val item = adapterView.adapter.getItem(pos) as AvatarItem

            // Same handler the adapter calls, so locked and unlocked avatars behave the same
            // whichever path fires.
            onAvatarSelected(item, pos)

        }

    }

    // #################################
    // DIALOG METHODS
    // #################################

    /**
     * Called by the dialog when the entrance animation has finished. At this moment the user can
     * already see the dialog. So if VoiceOver is active we can put the tab flow in this dialog, by
     * focusing the title view of the dialog;
     */
    override fun onStartAnimationEnded() {

        //in the case that VoiceOver is active
        if (Utils.isVoiceOverActive()) {

            //we post this in order to avoid glitches. We don't want to interfere with any other animations.
            _rootView?.post {
                // The posted block runs later, when the dialog may already be gone, hence the null
                // check and the catch.
                try {
                    if (_rootView != null) {
                        // The title gets focus, then a burst of accessibility events with
                        // accessibility focus sent first and again last, so the screen reader ends
                        // on the title.
                        _rootView!!.findViewById<View>(R.id.avatarTitleTextView).requestFocus()
                        _rootView!!.findViewById<View>(R.id.avatarTitleTextView).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
                        _rootView!!.findViewById<View>(R.id.avatarTitleTextView).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED)
                        _rootView!!.findViewById<View>(R.id.avatarTitleTextView).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)
                        _rootView!!.findViewById<View>(R.id.avatarTitleTextView).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
                        _rootView!!.findViewById<View>(R.id.avatarTitleTextView).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED)
                        _rootView!!.findViewById<View>(R.id.avatarTitleTextView).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
                    }
                }
                catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }

    // #################################
    // SELECTED AVATAR METHOD
    // #################################

    override fun onAvatarSelected(item: AvatarItem, position: Int) {

        //If this avatar is locked then we help the user to see why it is locked
        if (item.isLocked) {
            //we show the dialog about this locked avatar
            val tipDialog = AvatarDialog(item.avatar, activity, false, true, object: AvatarDialog.AvatarDialogDelegate {
                // The tip dialog uses the same activity as this dialog.
                override val activityContext: Activity get() {
                    return activity
                }

                // The tip callbacks do nothing: closing the tip leaves this dialog open and no
                // avatar chosen.
                override fun onOptionChosen(option: Int) { }

                override fun onClose() { }

                override fun onAvatarDialogClose(activityContext: Context) { }
            })
            tipDialog.showDialog(activity)
        }
        else {
            //we save this user photo preference (or name preference)
            PreferencesManager.setUserPhoto(if (item.isLetters) "" else item.text)

            //We close this dialog
            doButton(1)
        }

    }

}
