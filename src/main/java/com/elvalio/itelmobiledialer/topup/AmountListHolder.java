/*
 * Holds the list of top-up amount strings, starting out empty.
 */
package com.elvalio.itelmobiledialer.topup;

import java.util.ArrayList;

class AmountListHolder {
	public ArrayList<String> amounts;

	public AmountListHolder() {
		this.amounts = new ArrayList<String>();
	}
}
