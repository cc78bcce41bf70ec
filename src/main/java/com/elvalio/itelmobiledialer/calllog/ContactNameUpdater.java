/*
 * Runnable that resolves a number to a contact name and writes it into a row's name view, falling
 * back to the raw number when the result is null or empty.
 */
package com.elvalio.itelmobiledialer.calllog;

import com.elvalio.itelmobiledialer.util.ContactNameResolver;

class ContactNameUpdater implements Runnable {
	final CallLogFragment.CallLogCursorAdapter adapter;
	final String number;
	final CallLogFragment.CallLogViewHolder holder;

	ContactNameUpdater(CallLogFragment.CallLogCursorAdapter adapter, String number, CallLogFragment.CallLogViewHolder holder) {
		this.adapter = adapter;
		this.number = number;
		this.holder = holder;
	}

	public void run() {
		String name = ContactNameResolver.resolveName(adapter.fragment.getActivity(), number);
		if (name != null && !(name.equals(""))) {
			holder.name.setText(name);

		} else {
			holder.name.setText(number);
		}
	}
}
