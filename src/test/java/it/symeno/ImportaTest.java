/*
 * Checks the import screens under Robolectric. SMS bodies go in through inserisciSms, calendar
 * files are written to external storage or the cache, and calendars are added to the provider.
 * Each screen is built, its rows are checked and its import confirmed. Results are read back from
 * the providers with colonna, and dialogs and toasts are compared with the string resources.
 */
package it.symeno;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import it.symeno.adapter.EventCalendarAdapter;
import it.symeno.utils.Conversioni;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.TimeZone;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ImportaTest extends ProvaBase {
	/**
	 * The calendar provider's URIs are parsed from text; DATI and CONTATTI come from
	 * ContactsContract.
	 */
	static final Uri CAL = Uri.parse("content://com.android.calendar/calendars"), EVENTI = Uri.parse("content://com.android.calendar/events"),
			DATI = ContactsContract.Data.CONTENT_URI, CONTATTI = ContactsContract.Contacts.CONTENT_URI;
	/**
	 * VCS holds one event from 09:00 to 10:00 UTC, and INIZIO is that start in epoch millis, the
	 * dtstart an import must store.
	 */
	static final String VCARD = "BEGIN:VCARD\nVERSION:2.1\nN:Rossi;Mario;;;\nFN:Mario Rossi\nTEL;CELL:+393331234567\nEND:VCARD",
			VCS = "BEGIN:VCALENDAR\nVERSION:1.0\nBEGIN:VEVENT\nSUMMARY:Riunione\nDTSTART:20250310T090000Z\n"
					+ "DTEND:20250310T100000Z\nLOCATION:Milano\nEND:VEVENT\nEND:VCALENDAR\n";
	static final long INIZIO = Instant.parse("2025-03-10T09:00:00Z").toEpochMilli();

	private String s(int id) {
		return app().getString(id);
	}

	/** The list, once loaded, laid out as on a screen (the app reads its children). */
	private ListView lista(Activity a, int id) throws Exception {
		ListView l = (ListView) a.findViewById(id);
		aspetta(() -> l.getAdapter() != null && l.getCount() > 0);
		// Measuring and laying out at exactly 480 by 1600 creates the child rows that getChildAt
		// reads; the wait only asks for at least one row.
		l.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		l.layout(0, 0, 480, 1600);
		return l;
	}

	private long calendario(String nome) {
		ContentValues v = new ContentValues();
		v.put("account_name", "io@example.com");
		v.put("ownerAccount", "io@example.com");
		v.put("calendar_displayName", nome);
		// Returns the new row's id parsed from the insert URI. Tests add Lavoro before Casa and
		// pick spinner index 1, expecting Casa's id.
		return ContentUris.parseId(resolver().insert(CAL, v));
	}

	private File scrivi(File f) throws Exception {
		// mkdirs creates any missing folder, as for cartella/altra.vcs; every file gets the same
		// VCS text in UTF-8.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), VCS.getBytes("UTF-8"));
		return f;
	}

	/** Imports and confirms; waits for the dialog that ends the import. */
	private void importa(Activity a, int messaggio) throws Exception {
		a.findViewById(R.id.importButton).performClick();
		// The first dialog must ask question_import before its positive button is pressed.
		assertEquals(s(R.string.question_import), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The import can end later, so this waits until the latest dialog's message equals
		// messaggio, either the thanks text or the error text.
		aspetta(() -> s(messaggio).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	/** The event of VCS in the calendar, with the phone's time zone. */
	private void verificaEvento(long calId) {
		// Filters on title, start millis, calendar and the default zone's ID, and expects exactly
		// one Milano, so a duplicate event also fails.
		assertEquals(asList("Milano"), colonna(EVENTI, "eventLocation", "title = 'Riunione' AND dtstart = " + INIZIO + " AND calendar_id = " + calId
				+ " AND eventTimezone = '" + TimeZone.getDefault().getID() + "'"));
	}

	/** Picks the second calendar, imports and confirms, then checks the event. */
	private void importaEVerifica(Activity a, long calId) throws Exception {
		((Spinner) a.findViewById(R.id.spinnerCalendarImport)).setSelection(1);
		importa(a, R.string.thanks_message);
		verificaEvento(calId);
	}

	private Intent avviata(Class<?> c) {
		// Drains started intents in order and returns the first that names c; earlier intents are
		// lost, and if none matches an AssertionError is thrown.
		for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null;)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName()))
				return i;
		throw new AssertionError(c + " not started");
	}

	@Test
	public void importaContattoDaSms() throws Exception {
		// a folded line (no ":") in the card
		inserisciSms("+393330000000", VCARD.replace("END:", "NOTE:nota\n su due righe\nEND:"), 1, 1000);
		inserisciSms("+393330000001", VCARD.replace("Mario", "Luca"), 1, 2000);
		MainManager m = Robolectric.buildActivity(MainManager.class).setup().get();
		ListView voci = lista(m, R.id.azioniLista);
		// Item 2, clicked on its laid-out child, opens a dialog; its first item starts
		// ImportContact.
		voci.performItemClick(voci.getChildAt(2), 2, 2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ImportContact a = Robolectric.buildActivity(ImportContact.class, avviata(ImportContact.class)).setup().get();
		ListView l = lista(a, R.id.smsList);
		l.getChildAt(0).findViewById(R.id.smsEntryCheck).performClick();
		l.getChildAt(1).findViewById(R.id.smsEntryCheck).performClick();
		// the list then shows one row only: both checked cards are imported
		int alta = l.getChildAt(0).getHeight();
		// A height of exactly one row leaves a single child on screen.
		l.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(alta, View.MeasureSpec.EXACTLY));
		l.layout(0, 0, 480, alta);
		assertEquals(1, l.getChildCount());
		a.findViewById(R.id.addContactButton).performClick();
		// Both cards reach the provider, and the toast names the first card inserted.
		assertEquals(asList("Luca Rossi", "Mario Rossi"), colonna(CONTATTI, "display_name", null));
		assertEquals(String.format(s(R.string.contact_imported_param), "Mario Rossi"), testoToast());
	}

	@Test
	public void importaEventoDaSmsNonDisponibile() {
		// With no calendar and no SMS inserted, ImportCalendar finishes at once with a
		// function_not_available toast, read from the toast's view.
		ImportCalendar a = Robolectric.buildActivity(ImportCalendar.class).setup().get();
		assertTrue(a.isFinishing());
		Toast t = shadowOf(app()).getShownToasts().get(0);
		assertEquals(s(R.string.function_not_available), ((TextView) t.getView()).getText().toString());
	}

	@Test
	public void importaEventoDaSms() throws Exception {
		long id = calendario("Casa");
		inserisciSms("+393330000000", VCS, 1, 2000);
		// a summary on two lines leaves one with no colon
		for (int i = 0; i < 30; i++)
			inserisciSms("+393330000000", VCS.replace("SUMMARY:Riunione", "SUMMARY:Pranzo\ncon i clienti"), 1, 1000);
		// Thirty-one rows are enough that selecting the last one scrolls row 0 off the 1600-pixel
		// screen.
		ImportCalendar a = Robolectric.buildActivity(ImportCalendar.class).setup().get();
		// Waits until the calendar spinner has a selected item before the list is used.
		aspetta(() -> ((Spinner) a.findViewById(R.id.spinnerCalendarImport)).getSelectedItem() != null);
		ListView l = lista(a, R.id.smsEventList);
		l.getChildAt(0).findViewById(R.id.calendarEntryCheck).performClick();
		// the checked row scrolled off the screen is still imported, and only it
		l.setSelection(l.getCount() - 1);
		// Lays the list out again at its new scroll position.
		lista(a, R.id.smsEventList);
		a.findViewById(R.id.addCalendarButton).performClick();
		// Exactly one event: the thirty unchecked messages add nothing.
		assertEquals(1, colonna(EVENTI, "_id", null).size());
		verificaEvento(id);
	}

	@Test
	public void importaFileCalendario() throws Exception {
		calendario("Lavoro");
		long id = calendario("Casa");
		scrivi(new File(Environment.getExternalStorageDirectory(), "riunione.vcs"));
		// The second file sits in a subfolder, so checking all imports only the top-level file.
		scrivi(new File(Environment.getExternalStorageDirectory(), "cartella/altra.vcs"));
		ImportCalendarFileSystem a = Robolectric.buildActivity(ImportCalendarFileSystem.class).setup().get();
		lista(a, R.id.fileLista);
		a.findViewById(R.id.checkUncheckButton).performClick();
		importaEVerifica(a, id);
		// "check all" leaves out the home, up and folder rows
		assertEquals(1, colonna(EVENTI, "_id", null).size());
	}

	@Test
	public void apriFileCalendario() throws Exception {
		calendario("Lavoro");
		long id = calendario("Casa");
		// The .ics file is handed over by a view intent with the text/calendar type.
		Uri uri = Uri.fromFile(scrivi(new File(app().getCacheDir(), "riunione.ics")));
		importaEVerifica(Robolectric.buildActivity(ImportSingleCalendarFileSystem.class,
				new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/calendar")).setup().get(), id);
	}

	@Test
	public void importaSenzaCalendari() throws Exception {
		// with no calendar on the phone each import ends in the error dialog
		Uri uri = Uri.fromFile(scrivi(new File(app().getCacheDir(), "riunione.ics")));
		importa(Robolectric.buildActivity(ImportSingleCalendarFileSystem.class,
				new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/calendar")).setup().get(), R.string.exception_message);
		scrivi(new File(Environment.getExternalStorageDirectory(), "riunione.vcs"));
		ImportCalendarFileSystem a = Robolectric.buildActivity(ImportCalendarFileSystem.class).setup().get();
		lista(a, R.id.fileLista);
		a.findViewById(R.id.checkUncheckButton).performClick();
		importa(a, R.string.exception_message);
	}

	@Test
	public void importaLuogo() throws Exception {
		inserisciSms("+393330000000", "BEGIN:VPLACE\nPRO:gps\nDTS:1700000000000\nLAT:45.4642\nLON:9.19\nALT:120.0\nEND:VPLACE", 1, 1000);
		ImportPlace a = Robolectric.buildActivity(ImportPlace.class).setup().get();
		ListView l = lista(a, R.id.smsPlaceList);
		// Clicking the message row opens a geo: view of its latitude and longitude.
		l.performItemClick(l.getChildAt(0), 0, 0);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("geo:45.4642,9.19", i.getDataString());
	}

	@Test
	public void conversioni() throws Exception {
		// Quoted-printable =20 decodes to a space in the LOCATION value.
		assertEquals("Piazza Duomo", Conversioni.convertiSmsBody("BEGIN:VEVENT\nLOCATION;ENCODING=QUOTED-PRINTABLE:Piazza=20Duomo\nEND:VEVENT").get("LOCATION"));
		resolver().applyBatch(ContactsContract.AUTHORITY, Conversioni.convertiVcardToOperation(Conversioni.convertiSmsBody(
				"BEGIN:VCARD\nN:Rossi;Mario;Luigi;Dott.;Jr.\nTEL;HOME:1\nTEL;WORK:2\nTEL;CELL:3\nTEL;PREF:4\nTEL;HOME;FAX:5\nTEL;WORK;FAX:6\nEND:VCARD")));
		// Numbers 1 to 6 are the TEL lines in order. Their types map HOME to 1, WORK to 3, CELL to
		// 2, PREF to 12 (main), HOME;FAX to 5 and WORK;FAX to 4, the ContactsContract Phone codes.
		// The N parts family, given, middle, prefix and suffix go to data3, data2, data5, data4
		// and data6.
		String[] tipi = { "1", "3", "2", "12", "5", "4" }, parti = { "data3", "data2", "data5", "data4", "data6" }, nome = "Rossi;Mario;Luigi;Dott.;Jr.".split(";");
		for (int i = 0; i < tipi.length; i++)
			assertEquals(asList(tipi[i]), colonna(DATI, "data2", "mimetype = 'vnd.android.cursor.item/phone_v2' AND data1 = '" + (i + 1) + "'"));
		for (int i = 0; i < parti.length; i++)
			assertEquals(asList(nome[i]), colonna(DATI, parti[i], "mimetype = 'vnd.android.cursor.item/name'"));
	}

	@Test
	public void dateEventi() throws Exception {
		TimeZone tz = TimeZone.getDefault();
		// Europe/Rome is one hour ahead of UTC at INIZIO, so 09:00Z and a zone-less 10:00 read as
		// local time both give INIZIO.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
		try {
			// get() without setup() never creates the activity; only its date method is called.
			ImportCalendarFileSystem a = Robolectric.buildActivity(ImportCalendarFileSystem.class).get();
			assertEquals(INIZIO, a.getDateInTimeMillis("20250310T090000Z"));
			assertEquals(INIZIO, a.getDateInTimeMillis("20250310T100000"));
			// Empty and null text both give 0.
			assertEquals(0, a.getDateInTimeMillis(""));
			assertEquals(0, a.getDateInTimeMillis(null));
			EventCalendarAdapter ad = new EventCalendarAdapter(app(), 0, new ArrayList<>());
			TextView t = new TextView(app());
			ad.popolaData(t, "20250310T090000Z");
			// popolaData writes local time as dd-MM-yyyy HH:mm:ss, whether it is given the
			// iCalendar form or millis as text.
			assertEquals("10-03-2025 10:00:00", t.getText().toString());
			t.setText("");
			ad.popolaData(t, "" + INIZIO);
			assertEquals("10-03-2025 10:00:00", t.getText().toString());
			// an all-day date, and text that is no date
			ad.popolaData(t, "20250310");
			assertEquals("10-03-2025 00:00:00", t.getText().toString());
			// The view already holds text, so the empty result below shows that an unparsable
			// value clears it.
			ad.popolaData(t, "domani");
			assertEquals("", t.getText().toString());
			// an event received by SMS goes to the calendar chosen, in millis and with the phone's zone
			resolver().applyBatch("com.android.calendar", Conversioni.convertiVEventToOperation(Conversioni.convertiSmsBody(VCS), 7));
			// Calendar id 7 needs no calendar row here, since verificaEvento only filters on the
			// id.
			verificaEvento(7);
		} finally {
			// Restores the zone so later tests run with their own default.
			TimeZone.setDefault(tz);
		}
	}

	@Test
	public void nienteSelezionato() throws Exception {
		inserisciSms("+393330000000", VCARD, 1, 1000);
		ImportContact c = Robolectric.buildActivity(ImportContact.class).setup().get();
		lista(c, R.id.smsList);
		c.findViewById(R.id.addContactButton).performClick();
		// With nothing checked, the add button only shows a toast and no contact is created.
		assertEquals(s(R.string.check_contact_missing), testoToast());
		assertTrue(colonna(CONTATTI, "_id", null).isEmpty());
		// The written file's row is found with getPosition, since File.equals compares paths.
		File vcs = scrivi(new File(Environment.getExternalStorageDirectory(), "riunione.vcs"));
		ImportCalendarFileSystem f = Robolectric.buildActivity(ImportCalendarFileSystem.class).setup().get();
		ListView l = lista(f, R.id.fileLista);
		// one file checked by hand, then "check all" unchecks it
		l.getChildAt(((ArrayAdapter<File>) l.getAdapter()).getPosition(vcs)).findViewById(R.id.eventEntryCheck).performClick();
		f.findViewById(R.id.checkUncheckButton).performClick();
		f.findViewById(R.id.importButton).performClick();
		assertEquals(s(R.string.missing_event), testoToast());
		// No dialog at all: the empty selection is refused before the import question.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
