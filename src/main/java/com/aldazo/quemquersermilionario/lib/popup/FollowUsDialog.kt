/*
 * Shows a follow-us prompt with a social like button and a not-now button, localizes its texts,
 * and routes both buttons into the click handler inherited from GeneralDialog. buildLayout sets
 * the content view first. It then uses reflection to take over the like button, so a tap both
 * toggles the like and reaches that shared handler. The like button is tagged 0 and the not-now
 * button is tagged 1. A rotation rebuilds the whole layout, so every listener and text is applied
 * again.
 */
package com.aldazo.quemquersermilionario.lib.popup

import android.view.View
import android.widget.TextView

import com.aldazo.quemquersermilionario.lib.R
import com.aldazo.quemquersermilionario.lib.classes.App
import com.facebook.share.internal.LikeButton
import com.facebook.share.widget.LikeView
import com.synotor.wmanalytics.WMAnalyticsManager

class FollowUsDialog constructor(delegate: GeneralDialog.GeneralDialogInterface) : GeneralDialog(delegate) {

    override fun doOnRotationChanges(){
        buildLayout();
    }


    override fun buildLayout() {
        setContentView(layoutId)
        val window = window

        _rootView = window!!.decorView.findViewById(android.R.id.content)

        val likeView = findViewById(R.id.facebookLikeButton) as LikeView
        likeView.setObjectIdAndType("https://www.facebook.com/YOUR_PAGE_ID",LikeView.ObjectType.PAGE)
        // If the private field lookup fails, the exception is only printed and the like view keeps
        // its own click behaviour.
        try {
            // Takes over the internal like button's click so the like toggle can be tracked
            val field = likeView::class.java.getDeclaredField("likeButton")
            field.isAccessible = true
            val likeButton = field.get(likeView) as LikeButton
            // Tag 0 marks the like button and tag 1 the not-now button, so the shared onClick
            // receives views that can be told apart.
            likeButton.setTag(0)
            likeButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    try {
                        // toggleLike runs first. If it throws, the dialog's onClick and the
                        // analytics event are both skipped, because they follow it in the same try
                        // block.
                        val toggleLikeMethod = LikeView::class.java.getDeclaredMethod("toggleLike")
                        toggleLikeMethod.isAccessible = true
                        toggleLikeMethod.invoke(likeView)

                        this@FollowUsDialog.onClick(likeButton)

                        WMAnalyticsManager.sendEvent("Facebook Like", "-", "-")

                    } catch (e1 : Exception){
                        e1.printStackTrace()
                    }
                }
            })

        } catch (e : Exception){
            e.printStackTrace()
        }

        _rootView!!.findViewById<View>(R.id.notNowButton).setTag(1)
        _rootView!!.findViewById<View>(R.id.notNowButton).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View) {
                this@FollowUsDialog.onClick(v)
            }

        })

        (_rootView!!.findViewById(R.id.followUsTitleTextView) as TextView).setText(App.getLocalizedString(com.aldazo.quemquersermilionario.millonario.lite.R.string.appName))
        (_rootView!!.findViewById(R.id.followUsSubTitleTextView) as TextView).setText(App.getLocalizedString(com.aldazo.quemquersermilionario.millonario.lite.R.string.followUsMessage))

        (_rootView!!.findViewById(R.id.notNowButton) as TextView).setText(App.getLocalizedString(com.aldazo.quemquersermilionario.millonario.lite.R.string.later))

    }

    override fun getLayoutId(): Int
        {
            val layoutId: Int
            layoutId = com.aldazo.quemquersermilionario.millonario.lite.R.layout.popup_follow_us
            return layoutId
        }
}
