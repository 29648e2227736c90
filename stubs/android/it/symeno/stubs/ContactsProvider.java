// Stand-in for Android's Contacts provider (content://com.android.contacts), for Robolectric runs: raw contacts and data rows in SQLite, the Contacts and Phone views, and each contact's vCard.
package it.symeno.stubs;

import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class ContactsProvider extends ProviderBase {
	private static final String NAME = "vnd.android.cursor.item/name";
	private static final String PHONE = "vnd.android.cursor.item/phone_v2";
	private static final String EMAIL = "vnd.android.cursor.item/email_v2";

	public ContactsProvider() {
		super("contacts2.db",
				"CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT)",
				// StructuredName: data1 display name, data2 given, data3 family, data4 prefix, data5 middle,
				// data6 suffix; Phone/Email: data1 number/address, data2 type
				"CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
						+ " mimetype TEXT NOT NULL, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT)",
				// one contact per raw contact; its lookup key is its id as text
				"CREATE VIEW contacts AS SELECT r._id AS _id, CAST(r._id AS TEXT) AS lookup,"
						+ " (SELECT data1 FROM data WHERE raw_contact_id = r._id AND mimetype = '" + NAME + "'"
						+ " AND data1 IS NOT NULL ORDER BY _id LIMIT 1) AS display_name FROM raw_contacts r",
				// Phone.NUMBER is the column data1
				"CREATE VIEW phones AS SELECT d._id AS _id, c.display_name AS display_name,"
						+ " d.data1 AS data1 FROM data d JOIN contacts c ON c._id = d.raw_contact_id"
						+ " WHERE d.mimetype = '" + PHONE + "'");
	}

	/** raw_contacts and data take inserts; contacts and data/phones (Phone.CONTENT_URI) are read. */
	@Override
	String tabella(Uri uri) {
		switch (uri.getPath()) {
		case "/raw_contacts":
			return "raw_contacts";
		case "/data":
			return "data";
		// Only _id, lookup and display_name exist, unlike Android's contacts columns.
		case "/contacts":
			return "contacts";
		// Only _id, display_name and data1 exist here; other Phone columns such as TYPE fail,
		// unlike on a phone.
		case "/data/phones":
			return "phones";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues v = new ContentValues(values);
		if (NAME.equals(v.getAsString("mimetype")) && v.getAsString("data1") == null) {
			// as on a phone, a name given in parts gets its display name: prefix given middle family suffix
			StringBuilder name = new StringBuilder();
			for (String part : new String[] { "data4", "data2", "data5", "data3", "data6" }) {
				String s = v.getAsString(part);
				if (s != null && !s.isEmpty())
					name.append(name.length() > 0 ? " " : "").append(s);
			}
			if (name.length() > 0)
				v.put("data1", name.toString());
		}
		return super.insert(uri, v);
	}

	/** Contacts.CONTENT_VCARD_URI/&lt;lookup&gt;: the contact's vCard 2.1 in a file. */
	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		// as_multi_vcard and other paths throw here, unlike Android's provider.
		List<String> p = uri.getPathSegments();
		if (p.size() != 3 || !p.get(0).equals("contacts") || !p.get(1).equals("as_vcard"))
			throw new FileNotFoundException(uri.toString());
		SQLiteDatabase d = db.getReadableDatabase();
		long id;
		String fn;
		try (Cursor c = d.query("contacts", new String[] { "_id", "display_name" }, "lookup = ?",
				new String[] { p.get(2) }, null, null, null)) {
			if (!c.moveToFirst())
				throw new FileNotFoundException(uri.toString());
			id = c.getLong(0);
			fn = c.getString(1);
		}
		String n = "N:;;;;";
		StringBuilder rest = new StringBuilder();
		try (Cursor c = d.query("data", new String[] { "mimetype", "data1", "data2", "data3", "data4", "data5", "data6" },
				"raw_contact_id = " + id, null, null, null, "_id")) {
			while (c.moveToNext()) {
				String m = c.getString(0);
				if (NAME.equals(m) && (n.equals("N:;;;;") || c.getString(2) != null || c.getString(3) != null))
					n = "N:" + s(c, 3) + ";" + s(c, 2) + ";" + s(c, 5) + ";" + s(c, 4) + ";" + s(c, 6);
				else if (PHONE.equals(m))
					rest.append("TEL;").append(telType(c.getInt(2))).append(':').append(s(c, 1)).append('\n');
				else if (EMAIL.equals(m))
					rest.append(c.getInt(2) == 1 ? "EMAIL;HOME:" : c.getInt(2) == 2 ? "EMAIL;WORK:" : "EMAIL:")
							.append(s(c, 1)).append('\n');
			}
		}
		String vcard = "BEGIN:VCARD\nVERSION:2.1\n" + n + "\nFN:" + (fn == null ? "" : fn) + "\n" + rest + "END:VCARD\n";
		try {
			File f = File.createTempFile("vcard", ".vcf", getContext().getCacheDir());
			f.deleteOnExit();
			try (FileOutputStream out = new FileOutputStream(f)) {
				out.write(vcard.getBytes(StandardCharsets.UTF_8));
			}
			// like a provider that streams the vCard: its length is not declared
			return new AssetFileDescriptor(ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
		} catch (IOException e) {
			throw new FileNotFoundException(e.toString());
		}
	}

	private static String s(Cursor c, int i) {
		return c.isNull(i) ? "" : c.getString(i);
	}

	/** vCard 2.1 TEL parameters for the Phone.TYPE values. */
	private static String telType(int type) {
		switch (type) {
		case 1:
			return "HOME";
		case 2:
			return "CELL";
		case 3:
			return "WORK";
		case 4:
			return "WORK;FAX";
		case 5:
			return "HOME;FAX";
		case 12:
			return "PREF";
		case 17:
			return "WORK;CELL";
		// Pager, car and other types become VOICE here; Android's vCard export names them.
		default:
			return "VOICE";
		}
	}
}
