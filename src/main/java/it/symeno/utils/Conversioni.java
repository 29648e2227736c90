/*
 * Turns text received by SMS into Android provider operations. convertiSmsBody splits a vCard or
 * vCalendar body into a map from property name to value. convertiVcardToOperation turns that map
 * into a raw-contact insert followed by one data-row insert per recognised property, and
 * convertiVEventToOperation turns it into a single calendar event insert. The helpers each append
 * one operation to the shared list and link it by back reference to the raw-contact insert, which
 * sits at index 0, so the list must be applied in order as one batch.
 */
package it.symeno.utils;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Note;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.QuotedPrintableCodec;

public class Conversioni {

	/**
	 * Each line is split at its first ':' into property and value, so "TEL;CELL:123" gives key
	 * "TEL;CELL" and value "123". Empty lines are skipped, lines without ':' are ignored, and a
	 * repeated key keeps the value from its last line.
	 */
	public static Map<String, String> convertiSmsBody(String testo){
		StringTokenizer st = new StringTokenizer(testo, Costanti.newline);
		Map<String, String> map = new HashMap<String, String>();
		while (st.hasMoreElements()) {
			String temp = st.nextToken();
			int firstSeparator = temp.indexOf(Costanti.separatoreVariabili);
			if (firstSeparator < 0)
				continue;
			String type = temp.substring(0, firstSeparator);
			String value = temp.substring(firstSeparator
					+ Costanti.separatoreVariabili.length(), temp
					.length());

			// A LOCATION line with parameters has its value quoted-printable decoded with the
			// platform default charset and stored under plain LOCATION, where
			// convertiVEventToOperation reads it; if decoding fails, the raw value is kept.
			if(type.startsWith(Costanti.LOCATION+";")){
				try {
					value = new String(QuotedPrintableCodec.decodeQuotedPrintable(value.getBytes()));
				} catch (DecoderException e) {
					e.printStackTrace();
				}
				map.put(Costanti.LOCATION, value);
			}else{
				map.put(type, value);
			}
		}
		
		return map;
	}
	
	public static ArrayList<ContentProviderOperation> convertiVcardToOperation(Map<String, String> map){
		ArrayList<ContentProviderOperation> ops = new ArrayList <ContentProviderOperation>();
		
		// The index the raw-contact insert will take, 0 for a fresh list; data rows pass it as a
		// back reference so they receive the raw contact id generated by that insert.
		int ultimo = ops.size();
		ops.add(ContentProviderOperation.newInsert(  ContactsContract.RawContacts.CONTENT_URI)  
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null) 
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null) 
                .build());
		
		// HashMap iteration order, not the order of the vCard lines, decides the order of the data
		// inserts.
		for(String key : map.keySet()){
			// BEGIN and END carry no data and are passed over; keys matching none of the branches
			// below, such as VERSION, add nothing.
			if(key.equalsIgnoreCase(Costanti.VCARD_BEGIN) || key.equalsIgnoreCase(Costanti.VCARD_END)){
				
			}else{
				String value = map.get(key);
				
				// FN and N must match exactly and NICKNAME in any case, while TEL, EMAIL and URL
				// are matched as prefixes so parameterised keys like "TEL;HOME" still reach their
				// helper.
				if(key.equals(Costanti.VCARD_FORMATTED_NAME)){
					inserisciVCard(ops, ultimo, value);
				}else if(key.equals(Costanti.VCARD_NAME)){
					aggiungiNome(ops, ultimo, value);
				}else if(key.equalsIgnoreCase(Costanti.VCARD_NICKNAME)){
					aggiungiNickname(ops, ultimo, value);
				}else if(key.startsWith(Costanti.VCARD_TEL)){
					aggiungiTelefono(ops, key, value);
				}else if(key.startsWith(Costanti.VCARD_EMAIL)){
					aggiungiEmail(ops, key, value);
				}else if(key.startsWith(Costanti.VCARD_URL)){
					aggiungiWebsite(ops, key, value);
				}
			}
		}
		
		return ops;
	}

	public static void aggiungiWebsite(ArrayList<ContentProviderOperation> ops,
			String key, String value) {
		// Key parameters set the type column DATA2: HOME and WORK map to the matching website type
		// and PREF to TYPE_OTHER. A later parameter overwrites an earlier one, because withValue
		// on the same column replaces the value.
		String[] valori = key.split(";");
		
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Website.DATA1, value);

		for(int i=0;i<valori.length;i++){
			String valore = valori[i];
			if(valore.equalsIgnoreCase("HOME")){
				builder.withValue(Note.DATA2, ContactsContract.CommonDataKinds.Website.TYPE_HOME);
			}else if(valore.equalsIgnoreCase("WORK")){
				builder.withValue(Note.DATA2, ContactsContract.CommonDataKinds.Website.TYPE_WORK);
			}else if(valore.equalsIgnoreCase("PREF")){
				builder.withValue(Note.DATA2, ContactsContract.CommonDataKinds.Website.TYPE_OTHER);
			}
		}
		
		ops.add(builder.build());
	}
	
	public static void aggiungiEmail(ArrayList<ContentProviderOperation> ops,
			String key, String value) {
		// Same parameter handling as for websites, with email types; the address goes in DATA1.
		String[] valori = key.split(";");
		
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Phone.DATA1, value);

		for(int i=0;i<valori.length;i++){
			String valore = valori[i];
			if(valore.equalsIgnoreCase("HOME")){
				builder.withValue(Note.DATA2, ContactsContract.CommonDataKinds.Email.TYPE_HOME);
			}else if(valore.equalsIgnoreCase("WORK")){
				builder.withValue(Note.DATA2, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
			}else if(valore.equalsIgnoreCase("PREF")){
				builder.withValue(Note.DATA2, ContactsContract.CommonDataKinds.Email.TYPE_OTHER);
			}
		}
		
		ops.add(builder.build());
	}

	public static void aggiungiNickname(ArrayList<ContentProviderOperation> ops,
			int i, String value) {
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, i)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Nickname.DATA1, value)
				.build());
	}

	public static void aggiungiNome(ArrayList<ContentProviderOperation> ops,
			int i, String value) {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, i)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);

		// vCard N field: family;given;middle;prefix;suffix
		String[] valori = value.split(";");
		// split drops trailing empty parts, so "A;B;;;" sets only family and given name, while an
		// empty part in the middle is stored as an empty string; parts beyond the fifth are
		// ignored.
		for(int x=0;x<valori.length;x++){
			String nome = valori[x];
			switch (x) {
				case 0: builder.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, nome);
					break;
				case 1: builder.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, nome);
					break;
				case 2: builder.withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, nome);
					break;
				case 3: builder.withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX, nome);
					break;
				case 4: builder.withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, nome);
					break;
			}
		}
		ops.add(builder.build());
	}

	public static void aggiungiTelefono(ArrayList<ContentProviderOperation> ops, String key, String value) {
		String[] valori = key.split(";");
		
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, value);

		// FAX only raises a flag, and after the loop the flags pick a fax type, so "TEL;WORK;FAX"
		// ends as TYPE_FAX_WORK rather than TYPE_WORK. With both HOME and WORK present the work
		// fax type is applied last and wins; FAX alone leaves whatever type the other parameters
		// gave.
		boolean isHome = false;
		boolean isWork = false;
		boolean isFax = false;
		for(int i=0;i<valori.length;i++){
			String valore = valori[i];
			if(valore.equalsIgnoreCase("HOME")){
				builder.withValue(Note.DATA2, ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
				isHome = true;
			}else if(valore.equalsIgnoreCase("WORK")){
				builder.withValue(Note.DATA2, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
				isWork = true;
			}else if(valore.equalsIgnoreCase("PREF")){
				builder.withValue(Note.DATA2, ContactsContract.CommonDataKinds.Phone.TYPE_MAIN);
			}else if(valore.equalsIgnoreCase("FAX")){
				isFax = true;
			}else if(valore.equalsIgnoreCase("CELL")){
				builder.withValue(Note.DATA2, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
			}
			
		}
		// il FAX puo' precedere HOME o WORK
		if(isFax && isHome){
			builder.withValue(Note.DATA2, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME);
		}
		if(isFax && isWork){
			builder.withValue(Note.DATA2, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
		}
		
		ops.add(builder.build());
	}
	
	/**
	 * Adds a structured-name row holding only the display name; when the map also has N,
	 * aggiungiNome adds a second structured-name row for the same contact.
	 */
	public static void inserisciVCard(ArrayList<ContentProviderOperation> ops, int contactId, String value){
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, contactId)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, value)
				.build());
	}
	
	/**
	 * Builds one insert into the events table of the given calendar, with the device's default
	 * time zone. A missing DTSTART or DTEND is stored as null, and a malformed date throws
	 * ParseException before any operation is added.
	 */
	public static ArrayList<ContentProviderOperation> convertiVEventToOperation(Map<String, String> map, long calendarId) throws ParseException{
		ArrayList<ContentProviderOperation> ops = new ArrayList <ContentProviderOperation>();
		
		ContentValues event = new ContentValues();
		event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
		event.put(CalendarContract.Events.TITLE, map.get(Costanti.SUMMARY));
		event.put(CalendarContract.Events.DTSTART, getDateInTimeMillis(map.get(Costanti.DTSTART)));
		event.put(CalendarContract.Events.DTEND, getDateInTimeMillis(map.get(Costanti.DTEND)));
		event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		event.put(CalendarContract.Events.EVENT_LOCATION, map.get(Costanti.LOCATION));

		// API 7 (ECLAIR_MR1) and lower use the older calendar authority; later versions use
		// com.android.calendar.
		Uri insert = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1 ? Uri.parse(Costanti.URI_CALENDAR_EVENTS_2_1) 
                : Uri.parse(Costanti.URI_CALENDAR_EVENTS_2_2));
		
		ops.add(ContentProviderOperation.newInsert(insert)
				.withValues(event)
				.build());
		
		return ops;
	}

	// millisecondi negli eventi mandati da questa app, data vCalendar (UTC, locale o giorno intero) da altri telefoni
	@SuppressLint("SimpleDateFormat")
	public static Long getDateInTimeMillis(String data) throws ParseException {
		if (data == null || data.isEmpty())
			return null;
		// Text without 'T' whose length is not 8 is parsed as a millisecond count; exactly 8
		// characters is read as yyyyMMdd, a whole day at local midnight.
		if (!data.contains("T") && data.length() != 8)
			return Long.parseLong(data);
		SimpleDateFormat df = new SimpleDateFormat(data.contains("T") ? "yyyyMMdd'T'HHmmss" : "yyyyMMdd");
		// A trailing 'Z' switches to a pattern that includes it and parses in UTC; a 'T' value
		// without it is read as local time in the default time zone.
		if (data.endsWith("Z")){
			df = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		return df.parse(data).getTime();
	}
}
