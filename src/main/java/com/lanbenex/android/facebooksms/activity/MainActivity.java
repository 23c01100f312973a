/*
 * Hosts the navigation drawer and a single fragment container, and switches what the container
 * shows. Drawer positions 0 and 1 clear the back stack and make a fresh fragment the root of the
 * container, while positions 2 and 3 start other activities. Opening a message thread or a user's
 * messages pushes a fragment onto the back stack instead. Whenever the back stack changes, the
 * title of the fragment now in the container is copied into mTitle and the action bar, and
 * restoreActionBar reapplies it each time the menu is built. An incoming intent with a thread id
 * in EXTRA_UID opens that thread.
 */
package com.lanbenex.android.facebooksms.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lanbenex.android.facebooksms.R;
import com.lanbenex.android.facebooksms.fragment.NavigationDrawerFragment;
import com.lanbenex.android.facebooksms.fragment.ViewContactFragment;
import com.lanbenex.android.facebooksms.fragment.ViewMessageThreadFragment;
import com.lanbenex.android.facebooksms.fragment.ViewMessagesFragment;
import com.lanbenex.android.facebooksms.fragment.ViewRecentMessagesFragment;
import com.lanbenex.android.facebooksms.fragment.ViewUserMessagesFragment;
import com.lanbenex.android.facebooksms.help.HelpSubjectListActivity;
import com.lanbenex.android.langpack.activity.ListLanguagePacksActivity;

public class MainActivity extends BaseActivity 
implements NavigationDrawerFragment.NavigationDrawerCallbacks, 
ViewMessagesFragment.ViewMessagesFragmentListener,ViewContactFragment.FindUserActivityListener {

	/**
	 * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
	 */
	private NavigationDrawerFragment mNavigationDrawerFragment;

	/**
	 * Used to store the last screen title. For use in {@link #restoreActionBar()}.
	 */
	private CharSequence mTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		mNavigationDrawerFragment = (NavigationDrawerFragment)
				getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		
		mTitle = getTitle();

		getSupportFragmentManager().addOnBackStackChangedListener(
				new FragmentManager.OnBackStackChangedListener() {
					@Override
					public void onBackStackChanged() {
						// Runs after every push or pop, including the pops queued by
						// clearBackStack, and reads the title from whichever fragment the
						// container then holds.
						ViewMessagesFragment messagesFragment = 
								(ViewMessagesFragment)getSupportFragmentManager()
                                .findFragmentById(R.id.container);
						CharSequence title = messagesFragment.getTitle();
						// Going through onTitleChanged also stores the title in mTitle, so a later
						// restoreActionBar keeps it.
						MainActivity.this.onTitleChanged(title);
					}
		});
		
		// Set up the drawer.
		mNavigationDrawerFragment.setUp(
				R.id.navigation_drawer,
				(DrawerLayout) findViewById(R.id.drawer_layout));
		
		// A recreated activity gets its thread back with the restored back stack.
		if (savedInstanceState == null) {
			updateDisplay();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes updateDisplay read the new intent instead of the one
		// that first started the activity.
		setIntent(intent);
		updateDisplay();
	}

	private void updateDisplay() {
		// Open the message thread passed in the intent, if any
		Intent intent = getIntent();
		// A value of -1 marks an intent without a thread id. When a thread id is present, the
		// thread opens with message id 0.
		long messageThreadId = intent.getLongExtra(Intent.EXTRA_UID, -1);
		if (messageThreadId != -1) {
			onClickMessage(0, messageThreadId);
		}
	}
	
	@Override
	public void onNavigationDrawerItemSelected(int position) {
		// Only positions 0 to 3 do anything; any other position is ignored.
		switch (position) {
		case 0:
			// Main
			showMainFragment(new ViewRecentMessagesFragment());
			break;

		case 1:
			// Find user
			showMainFragment(new ViewContactFragment());
			break;

		case 2:
			// Language pack support
			startActivity(new Intent(this, ListLanguagePacksActivity.class));
			break;
			
		case 3:
			startActivity(new Intent(this, HelpSubjectListActivity.class));
			break;
			
		default:
			break;
		}
	}
	
	public void restoreActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(mTitle);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result;
		if (!mNavigationDrawerFragment.isDrawerOpen()) {
			// Only show items in the action bar relevant to this screen
			// if the drawer is not showing. Otherwise, let the drawer
			// decide what to show in the action bar.
			getSupportMenuInflater().inflate(R.menu.activity_view_messages, menu);
			// Reapplies standard navigation and the saved title each time the menu is built while
			// the drawer is closed.
			restoreActionBar();
			result =  true;
		} else {
			result =  super.onCreateOptionsMenu(menu);
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Adds no handling of its own; every item goes to the base class.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClickMessage(long messageId, long messageThreadId) {
		
		ViewMessagesFragment mainFragment = new ViewMessageThreadFragment();
		
		Bundle args = new Bundle();
		// The thread id goes under EXTRA_UID and the message id under EXTRA_SUBJECT in the
		// fragment's arguments.
		args.putLong(Intent.EXTRA_UID, messageThreadId);
		args.putLong(Intent.EXTRA_SUBJECT, messageId);
		mainFragment.setArguments(args);
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		
		fragmentManager.beginTransaction()
			.replace(R.id.container, mainFragment)
			.addToBackStack(null)
			.commit();
	}

	@Override
	public void onUserSelected(String userName, String displayName) {
		
		Fragment mainFragment = new ViewUserMessagesFragment();
		
		Bundle args = new Bundle();
		// Here EXTRA_UID holds the user name rather than a thread id, and EXTRA_TITLE holds the
		// display name.
		args.putString(Intent.EXTRA_TITLE, displayName);
		args.putString(Intent.EXTRA_UID, userName);
		mainFragment.setArguments(args);
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		
		fragmentManager.beginTransaction()
			.replace(R.id.container, mainFragment)
			.addToBackStack(null)
			.commit();
	}

	@Override
	public void onTitleChanged(CharSequence title) {
		mTitle = title;		
		getSupportActionBar().setTitle(title);
	}
	
	private void showMainFragment(Fragment mainFragment) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Clearing first makes the new fragment the root, so Back from it does not return to
		// earlier screens. The replace itself is not added to the back stack.
		clearBackStack(fragmentManager);
		
		fragmentManager.beginTransaction()
			.replace(R.id.container, mainFragment)
			.commit();
	}

	private void clearBackStack(FragmentManager fragmentManager) {
		// The count is read once before popping. Each popBackStack call only queues one pop, so n
		// entries get exactly n calls.
		int repeat = fragmentManager.getBackStackEntryCount();
		for (int i=0; i<repeat ; i++) {
			fragmentManager.popBackStack();
		}
	}
}
