package it.symeno;

import android.app.Activity;
import android.os.Bundle;

/**
 * Static screen that only inflates the info layout.
 */
public class Info extends Activity
{
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);
	}
}
