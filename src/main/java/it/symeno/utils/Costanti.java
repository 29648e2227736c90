/*
 * Holds shared constants: vCard and vCalendar property names and block delimiters, format and
 * purpose labels, preference and result keys, timeouts and calendar content URIs. Most are final;
 * a few are plain static fields whose value can be reassigned at run time.
 */
package it.symeno.utils;

public class Costanti {

	/**
	 * Codes for the three block kinds, 0 to 2, with SKIP at -1 outside that range.
	 */
	public final static int VCARD = 0;
	public final static int VCALENDAR = 1;
	public final static int VPLACE = 2;
	public final static int SKIP = -1;
	
	/**
	 * Property names in the form convertiSmsBody returns as map keys; convertiVcardToOperation
	 * compares keys against these.
	 */
	public final static String VCARD_BEGIN = "BEGIN";
	public final static String VCARD_END = "END";
	public final static String VCARD_FORMATTED_NAME = "FN";
	public final static String VCARD_NAME = "N";
	public final static String VCARD_NICKNAME = "NICKNAME";
	public final static String VCARD_TEL = "TEL";
	public final static String VCARD_NOTES = "NOTES";
	public final static String VCARD_EMAIL = "EMAIL";
	public final static String VCARD_URL = "URL";
	public final static String VCARD_VERSION = "VERSION";
	
	/**
	 * Complete begin and end lines of each block kind, with property and value already joined by
	 * ':'.
	 */
	public final static String BEGIN_VCARD = "BEGIN:VCARD";
	public final static String END_VCARD = "END:VCARD";
	
	public final static String BEGIN_VEVENT = "BEGIN:VEVENT";
	public final static String END_VEVENT = "END:VEVENT";
	
	public final static String BEGIN_VPLACE = "BEGIN:VPLACE";
	public final static String END_VPLACE = "END:VPLACE";
	
	public final static Object TIMESTAMP = "DTS";
	/**
	 * Keys convertiVEventToOperation reads from the parsed map; LOCATION is also the prefix
	 * convertiSmsBody checks for a parameterised location line.
	 */
	public final static String DTSTART = "DTSTART";
	public final static String DTEND = "DTEND";
	public final static String SUMMARY = "SUMMARY";
	public final static String LOCATION = "LOCATION";
	
	public final static String LATITUDE = "LAT";
	public final static String LONGITUDE = "LON";
	public final static String ALTITUDE = "ALT";
	public final static String PROVIDER = "PRO";
	public final static String PRODID = "PRODID";
	public final static String CONTATTO = "CONTATTO";
	public final static String DESTINARIO = "DESTINATARIO";
	
	public final static String END_VCALENDAR = "END:VCALENDAR";
	public final static String BEGIN_VCALENDAR = "BEGIN:VCALENDAR";
	public final static String VERSION_2_0 = "VERSION:2.0";
	public final static String CALENDAR = "CALENDAR";
	
	public final static String PLACE = "PLACE";
	public final static String ERRORE = "ERRORE";
	public final static String SCOPO = "SCOPO";
	public final static String SCOPO_CONTATTI = "SCOPO_CONTATTI";
	public final static String SCOPO_SMS = "SCOPO_SMS";
	
	public final static String FORMATO_CVS = "FORMATO_CVS";
	public final static String FORMATO_CONTATTI = "FORMATO_CONTATTI";
	public final static String FORMATO_CONTATTI_SMS = "sms";
	/**
	 * Same string as FORMATO_SMS_MAGIC_BERRY, so a comparison by value cannot tell the two apart.
	 */
	public final static String FORMATO_CONTATTI_MAGIC_BERRY = "MagicBerry";
	
	public final static String FORMATO_SMS_ANDROID = "android";
	public final static String FORMATO_SMS_NOKIA = "nokia";
	public final static String FORMATO_SMS_DR_PHONE = "Dr.Fone";
	public final static String FORMATO_SMS_MAGIC_BERRY = "MagicBerry";
	public final static String FORMATO_SMS_EASYBACKUPSTORE = "Easy Backup Restore";
	public final static String FORMATO_SMS_BLACK_BERRY_EXTRACTOR = "BlackberryExtractor";
	public final static String FORMATO_SMS_NBUEXPLORER = "NbuExplorer";
	
	/**
	 * Each character of this separator is a delimiter for convertiSmsBody, so with "\r\n" either
	 * character ends a line.
	 */
	public static String newline = System.getProperty("line.separator");
	/**
	 * Only the first occurrence splits a line, so values may contain further colons.
	 */
	public static String separatoreVariabili = ":";
	
	public static final String INVIO_CONTATTI = "invio_contatti";
	public static final String INVIO_EVENTI = "invio_eventi";
	public static final String INVIO_PLACE = "invio_place";
	
	/**
	 * Not final, unlike the neighbouring keys, so these can be reassigned at run time.
	 */
	public static String CONTACT_SENT = "CONTACT_SENT";
	public static String CALENDAR_SENT = "CALENDAR_SENT";
	public static String PLACE_SENT = "PLACE_SENT";
	
	public static final String SMS_DELETED = "SMS_DELETED";
	public static final String SMS_IMPORTED = "SMS_IMPORTED";
	public static final String SMS_EXPORTED = "SMS_EXPORTED";
	public static final String SMS_DEFAULT_APP = "SMS_DEFAULT_APP";
	public static final String SMS_IMPORTING = "SMS_IMPORTING";
	
	public final static String PREF_SMS_TOOLS = "PREF_SMS_TOOLS";
	public static final String IT_SYMENO_VCALENDAR = "smstools.vcalendar";
	public static final String IT_SYMENO_ACTION = "it.symeno.action";
	
	public static final int GPS_TIMEOUT = 20000;
	public static final long CONTATTO_TIMEOUT = 20000;
	public static final String MY_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

	public static final String VCARD_FOR_INTENT = "VCARD_FOR_INTENT";
	public static final String VPLACE_FOR_INTENT = "VPLACE_FOR_INTENT";
	
	/**
	 * Events URI for API 7 and lower; the one below is used on later versions, as chosen in
	 * convertiVEventToOperation.
	 */
	public static final String URI_CALENDAR_EVENTS_2_1 = "content://calendar/events";
	public static final String URI_CALENDAR_EVENTS_2_2 = "content://com.android.calendar/events";
	
	public static final String CSV_SEPARATOR = ";";
	
	public static String TAG = "VcfViaSms";
}
