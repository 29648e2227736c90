/*
 * Reacts to incoming SMS broadcasts by rebuilding the message from its PDUs, joining the bodies of
 * all parts and classifying the text by BEGIN/END markers. A vCard opens VcfViewer and a place
 * opens VPlaceViewer, each receiving the whole joined text as an extra. Calendars and any other
 * text are dropped.
 */
package it.symeno;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import it.symeno.utils.Costanti;

public class SmsReceiver extends BroadcastReceiver {
	
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		StringBuffer daVisualizzare = new StringBuffer();
		// A long SMS arrives as several PDUs; appending their bodies in order rebuilds one text,
		// so markers split across parts still match.
		Object[] pdus = (Object[]) bundle.get("pdus");
		SmsMessage[] messages = new SmsMessage[pdus.length];
		
		for (int i = 0; i < pdus.length; i++) {
			messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
		}
		
		for (int i = 0; i < messages.length; i++) {
			daVisualizzare.append(messages[i].getMessageBody());
		}
		
		
		int cosaEstrarre=analizzaBodySms(daVisualizzare.toString());

		
		switch (cosaEstrarre) {

			case Costanti.VCARD:
				Intent intentActivity=new Intent(context, VcfViewer.class);
				// The receiver's context is not an activity, so starting a screen from it needs
				// NEW_TASK.
				intentActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intentActivity.putExtra("VCARD_FOR_INTENT", daVisualizzare.toString());
				context.startActivity(intentActivity);
				break;
			case Costanti.VCALENDAR:
				// calendars received by SMS are not shown
				break;
			case Costanti.VPLACE:
				Intent intentPlace=new Intent(context, VPlaceViewer.class);
				intentPlace.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intentPlace.putExtra("VPLACE_FOR_INTENT", daVisualizzare.toString());
				context.startActivity(intentPlace);
				break;
			default:
				break;
		}
		
	}

	/**
	 * Tests run in a fixed order: vCard, then calendar, then place. The first pair of markers
	 * found wins, so a text that holds both vCard and place markers is treated as VCARD.
	 */
	private int analizzaBodySms(String sms){
		if (sms.contains("BEGIN:VCARD") && sms.contains("END:VCARD")){
			return Costanti.VCARD;
		}
		if (sms.contains("BEGIN:VCALENDAR") && sms.contains("END:VCALENDAR")){
			return Costanti.VCALENDAR;
		}
		if (sms.contains("BEGIN:VPLACE") && sms.contains("END:VPLACE")){
			return Costanti.VPLACE;
		}
		return Costanti.SKIP;
		
	}
	
}
