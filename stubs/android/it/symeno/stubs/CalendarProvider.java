// Stand-in for Android's Calendar provider (content://com.android.calendar: calendars, events), for Robolectric runs: two SQLite tables with query and insert.
package it.symeno.stubs;

import android.net.Uri;

public class CalendarProvider extends ProviderBase {
	public CalendarProvider() {
		super("calendar.db",
				"CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
						+ " calendar_displayName TEXT, ownerAccount TEXT, name TEXT)",
				"CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER,"
						+ " title TEXT, dtstart INTEGER, dtend INTEGER, eventLocation TEXT, description TEXT,"
						+ " eventTimezone TEXT)");
	}

	@Override
	String tabella(Uri uri) {
		String path = uri.getPath();
		// Item URIs like /events/5 throw, unlike Android's provider.
		if ("/calendars".equals(path) || "/events".equals(path))
			return path.substring(1);
		throw new IllegalArgumentException("Unknown URI " + uri);
	}
}
