/*
 * Lists the messages of one user, named by string arguments, with the display name as title and
 * the newest row selected.
 */
package com.lanbenex.android.facebooksms.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lanbenex.android.facebooksms.R;

public class ViewUserMessagesFragment extends ViewMessagesFragment{
	
	@Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_view_messages, null);
    	
    	String displayName = getArguments().getString(Intent.EXTRA_TITLE);
        // Unlike the thread screen, EXTRA_UID holds a username string here, not a numeric ID.
        String username = getArguments().getString(Intent.EXTRA_UID);
        
        this.setTitle(displayName);
        
        ListView lv = (ListView)rootView.findViewById(R.id.listView1);
		SimpleCursorAdapter cursorAdapter = getCursorAdapter(db.getMessagesByUser(username));
		lv.setAdapter(cursorAdapter);
		lv.setOnItemClickListener(ViewMessagesClickListener);
		
		// Scrolls to the last row so the newest message is in view.
		lv.setSelection(cursorAdapter.getCount()-1);

		return rootView;
	}  
	
}
