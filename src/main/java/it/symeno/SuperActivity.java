/*
 * Base activity that gives its subclasses a banner ad, an interstitial ad loader, a custom toast
 * style, an error report sent by email and a check of whether a package is installed. mostraAdView
 * creates the banner and stores it in adView. handleException's failure branch reads its toast
 * context from adView, so it expects mostraAdView to have run first. Test devices are added to the
 * banner request only when the isApkForTest string resource equals yes.
 */
package it.symeno;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import it.symeno.utils.Costanti;

public class SuperActivity extends FragmentActivity{
	
	/**
	 * Set only by mostraAdView through setAdView; handleException reads its context.
	 */
	private AdView adView;
	protected InterstitialAd mInterstitialAd;
	
	public void setAdView(AdView adView) {
		this.adView = adView;
	}
	
	public AdView getAdView() {
		return adView;
	}
	
	public void mostraAdView(LinearLayout layout){
		//setto il layout principale in modo da avere in alto la pubblicita
		AdView adView;
		// SMART_BANNER adapts the banner to the screen width. It is added at the end of the given
		// layout, so it appears at the top only if the layout holds it first.
		adView = new AdView(this);
		adView.setAdSize(AdSize.SMART_BANNER);
	    adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
	    layout.addView(adView);
	    setAdView(adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    if (getString(R.string.isApkForTest).equals("yes")){
	    	adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID")
	            .addTestDevice("YOUR_TEST_DEVICE_ID")
	            .build();
	    }
	    adView.loadAd(adRequest);
    }

	//gestione toast
	public void configura(Toast toastDaConfigurare,String messaggio){
				TextView toastContentView = new TextView(this);
				toastContentView.setText(messaggio);
				toastContentView.setBackgroundResource(R.drawable.customshape);
				toastContentView.setTextAppearance(this, R.style.toastTesto );
				toastContentView.setWidth(200);
				toastContentView.setGravity(Gravity.CENTER);
				toastDaConfigurare.setView(toastContentView);
				toastDaConfigurare.setGravity(Gravity.CENTER, 0, 0);
	}
	
	public void configura(Toast toastDaConfigurare,int idString){
		//uguale al precedente: qua c'e' la conversione in stringa dell'id
		TextView toastContentView = new TextView(this);
		// setText(int) resolves the string resource id through the view's resources.
		toastContentView.setText(idString);
		toastContentView.setBackgroundResource(R.drawable.customshape);
		toastContentView.setTextAppearance(this, R.style.toastTesto );
		toastContentView.setWidth(200);
		toastContentView.setGravity(Gravity.CENTER);
		toastDaConfigurare.setView(toastContentView);
		toastDaConfigurare.setGravity(Gravity.CENTER, 0, 0);
	}
	
	/**
	 * Asks whether to send an error report. Yes builds an email whose body lists the SDK level,
	 * device, model, display build, manufacturer and screen size in pixels, then the exception
	 * message and one stack frame per line. No only closes the dialog. The dialog cannot be
	 * cancelled by back, so one of the two buttons must be chosen.
	 */
	public void handleException(final Exception e,final SuperActivity activita){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.exception_message)
	       .setCancelable(false)
	       .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	         	  dialog.cancel();
	        	  Intent intent = new Intent(android.content.Intent.ACTION_SEND);
	        	  intent.setType("plain/text");
	        	  // The mail intent starts from the application context, which is not an activity,
	        	  // so NEW_TASK is required.
	        	  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	  intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.exception_subject));
	        	  String[] s = {getResources().getString(R.string.contact_author_mail)};
	        	  intent.putExtra(android.content.Intent.EXTRA_EMAIL, s);
	        	  //preparo il body del messaggio
	        	  StackTraceElement[] stackTrace = e.getStackTrace();
				  StringBuffer buff = new StringBuffer();
				  buff.append("Sdk Version : ");
				  buff.append(Build.VERSION.SDK_INT);
				  buff.append(Costanti.newline);
				  buff.append("Device : ");
				  buff.append(Build.DEVICE);
				  buff.append(Costanti.newline);
				  buff.append("Model : ");
				  buff.append(Build.MODEL);
				  buff.append(Costanti.newline);
				  buff.append("Display : ");
				  buff.append(Build.DISPLAY);
				  buff.append(Costanti.newline);
				  buff.append("Manufacturer : ");
				  buff.append(Build.MANUFACTURER);
				  buff.append(Costanti.newline);
				  WindowManager w = (WindowManager) getSystemService(WINDOW_SERVICE);
				  Display d = w.getDefaultDisplay();
				  buff.append("screen : ");
				  buff.append(d.getWidth()+"x"+d.getHeight());
				  buff.append(Costanti.newline);
				  buff.append(Costanti.newline);
				  buff.append("Message: ");
				  buff.append(e.getMessage());
				  buff.append(Costanti.newline);
				  buff.append(Costanti.newline);
				  buff.append("Stacktrace:");
				  buff.append(Costanti.newline);				  
				  for (int i=0;i < stackTrace.length; i++){
					  buff.append(stackTrace[i]);
					  buff.append(Costanti.newline);
				  }
				  intent.putExtra(android.content.Intent.EXTRA_TEXT,buff.toString());
				  // If no app accepts the mail, startActivity throws, and the user gets a failure
				  // toast instead of a crash.
				  try{
					  getApplicationContext().startActivity(intent);
				  }catch(Exception e){
					  e.printStackTrace();
					  dialog.cancel();
					  Toast t = Toast.makeText(adView.getContext(), adView.getContext().getResources().getString(R.string.sending_mail_failed), Toast.LENGTH_LONG);
				      t.show();
				  }
	           }
	       })
	       .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	           }
	       });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * uri is treated as a package name: getPackageInfo throws NameNotFoundException when that
	 * package is not installed, giving false.
	 */
	public boolean appInstalledOrNot(String uri) {
		PackageManager pm = getPackageManager();
		boolean app_installed = false;
		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	} 
	
	/**
	 * Initializes the ads SDK, creates the interstitial and starts loading it. When an ad is
	 * closed, the listener loads a new request, so a fresh ad is being fetched for the next time
	 * one is shown.
	 */
	protected void loadInterstitial(){
		  MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
		  mInterstitialAd = new InterstitialAd(this);
		  mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
		  AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
		  mInterstitialAd.setAdListener(new AdListener() {
			    @Override
			    public void onAdLoaded() {
			    }
	
			    @Override
			    public void onAdClosed() {
			    	AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
			    	mInterstitialAd.loadAd(adRequestBuilder.build());
			    }
			});
		  // Start loading the ad in the background.
		  mInterstitialAd.loadAd(adRequestBuilder.build());
	}
}
