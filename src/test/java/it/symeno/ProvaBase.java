package it.symeno;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import it.symeno.stubs.Host;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

// Base of the job tests: the host's stand-ins registered, and what a user would wait for and read.
@RunWith(RobolectricTestRunner.class)
public abstract class ProvaBase {

	@Before
	public void registraHost() {
		Host.registra();
	}

	protected Application app() {
		return RuntimeEnvironment.getApplication();
	}

	protected ContentResolver resolver() {
		return app().getContentResolver();
	}

	/** Lets the main looper run until the condition holds (loaders and AsyncTasks run on real threads). */
	protected void aspetta(Callable<Boolean> condizione) throws Exception {
		// Ten seconds bound the wait, so a condition that never holds fails the test instead of
		// hanging it.
		long fine = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < fine) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condizione.call())
				return;
			// The sleep gives background threads time between checks. Idling first lets their
			// posted results reach the views.
			Thread.sleep(10);
		}
		fail("condition not reached in time");
	}

	/** The text of the last toast: the app's toasts show a TextView of their own. */
	protected String testoToast() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null)
			return null;
		// A custom toast is read from its own view; a plain toast through the shadow's text.
		if (toast.getView() instanceof TextView)
			return ((TextView) toast.getView()).getText().toString();
		return ShadowToast.getTextOfLatestToast();
	}

	protected Uri inserisciSms(String address, String body, int type, long date) {
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", body);
		values.put("type", type);
		values.put("date", date);
		return resolver().insert(Uri.parse("content://sms"), values);
	}

	/** One column of every row of a query, in the provider's order. */
	protected List<String> colonna(Uri uri, String colonna, String selection) {
		List<String> valori = new ArrayList<String>();
		// A null projection and sort order give every column in the provider's order; a null
		// selection gives every row.
		Cursor c = resolver().query(uri, null, selection, null, null);
		while (c.moveToNext())
			valori.add(c.getString(c.getColumnIndexOrThrow(colonna)));
		c.close();
		return valori;
	}
}
