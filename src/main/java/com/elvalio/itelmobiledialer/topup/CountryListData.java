/*
 * Holds one parsed country-list reply: the 770 password and the 775 country entries.
 */
package com.elvalio.itelmobiledialer.topup;

import java.util.ArrayList;

class CountryListData {
	public String password = "";
	public ArrayList<OperatorItem> countries = new ArrayList<OperatorItem>();
	
	CountryListData()
	{
		
	}
}
