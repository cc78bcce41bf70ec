/*
 * Click listener that opens this app's store page and then finishes the DialogActivity. It first
 * tries the market URI scheme with the activity's package name. If no activity can handle that
 * URI, it falls back to the store's web page for the same package.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.util.common.shared.AppUtils;

class MarketLinkClickListener implements View.OnClickListener {
															final DialogActivity activity;

															MarketLinkClickListener(
																	final DialogActivity dialogActivity) {
																activity = dialogActivity;
															}

															@Override
															public void onClick(
																	final View v) {
																// ActivityNotFoundException is raised when no
																// installed app handles the market scheme; only then
																// is the web address used.
																try {
																	activity.startActivity(new Intent(
																			Intent.ACTION_VIEW,
																			Uri.parse("market://details?id="
																					+ activity.getPackageName())));
																} catch (final ActivityNotFoundException anfe) {
																	// The fallback is not guarded, so a device with no
																	// browser would throw here and finish would never be
																	// reached.
																	activity.startActivity(new Intent(
																			Intent.ACTION_VIEW,
																			Uri.parse(AppUtils.newBuilder("http://play.google.com/store/apps/details?id=").append(
																					activity.getPackageName()).toString())));
																}
																// The activity closes in both branches, once a store
																// page has been launched.
																activity.finish();
															}
														}
