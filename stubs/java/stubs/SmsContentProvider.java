package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the phone's SMS content provider (authority "sms"), which Robolectric does not
 * have: an in-memory SQLite table with the columns _id, address, date, body and read, holding the
 * inbox (content://sms/inbox) and the sent box (content://sms/sent). Inserts answer with the row's
 * own uri (content://sms/ID), as the phone does. Register it with
 * Robolectric.setupContentProvider(SmsContentProvider.class, "sms").
 */
public class SmsContentProvider extends ContentProvider {
	private static final List<String> FOLDERS = Arrays.asList("all", "inbox", "sent");

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		// Only these columns exist, unlike the phone's provider with thread_id, person, seen and
		// more; asking for another fails.
		db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER NOT NULL, "
				+ "address TEXT, date INTEGER, body TEXT, read INTEGER DEFAULT 0)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		StringBuilder where = new StringBuilder("1");
		List<String> args = new ArrayList<String>();
		for (String segment : uri.getPathSegments()) {
			if (FOLDERS.indexOf(segment) > 0) {
				where.append(" AND type = ?");
				args.add(Integer.toString(FOLDERS.indexOf(segment)));
			} else if (segment.matches("\\d+")) {
				where.append(" AND _id = ?");
				args.add(segment);
			}
		}
		if (selection != null) {
			where.append(" AND (").append(selection).append(")");
			if (selectionArgs != null) {
				args.addAll(Arrays.asList(selectionArgs));
			}
		}
		return db.query("sms", projection, where.toString(), args.toArray(new String[args.size()]), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		int folder = FOLDERS.indexOf(uri.getLastPathSegment());
		row.put("type", folder > 0 ? folder : 1);
		if (!row.containsKey("date")) {
			row.put("date", System.currentTimeMillis());
		}
		long id = db.insert("sms", null, row);
		return id == -1 ? null : ContentUris.withAppendedId(Uri.parse("content://sms"), id);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The app does not delete SMS");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The app does not update SMS");
	}
}
