package com.aldazo.quemquersermilionario.lib.popup;

/**
 * Contract for dialogs that provide a layout id and a hook run on rotation changes.
 */
public interface SuperDialog {
	
	public int getLayoutId();
	
	public void doOnRotationChanges();
	
}
