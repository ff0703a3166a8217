package com.synotor.wmcrosspromotion.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

/**
 * Alpha Image Button, when on press, alpha image button changes his bitmap
 * drawer to half transparent image. when not on press, button return to its
 * normal state.
 */
public class CPAlphaImageButton extends ImageButton {

	/* Constructors */

	/**
	 * Basic constructor.
	 */
    public CPAlphaImageButton(final Context context, final AttributeSet attr) {
        this(context, attr, 0);
    }

	/**
	 * Constructor.
	 */
    public CPAlphaImageButton(final Context context, final AttributeSet attr, final int def) {
        super(context, attr, def);
    }

	/* Methods */
	
	/** {@inheritDoc} */
	@Override
	public void setPressed(final boolean pressed) {
		super.setPressed(pressed);
		
		if (isClickable()) {
			// With no drawable the whole view fades to half alpha; otherwise only the image does.
			if (getDrawable() == null) {
				setAlpha(pressed ? 0.5f : 1.0f);
			} else {
				// mutate() keeps the alpha change from reaching other users of the same drawable
				// state; 127 of 255 is about half.
				getDrawable().mutate().setAlpha(pressed ? 127 : 255);
			}
		}
	}
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
}
