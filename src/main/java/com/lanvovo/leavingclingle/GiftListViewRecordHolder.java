/*
 * Holds a gift's name, amount and URL as public fields set by the constructor, with the class's
 * simple name as TAG.
 */
package com.lanvovo.leavingclingle;

public class GiftListViewRecordHolder {

	public static final String TAG = GiftListViewRecordHolder.class.getSimpleName();
	public String name;
	public String amount;
	public String url;

	public GiftListViewRecordHolder(String name, String amount, String url) {
		this.name = name;
		this.amount = amount;
		this.url = url;
	}
}
