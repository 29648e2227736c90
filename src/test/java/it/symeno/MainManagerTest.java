/*
 * Robolectric tests that drive MainManager and its two description screens as a user would, then
 * check what the activity shows, stores and starts. Helpers build the activity, click action rows
 * by their title, press dialog buttons and pull started intents from the shadow's queue, passing
 * over permission requests. getNextStartedActivity removes each intent it returns, so a test must
 * read intents in the order the activity started them. Dialogs and toasts are read as the latest
 * ones recorded, so each check follows right after the action that shows it.
 */
package it.symeno;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephony;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MainManagerTest extends ProvaBase {

	/**
	 * setup() runs create, start, resume and visible, so the permission request and dialogs
	 * checked below have already happened when the activity is returned.
	 */
	private MainManager avvia() {
		return Robolectric.buildActivity(MainManager.class).setup().get();
	}

	private String s(int id) {
		return app().getString(id);
	}

	private ListView lista(MainManager main) {
		return (ListView) main.findViewById(R.id.azioniLista);
	}

	private String titolo(View riga) {
		return ((TextView) riga.findViewById(R.id.azioneTitolo)).getText().toString();
	}

	/** Clicks the row whose title is the string, as a user does. */
	private void clicca(MainManager main, int idTitolo) {
		ListView lista = lista(main);
		ListAdapter a = lista.getAdapter();
		// Each row is built anew with no convertView and matched on its title text; the first
		// match is clicked, and a missing title fails the test naming the text it looked for.
		for (int i = 0; i < a.getCount(); i++) {
			View riga = a.getView(i, null, lista);
			if (titolo(riga).equals(s(idTitolo))) {
				// Passing the row, its position and the adapter's id gives the list's click
				// listener the same arguments a touch would.
				lista.performItemClick(riga, i, a.getItemId(i));
				return;
			}
		}
		fail("no row " + s(idTitolo));
	}

	private void premi(AlertDialog d, int bottone) {
		d.getButton(bottone).performClick();
		// Idling the main looper runs what the button's handler posted, such as dismissing the
		// dialog or starting an activity, before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next started intent past the host's permission request. */
	private Intent avviata(Activity a) {
		Intent i;
		// Each call consumes one intent; the loop skips permission-request intents and returns
		// null once the queue is empty.
		do
			i = shadowOf(a).getNextStartedActivity();
		while (i != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction()));
		return i;
	}

	@Test
	public void schermataPrincipale() {
		MainManager main = avvia();
		ListView lista = lista(main);
		List<String> titoli = new ArrayList<String>();
		for (int i = 0; i < lista.getAdapter().getCount(); i++)
			titoli.add(titolo(lista.getAdapter().getView(i, null, lista)));
		// The order is asserted exactly; SmsTest clicks rows by position, so counting from 0 at
		// the rate row, index 10 is the SML import row and index 2 the contact import row.
		assertEquals(Arrays.asList(s(R.string.rate_app_title), s(R.string.share_contact_title),
				s(R.string.import_contact_title), s(R.string.share_calendar_title), s(R.string.import_calendar_title),
				s(R.string.import_calendar_title_filesystem), s(R.string.share_place_title),
				s(R.string.import_place_title), s(R.string.delete_sms_title), s(R.string.export_sml_title),
				s(R.string.import_sml_title), s(R.string.contact_author_title), s(R.string.www_author_title)), titoli);
		LinearLayout banner = (LinearLayout) main.findViewById(R.id.linearLayout);
		assertSame(main.getAdView(), banner.getChildAt(0));

		ShadowActivity.PermissionsRequest richiesta = shadowOf(main).getLastRequestedPermission();
		// The four SMS, contacts and calendar permissions are asked for in one request carrying
		// the activity's own request code.
		assertEquals(MainManager.REQUEST_CODE_ASK_PERMISSIONS, richiesta.requestCode);
		assertEquals(Arrays.asList("android.permission.READ_SMS", "android.permission.WRITE_SMS",
				"android.permission.READ_CONTACTS", "android.permission.READ_CALENDAR"),
				Arrays.asList(richiesta.requestedPermissions));
		assertNull(avviata(main));

		AlertDialog cookies = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Cookies", shadowOf(cookies).getTitle());
		assertTrue(cookies.isShowing());
		// The neutral button clears isFirstRun in PREF_SMS_TOOLS; a second launch then shows no
		// new dialog, so the latest one is still the same object.
		premi(cookies, AlertDialog.BUTTON_NEUTRAL);
		assertFalse(app().getSharedPreferences("PREF_SMS_TOOLS", 0).getBoolean("isFirstRun", true));
		avvia();
		assertSame(cookies, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void chiedeDiDiventareAppSmsPredefinita() {
		// With another package as the default SMS app, launching shows a help toast, saves that
		// package under SMS_DEFAULT_APP and asks to make this app the default; SmsTest reads that
		// key back when an import fails.
		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.mms");
		MainManager main = avvia();
		assertEquals(s(R.string.help_sms_defaut), testoToast());
		assertEquals("com.android.mms",
				app().getSharedPreferences("PREF_SMS_TOOLS", 0).getString("SMS_DEFAULT_APP", null));
		Intent cambia = avviata(main);
		assertEquals("android.provider.Telephony.ACTION_CHANGE_DEFAULT", cambia.getAction());
		assertEquals("it.symeno", cambia.getStringExtra("package"));
	}

	@Test
	public void menuPrincipale() {
		MainManager main = avvia();
		Menu menu = new RoboMenu(main);
		assertTrue(main.onCreateOptionsMenu(menu));
		main.onOptionsItemSelected(menu.findItem(R.id.infoMenu));
		assertEquals(Info.class.getName(), avviata(main).getComponent().getClassName());
		// Opening the info screen leaves the main activity running; only the exit item finishes
		// it.
		assertFalse(main.isFinishing());
		main.onOptionsItemSelected(menu.findItem(R.id.exitMenu));
		assertTrue(main.isFinishing());
	}

	@Test
	public void schermataInfo() {
		for (Class<? extends Activity> c : Arrays.asList(Info.class, ComposeSmsActivity.class)) {
			Activity a = Robolectric.buildActivity(c).setup().get();
			// Both screens put one TextView with the app description as the first child of the
			// content view.
			TextView testo = (TextView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
			assertEquals(s(R.string.app_description), testo.getText().toString());
		}
	}

	@Test
	public void autoreSitoValutazione() {
		MainManager main = avvia();
		clicca(main, R.string.contact_author_title);
		Intent mail = avviata(main);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { s(R.string.contact_author_mail) }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(s(R.string.contact_author_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		clicca(main, R.string.www_author_title);
		Intent sito = avviata(main);
		assertEquals(Intent.ACTION_VIEW, sito.getAction());
		assertEquals(Uri.parse(s(R.string.www_author)), sito.getData());
		clicca(main, R.string.rate_app_title);
		Intent market = avviata(main);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse("market://details?id=it.symeno"), market.getData());
	}

	@Test
	public void valutazioneSenzaMarket() {
		MainManager main = avvia();
		// checkActivities(true) makes startActivity fail for intents nothing resolves. With
		// neither the market link nor the https page resolvable the click ends in a toast; once a
		// browser resolves the https details page, the same click starts that page.
		shadowOf(app()).checkActivities(true);
		clicca(main, R.string.rate_app_title);
		assertEquals("Couldn't launch the market", testoToast());
		Uri web = Uri.parse("https://play.google.com/store/apps/details?id=it.symeno");
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.android.browser";
		browser.activityInfo.name = "Browser";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
		clicca(main, R.string.rate_app_title);
		Intent play = avviata(main);
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(web, play.getData());
	}

	private AlertDialog segnala(MainManager main, String messaggio) {
		// The exception is created here, so its stack trace holds this test's frames; the dialog's
		// positive button sends the report.
		main.handleException(new IllegalStateException(messaggio), main);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(s(R.string.exception_message), shadowOf(d).getMessage());
		premi(d, AlertDialog.BUTTON_POSITIVE);
		return d;
	}

	@Test
	public void segnalazioneErrore() {
		MainManager main = avvia();
		segnala(main, "guasto di prova");
		Intent mail = avviata(main);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { s(R.string.contact_author_mail) }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		String testo = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The report body starts with the SDK level and holds the message, a stack trace and the
		// calling test method.
		assertTrue(testo, testo.startsWith("Sdk Version : " + Build.VERSION.SDK_INT));
		assertTrue(testo, testo.contains("Message: guasto di prova"));
		assertTrue(testo, testo.contains("Stacktrace:"));
		assertTrue(testo, testo.contains(MainManagerTest.class.getName() + ".segnalazioneErrore"));
	}

	@Test
	public void segnalazioneErroreSenzaPosta() {
		MainManager main = avvia();
		shadowOf(app()).checkActivities(true);
		AlertDialog d = segnala(main, "nessuna posta");
		// Without a mail activity the dialog still closes and a toast reports that sending failed.
		assertFalse(d.isShowing());
		assertEquals(s(R.string.sending_mail_failed), testoToast());
	}
}
