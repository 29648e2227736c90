/*
 * Main screen of the app, listing its actions and starting the screen or external intent that
 * belongs to the one the user taps. onCreate shows a banner ad, then init builds the
 * title/description pairs from string resources and shows them through AzioneAdapter. init may
 * also ask the user to make this app the default SMS handler, shows a cookie notice once (tracked
 * in the PREF_SMS_TOOLS preferences) and requests SMS, contact and calendar permissions. A click
 * is routed by comparing the tapped row's title text with each action's title. Contact and SMS
 * import first open a format-choice dialog built by creaBuilder.
 */
package it.symeno;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.InterstitialAd;

import it.symeno.adapter.AzioneAdapter;
import it.symeno.bean.Apk;
import it.symeno.bean.Azione;
import it.symeno.utils.MyParser;

import java.util.ArrayList;

public class MainManager extends SuperActivity implements AdapterView.OnItemClickListener {
	private ListView listView;
	/**
	 * Filled in init; the order of the add calls there is the order the rows appear on screen.
	 */
	ArrayList<Azione> listaAzioni;
	Azione shareContact;
	Azione importContact;
	Azione shareCalendar;
	Azione importCalendar;
	Azione importCalendarFileSystem;
	Azione sharePlace;
	Azione importPlace;
	Azione sendInfo;
	Azione goToWebsite;
	Azione deleteSms;
	Azione exportSms;
	Azione importSms;
	Azione rateApp;
	private Context context;
	MyParser myParser = new MyParser();
	Apk apk = null;
	private InterstitialAd mInterstitialAd;
	AlertDialog alert;
	/**
	 * Passed to requestPermissions so the grant result for this batch comes back tagged with 100.
	 */
	public static final int REQUEST_CODE_ASK_PERMISSIONS = 100;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_manager);
		// mostraAdView must run after setContentView, because the layout it adds the banner to is
		// looked up by id in the inflated view.
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearLayout);
		mostraAdView(linearLayout);
		init();
    }

	private void init(){
		listView=(ListView) findViewById(R.id.azioniLista);
		listaAzioni = new ArrayList<Azione>();
		// Each title is both the text shown in the row and the key onItemClick matches on, so two
		// actions whose titles are equal ignoring case would both fire on one tap.
		shareContact=new Azione(getResources().getString(R.string.share_contact_title), getResources().getString(R.string.share_contact_description));
		importContact=new Azione(getResources().getString(R.string.import_contact_title), getResources().getString(R.string.import_contact_description));
		shareCalendar=new Azione(getResources().getString(R.string.share_calendar_title), getResources().getString(R.string.share_calendar_description));
		importCalendar=new Azione(getResources().getString(R.string.import_calendar_title), getResources().getString(R.string.import_calendar_description));
		importCalendarFileSystem=new Azione(getResources().getString(R.string.import_calendar_title_filesystem), getResources().getString(R.string.import_calendar_description_filesystem));
		sharePlace=new Azione(getResources().getString(R.string.share_place_title), getResources().getString(R.string.share_place_description));
		importPlace=new Azione(getResources().getString(R.string.import_place_title), getResources().getString(R.string.import_place_description));
		sendInfo=new Azione(getResources().getString(R.string.contact_author_title), getResources().getString(R.string.contact_author_description));
		goToWebsite=new Azione(getResources().getString(R.string.www_author_title), getResources().getString(R.string.www_author_description));
		
		deleteSms=new Azione(getResources().getString(R.string.delete_sms_title), getResources().getString(R.string.delete_sms_description));
		exportSms=new Azione(getResources().getString(R.string.export_sml_title), getResources().getString(R.string.export_sml_description));
		importSms=new Azione(getResources().getString(R.string.import_sml_title), getResources().getString(R.string.import_sml_description));
		rateApp=new Azione(getResources().getString(R.string.rate_app_title), getResources().getString(R.string.rate_app_description));
		
		// rateApp is added first, so it is the top row; the sharing and import rows follow, then
		// SMS tools, then the contact entries.
		listaAzioni.add(rateApp);
		listaAzioni.add(shareContact);
        listaAzioni.add(importContact);
        listaAzioni.add(shareCalendar);
        listaAzioni.add(importCalendar);
        listaAzioni.add(importCalendarFileSystem);
        listaAzioni.add(sharePlace);
        listaAzioni.add(importPlace);
        listaAzioni.add(deleteSms);
        listaAzioni.add(exportSms);
        listaAzioni.add(importSms);
        listaAzioni.add(sendInfo);
        listaAzioni.add(goToWebsite);
        // The adapter gets R.id.azioneTitolo, the same view id onItemClick reads the clicked title
        // from.
        AzioneAdapter azioneAdapter=new AzioneAdapter(this, R.id.azioneTitolo, listaAzioni);
        listView.setAdapter(azioneAdapter);
        listView.setOnItemClickListener(this);
        // Set before checkVersion, which passes context to Toast.makeText; assigning it later
        // would hand the toast a null context.
        context=this;
        checkVersion();
        final SharedPreferences settings = getSharedPreferences("PREF_SMS_TOOLS",MODE_PRIVATE);
        // The flag defaults to true, so the notice appears on every launch until its button is
        // pressed; that stores false with a synchronous commit. Dismissing the dialog with back
        // skips onClick and leaves the flag true.
        if(settings.getBoolean("isFirstRun", true)){
	        new AlertDialog.Builder(this).setTitle("Cookies").setMessage("This app uses cookies to offer you a better browsing experience").setNeutralButton("Close message",
	                new DialogInterface.OnClickListener() {
	                      public void onClick(DialogInterface dialog, int which) {
	                    	  settings.edit().putBoolean("isFirstRun", false).commit();
	                      }
	                }).show();
        
        }
        // Runs on every creation of this activity; permissions the user has already granted are
        // not prompted again by the system.
        checkPermission();
        
	}
	
	protected void checkPermission(){
	    // All four permissions are requested together under REQUEST_CODE_ASK_PERMISSIONS.
	    ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_SMS", "android.permission.WRITE_SMS", "android.permission.READ_CONTACTS", "android.permission.READ_CALENDAR"},REQUEST_CODE_ASK_PERMISSIONS);
	}
	
	/**
	 * getDefaultSmsPackage exists only from API 19; the SDK_INT check (greater than 18) keeps the
	 * call off older releases, and the annotation lets lint accept it.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void checkVersion(){
		final String myPackageName = getPackageName();
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {

	        final String defaultPackageName = Telephony.Sms.getDefaultSmsPackage(this);

	        // Nothing happens when no default SMS app exists or this app already is the default.
	        // Otherwise the current default package is saved under SMS_DEFAULT_APP for later
	        // reading, a hint is shown, and the system dialog for changing the default opens with
	        // this package named in the package extra.
	        if (defaultPackageName != null && !defaultPackageName.equals(myPackageName)) {
	        	SharedPreferences settings = getSharedPreferences("PREF_SMS_TOOLS", MODE_PRIVATE);
	            SharedPreferences.Editor editor = settings.edit();
	            editor.putString("SMS_DEFAULT_APP", defaultPackageName);
	            editor.commit();
	            Toast toast=Toast.makeText(context, getResources().getString(R.string.help_sms_defaut), Toast.LENGTH_LONG);
	            toast.show();
	            Intent intent=new Intent("android.provider.Telephony.ACTION_CHANGE_DEFAULT");
				intent.putExtra("package", context.getPackageName());
	            startActivity(intent);
	        }
	    }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.action_manager_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Info and exit items both still fall through to the superclass call, which decides
		// the returned value.
		if (item.getItemId()==R.id.infoMenu){
			startActivity(new Intent(this, Info.class));
		}
		if (item.getItemId()==R.id.exitMenu){
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Matching is by displayed title text rather than by position, so reordering listaAzioni
		// does not change what a row does. Each if below is tested separately, with no else
		// between them.
		TextView azioneTitolo=(TextView) view.findViewById(R.id.azioneTitolo);
		String titoloScelto=azioneTitolo.getText().toString();
		
		if (titoloScelto.equalsIgnoreCase(shareContact.getTitolo())){
		Intent i=new Intent(this, ChooseContact.class);
		startActivity(i);
		}
		
		if (titoloScelto.equalsIgnoreCase(importContact.getTitolo())){
			// Contact import opens a dialog over contact_array; the chosen entry decides the
			// target screen in creaBuilder.
			AlertDialog.Builder builder = creaBuilder(R.array.contact_array, getResources().getString(R.string.choice_contact_format));
			alert = builder.create();
			alert.show();
			
		
		}
		
		if (titoloScelto.equalsIgnoreCase(shareCalendar.getTitolo())){
			Intent i=new Intent(this, ChooseCalendar.class);
			startActivity(i);
		}
		
		if (titoloScelto.equalsIgnoreCase(importCalendar.getTitolo())){
			Intent i=new Intent(this, ImportCalendar.class);
			startActivity(i);
		}
		
		if (titoloScelto.equalsIgnoreCase(importCalendarFileSystem.getTitolo())){
			Intent i=new Intent(this, ImportCalendarFileSystem.class);
			startActivity(i);
		}
		
		if (titoloScelto.equalsIgnoreCase(sharePlace.getTitolo())){
			Intent i=new Intent(this, ChooseReceiver.class);
			// Place sharing reuses the receiver chooser; this extra tells ChooseReceiver which
			// flow to run.
			i.putExtra("it.symeno.action", "invio_place");
			startActivity(i);
		}
		
		if (titoloScelto.equalsIgnoreCase(importPlace.getTitolo())){
			Intent i=new Intent(this, ImportPlace.class);
			startActivity(i);
		}
		
		if (titoloScelto.equalsIgnoreCase(sendInfo.getTitolo())){
			// Email to the address in contact_author_mail, with the subject from resources; the
			// user's mail app fills in the rest.
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);

            intent.setType("plain/text");
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.contact_author_subject));
            intent.putExtra(android.content.Intent.EXTRA_EMAIL,
                    new String[]{getResources().getString(R.string.contact_author_mail)});

			startActivity(intent);
		}
		
		if (titoloScelto.equalsIgnoreCase(goToWebsite.getTitolo())){
			// The site address comes from the www_author string resource and opens with
			// ACTION_VIEW.
			String myUrl=getResources().getString(R.string.www_author);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(myUrl));
			startActivity(intent);
		}
		
		if (titoloScelto.equalsIgnoreCase(deleteSms.getTitolo())){
			Intent i=new Intent(this, DeleteSms.class);
			startActivity(i);
		}		
		if (titoloScelto.equalsIgnoreCase(exportSms.getTitolo())){
			Intent i=new Intent(this, ExportSms.class);
			startActivity(i);
		}
		if (titoloScelto.equalsIgnoreCase(importSms.getTitolo())){
			// SMS import uses the same dialog builder with sms_array and its own title.
			AlertDialog.Builder builder = creaBuilder(R.array.sms_array, getResources().getString(R.string.choice_sms_format));
			alert = builder.create();
			alert.show();
		
		}
		if (titoloScelto.equalsIgnoreCase(rateApp.getTitolo())){
			// The market scheme is tried first. If startActivity throws, for example because
			// nothing handles that scheme, the web store page for the same package id is tried. If
			// that also throws, a toast reports the failure.
			try {
			    startRateActivity("market://details?id=" + context.getPackageName());
			} catch (Exception anfe) {
			   try {
			       startRateActivity("https://play.google.com/store/apps/details?id=" + context.getPackageName());
			    } catch (Exception e) {
			        Toast toast = Toast.makeText(context,"Couldn't launch the market",Toast.LENGTH_LONG);
			        toast.show();
			        
			    }
			}
		}
        
	}
	
	/**
	 * Exceptions from startActivity are not caught here, so they reach onItemClick, whose nested
	 * try blocks depend on that for the fallback.
	 */
	private void startRateActivity(String uriString){
		Uri marketUri = Uri.parse(uriString);
	    Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
	    startActivity(marketIntent);
	}
	
	/**
	 * Builds a list dialog over the string array tiposcelto; which indexes the same array, so the
	 * chosen entry is formatiAccettati[which]. The intent defaults to ImportSms without extras.
	 * With contact_array, "sms" switches to ImportContact, the other literal name keeps ImportSms
	 * and adds FORMATO_CONTATTI and SCOPO_CONTATTI, and any other entry keeps the bare default.
	 * With sms_array, ImportSms gets the entry as FORMATO_CVS plus SCOPO_SMS.
	 */
	private AlertDialog.Builder creaBuilder(final int tiposcelto,String domanda){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(domanda)
		       .setItems(tiposcelto, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		                Intent intent = new Intent(context, ImportSms.class);
		                String formatiAccettati[] = getResources().getStringArray(tiposcelto);
		                String daApplicare = formatiAccettati[which];
		                if (tiposcelto == R.array.contact_array) {
							if (daApplicare.equalsIgnoreCase("sms")) {
								intent = new Intent(context, ImportContact.class);
					            
					        }else  
					        if (daApplicare.equalsIgnoreCase("MagicBerry")) {
								intent.putExtra("FORMATO_CONTATTI", daApplicare);
								intent.putExtra("SCOPO", "SCOPO_CONTATTI");
					            
					        }
		                }
		                
		                if (tiposcelto == R.array.sms_array) {
		                	// The intent is recreated here, so nothing from the contact branch
		                	// carries over into an SMS import.
		                	intent = new Intent(context, ImportSms.class);
		                	intent.putExtra("FORMATO_CVS", daApplicare);
							intent.putExtra("SCOPO", "SCOPO_SMS");
		                }
		                
	            		// Started through the activity context saved in init, so no NEW_TASK flag
	            		// is needed.
	            		context.startActivity(intent);
		        }
		});
		return builder;
	}
	
	@Override
	public void onDestroy(){
		// Does nothing beyond the superclass teardown.
		super.onDestroy();
	}

	

}
