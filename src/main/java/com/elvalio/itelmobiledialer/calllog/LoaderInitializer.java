package com.elvalio.itelmobiledialer.calllog;

/**
 * Starts loader 0 with the fragment as its callbacks.
 */
class LoaderInitializer implements Runnable {
	final CallLogFragment fragment;

	LoaderInitializer(CallLogFragment fragment) {
		this.fragment = fragment;
	}

	public void run() {
		c.j.a.a.b(fragment).c(0, null, fragment);
	}

}
