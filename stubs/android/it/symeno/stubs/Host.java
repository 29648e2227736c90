// Stand-in for the phone's system side: registers the SMS, Contacts and Calendar provider stand-ins and the "isms" service with Robolectric.
package it.symeno.stubs;

import android.content.ContentProvider;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import com.android.internal.telephony.ISms;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowServiceManager;

public final class Host {
	private static final ContentProvider[] providers = new ContentProvider[3];

	private Host() {
	}

	/** Call once per test (in @Before) and at start: fresh, empty providers for the current application. */
	public static void registra() {
		for (ContentProvider p : providers)
			if (p != null)
				p.shutdown(); // the previous test's databases, closed
		providers[0] = Robolectric.setupContentProvider(SmsProvider.class, "sms");
		providers[1] = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		providers[2] = Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
		ShadowServiceManager.addBinderService("isms", ISms.class, new IsmsService());
	}
}
