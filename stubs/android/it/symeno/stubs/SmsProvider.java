// Stand-in for Android's SMS provider (content://sms, content://sms/inbox), for Robolectric runs: one SQLite table; selections and sort orders go to SQLite as given.
package it.symeno.stubs;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

public class SmsProvider extends ProviderBase {
	public SmsProvider() {
		super("mmssms.db", "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
				+ " address TEXT, person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0,"
				+ " read INTEGER DEFAULT 0, type INTEGER, body TEXT)");
	}

	/** content://sms and content://sms/ are every message; content://sms/inbox the received ones (type 1). */
	@Override
	String tabella(Uri uri) {
		String box = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
		// Sent, draft and id URIs throw; Android's SMS provider serves them.
		if (box != null && !box.equals("inbox"))
			throw new IllegalArgumentException("Unknown URI " + uri);
		return box == null ? "sms" : "inbox";
	}

	private String where(Uri uri, String selection) {
		if (tabella(uri).equals("sms"))
			return selection;
		return TextUtils.isEmpty(selection) ? "type = 1" : "type = 1 AND (" + selection + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		// a phone's SMS provider lists the newest first when no order is given, and tells its loaders of new SMS
		Cursor c = db.getReadableDatabase().query("sms", projection, where(uri, selection), args, null, null,
				sort == null ? "date DESC" : sort);
		c.setNotificationUri(getContext().getContentResolver(), Uri.parse("content://sms"));
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues v = new ContentValues(values);
		if (tabella(uri).equals("inbox"))
			v.put("type", 1);
		// thread_id is not filled in, unlike on a phone.
		long id = db.getWritableDatabase().insert("sms", null, v);
		getContext().getContentResolver().notifyChange(Uri.parse("content://sms"), null);
		return id < 0 ? null : Uri.parse("content://sms/" + id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return db.getWritableDatabase().delete("sms", where(uri, selection), args);
	}
}
