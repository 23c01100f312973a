/*
 * Shows the messages of one thread and lets the user reply by SMS while the thread is still
 * current for its sender. updateDisplay reads the thread ID and an optional message ID from the
 * arguments, fills the list, selects a row and enables or disables the input. Between onResume and
 * onPause a receiver listens for MessageThreadUpdatedEvent broadcasts for this thread only and
 * reloads the list when one arrives. The send button splits the text into SMS parts and sends them
 * to the thread's sender number.
 */
package com.lanbenex.android.facebooksms.fragment;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbenex.android.facebooksms.R;
import com.lanbenex.android.facebooksms.SendSmsResultReceiver;
import com.lanbenex.android.facebooksms.activity.MessageOptionsLongClickListener;
import com.lanbenex.android.facebooksms.event.MessageThreadUpdatedEvent;
import com.lanbenex.android.facebooksms.persistence.MessagesDatabaseHelper;

import java.util.ArrayList;

public class ViewMessageThreadFragment extends ViewMessagesFragment {
    @SuppressWarnings("unused")
	private static final String TAG = ViewMessageThreadFragment.class.getSimpleName();

	private Button sendButton;
    private TextView sendText;
    private ListView listView;
    protected long id;
    protected long msgid;
    protected String senderNumber;
    
    /**
     * Gets the old cursor before swapping adapters, because afterwards the list no longer refers
     * to it; it is then unmanaged and closed, and the list scrolls to the newest row.
     */
    private BroadcastReceiver threadUpdatedBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Cursor replaced = ((SimpleCursorAdapter) listView.getAdapter()).getCursor();
			listView.setAdapter(getCursorAdapter(db.getMessageThread_Messages(id)));
			getActivity().stopManagingCursor(replaced);
			replaced.close();
			listView.setSelection(listView.getAdapter().getCount()-1);
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_view_message_thread, null);

        this.sendButton = (Button)rootView.findViewById(R.id.btnSendMessage);
        this.sendText = (TextView)rootView.findViewById(R.id.editText1);
        this.listView = (ListView)rootView.findViewById(R.id.listView1);
        
        sendButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		send();
        	}
		});
        
        updateDisplay(rootView);
        
        return rootView;
	}
    
    @Override
    public void onPause() {
    	super.onPause();

    	if (id != -1) {
    		// Must match the registration condition in onResume, since unregistering a receiver
    		// that was never registered throws IllegalArgumentException.
    		getActivity().unregisterReceiver(threadUpdatedBroadcastReceiver);
    	}
    }

    @Override
    public void onResume() {
    	super.onResume();
    	
    	if (id != -1){
    		// The filter matches only the literal path "/" plus this ID, so updates to other
    		// threads are ignored.
    		new MessageThreadUpdatedEvent(this.getActivity()).registerReceiver(threadUpdatedBroadcastReceiver, id);
    	}
    }
    
    /**
     * Requires the views from onCreateView and db from onCreate. Thread-info columns used are 0
     * for the title, 2 for the subject and 3 for the sender number.
     */
    public void updateDisplay(View rootView) {
    	id = this.getArguments().getLong(Intent.EXTRA_UID);
    	msgid = this.getArguments().getLong(Intent.EXTRA_SUBJECT);
    	boolean isActive = false;

        if (id != 0) {
        	listView.setAdapter(getCursorAdapter(db.getMessageThread_Messages(id)));
        	listView.setOnItemLongClickListener(new MessageOptionsLongClickListener(db));
        	selectMessage(listView);
        	
        	Cursor c = db.getMessageThreadInfo(id); 
        	if (c.moveToNext()) {
        		TextView tv = (TextView) rootView.findViewById(R.id.textSubject);
        		tv.setText(c.getString(2));
                this.setTitle(c.getString(0));
                
        		senderNumber = c.getString(3);
           		c.close();

       			// For example, if thread 7's sender has since started thread 9, this query returns
       			// 9, so thread 7 stays read-only.
       			c = db.getCurrentOrigNumberMessageThread(senderNumber);
       			// Sending is enabled only while this thread is the sender's current thread.
       			if (c.moveToNext() && c.getLong(MessagesDatabaseHelper.MESSAGETHREAD_ID_COLUMN) == id)
       				isActive = true;
        	}
        	// Closes whichever cursor is open last: the thread-info cursor when it had no row, or
        	// the current-thread cursor otherwise.
        	c.close();
        }
        
        // An inactive thread shows an explanatory text in the input and cannot be focused or
        // edited.
        if (isActive)
        	sendText.setText("");
        else
        	sendText.setText(R.string.inactive);
		sendButton.setEnabled(isActive);
		sendButton.setFocusable(isActive);
		sendText.setEnabled(isActive);
		sendText.setFocusable(isActive);
	}
    
    /**
     * For example, with 5 rows and msgid matching the row at position 2 the selection is 2; with
     * no match it stays at 4.
     */
    private void selectMessage(ListView lv) {
    	// Selects the last row by default, and the row whose message ID equals msgid when one does.
    	int selectedPosition = lv.getCount() - 1;
        if (msgid != 0) {
        	for (int i=0; i<lv.getCount(); i++) {
        		Cursor c = (Cursor)lv.getItemAtPosition(i); 
            	if (c.getLong(MessagesDatabaseHelper.MESSAGE_ID_COLUMN) == msgid) {
            		selectedPosition = i;
            		break;
            	}
        	}
        }

        lv.setSelection(selectedPosition);
    }
    
    /**
     * Empty input is ignored, and the field is cleared before sending.
     */
    private void send() {
    	CharSequence message = sendText.getText();
    	if (message.length() > 0 ) {
    		sendText.setText("");
			SmsManager sms = SmsManager.getDefault();

    		ArrayList<String> messageParts = sms.divideMessage(message.toString());
    		// One sent intent is made per part, since sendMultipartTextMessage expects the lists
    		// to match in size; no delivery intents are requested.
    		ArrayList<PendingIntent> sentIntents = 	SendSmsResultReceiver.createNewSentMessageOnThreadPendingIntents(
    				getActivity(), senderNumber, id, message, messageParts.size());
    		
    	    sms.sendMultipartTextMessage(senderNumber, null, messageParts, sentIntents, null);
    	}
    }
}
