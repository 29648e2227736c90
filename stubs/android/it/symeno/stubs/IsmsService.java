// Stand-in for Android's telephony SMS service "isms", for Robolectric runs: only answers which subscription sends SMS (SmsManager.divideMessage asks).
package it.symeno.stubs;

import android.os.Binder;
import android.os.IBinder;

import com.android.internal.telephony.ISms;

public class IsmsService extends ISms.Default {
	private final IBinder binder = new Binder();

	@Override
	public int getPreferredSmsSubscription() {
		// Always 1; a phone returns its default SMS subscription.
		return 1;
	}

	@Override
	public IBinder asBinder() {
		return binder;
	}
}
