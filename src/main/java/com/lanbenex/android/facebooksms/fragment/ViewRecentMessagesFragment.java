/*
 * Lists the most recent messages, sets its title while being created, and passes row clicks to the
 * hosting activity through the inherited click listener.
 */
package com.lanbenex.android.facebooksms.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lanbenex.android.facebooksms.R;

public class ViewRecentMessagesFragment extends ViewMessagesFragment {
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Safe only here because onAttach has already set the listener that setTitle notifies.
        setTitle(getString(R.string.title_activity_view_recent_messages));
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_view_messages, null);
		
		ListView lv = (ListView) rootView.findViewById(R.id.listView1);
		lv.setAdapter(getCursorAdapter(db.getRecentMessages()));
		lv.setOnItemClickListener(ViewMessagesClickListener);
        
        return rootView;
	}
}
