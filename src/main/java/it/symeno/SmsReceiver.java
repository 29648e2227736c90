package it.symeno;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

public class SmsReceiver extends BroadcastReceiver {
	
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		StringBuffer daVisualizzare = new StringBuffer();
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

			case 0:
				Intent intentActivity=new Intent(context, VcfViewer.class);
				intentActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intentActivity.putExtra("VCARD_FOR_INTENT", daVisualizzare.toString());
				context.startActivity(intentActivity);
				break;
			case 1:
				// calendars received by SMS are not shown
				break;
			case 2:
				Intent intentPlace=new Intent(context, VPlaceViewer.class);
				intentPlace.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intentPlace.putExtra("VPLACE_FOR_INTENT", daVisualizzare.toString());
				context.startActivity(intentPlace);
				break;
			default:
				break;
		}
		
	}

	// 0 = vCard, 1 = vCalendar, 2 = vPlace, -1 = unsupported
	private int analizzaBodySms(String sms){
		if (sms.contains("BEGIN:VCARD") && sms.contains("END:VCARD")){
			return 0;
		}
		if (sms.contains("BEGIN:VCALENDAR") && sms.contains("END:VCALENDAR")){
			return 1;
		}
		if (sms.contains("BEGIN:VPLACE") && sms.contains("END:VPLACE")){
			return 2;
		}
		return -1;
		
	}
	
}
