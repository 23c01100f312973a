/*
 * Wraps a cursor so an adapter sees only the rows a CursorFilter accepts. The wrapper scans the
 * cursor once when it is built, then maps its own positions onto the kept rows.
 */
package com.lanbenex.android.langpack.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.support.v4.widget.SimpleCursorAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A SimpleCursorAdapter that shows only the rows its filter accepts.
 */
public class FilteredSimpleCursorAdapter extends SimpleCursorAdapter {

	public interface CursorFilter {
		boolean isDisplayRequired(Cursor cursor);
	}

	public FilteredSimpleCursorAdapter(Context context, CursorFilter filter, int layout, Cursor c, String[] from, int[] to) {
		// Flag 0 registers no content observer, so the filtered snapshot is not rebuilt when the
		// data changes.
		super(context, layout, new FilteredCursor(c, filter), from, to, 0);
	}

	/**
	 * Maps the positions of the accepted rows onto the wrapped cursor.
	 */
	private static class FilteredCursor extends CursorWrapper {
		private final List<Integer> rows = new ArrayList<Integer>();
		private int position = -1;

		FilteredCursor(Cursor cursor, CursorFilter filter) {
			super(cursor);
			// Rewinds first so the scan covers every row, whatever the cursor's position was.
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				if (filter.isDisplayRequired(cursor)) {
					rows.add(cursor.getPosition());
				}
			}
		}

		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public int getPosition() {
			return position;
		}

		@Override
		public boolean moveToPosition(int newPosition) {
			// Positions are clamped to -1..size. With kept rows [0, 3, 5], moveToPosition(1) lands
			// on wrapped row 3, while moveToPosition(9) sets the position to 3 (the size) and
			// returns false, so isAfterLast holds.
			position = Math.max(-1, Math.min(newPosition, rows.size()));
			return position >= 0 && position < rows.size() && super.moveToPosition(rows.get(position));
		}

		@Override
		public boolean move(int offset) {
			return moveToPosition(position + offset);
		}

		@Override
		public boolean moveToFirst() {
			return moveToPosition(0);
		}

		@Override
		public boolean moveToLast() {
			return moveToPosition(rows.size() - 1);
		}

		@Override
		public boolean moveToNext() {
			return moveToPosition(position + 1);
		}

		@Override
		public boolean moveToPrevious() {
			return moveToPosition(position - 1);
		}

		@Override
		public boolean isBeforeFirst() {
			return position < 0;
		}

		@Override
		public boolean isAfterLast() {
			return position >= rows.size();
		}
	}
}
