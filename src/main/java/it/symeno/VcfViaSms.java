/*
 * Receives a shared vCard stream, strips it down to name, phone, email and version lines, shows
 * the result and hands it to the system SMS composer as the message body. onCreate does the
 * reading and sending. Any exception along the way is stored in the exception field, and
 * handleException then offers to email a report with device details and the stack trace.
 * onActivityResult repeats the send with a recipient address when an OK result for
 * CHOOSE_CONTACT_CODE comes back, reusing the text already gathered in buffer. configura builds
 * the custom toast view used for the mail-failure message.
 */
package it.symeno;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import it.symeno.utils.Costanti;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class VcfViaSms extends Activity {
	/**
	 * Request code checked in onActivityResult; a result with any other code is ignored.
	 */
	private static final int CHOOSE_CONTACT_CODE = 0;
	/**
	 * Set in onCreate's catch before handleException runs, because the report dialog's Yes handler
	 * reads its stack trace.
	 */
	Exception exception;
	/**
	 * Holds the filtered vCard lines; onCreate fills it and onActivityResult reads it again, so it
	 * must outlive the first send.
	 */
	private StringBuffer buffer = new StringBuffer();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.main);

			TextView text = (TextView) findViewById(R.id.testo);

			// recupero info della action
			Intent intent = getIntent();
			// A plain launch only shows the layout and stops here, since there is no stream to
			// read.
			if (intent.getAction().equalsIgnoreCase(Intent.ACTION_MAIN))
				return;

			InputStream ios;
			// The vCard arrives as a content Uri in EXTRA_STREAM, as with a share action.
			Uri vcfFile = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
			try {
				ios = getContentResolver().openInputStream(vcfFile);
				BufferedReader reader = new BufferedReader(new InputStreamReader(ios));
				String line;
				try {
					while ((line = reader.readLine()) != null) {
						// tengo solo i campi principali della vcard
						if (line.startsWith("BEGIN:VCARD") || line.startsWith("END:VCARD") || line.startsWith("NICKNAME") || line.startsWith("FN") || line.startsWith("N:") || line.startsWith("N;") || line.startsWith("TEL") || line.startsWith("EMAIL") || line.startsWith("VERSION")) {
							buffer.append(line).append(Costanti.newline);
						}

					}
				} finally {
					// Closing the reader in finally releases the content stream even when readLine
					// throws.
					reader.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// Rethrown after logging so the outer catch records it and shows the report
				// dialog; the SMS step below is then skipped.
				throw e;
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
			text.setText(buffer.toString());

			// The mms-sms type with an sms_body extra opens the SMS composer pre-filled; no
			// recipient is set here, so the user picks one there.
			Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			sendIntent.putExtra("android.intent.extra.SUBJECT", "Vcard");
			sendIntent.putExtra("sms_body", buffer.toString());
			sendIntent.setType("vnd.android-dir/mms-sms");
			startActivity(sendIntent);

		} catch (Exception ex) {
			ex.printStackTrace();
			this.exception = ex;
			handleException();
		}
	}

	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data) {
		// Only a successful result for CHOOSE_CONTACT_CODE triggers a send, with data's string
		// passed as the recipient address.
		if (reqCode == CHOOSE_CONTACT_CODE && resCode == RESULT_OK) {

			Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			sendIntent.putExtra("android.intent.extra.SUBJECT", "Vcard");
			sendIntent.putExtra("address", data.getDataString());
			sendIntent.putExtra("sms_body", buffer.toString());
			sendIntent.setType("vnd.android-dir/mms-sms");
			startActivity(sendIntent);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Replaces the toast's default view with a centered TextView 200 pixels wide, styled by
	 * customshape and toastTesto, and centers the toast on screen.
	 */
	public void configura(Toast toast, String messaggio) {
		TextView text = new TextView(this);
		text.setText(messaggio);

		text.setBackgroundResource(R.drawable.customshape);
		text.setTextAppearance(this, R.style.toastTesto);
		text.setWidth(200);
		text.setGravity(Gravity.CENTER);

		toast.setView(text);
		toast.setGravity(Gravity.CENTER, 0, 0);
	}

	/**
	 * Asks whether to email an error report; the dialog is not cancelable, so the user must pick
	 * Yes or No.
	 */
	private void handleException() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.exception_message).setCancelable(false).setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				Intent email = new Intent(Intent.ACTION_SEND);

				email.setType("plain/text");

				// The mail intent is started from the application context rather than the
				// activity, and Android requires NEW_TASK for that.
				email.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				email.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.exception_subject));

				email.putExtra(Intent.EXTRA_EMAIL, new String[] { getResources().getString(R.string.contact_author_mail) });

				StackTraceElement[] stackTraceElements = exception.getStackTrace();

				StringBuffer mybuffer = new StringBuffer();
				mybuffer.append("Sdk Version : ").append(Build.VERSION.SDK_INT).append(Costanti.newline);
				mybuffer.append("Device : ").append(Build.DEVICE).append(Costanti.newline);
				mybuffer.append("Model : ").append(Build.MODEL).append(Costanti.newline);
				mybuffer.append("Display : ").append(Build.DISPLAY).append(Costanti.newline);
				mybuffer.append("Manufacturer : ").append(Build.MANUFACTURER).append(Costanti.newline);
				WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				// Report layout: build and device fields one per line, a blank line, then one
				// stack frame per line.
				mybuffer.append("screen : ").append(display.getWidth()).append("x").append(display.getHeight()).append(Costanti.newline);
				mybuffer.append(Costanti.newline);
				mybuffer.append("Stacktrace:").append(Costanti.newline);
				for (int i = 0; i < stackTraceElements.length; i++) {
					mybuffer.append(stackTraceElements[i]).append(Costanti.newline);
				}

				email.putExtra(Intent.EXTRA_TEXT, mybuffer.toString());
				// If no app can handle the send intent, startActivity throws and the user gets a
				// toast instead of the report.
				try {
					getApplicationContext().startActivity(email);
				} catch (Exception e) {
					e.printStackTrace();
					Toast toast = new Toast(getApplicationContext());
					configura(toast, getResources().getString(R.string.sending_mail_failed));
					toast.show();
				}
			}
		}).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

}
