package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the media scanner, which Robolectric does not run: the "media" provider's
 * "scan_file" call that MediaScannerConnection makes. A file that exists is given a media uri
 * (content://media/external/audio/media/N), as the scanner would; a missing one gets none.
 * Register it with Robolectric.setupContentProvider(MediaScannerProvider.class, "media").
 */
public class MediaScannerProvider extends ContentProvider {
	private static final Uri AUDIO_MEDIA = Uri.parse("content://media/external/audio/media");

	private final List<String> scannedPaths = new ArrayList<String>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Bundle call(String method, String arg, Bundle extras) {
		Bundle result = new Bundle();
		if ("scan_file".equals(method) && new File(arg).isFile()) {
			if (!scannedPaths.contains(arg)) {
				scannedPaths.add(arg);
			}
			// Every file gets an audio uri here, whatever its type; the real scanner picks the
			// collection by media type.
			result.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(AUDIO_MEDIA, scannedPaths.indexOf(arg) + 1));
		}
		return result;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		throw new UnsupportedOperationException("Only scan_file is stood in for");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Only scan_file is stood in for");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Only scan_file is stood in for");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Only scan_file is stood in for");
	}
}
