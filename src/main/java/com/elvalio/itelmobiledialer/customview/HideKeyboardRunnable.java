/*
 * Hides the soft keyboard for the NumberView's window, using that view's inputMethodManager field
 * and window token.
 */
package com.elvalio.itelmobiledialer.customview;

class HideKeyboardRunnable implements Runnable {
	final NumberView view;
	HideKeyboardRunnable(NumberView view) {
		this.view = view;
	}
	@Override
	public void run() {
			view.inputMethodManager.hideSoftInputFromWindow(view
					.getWindowToken(), 0);
	}
}
