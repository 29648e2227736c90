// Base of the provider stand-ins (SMS, Contacts, Calendar) for Robolectric runs: one SQLite database made from
// the given statements, query and insert on the table a URI names; the app never updates, nor deletes but SMS.
package it.symeno.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

abstract class ProviderBase extends ContentProvider {
	private final String nome;
	private final String[] schema;
	protected SQLiteOpenHelper db;

	ProviderBase(String nome, String... schema) {
		this.nome = nome;
		this.schema = schema;
	}

	/** The table or view that a URI names; an unknown URI throws. */
	abstract String tabella(Uri uri);

	@Override
	public boolean onCreate() {
		db = new SQLiteOpenHelper(getContext(), nome, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase d) {
				for (String sql : schema)
					d.execSQL(sql);
			}

			@Override
			public void onUpgrade(SQLiteDatabase d, int from, int to) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		// No notification URI is set, unlike Android's providers.
		return db.getReadableDatabase().query(tabella(uri), projection, selection, args, null, null, sort);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.getWritableDatabase().insert(tabella(uri), null, values);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		throw new UnsupportedOperationException("the app never deletes here");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		throw new UnsupportedOperationException("the app never updates here");
	}

	@Override
	public void shutdown() {
		db.close();
	}

	@Override
	public String getType(Uri uri) {
		// Null here; Android's providers return a MIME type.
		return null;
	}
}
