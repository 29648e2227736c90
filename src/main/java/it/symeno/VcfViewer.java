/*
 * Asks on open whether to import a vCard received as text, and on Yes converts it into
 * contact-provider operations and applies them as one batch. The text comes from the
 * VCARD_FOR_INTENT extra. Both the dialog and the button click handler go through importaContatto,
 * which finishes the activity only when the batch succeeds.
 */
package it.symeno;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.DialogInterface;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import it.symeno.utils.Conversioni;

import java.util.ArrayList;

public class VcfViewer extends Activity implements View.OnClickListener{
	private String smsBody;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.question_vcf_received).setCancelable(false).setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				// A failed import shows an error toast and leaves the activity open.
				try {
					importaContatto();
				} catch (Exception e) {
					e.printStackTrace();
					Toast toast = new Toast(getApplicationContext());
					configura(toast, R.string.error);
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
		Bundle extra = getIntent().getExtras();
		// Read after the dialog is shown, but dialog clicks are delivered later on the UI thread,
		// so smsBody is set before importaContatto can run.
		smsBody = (String)extra.get("VCARD_FOR_INTENT"); 
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
	   super.onPause();
	}
	
	@Override
	public void onClick(View view) {
		// resetVcfButton closes without importing; importVcfButton imports.
		if(view.getId()==R.id.resetVcfButton){
			finish();
		}
		if(view.getId()==R.id.importVcfButton){
			try {
				importaContatto();
			} catch (Exception e) {
				e.printStackTrace();
				Toast toast = new Toast(this);
				configura(toast, R.string.error);
				toast.show();
				
			}
		}
		
	}
	
	/**
	 * Same custom toast layout as in VcfViaSms, but takes a string resource id.
	 */
	public void configura(Toast toast, int messaggio){
		TextView text = new TextView(this);
		text.setText(messaggio);
		
		text.setBackgroundResource(R.drawable.customshape);
		text.setTextAppearance(this, R.style.toastTesto);
		text.setWidth(200);
		text.setGravity(Gravity.CENTER);
		toast.setView(text);
		toast.setGravity(Gravity.CENTER,0,0);
	}

	/**
	 * Conversion happens in two steps: convertiSmsBody first, then convertiVcardToOperation on its
	 * output; if applyBatch throws RemoteException or OperationApplicationException, the success
	 * toast and finish are skipped.
	 */
	private void importaContatto() throws RemoteException, OperationApplicationException {
		ArrayList<ContentProviderOperation> vcardOperation = Conversioni.convertiVcardToOperation(Conversioni.convertiSmsBody(smsBody));
		getContentResolver().applyBatch(ContactsContract.AUTHORITY, vcardOperation);
		Toast toast = new Toast(this);
		configura(toast, R.string.contact_imported);
		toast.show();
		finish();
		
	}
}
