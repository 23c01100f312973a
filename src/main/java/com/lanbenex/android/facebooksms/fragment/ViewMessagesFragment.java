/*
 * Base for the message-list screens: it gets the shared database from the application, binds
 * message cursors to rows, forwards title changes and row clicks to the hosting activity, and
 * shows a welcome dialog on resume when the application asks for it. Subclasses call
 * getCursorAdapter with a query cursor and may attach ViewMessagesClickListener to their list.
 * onAttach stores the activity as the listener and onCreate sets db, and both run before
 * onCreateView, so subclasses can use db and setTitle there.
 */
package com.lanbenex.android.facebooksms.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.lanbenex.android.facebooksms.FacebookSMSApplication;
import com.lanbenex.android.facebooksms.R;
import com.lanbenex.android.facebooksms.help.HelpSubjectListActivity;
import com.lanbenex.android.facebooksms.message.FacebookMessageDetails;
import com.lanbenex.android.facebooksms.persistence.MessagesDatabase;
import com.lanbenex.android.facebooksms.persistence.MessagesDatabaseHelper;

public abstract class ViewMessagesFragment extends SherlockFragment {
	public interface ViewMessagesFragmentListener {
		public void onClickMessage(long id, long tid);
		public void onTitleChanged(CharSequence title);
	}
	
    /**
     * Shared by every adapter this class creates. It handles the sender and time views and returns
     * false for the message text so that the default text binding applies.
     */
    private static SimpleCursorAdapter.ViewBinder MESSAGE_VIEW_BINDER =  new SimpleCursorAdapter.ViewBinder() {
		@Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            if (view.getId() == R.id.textSenderName) {
            	String sender = cursor.getString(columnIndex);
                // A null sender hides the name line; VISIBLE is set again on the other branch
                // because rows are reused.
                if (sender == null) {
                	view.setVisibility(View.GONE);
                }
                else {
                	view.setVisibility(View.VISIBLE);
                	if (FacebookMessageDetails.MY_CONVERSATION_ID.equals(sender))
                		((TextView)view).setText(R.string.text_youreplied);
                	else
                		((TextView)view).setText(sender);
                }
            	return true;
            }
            else if (view.getId() == R.id.textDateTime) {
            	long messageTime = cursor.getLong(columnIndex);
            	CharSequence dateTime;
            	// Long.MAX_VALUE in received_time is shown as not sent; any other value is shown
            	// relative to now, such as "5 minutes ago".
            	if (messageTime == Long.MAX_VALUE) 
            		dateTime = view.getContext().getString(R.string.text_messageNotSent);
            	else
            		dateTime = DateUtils.getRelativeTimeSpanString(messageTime);
        		((TextView)view).setText(dateTime);
        		return true;
            }
            
            return false;
        }
    };
    
    private CharSequence title;
    protected MessagesDatabase db;
	private ViewMessagesFragmentListener viewMessagesFragmentListener;
	/**
	 * Requires the activity set in onAttach, and a cursor that holds the message ID at
	 * MESSAGE_ID_COLUMN.
	 */
	protected final AdapterView.OnItemClickListener ViewMessagesClickListener = new AdapterView.OnItemClickListener() {
    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    		Cursor c = (Cursor)parent.getItemAtPosition(position); 
    		// The row ID supplied by the adapter is passed on as the thread ID, while the message
    		// ID is taken from its own column.
    		long messageThreadId = id;
    		long messageId = c.getLong(MessagesDatabaseHelper.MESSAGE_ID_COLUMN);
    		viewMessagesFragmentListener.onClickMessage(messageId, messageThreadId);
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        db = ((FacebookSMSApplication)getActivity().getApplication()).getDatabase();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

	@Override 
    public void onAttach(Activity activity) {
		super.onAttach(activity);
		viewMessagesFragmentListener = (ViewMessagesFragmentListener)activity;
	}

    @Override
    public void onResume() {
    	super.onResume();

    	// The dialog is marked as shown before it is displayed, so it counts as shown whichever
    	// button is pressed.
    	if(((FacebookSMSApplication)getActivity().getApplication()).isWelcomeDialogRequired()) {
    		((FacebookSMSApplication)getActivity().getApplication()).setWelcomeDialogHasBeenShown();
    		new AlertDialog.Builder(getActivity())
        		    .setTitle(R.string.dialog_welcome_title)
        		    .setMessage(R.string.dialog_welcome_message)
        		    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
        		            dialog.dismiss();
						}
					})
        		    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
        		        @Override
        		        public void onClick(DialogInterface dialog, int which) {
        		            // The positive button opens the help subject list; the negative one
        		            // only closes the dialog.
        		            startActivity(new Intent(getActivity(), HelpSubjectListActivity.class));
        		        }
        		    })
        		    .show();
    	}
    }
    
    /**
     * The three query columns map in order to the sender, message and time views; the cursor is
     * managed by the activity, so callers that replace it must unmanage and close the old one
     * themselves.
     */
    protected SimpleCursorAdapter getCursorAdapter(Cursor c) {
		SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(getActivity().getApplicationContext(), 
			R.layout.messageview, c,
			new String[] { "sender", "message", "received_time" },
			new int[] { R.id.textSenderName, R.id.textMessage, R.id.textDateTime });
		cursorAdapter.setViewBinder(MESSAGE_VIEW_BINDER);
		getActivity().startManagingCursor(c);
		return cursorAdapter;
    }

	public CharSequence getTitle() {
		return this.title;
	}

	/**
	 * Throws NullPointerException if called before onAttach, since the listener is set there.
	 */
	public void setTitle(CharSequence title) {
		this.title = title;
		this.viewMessagesFragmentListener.onTitleChanged(title);
	}
}
