/*
 * Shows the help subjects as a plain list and, when one is tapped, an alert with that subject as
 * title and the matching help text as message.
 */
package com.lanbenex.android.facebooksms.help;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.lanbenex.android.facebooksms.R;

/**
 * Lists the help subjects; choosing one shows its text.
 */
public class HelpSubjectListActivity extends SherlockListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.help_subjects)));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Both arrays are indexed by the tapped position, so help_texts must hold one entry per
		// subject, in the same order.
		new AlertDialog.Builder(this)
				.setTitle(getResources().getStringArray(R.array.help_subjects)[position])
				.setMessage(getResources().getStringArray(R.array.help_texts)[position])
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
