/*
 * Captures a view's background, content description, enabled flag, visibility and, for a TextView,
 * its text, so that restore can write the same values back onto a view later.
 */
package com.aldazo.quemquersermilionario.lib.objetos;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

public class ObjectSavedState {
	
	String _text;
	int _visibility;

	String _accessibilityText;
	
	boolean _isEnabled;
	
	Drawable _background;
	
	public ObjectSavedState() {
		
	}
	
	/**
	 * Any exception while reading the view returns null instead of a partial snapshot, so callers
	 * must check the result.
	 */
	public static ObjectSavedState create(View object) {
		try {
			ObjectSavedState newState = new ObjectSavedState();
			newState._background = object.getBackground();
			CharSequence description = object.getContentDescription();
			newState._accessibilityText = description != null ? description.toString() : null;
			newState._isEnabled = object.isEnabled();
			newState._visibility = object.getVisibility();
			if (object instanceof TextView) {
				newState._text = ((TextView)object).getText().toString();
			}
			return newState;
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public void restore(View object) {
		object.setBackground(_background);
		// A view that had no content description keeps whatever description it has now; it is not
		// cleared.
		if (_accessibilityText != null) {
			object.setContentDescription(_accessibilityText);
		}
		object.setEnabled(_isEnabled);
		object.setVisibility(_visibility);
		// Text is stored as a plain String, so only a TextView snapshot with non-null text
		// overwrites the target's text.
		if (object instanceof TextView && _text != null) {
			((TextView)object).setText(_text);
		}
	}
}
