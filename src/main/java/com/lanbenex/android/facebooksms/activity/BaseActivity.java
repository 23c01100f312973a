package com.lanbenex.android.facebooksms.activity;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lanbenex.android.facebooksms.AppResourceExtractor;
import com.lanbenex.android.facebooksms.AppResourceExtractorNotifications;
import com.lanbenex.android.facebooksms.MessageService;
import com.lanbenex.android.facebooksms.R;

/**
 * Common base of the app's activities: on first start copies the notification sound and sets the
 * notification preferences, and handles the shared "Import messages" menu item.
 */
public class BaseActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs only while the defaults are still missing. The application context is passed so the
		// singleton extractor does not keep this activity alive. Nothing here needs refreshing
		// afterwards.
		if (AppResourceExtractor.isDefaultPreferencesRequired(this)) {
			AppResourceExtractor.getInstance().start(getApplicationContext(),
					new AppResourceExtractorNotifications(getApplicationContext(), R.drawable.ic_stat_facebooksms) {
						@Override
						public void onPreferencesUpdated() {
						}
					});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shared by every subclass. Returning true consumes the item.
		if (item.getItemId() == R.id.action_import) {
			MessageService.importMessages(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
