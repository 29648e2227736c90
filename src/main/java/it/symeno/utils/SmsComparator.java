/*
 * Orders Sms newest first: comparing sms2's date to sms1's reverses the natural order.
 */
package it.symeno.utils;

import it.symeno.bean.Sms;

import java.util.Comparator;

public class SmsComparator implements Comparator<Sms> {

	@Override
	public int compare(Sms sms1, Sms sms2) {
		return sms2.getDate().compareTo(sms1.getDate());
	}
}
