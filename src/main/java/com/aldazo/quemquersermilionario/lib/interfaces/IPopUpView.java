/*
 * Contract for a pop-up that can be closed, either at once or with an animation.
 */
package com.aldazo.quemquersermilionario.lib.interfaces;

public interface IPopUpView {

	void dismiss();

	void dismiss(boolean animated);
}
