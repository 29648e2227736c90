package it.symeno;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.Telephony;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import it.symeno.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Jobs 8, 13, 14, 15: delete, export and import SMS (and MagicBerry contacts), with their faults.
public class SmsTest extends ProvaBase {
	static final Uri SMS = Uri.parse("content://sms");
	/**
	 * JUnit makes a new instance per test, so both fields start null and are created on first use
	 * within a test.
	 */
	MainManager main;
	ExportSms esportazione;

	/** The rows of an SMS list once it shows n: sender (IN/OUT) and text. */
	private List<String> voci(ListView l, int n) throws Exception {
		// The count must match exactly, or aspetta fails after its timeout. Each entry reads like
		// "111 (IN) ciao": type 1 shows IN and type 2 OUT.
		aspetta(() -> l.getAdapter() != null && l.getAdapter().getCount() == n);
		List<String> v = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			View r = l.getAdapter().getView(i, null, l);
			v.add(((TextView) r.findViewById(R.id.smsDeleteMittenteText)).getText() + " "
					+ ((TextView) r.findViewById(R.id.smsDeleteBodyText)).getText());
		}
		return v;
	}

	private CheckBox casella(ListView l, int i) {
		// The row view is built anew on each call, so the checked state read here is held by the
		// adapter, not by a view kept between calls.
		return (CheckBox) l.getAdapter().getView(i, null, l).findViewById(R.id.smsDeleteEntryCheck);
	}

	private int spuntate(ListView l) {
		int n = 0;
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			n += casella(l, i).isChecked() ? 1 : 0;
		return n;
	}

	private List<String> righe() {
		List<String> v = new ArrayList<>();
		try (Cursor c = resolver().query(SMS, new String[] { "address", "body", "type", "date", "date_sent", "read" },
				null, null, "_id")) {
			while (c.moveToNext()) {
				StringBuilder s = new StringBuilder(c.getString(0));
				for (int i = 1; i < 6; i++)
					s.append('|').append(c.getString(i));
				v.add(s.toString());
			}
		}
		return v;
	}

	private static String r(String address, String body, int type, String data, int letto) {
		// The expected date is Timestamp.valueOf in the JVM's time zone, in milliseconds, and
		// date_sent is always 0; r("111", "x", 1, "2015-03-04 10:20:00", 0) gives 111|x|1|that
		// millisecond value|0|0.
		return address + "|" + body + "|" + type + "|" + Timestamp.valueOf(data).getTime() + "|0|" + letto;
	}

	private static String leggi(String toast, String prima) throws Exception {
		// The toast ends with the written file's path; removing its leading text leaves the path
		// to read.
		return new String(Files.readAllBytes(new File(toast.replace(prima, "")).toPath()));
	}

	/** ExportSms (the same screen again on a later call): optional address filter, check all, export; gives the toast. */
	private String esporta(String filtro, int n) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		if (esportazione == null)
			esportazione = Robolectric.buildActivity(ExportSms.class).setup().get();
		ExportSms e = esportazione;
		// Clearing toasts first makes the wait below see only this export's toast.
		ShadowToast.reset();
		if (filtro != null)
			((EditText) e.findViewById(R.id.filterSmsText)).setText(filtro);
		voci((ListView) e.findViewById(R.id.smsExportList), n);
		e.findViewById(R.id.checkUncheckSmsButton).performClick();
		e.findViewById(R.id.exportSmsButton).performClick();
		aspetta(() -> testoToast() != null);
		return testoToast();
	}

	/** MainManager item voce, format dialog item formato, the picker answered with the csv, "Yes". */
	private void importa(int voce, int formato, String csv) throws Exception {
		if (main == null)
			main = Robolectric.buildActivity(MainManager.class).setup().get();
		ListView l = (ListView) main.findViewById(R.id.azioniLista);
		l.performItemClick(l.getAdapter().getView(voce, null, l), voce, voce);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(formato);
		// ImportSms is built from the intent MainManager started after the format choice, so it
		// receives that intent's data.
		ImportSms imp = Robolectric.buildActivity(ImportSms.class, shadowOf(main).getNextStartedActivity()).setup().get();
		File f = File.createTempFile("sms", ".csv", app().getCacheDir());
		Files.write(f.toPath(), csv.getBytes());
		// ImportSms opens the document picker on start; receiveResult hands it the temp file's URI
		// as if the user had picked it.
		Intent picker = shadowOf(imp).getNextStartedActivity();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
		shadowOf(imp).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		assertEquals(app().getString(R.string.question_csv_import), messaggio());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The wait also holds while asyncImportSms is still null, so it covers the task not yet
		// being created.
		aspetta(() -> imp.asyncImportSms != null && imp.asyncImportSms.getStatus() == AsyncTask.Status.FINISHED);
	}

	private String messaggio() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void cancellaSms() throws Exception {
		// Inserted out of date order; the list shows newest first, dates 3000, 2000, 1000.
		inserisciSms("111", "ciao", 1, 1000);
		inserisciSms("222", "hello", 2, 3000);
		inserisciSms("111", "hello world", 1, 2000);
		DeleteSms d = Robolectric.buildActivity(DeleteSms.class).setup().get();
		ListView l = (ListView) d.findViewById(R.id.smsDeleteList);
		assertEquals(Arrays.asList("222 (OUT) hello", "111 (IN) hello world", "111 (IN) ciao"), voci(l, 3));
		((EditText) d.findViewById(R.id.filterAddressSmsText)).setText("11");
		// Filter "11" keeps address 111; "222" does not contain it.
		assertEquals(Arrays.asList("111 (IN) hello world", "111 (IN) ciao"), voci(l, 2));
		shadowOf(d).clickMenuItem(R.id.checkDeleteSmsMenu);
		assertEquals(2, spuntate(l));
		((EditText) d.findViewById(R.id.filterContentSmsText)).setText("hel");
		assertEquals(Arrays.asList("111 (IN) hello world"), voci(l, 1));
		casella(l, 0).performClick();
		// a check changed while the delete runs doesn't change what it deletes
		List<Runnable> coda = new ArrayList<>();
		// Queuing AsyncTask work in a list lets the delete start, the box be toggled again, and
		// only then the task run; what gets deleted is fixed when the button is pressed.
		ShadowPausedAsyncTask.overrideExecutor(coda::add);
		d.findViewById(R.id.deleteSmsButton).performClick();
		casella(l, 0).performClick();
		coda.get(0).run();
		// The list drops to zero because "111 hello world" was the only row passing both filters;
		// "hello" from 222 and "ciao" stay.
		voci(l, 0);
		assertEquals(Arrays.asList("hello", "ciao"), colonna(SMS, "body", null));
	}

	@Test
	public void soloDoppiESpuntaTutti() throws Exception {
		for (int i = 0; i < 3; i++)
			inserisciSms("222", "b", 1, 2000);
		// equal in their first 30 characters only: not duplicates
		inserisciSms("333", "Promemoria: bolletta luce in scadenza il 15 marzo", 1, 3000);
		inserisciSms("333", "Promemoria: bolletta luce in scadenza il 30 marzo", 1, 3000);
		inserisciSms("111", "a", 1, 1000);
		inserisciSms("111", "a", 1, 1000);
		inserisciSms("111", "a", 2, 1000);
		DeleteSms d = Robolectric.buildActivity(DeleteSms.class).setup().get();
		ListView l = (ListView) d.findViewById(R.id.smsDeleteList);
		voci(l, 8);
		d.findViewById(R.id.filterDuplicatedSms).performClick();
		// A group of n equal SMS lists n-1 copies so one stays: three "222 b" list two, two type-1
		// "111 a" list one, and the type-2 "a" is left out though its address, body and date
		// match.
		assertEquals(Arrays.asList("222 (IN) b", "222 (IN) b", "111 (IN) a"), voci(l, 3));
		View tutti = d.findViewById(R.id.checkUncheckSmsButton);
		tutti.performClick();
		assertEquals(3, spuntate(l));
		// The button toggles: a second press unchecks all three.
		tutti.performClick();
		assertEquals(0, spuntate(l));
		d.findViewById(R.id.deleteSmsButton).performClick();
		// Delete with nothing checked only shows a toast and removes nothing.
		assertEquals(app().getString(R.string.no_sms_to_delete), testoToast());
		tutti.performClick();
		d.findViewById(R.id.deleteSmsButton).performClick();
		voci(l, 0);
		List<String> resto = righe();
		// Sorted because only the remaining set matters; one of each group is left, with date_sent
		// and read 0 as inserted.
		Collections.sort(resto);
		assertEquals(Arrays.asList("111|a|1|1000|0|0", "111|a|2|1000|0|0", "222|b|1|2000|0|0",
				"333|Promemoria: bolletta luce in scadenza il 15 marzo|1|3000|0|0",
				"333|Promemoria: bolletta luce in scadenza il 30 marzo|1|3000|0|0"), resto);
	}

	@Test
	public void esportaSms() throws Exception {
		inserisciSms("111", "di \"ciao\"", 1, 1000);
		inserisciSms("222", "altro", 2, 2000);
		inserisciSms("322", "terzo", 1, 3000);
		// Filter "11" leaves only address 111, so the toast reads "1 SMS exported to " and a file
		// in the external storage root.
		String toast = esporta("11", 1);
		File f = new File(toast.replace("1 SMS exported to ", ""));
		assertEquals(Environment.getExternalStorageDirectory(), f.getParentFile());
		SimpleDateFormat df = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance();
		// Every cell is followed by ';', empty ones for thread_id and person stay unquoted, a
		// quote inside the body is doubled, and the two extra columns format date and date_sent
		// with the default date-time format, 0 giving the epoch.
		assertEquals("_id;thread_id;address;person;date;date_sent;read;type;body;date_extracted;date_sent_extracted;\n"
				+ "\"1\";;\"111\";;\"1000\";\"0\";\"0\";\"1\";\"di \"\"ciao\"\"\";\"" + df.format(new Date(1000)) + "\";\""
				+ df.format(new Date(0)) + "\";\n", leggi(toast, "1 SMS exported to "));
		// a second export in the same screen writes just the SMS checked now
		String secondo = leggi(esporta("2", 2), "2 SMS exported to ");
		// Filter "2" matches 222 and 322: a header plus two lines.
		assertEquals(3, secondo.split("\n").length);
		assertTrue(secondo.startsWith("_id;") && secondo.contains("\"222\"") && secondo.contains("\"322\""));
		// an SMS that arrives later is listed, and writes no other file
		int file = Environment.getExternalStorageDirectory().list().length;
		ShadowToast.reset();
		inserisciSms("233", "nuovo", 1, 4000);
		voci((ListView) esportazione.findViewById(R.id.smsExportList), 3);
		for (int i = 0; i < 30; i++, Thread.sleep(10))
			shadowOf(Looper.getMainLooper()).idle();
		assertEquals(file, Environment.getExternalStorageDirectory().list().length);
		assertNull(testoToast());
	}

	@Test
	public void esportaSenzaSceltaOMemoria() throws Exception {
		inserisciSms("111", "ciao", 1, 1000);
		ExportSms e = Robolectric.buildActivity(ExportSms.class).setup().get();
		voci((ListView) e.findViewById(R.id.smsExportList), 1);
		e.findViewById(R.id.exportSmsButton).performClick();
		assertEquals(app().getString(R.string.no_sms_to_export), testoToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		e.findViewById(R.id.checkUncheckSmsButton).performClick();
		e.findViewById(R.id.exportSmsButton).performClick();
		// With storage unmounted the export reports it in a toast that may come later, so the test
		// waits for it.
		aspetta(() -> app().getString(R.string.no_storage_available).equals(testoToast()));
	}

	@Test
	public void importaSms() throws Exception {
		// This row fills date_sent and read and puts ';', quotes and a newline in the body, so the
		// round trip below covers quoting.
		ContentValues v = new ContentValues();
		v.put("address", "+39 333");
		v.put("body", "riga; \"uno\"\ndue");
		v.put("type", 2);
		v.put("date", 1425464430000L);
		v.put("date_sent", 1425464400000L);
		v.put("read", 1);
		resolver().insert(SMS, v);
		inserisciSms("111", "ciao", 1, 1000);
		List<String> prima = righe();
		// Exporting both rows and importing the file with format 0 must restore them exactly.
		String csv = leggi(esporta(null, 2), "2 SMS exported to ");
		resolver().delete(SMS, null, null);
		importa(10, 0, csv);
		assertEquals(prima, righe());
		String d1 = "2015-03-04 10:20:30", d2 = "2015-03-05 11:00:00";
		// Each case is format index, file text and expected rows. From the expected values: in
		// format 1 "READ RECEIVED" gives type 1 and read 1, "SENT" type 2; formats 2 and 5 drop
		// the leading '+'; format 2 keeps only the day, at midnight; format 3 takes the second
		// timestamp, 10:21:00; format 6 maps "from" to 1 and "to" to 2.
		List<String[]> casi = new ArrayList<>(Arrays.asList(
				new String[] { "1", "READ RECEIVED," + d1 + ",111,Ciao nokia\nSENT," + d2 + ",222,\"Hi, nokia\"",
						r("111", "Ciao nokia", 1, d1, 1), r("222", "Hi, nokia", 2, d2, 0) },
				new String[] { "1", "sms;deliver;+39111;;;2015.03.04 10:20;;Otto\nsms;submit;;\"222\";;2015.03.05 11:00;;\"Due; tre\"",
						r("+39111", "Otto", 1, "2015-03-04 10:20:00", 0), r("222", "Due; tre", 2, d2, 0) },
				new String[] { "2", "Number,Name,Date,Type,Content\n+39111,Mario,03-04-2015,Received,Ciao, fone\n222,,03-05-2015,Send,Bye",
						r("39111", "Ciao, fone", 1, "2015-03-04 00:00:00", 0), r("222", "Bye", 2, "2015-03-05 00:00:00", 0) },
				new String[] { "3", "MagicBerry SMS\n\"Received\",\"04/03/2015 10:20:30\",\"04/03/2015 10:21:00\",\"111\",\"Ciao, magic\"\n"
						+ "\"Sent\",\"05/03/2015 11:00:00\",\"05/03/2015 11:00:05\",\"222\",\"Bye\"",
						r("111", "Ciao, magic", 1, "2015-03-04 10:21:00", 0), r("222", "Bye", 2, d2, 0) },
				new String[] { "4", "Date,Number,Name,Type,Body\n" + d1 + ",111,Mario,Ricevuto,Ciao easy" + ",".repeat(16) + "\n"
						+ d2 + ",222,,submit,Bye easy" + ",".repeat(16),
						r("111", "Ciao easy", 1, d1, 0), r("222", "Bye easy", 2, d2, 0) },
				new String[] { "5", "Date,Type,Number,Text\n" + d1 + ",Received,+39111,Ciao bb\n" + d2 + ",Sent,222,Bye bb",
						r("39111", "Ciao bb", 1, d1, 0), r("222", "Bye bb", 2, d2, 0) },
				new String[] { "6", d1.replace('-', '.') + ";from;111;Mario;Ciao nbu\n" + d2.replace('-', '.') + ";to;222;;Bye nbu",
						r("111", "Ciao nbu", 1, d1, 0), r("222", "Bye nbu", 2, d2, 0) }));
		// NbuExplorer: every date form of Utils.determineDateFormat (the first cell may be quoted)
		for (String[] f : new String[][] { { "2015.03.04 10:20", "10:20:00" }, { "04.03.2015 10:20:30", "10:20:30" },
				{ "\"04.03.2015 10:20\"", "10:20:00" }, { "2015-03-04 10:20:30", "10:20:30" }, { "2015-03-04 10:20", "10:20:00" },
				{ "04/03/2015 10:20:30", "10:20:30" }, { "4/3/2015 9:05", "09:05:00" } })
			casi.add(new String[] { "6", f[0] + ";from;111;;x", r("111", "x", 1, "2015-03-04 " + f[1], 0) });
		// The added format-6 cases all land on 2015-03-04, with seconds 00 when absent; "4/3/2015
		// 9:05" gives 09:05:00.
		for (String[] c : casi) {
			resolver().delete(SMS, null, null);
			importa(10, Integer.parseInt(c[0]), c[1]);
			// The file text is the assertion message, so a failure names its case.
			assertEquals(c[1], app().getString(R.string.thanks_message), messaggio());
			assertEquals(c[1], Arrays.asList(c).subList(2, c.length), righe());
		}
	}

	@Test
	public void importaErrori() throws Exception {
		// a failed import gives the default SMS app back too
		ShadowTelephony.ShadowSms.setDefaultSmsPackage("it.symeno");
		app().getSharedPreferences("PREF_SMS_TOOLS", 0).edit().putString("SMS_DEFAULT_APP", "com.android.mms").commit();
		// An empty file fails with the error toast, and the app then asks to restore the package
		// stored in PREF_SMS_TOOLS as default.
		importa(10, 0, "");
		assertEquals(app().getString(R.string.errore_sms_to_import), testoToast());
		String ripristino = null;
		// Every intent the application started is drained, keeping the last change-default
		// request.
		for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null;)
			if (Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT.equals(i.getAction()))
				ripristino = i.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME);
		assertEquals("com.android.mms", ripristino);
		// One malformed line per format gives that format's own error message, such as a format-1
		// date with no time.
		Object[][] casi = { { 1, "READ,04/03/2015,111,x", R.string.error_format_sms_nokia },
				{ 3, "\"Sent\",\"2015-03-04\",\"x\",\"111\",\"t\"", R.string.error_format_sms_magicberry },
				{ 5, "Date,Type,Number,Text\n04/03/2015,Received,111,x", R.string.error_format_sms_blackberry_extractor },
				{ 6, "2015.03.04 10:20:30;from;111", R.string.error_format_sms_nbu } };
		for (Object[] c : casi) {
			importa(10, (Integer) c[0], (String) c[1]);
			assertEquals(app().getString((Integer) c[2]), messaggio());
		}
		assertTrue(righe().isEmpty());
		// A date with a month name matches none of the known forms.
		assertNull(Utils.determineDateFormat("March 4, 2015 10:20"));
	}

	@Test
	public void importaContattiMagicBerry() throws Exception {
		// Row 2 with format 1 imports a contacts file: a header line, then one quoted row of ten
		// filled and 22 empty cells.
		importa(2, 1, "MagicBerry contacts\n\"Dr\",\"Mario\",\"Rossi\",\"Amico\",\"\",\"mario@x.it\",\"0611\",\"0612\",\"0622\",\"333\""
				+ ",\"\"".repeat(22));
		assertEquals(app().getString(R.string.thanks_message), messaggio());
		assertEquals(Arrays.asList("Dr Mario Rossi"), colonna(Contacts.CONTENT_URI, "display_name", null));
		// Data rows come out as name, e-mail, four phones, then "Amico"; data2 holds the given
		// name for the name row, a type code for e-mail and phones, and null for the last.
		assertEquals(Arrays.asList("Dr Mario Rossi", "mario@x.it", "0611", "0612", "0622", "333", "Amico"),
				colonna(Data.CONTENT_URI, "data1", null));
		assertEquals(Arrays.asList("Mario", "1", "3", "17", "1", "7", null), colonna(Data.CONTENT_URI, "data2", null));
	}
}
