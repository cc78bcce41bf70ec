/*
 * Runnable that starts loader 0 for the call log fragment, with the fragment as the callbacks.
 */
package com.elvalio.itelmobiledialer.calllog;

import androidx.loader.app.LoaderManager;

class LoaderInitializer implements Runnable {
	final CallLogFragment fragment;

	LoaderInitializer(CallLogFragment fragment) {
		this.fragment = fragment;
	}

	public void run() {
		LoaderManager.getInstance(fragment).initLoader(0, null, fragment);
	}

}
