/*
 * Shows the stored users as a list and reports the chosen one to the hosting activity. The user
 * cursor is bound to the list through a view binder that replaces the user whose username equals
 * FacebookMessageDetails.MY_CONVERSATION_ID with a descriptive label. A row click passes that
 * row's username and its on-screen text to the activity. The activity must implement
 * FindUserActivityListener, and the inherited ViewMessagesFragmentListener as well.
 */
package com.lanbenex.android.facebooksms.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbenex.android.facebooksms.R;
import com.lanbenex.android.facebooksms.message.FacebookMessageDetails;

public class ViewContactFragment extends ViewMessagesFragment {
	private static final int USERNAME_COLUMN = 0;
    public interface FindUserActivityListener {
        public void onUserSelected(String id, String displayName);
    }

    private FindUserActivityListener listener;

	@Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View rootView = inflater.inflate(R.layout.activity_finduser, null);
    	
		setTitle(getString(R.string.menu_contacts));
		
		ListView lv = (ListView) rootView.findViewById(R.id.listUsers);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The display name is read from the row's view rather than the cursor, so the
				// personal-messages row reports its label text instead of the raw ID.
				TextView tv = (TextView) view.findViewById(R.id.textUsername);
				Cursor c = (Cursor) parent.getItemAtPosition(position);
				listener.onUserSelected(c.getString(USERNAME_COLUMN), tv.getText().toString());
			}
		});
		// SimpleCursorAdapter needs an _id column in this cursor; managing it lets the activity
		// handle the cursor across its lifecycle.
		Cursor cursor = db.getUsers();
		getActivity().startManagingCursor(cursor);
		SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(
				getActivity().getApplicationContext(), R.layout.userview, cursor,
				new String[] { "username" }, new int[] { R.id.textUsername });
		cursorAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor,
					int columnIndex) {
				if (view.getId() == R.id.textUsername) {
					String username = cursor.getString(columnIndex);
					
					if (username.equals(FacebookMessageDetails.MY_CONVERSATION_ID)) {
						((TextView) view).setText(R.string.personal_messages_description);
						return true;
					}
				}

				// Returning false lets the adapter bind the username as plain text for every other
				// row.
				return false;
			}
		});
		lv.setAdapter(cursorAdapter);
		
		return rootView;
	}
	
	@Override 
    public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the activity does not implement the interface;
		// super.onAttach performs the same check for ViewMessagesFragmentListener.
		listener = (FindUserActivityListener) activity;
	}
}
