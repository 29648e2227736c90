/*
 * Prints the start screen's content after Host.registra(): first the newest dialog's title and
 * message, then each row title of the action list, numbered from 1.
 */
package it.symeno;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import it.symeno.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

// The app's start: Robolectric, as the host, launches MainManager and this prints what the screen shows.
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() {
		Host.registra();
		MainManager main = Robolectric.buildActivity(MainManager.class).setup().get();
		// The cast assumes that starting MainManager left an AlertDialog as the latest dialog.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		System.out.println(shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
		ListView lista = (ListView) main.findViewById(R.id.azioniLista);
		for (int i = 0; i < lista.getAdapter().getCount(); i++) {
			// getView with no convert view inflates each row anew, so rows off the screen are
			// printed too.
			TextView titolo = (TextView) lista.getAdapter().getView(i, null, lista).findViewById(R.id.azioneTitolo);
			System.out.println((i + 1) + ". " + titolo.getText());
		}
	}
}
