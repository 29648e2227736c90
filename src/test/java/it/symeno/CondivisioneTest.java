/*
 * Drives the sharing screens under Robolectric. Helpers seed the contact and calendar providers
 * and click through MainManager, the chooser screens and ChooseReceiver. The tests then read back
 * toasts, log lines and the last SMS kept by the shadow SmsManager. Incoming messages are faked by
 * broadcasting a hand-packed PDU; the activity this starts is built and its dialog confirmed.
 * State lives only in Robolectric's shadows.
 */
package it.symeno;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager.TextMultipartParams;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// Jobs 4, 5, 6 (share contact, event, place), 16, 17 (vCard, place received), 18 (.vcf sent) and their refusals.
public class CondivisioneTest extends ProvaBase {
	/**
	 * The direct receiver typed in ChooseReceiver; a send to it shows in inviato() as NUM, then >,
	 * then the text.
	 */
	static final String NUM = "3331234567";

	/**
	 * Clears the sent-SMS record so inviato() reports only this test's sends, which lets
	 * rifiutiDestinatario assert null.
	 */
	@Before
	public void svuota() {
		shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
	}

	/** The last SMS Robolectric's SmsManager saw sent, as "number>text". */
	private String inviato() {
		TextMultipartParams p = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		// Parts are joined with no separator, so a message sent in several parts compares as one
		// text.
		return p == null ? null : p.getDestinationAddress() + ">" + String.join("", p.getParts());
	}

	private <T extends Activity> T avvia(Class<T> c, Intent i) {
		// A wrong target fails here instead of building an activity the intent never named.
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** MainManager's item at pos, clicked: the activity intent it starts. */
	private Intent voce(int pos) {
		MainManager m = Robolectric.buildActivity(MainManager.class).setup().get();
		ListView l = m.findViewById(R.id.azioniLista);
		l.performItemClick(l.getAdapter().getView(pos, null, l), pos, pos);
		Intent i;
		// Skips intents with no component, such as implicit ones, and returns the first explicit
		// one, or null if none was started.
		while ((i = shadowOf(m).getNextStartedActivity()) != null && i.getComponent() == null)
			;
		return i;
	}

	private ListView lista(Activity a, int id, int n) throws Exception {
		ListView l = a.findViewById(id);
		// The rows come from a loader that finishes after setup, so the condition asks for exactly
		// n rows; a wrong n is never met.
		aspetta(() -> l.getAdapter() != null && l.getAdapter().getCount() == n);
		return l;
	}

	private void spunta(ListView l, int pos, int check) {
		// Clicks the check in a fresh row built by getView for pos, not in a laid-out child, so
		// any position can be checked.
		l.getAdapter().getView(pos, null, l).findViewById(check).performClick();
	}

	private Intent avanti(Activity a, int bottone) {
		a.findViewById(bottone).performClick();
		// Null when the click started nothing, as when a chooser refuses an empty selection.
		return shadowOf(a).getNextStartedActivity();
	}

	private Intent azione(String azione) {
		return new Intent(app(), ChooseReceiver.class).putExtra("it.symeno.action", azione);
	}

	/** ChooseReceiver started with i, NUM typed, the button pressed. */
	private ChooseReceiver invia(Intent i) {
		ChooseReceiver r = avvia(ChooseReceiver.class, i);
		((EditText) r.findViewById(R.id.directReceiverText)).setText(NUM);
		r.findViewById(R.id.chooseReceiverButton).performClick();
		return r;
	}

	/** The latest dialog's positive button, pressed. */
	private AlertDialog si() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted to the main looper before the caller makes its
		// assertions.
		shadowOf(getMainLooper()).idle();
		return d;
	}

	private void toast(int id, Object... arg) {
		// getString formats the resource with arg, so a message with placeholders is compared
		// fully filled in.
		assertEquals(app().getString(id, arg), testoToast());
	}

	private void contatto(String nome, String cognome, String numero) throws Exception {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// Op 0 inserts a raw contact with no account; the name and mobile-phone rows get its new
		// id through back-references to op 0. A null numero still adds a phone row with no number.
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_TYPE, null)
				.withValue(RawContacts.ACCOUNT_NAME, null).build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.GIVEN_NAME, nome)
				.withValue(StructuredName.FAMILY_NAME, cognome).build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, numero)
				.withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
		resolver().applyBatch(ContactsContract.AUTHORITY, ops);
	}

	private void evento(String titolo, long inizio, String luogo) {
		ContentValues v = new ContentValues();
		v.put(Events.CALENDAR_ID, 1);
		v.put(Events.TITLE, titolo);
		v.put(Events.DTSTART, inizio);
		// One hour after inizio: 1700000000000 gives 1700003600000, the DTEND that condividiEvento
		// expects.
		v.put(Events.DTEND, inizio + 3600000);
		v.put(Events.EVENT_LOCATION, luogo);
		resolver().insert(Events.CONTENT_URI, v);
	}

	/** The SMS_RECEIVED broadcast of one GSM SMS-DELIVER PDU (7-bit) from 3331112222: the activity it starts. */
	private Intent ricevi(String testo) {
		int n = testo.length();
		// Seven bits per character, rounded up to whole bytes: 3 characters need 21 bits, and (21
		// + 7) / 8 gives 3 bytes.
		byte[] ud = new byte[(n * 7 + 7) / 8];
		for (int i = 0; i < n; i++) {
			int b = i * 7, v = testo.charAt(i);
			// b is the character's bit offset. Its low bits go into byte b / 8, shifted by b % 8,
			// and the compound assignment drops whatever passes bit 7.
			ud[b / 8] |= v << (b % 8);
			// Seven bits that start at bit 0 or 1 fit in one byte; otherwise the rest spills into
			// the next byte. For i = 1, b = 7, so one bit lands in byte 0 and v >> 1, the other
			// six, goes into byte 1.
			if (b % 8 > 1)
				ud[b / 8 + 1] |= v >> (8 - b % 8);
		}
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// The 19 header bytes are written as they stand; the last of them is n, the text length,
		// and the packed text follows.
		pdu.write(new byte[] { 0, 4, 10, (byte) 0x81, 0x33, 0x13, 0x11, 0x22, 0x22, 0, 0, 0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0, (byte) n }, 0, 19);
		pdu.write(ud, 0, ud.length);
		app().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new byte[][] { pdu.toByteArray() }).putExtra("format", "3gpp"));
		shadowOf(getMainLooper()).idle();
		// Null when the app started nothing for this message, as ricevutiIgnorati expects.
		return shadowOf(app()).getNextStartedActivity();
	}

	@Test
	public void condividiContatto() throws Exception {
		contatto("Bruno", "Verdi", "3470000002");
		contatto("Anna", "Rossi", "3470000001");
		// voce(1) must open ChooseContact; avvia checks the class.
		ChooseContact cc = avvia(ChooseContact.class, voce(1));
		ListView l = lista(cc, R.id.contactList, 2);
		spunta(l, 0, R.id.contactEntryCheck);
		spunta(l, 1, R.id.contactEntryCheck);
		Intent i = avanti(cc, R.id.chooseContactButton);
		assertEquals("invio_contatti", i.getStringExtra("it.symeno.action"));
		ListView rl = lista(invia(i), R.id.receiverList, 2);
		aspetta(() -> testoToast() != null);
		// a recycled receiver row shows its own contact's check
		View riga = rl.getAdapter().getView(0, null, rl);
		riga.findViewById(R.id.contactEntryCheck).performClick();
		// Position 1 reuses row 0's view, whose box was just clicked; the box must now show
		// position 1's own state, unchecked.
		assertFalse(((CheckBox) rl.getAdapter().getView(1, riga, rl).findViewById(R.id.contactEntryCheck)).isChecked());
		// each vCard the app sends it logs first; Robolectric's shadow keeps the last SMS sent
		List<String> vcard = new ArrayList<String>();
		for (ShadowLog.LogItem v : ShadowLog.getLogsForTag("INVIO CONTATTI"))
			vcard.add(v.msg);
		// Compared as sets, so the log order of the two cards doesn't matter; the SMS the shadow
		// keeps must equal the second card logged.
		assertEquals(new HashSet<String>(Arrays.asList("BEGIN:VCARD\nVERSION:2.1\nN:Rossi;Anna;;;\nFN:Anna Rossi\nTEL;CELL:3470000001\nEND:VCARD\n",
				"BEGIN:VCARD\nVERSION:2.1\nN:Verdi;Bruno;;;\nFN:Bruno Verdi\nTEL;CELL:3470000002\nEND:VCARD\n")), new HashSet<String>(vcard));
		assertEquals(NUM + ">" + vcard.get(1), inviato());
	}

	@Test
	public void condividiEvento() throws Exception {
		evento("Cena", 1700000000000L, "Trattoria Da Mario");
		evento("Riunione", 1710000000000L, "Ufficio");
		// A contact with a numberless phone row becomes the only entry in the receiver list, and
		// the first send to it fails.
		contatto("Senza", "Numero", null);
		ChooseCalendar c = avvia(ChooseCalendar.class, voce(3));
		// Only row 0 is checked; the expected text shows that row 0 holds the first event
		// inserted.
		spunta(lista(c, R.id.calendarList, 2), 0, R.id.calendarEntryCheck);
		Intent i = avanti(c, R.id.chooseCalendarButton);
		assertEquals("invio_eventi", i.getStringExtra("it.symeno.action"));
		// a send that fails says so, and the button still sends afterwards
		ChooseReceiver r = avvia(ChooseReceiver.class, i);
		ListView l = lista(r, R.id.receiverList, 1);
		View riga = l.getAdapter().getView(0, null, l);
		riga.findViewById(R.id.contactEntryCheck).performClick();
		r.findViewById(R.id.chooseReceiverButton).performClick();
		aspetta(() -> testoToast() != null);
		toast(R.string.error);
		// Reset so that the next wait is for a new toast. Clicking the same check again clears it,
		// leaving NUM as the only receiver.
		ShadowToast.reset();
		riga.findViewById(R.id.contactEntryCheck).performClick();
		((EditText) r.findViewById(R.id.directReceiverText)).setText(NUM);
		r.findViewById(R.id.chooseReceiverButton).performClick();
		aspetta(() -> testoToast() != null);
		toast(R.string.sending_vcalendar_ok, "Cena", NUM);
		// DTSTART and DTEND arrive as the provider's millis, not as iCalendar dates.
		assertEquals(NUM + ">BEGIN:VCALENDAR\nPRODID:smstools.vcalendar\nVERSION:2.0\nBEGIN:VEVENT\n"
				+ "DTSTART:1700000000000\nDTEND:1700003600000\nSUMMARY:Cena\nLOCATION:Trattoria Da Mario\nEND:VEVENT\nEND:VCALENDAR\n", inviato());
	}

	@Test
	public void condividiPosto() throws Exception {
		// voce(6) goes straight to ChooseReceiver, with no chooser, carrying invio_place.
		Intent i = voce(6);
		assertEquals("invio_place", i.getStringExtra("it.symeno.action"));
		ChooseReceiver r = invia(i);
		Location p = new Location(LocationManager.GPS_PROVIDER);
		p.setLatitude(45.4642);
		p.setLongitude(9.19);
		p.setAltitude(122);
		p.setTime(1700000000000L);
		shadowOf((LocationManager) r.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(p);
		// The fix is simulated after the button press; 21 seconds of looper time let the delayed
		// work run. The altitude 122 is sent as the double text 122.0.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(21));
		aspetta(() -> testoToast() != null);
		toast(R.string.sending_vplace_ok, NUM);
		assertEquals(NUM + ">BEGIN:VPLACE\nPRO:gps\nDTS:1700000000000\nLAT:45.4642\nLON:9.19\nALT:122.0\nEND:VPLACE", inviato());
	}

	@Test
	public void rifiutiDestinatario() throws Exception {
		// A missing action, then an unknown one: each ends the screen with its own toast.
		assertTrue(avvia(ChooseReceiver.class, new Intent(app(), ChooseReceiver.class)).isFinishing());
		toast(R.string.missing_action);
		assertTrue(avvia(ChooseReceiver.class, azione("invio_fax")).isFinishing());
		toast(R.string.wrong_action);
		// A 220-character surname, eleven letters repeated twenty times, leads to the sms_long
		// toast further down.
		String cognome = "Lunghissimo".repeat(20);
		contatto("Anna", cognome, "3470000001");
		ChooseContact cc = avvia(ChooseContact.class, new Intent(app(), ChooseContact.class));
		spunta(lista(cc, R.id.contactList, 1), 0, R.id.contactEntryCheck);
		ChooseReceiver r = avvia(ChooseReceiver.class, avanti(cc, R.id.chooseContactButton));
		r.findViewById(R.id.chooseReceiverButton).performClick();
		toast(R.string.missing_receiver);
		ListView l = lista(r, R.id.receiverList, 1);
		spunta(l, 0, R.id.contactEntryCheck);
		((EditText) r.findViewById(R.id.directReceiverText)).setText(NUM);
		r.findViewById(R.id.chooseReceiverButton).performClick();
		// A checked contact plus a typed number is refused as well.
		toast(R.string.more_receivers);
		((EditText) r.findViewById(R.id.directReceiverText)).setText("");
		r.findViewById(R.id.chooseReceiverButton).performClick();
		String lungo = app().getString(R.string.sms_long, "Anna " + cognome);
		aspetta(() -> lungo.equals(testoToast()));
		// A place send with no fix within 21 seconds ends with missing_place, and nothing is sent
		// during the whole test.
		invia(azione("invio_place"));
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(21));
		toast(R.string.missing_place);
		assertNull(inviato());
	}

	@Test
	public void vcardRicevuto() throws Exception {
		VcfViewer v = avvia(VcfViewer.class, ricevi("BEGIN:VCARD\nVERSION:2.1\nN:Bianchi;Carla;;;\nFN:Carla Bianchi\nTEL;CELL:3339876543\nEND:VCARD"));
		// si() confirms the question; the provider then holds exactly the received name and
		// number.
		assertEquals(v.getString(R.string.question_vcf_received), shadowOf(si()).getMessage());
		assertEquals(Arrays.asList("Carla Bianchi"), colonna(ContactsContract.Contacts.CONTENT_URI, "display_name", null));
		assertEquals(Arrays.asList("3339876543"), colonna(Phone.CONTENT_URI, Phone.NUMBER, null));
	}

	@Test
	public void postoRicevuto() {
		VPlaceViewer v = avvia(VPlaceViewer.class, ricevi("BEGIN:VPLACE\nPRO:gps\nDTS:1700000000000\nLAT:45.4642\nLON:9.19\nALT:122.0\nEND:VPLACE"));
		si();
		// Confirming opens a geo: view of latitude and longitude only.
		Intent mappa = shadowOf(v).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mappa.getAction());
		assertEquals("geo:45.4642,9.19", mappa.getDataString());
	}

	@Test
	public void ricevutiIgnorati() {
		assertNull(ricevi("BEGIN:VCALENDAR\nBEGIN:VEVENT\nSUMMARY:Cena\nEND:VEVENT\nEND:VCALENDAR"));
		assertNull(ricevi("Ciao, ci vediamo alle 8"));
	}

	@Test
	public void vcfViaSms() throws Exception {
		File f = new File(app().getCacheDir(), "rubrica.vcf");
		Files.write(f.toPath(), ("BEGIN:VCARD\nVERSION:3.0\nN:Neri;Luca;;;\nFN:Luca Neri\nORG:Acme\nTEL;TYPE=CELL:3401112233\n"
				+ "ADR;TYPE=HOME:;;Via Roma 1;Milano;;20100;IT\nEMAIL:luca@example.org\nPHOTO;ENCODING=b;TYPE=JPEG:AAAA\nEND:VCARD\n").getBytes());
		Intent s = new Intent(Intent.ACTION_SEND).setType("text/x-vcard").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
		// The class comes from resolving the send intent, so avvia's check proves that VcfViaSms
		// answers a text/x-vcard send.
		s.setClassName(app(), app().getPackageManager().resolveActivity(s, 0).activityInfo.name);
		VcfViaSms v = avvia(VcfViaSms.class, s);
		// Only BEGIN, VERSION, N, FN, TEL, EMAIL and END survive; ORG, ADR and PHOTO are dropped
		// from both the shown text and the SMS body.
		String campi = "BEGIN:VCARD\nVERSION:3.0\nN:Neri;Luca;;;\nFN:Luca Neri\nTEL;TYPE=CELL:3401112233\nEMAIL:luca@example.org\nEND:VCARD\n";
		assertEquals(campi, ((TextView) v.findViewById(R.id.testo)).getText().toString());
		Intent sms = shadowOf(v).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals(campi, sms.getStringExtra("sms_body"));
		// no file in the intent: the error report, and with no mail app a toast
		shadowOf(app()).checkActivities(true);
		s.removeExtra(Intent.EXTRA_STREAM);
		avvia(VcfViaSms.class, s);
		si();
		toast(R.string.sending_mail_failed);
	}
}
