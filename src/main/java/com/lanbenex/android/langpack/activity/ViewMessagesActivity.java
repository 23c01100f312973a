/*
 * Lists SMS inbox messages newest first and labels each one with whether the session's language
 * pack recognises it as a Facebook message. Tapping a row opens PatternEditorActivity with that
 * message's text. The action-bar list turns filtering off at position 0 and on at any other
 * position. Filtered mode reads a sender-number range and a display mode from the default shared
 * preferences, which editFilterOptions edits. Every filter change goes through setFiltering, which
 * rebuilds the query selection, cursor and adapter. DefaultViewBinder formats dates and classifies
 * each body with FacebookSMSProcessor and the session locale.
 */
package com.lanbenex.android.langpack.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.lanbenex.android.facebooksms.locale.FacebookMessageLocale;
import com.lanbenex.android.facebooksms.message.FacebookMessageDetails;
import com.lanbenex.android.facebooksms.message.parser.FacebookSMSProcessor;
import com.lanbenex.android.langpack.R;
import com.lanbenex.android.langpack.adapter.FilteredSimpleCursorAdapter;
import com.lanbenex.android.langpack.editor.EditLanguagePackSession;

public class ViewMessagesActivity extends SherlockActivity {
    
    /**
     * The true value stored under this key selects MINIMAL, which hides the sender and body of
     * recognised messages.
     */
    protected static final String PREF_FILTER_RECOGNISED = "PREF_SMSFILTER_RECOGNISED";

    /**
     * Despite the key's name, this stores the inclusive upper bound of the sender-number range; 0
     * means unset.
     */
    protected static final String PREF_FILTER_NUMBERTO = "PREF_SMSFILTER_NUMBERMAX";

    /**
     * Stores the inclusive lower bound of the sender-number range; 0 means unset.
     */
    protected static final String PREF_FILTER_NUMBERFROM = "PREF_SMSFILTER_NUMBERMIN";
    
    private TextView numberRangeDisplay;
    
    private TextView showRecognisedMessagesDisplay;

    /**
     * Upper bound as last loaded or entered; 0 in either bound disables the range filter in
     * setFiltering.
     */
    private long filterNumberTo;

    private long filterNumberFrom;

    /**
     * FULL shows every row in full, MINIMAL hides the sender and body of recognised rows, and HIDE
     * makes getCursorAdapter leave recognised rows out; each mode only counts while enableFilters
     * is true.
     */
    protected RecognisedMessageFilterView recognisedMessageFilterView;
    
    private ListView lv;

    /**
     * Used by the view binder and the row filter to classify message bodies.
     */
    private FacebookMessageLocale locale; 
    
    private static final String NAVIGATION_INDEX = "NAVIGATION_INDEX";
    
    /**
     * One binder instance is shared by every adapter that getCursorAdapter builds.
     */
    private 
    SimpleCursorAdapter.ViewBinder MESSAGE_VIEW_BINDER = new DefaultViewBinder();

    /**
     * Selection arguments for the content query; together with filter, null means every inbox
     * message.
     */
    private String[] filterArgs;

    private String filter;

    /**
     * Index of the body column, set before the row filter that reads it is created.
     */
    private int smsMessageColumnIndex;

    /**
     * True while any navigation item other than the first is selected.
     */
    protected boolean enableFilters;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_view_langpacksms);
        
        numberRangeDisplay = (TextView) findViewById(R.id.textNumberRange);
        showRecognisedMessagesDisplay =  (TextView) findViewById(R.id.textRecognisedMessagesStatus);
        
        // Opens a cursor on the list of messages we've received
        lv = (ListView) findViewById(R.id.listView1);
        
        // The first adapter is built with filter still null, so it lists every inbox message.
        lv.setAdapter(getCursorAdapter());
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The row's textMessage view is bound from the body column, so the editor receives
                // the message body as it is shown.
                TextView messageView = (TextView) view
                        .findViewById(R.id.textMessage);

                CharSequence message = messageView.getText();

                Intent intent = PatternEditorActivity
                        .createLaunchIntent(
                                ViewMessagesActivity.this, message);

                startActivity(intent);
            }
        });
        
       

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        // The list items come from sms_filter_options; position 0 means no filtering and any later
        // position turns filtering on.
        ArrayAdapter<String> filterModes = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, getResources()
                        .getStringArray(R.array.sms_filter_options));

        actionBar.setListNavigationCallbacks(filterModes,
                new ActionBar.OnNavigationListener() {

                    @Override
                    public boolean onNavigationItemSelected(int position,
                            long id) {
                        
                        View filterOptions = findViewById(R.id.filterOptions);
                        if (position > 0) {
                            SharedPreferences prefs = PreferenceManager
                                    .getDefaultSharedPreferences(ViewMessagesActivity.this);

                            // Bounds and mode are reloaded from preferences each time filtering is
                            // turned on, so values saved by editFilterOptions persist across
                            // launches.
                            filterNumberFrom = prefs.getLong(PREF_FILTER_NUMBERFROM, 0);
                            filterNumberTo = prefs.getLong(PREF_FILTER_NUMBERTO, 0);
                            
                            boolean collapseRecognisedMessages = prefs.getBoolean(PREF_FILTER_RECOGNISED, false);
                            
                            // The stored boolean only ever chooses MINIMAL or FULL.
                            recognisedMessageFilterView = collapseRecognisedMessages ? RecognisedMessageFilterView.MINIMAL : RecognisedMessageFilterView.FULL;
                            showRecognisedMessagesDisplay.setText(recognisedMessageFilterView.toString());
                            
                            // Set before setFiltering because getCursorAdapter reads this flag
                            // when it builds the new adapter.
                            enableFilters = true;
                            setFiltering(filterNumberFrom, filterNumberTo);
                            filterOptions.setVisibility(View.VISIBLE);
                            
                        } else {
                            filterOptions.setVisibility(View.GONE);
                            
                            enableFilters = false;
                            // Passing 0 clears the number range, so every message is listed.
                            setFiltering(0, 0);
                        }

                        return true;
                    }

                });

        locale = EditLanguagePackSession.getInstance().getLocale();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        outState.putInt(NAVIGATION_INDEX, getSupportActionBar().getSelectedNavigationIndex());
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.
        int savedNavIndex = savedInstanceState.getInt(NAVIGATION_INDEX);
        // Restoring the selected index puts the list navigation back on the saved filter mode.
        getSupportActionBar().setSelectedNavigationItem(savedNavIndex);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true with no items, so the action bar shows no options menu items.
        return true;
    }
    
    
    private SimpleCursorAdapter getCursorAdapter() {
        // CursorAdapter needs an _id column, which is why it is in the projection.
        String[] projection = new String[] { "_id", "address", "date", "body" };
        
        Uri allMessages = Uri.parse("content://sms/inbox");
        
        Cursor cur = getApplicationContext().getContentResolver().query(
                allMessages, projection,
                filter, filterArgs, "date DESC");
        
        SimpleCursorAdapter resultAdapter;
        
        // In HIDE mode a FilteredSimpleCursorAdapter keeps only rows whose body the locale does
        // not recognise, where getFacebookMessageDetails returns null.
        if (enableFilters && recognisedMessageFilterView == RecognisedMessageFilterView.HIDE) {
            this.smsMessageColumnIndex = cur.getColumnIndex("body");
            FilteredSimpleCursorAdapter.CursorFilter notRecognisedOnlyFilter = new FilteredSimpleCursorAdapter.CursorFilter() {
                @Override
                public boolean isDisplayRequired(Cursor cursor) {
                    FacebookMessageDetails details = FacebookSMSProcessor.getFacebookMessageDetails(locale, cursor.getString(smsMessageColumnIndex));
                    return details == null;
                }
            }; 
            
            // body is mapped twice: once to the message text and once to the status view, which
            // the binder fills by classifying that body.
            resultAdapter = new FilteredSimpleCursorAdapter(getApplicationContext(),
                   notRecognisedOnlyFilter, R.layout.langpackmessageview, cur, new String[] {"address", "body", "date", "body"}, new int[] {R.id.textSenderName, R.id.textMessage, R.id.textDateTime, R.id.fbMessageStatus});
            
        } else {
            resultAdapter = new SimpleCursorAdapter(getApplicationContext(),
                    R.layout.langpackmessageview, cur, new String[] {"address", "body", "date", "body"}, new int[] {R.id.textSenderName, R.id.textMessage, R.id.textDateTime, R.id.fbMessageStatus}); 
        }
        
        resultAdapter.setViewBinder(MESSAGE_VIEW_BINDER);

        // The activity closes this cursor when it is destroyed.
        startManagingCursor(cur);
        
        return resultAdapter;
        
    }
    
    /**
     * Example: 100 and 199 show "100-199" and keep addresses whose numeric value is from 100 to
     * 199 inclusive; if either bound is 0 the display shows the All text and there is no
     * selection.
     */
    private void setFiltering(long numberMin, long numberMax) {
        
        if (numberMin == 0 || numberMax == 0) {
            numberRangeDisplay.setText(R.string.textAll);
            filter = null;
            filterArgs = null;
            
        } else {
            numberRangeDisplay.setText(numberMin + "-" + numberMax);
            filter = "cast(address as numeric) >= ? and cast(address as numeric) <= ?";
            filterArgs = new String[] { Long.toString(numberMin), Long.toString(numberMax) };
            
        }
        // A new cursor and adapter are built on every change because the query selection is fixed
        // when the cursor is created; the replaced cursor is closed.
        Cursor replaced = ((SimpleCursorAdapter) lv.getAdapter()).getCursor();
        // The new adapter is set before the old cursor is closed, so the list never holds a closed
        // cursor, and stopManagingCursor keeps the activity from closing it a second time.
        lv.setAdapter(getCursorAdapter());
        stopManagingCursor(replaced);
        replaced.close();
    }

    /**
     * Opens a dialog prefilled with the current bounds, leaving a field blank when its bound is 0.
     */
    public void editFilterOptions(View v) {
        View dialogView = getLayoutInflater().inflate(
                R.layout.dialog_filtersms, null);

        final EditText numberFrom = (EditText) dialogView
                .findViewById(R.id.editNumberFrom);
        final EditText numberTo = (EditText) dialogView
                .findViewById(R.id.editNumberTo);
        final CheckBox messageRecognised = (CheckBox) dialogView.findViewById(R.id.checkboxMessageRecognised);
        
        if (filterNumberFrom != 0) {
            numberFrom.setText(Long.toString(filterNumberFrom));
        }

        if (filterNumberTo != 0) {
            numberTo.setText(Long.toString(filterNumberTo));
        }
        
        // The checkbox is checked when the mode is FULL.
        messageRecognised.setChecked(recognisedMessageFilterView == RecognisedMessageFilterView.FULL);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(dialogView).setTitle(R.string.labelFilterOptions)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                SharedPreferences prefs = PreferenceManager
                                        .getDefaultSharedPreferences(ViewMessagesActivity.this);
                                
                                SharedPreferences.Editor editor = prefs.edit();

                                try {
                                    // Empty or non-numeric text becomes 0, which disables the
                                    // range; for example "abc" gives 0.
                                    filterNumberFrom = Long
                                            .parseLong(numberFrom.getText().toString());
                                } catch (NumberFormatException e) {
                                    filterNumberFrom = 0;
                                }

                                try {
                                    filterNumberTo = Long.parseLong(numberTo
                                            .getText().toString());
                                } catch (NumberFormatException e) {
                                    filterNumberTo = 0;
                                }
                                
                                boolean collapseRecognisedMessages;
                                // An unchecked box means recognised messages collapse to MINIMAL.
                                if (messageRecognised.isChecked() == false) {
                                    collapseRecognisedMessages = true;
                                } else {
                                    collapseRecognisedMessages = false;
                                    
                                }
                                
                                recognisedMessageFilterView = collapseRecognisedMessages ? RecognisedMessageFilterView.MINIMAL : RecognisedMessageFilterView.FULL;
                                
                                editor.putLong(PREF_FILTER_NUMBERFROM, filterNumberFrom);
                                editor.putLong(PREF_FILTER_NUMBERTO, filterNumberTo);
                                editor.putBoolean(PREF_FILTER_RECOGNISED, collapseRecognisedMessages);
                                // commit writes the values synchronously before the list is
                                // rebuilt.
                                editor.commit();
                                
                                showRecognisedMessagesDisplay.setText(recognisedMessageFilterView.toString());
                                
                                // The list is queried again with the new bounds.
                                setFiltering(filterNumberFrom, filterNumberTo);
                            }

                        }).show();
    }
    
    private class DefaultViewBinder implements SimpleCursorAdapter.ViewBinder {

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            // Returning false lets SimpleCursorAdapter do its default text binding for the sender
            // and message columns.
            boolean result = false;
            
            if (view.getId() == R.id.textDateTime) {
                // The date column is read as epoch milliseconds and shown as a relative span from
                // now.
                long dateSentMillis = cursor.getLong(columnIndex);

                CharSequence prettyDate = DateUtils.getRelativeTimeSpanString(dateSentMillis);

                ((TextView)view).setText(prettyDate);
                
                result = true;
            } else if (view.getId() == R.id.fbMessageStatus) {
                
                // Classified per row; null means the current language pack does not recognise the
                // body.
                FacebookMessageDetails details = FacebookSMSProcessor.getFacebookMessageDetails(locale, cursor.getString(columnIndex));
                
                // The binder is given only the status view, so the sibling views are found through
                // the parent. Both branches set visibility because list rows are reused.
                View messageView = ((ViewGroup) view.getParent()).findViewById(R.id.textMessage);
                View senderView = ((ViewGroup) view.getParent()).findViewById(R.id.textSenderName);
                
                if (details == null) {
                    ((TextView)view).setText(R.string.textMessageNotRecognised);
                    
                    messageView.setVisibility(View.VISIBLE);
                    senderView.setVisibility(View.VISIBLE);
                } else {
                    ((TextView)view).setText(details.getMessageSubject(details));
                    
                    // Sender and body are collapsed only while filtering is on and the mode is not
                    // FULL.
                    if (enableFilters && recognisedMessageFilterView != RecognisedMessageFilterView.FULL) {
                        messageView.setVisibility(View.GONE);
                        senderView.setVisibility(View.GONE);
                    } else {
                    
                        messageView.setVisibility(View.VISIBLE);
                        senderView.setVisibility(View.VISIBLE);
                    }
                }
                
                result = true;
            }
            
            return result;
        }
        
    }
    
    
    private enum RecognisedMessageFilterView {
        FULL, MINIMAL, HIDE
    }
}
