/*
 * Builds a full-screen image viewer in init. A black FrameLayout holds an ImageView, and Glide
 * loads the URL at startPosition into it. The overlay layout goes on top, and everything is
 * wrapped in a full-screen Dialog. The dialog is built but not shown here; the caller shows it
 * through dialog. Closing by onDismiss() or by cancelling the dialog tells onDismissListener.
 */
package com.synotor.qqm.views.extended.imageviewer

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import com.bumptech.glide.Glide

/**
 * A full-screen viewer of a question's images: the image at startPosition, fitted to the screen, with
 * the builder's overlay layout over it. A tap on the image (with swipeToDismiss) or onDismiss() closes it.
 */
class ImageViewer(private val builder: Builder) {

    /**
     * The default empty bodies let an implementer override only what it needs.
     */
    interface OnImageChangeListener {
        fun onImageChange(position: Int) {}
    }

    interface OnDismissListener {
        fun onDismiss() {}
    }

    class Builder(val activity: Activity, val urls: List<String>) {
        /**
         * An index into urls. It must be in range whenever urls is not empty.
         */
        var startPosition = 0
        var swipeToDismiss = false
        /** A layout shown over the image (0: none). */
        var overlayView = 0
        var imageChangeListener: OnImageChangeListener? = null
        var onDismissListener: OnDismissListener? = null
    }

    var dialog: Dialog? = null
    var overlayView: View? = null

    init {
        val activity = builder.activity
        val root = FrameLayout(activity)
        root.setBackgroundColor(Color.BLACK)
        val image = ImageView(activity)
        image.scaleType = ImageView.ScaleType.FIT_CENTER
        root.addView(image, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        if (builder.urls.isNotEmpty()) {
            // Only the start image is loaded, and imageChangeListener is told its position once.
            Glide.with(activity).load(Uri.parse(builder.urls[builder.startPosition])).into(image)
            builder.imageChangeListener?.onImageChange(builder.startPosition)
        }
        // Despite the name, this is a plain tap on the image.
        if (builder.swipeToDismiss) image.setOnClickListener { onDismiss() }
        if (builder.overlayView != 0) {
            // Inflated against root for its layout params, then added to root. It is kept so the
            // caller can reach its views.
            overlayView = LayoutInflater.from(activity).inflate(builder.overlayView, root, false).also { root.addView(it) }
        }
        dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
            setContentView(root)
            // Cancelling, as with the back key, reports the dismissal here.
            setOnCancelListener { builder.onDismissListener?.onDismiss() }
        }
    }

    fun onDismiss() {
        // dismiss() does not fire the cancel listener, so the dismissal is reported explicitly on
        // the next line.
        dialog?.dismiss()
        builder.onDismissListener?.onDismiss()
    }
}
