/*
 * Started by SmsReceiver with a received place text; it asks whether to show the place. On yes,
 * the text is parsed by Conversioni.convertiSmsBody into a key/value map and its LAT and LON open
 * a geo: URI, with a web maps address as the fallback. On no, the activity finishes. onClick also
 * handles reset and import button ids, turning the same text into contact-provider operations on
 * import.
 */
package it.symeno;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import it.symeno.utils.Conversioni;

import java.util.ArrayList;
import java.util.Map;

public class VPlaceViewer extends Activity implements View.OnClickListener{
	
	private String smsBody=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.question_vplace_received)
	       .setCancelable(false)
	       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	               dialog.cancel();
	               // The dialog is not cancelable, so the user must pick one of the two buttons.
	               showPlace();
	           }
	       })
	       .setNegativeButton("No", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	                finish();
	                
	           }
	       });
		AlertDialog alert = builder.create();
		alert.show();
		
		// smsBody is read after show(), but the button callbacks run only after onCreate returns,
		// so the body is set before showPlace can use it. The intent must carry extras, or
		// getExtras returns null.
		Intent intent=getIntent();
		Bundle dati=intent.getExtras();
		smsBody=(String) dati.get("VPLACE_FOR_INTENT");
	}

	private void showPlace() {
		Map<String, String> datiArrivati=Conversioni.convertiSmsBody(smsBody); 
		String LAT=datiArrivati.get("LAT");
		String LON=datiArrivati.get("LON");
		// For LAT 45.1 and LON 9.2 this gives geo:45.1,9.2; a missing key is concatenated as the
		// text null.
		Uri geo=Uri.parse("geo:"+LAT+","+ LON);
		Intent googleMaps=new Intent(Intent.ACTION_VIEW,geo);
		try{
		startActivity(googleMaps);
		}catch (Exception e) {
			e.printStackTrace();
			Uri httpGeo=Uri.parse("http://maps.google.com/maps?q=info&daddr="+ LAT+","+LON);
			Intent mapIntent=new Intent(Intent.ACTION_VIEW,httpGeo);
			mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(mapIntent);
		}
		
	}
	@Override
	protected void onResume() {
		
		super.onResume();
	}

	@Override
	protected void onPause() {
		
		super.onPause();
	}

	public void configura(Toast toastDaConfigurare,int idString){
		TextView toastContentView = new TextView(this);
		toastContentView.setText(idString);
		toastContentView.setBackgroundResource(R.drawable.customshape);
		toastContentView.setTextAppearance(this, R.style.toastTesto );
		toastContentView.setWidth(200);
		toastContentView.setGravity(Gravity.CENTER);
		toastDaConfigurare.setView(toastContentView);
		toastDaConfigurare.setGravity(Gravity.CENTER, 0, 0);
	}

	@Override
	public void onClick(View v) {
		// Reset only finishes. Import shows a success toast and finishes, or on any exception
		// shows an error toast and keeps the screen open.
		if (v.getId()==R.id.resetVcfButton){
			finish();
		}
		if (v.getId()==R.id.importVcfButton){
			try{
				importaContatto();
				Toast toast =  new Toast(this); 
				configura(toast,R.string.contact_imported);
				toast.show();
				finish();
			}
			catch(Exception e){
				e.printStackTrace();
				Toast toast =  new Toast(this); 
				configura(toast,R.string.error);
				toast.show();
			}
		}

	}

	
	/**
	 * Parses the text into a map, converts it into a batch of ContentProviderOperations and
	 * applies them to the contacts provider in one applyBatch. Provider failures surface as the
	 * declared exceptions, which onClick catches.
	 */
	private void importaContatto() throws RemoteException,OperationApplicationException{
		ArrayList<ContentProviderOperation> operations;
		Map<String, String> contattoPulito=Conversioni.convertiSmsBody(smsBody);
		operations = Conversioni.convertiVcardToOperation(contattoPulito);
		getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
		Toast toast =  new Toast(this); 
		configura(toast,R.string.contact_imported);
		toast.show();
		finish();
	}
}
