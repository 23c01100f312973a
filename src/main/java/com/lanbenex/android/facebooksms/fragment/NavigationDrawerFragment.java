package com.lanbenex.android.facebooksms.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.lanbenex.android.facebooksms.R;

/**
 * The navigation drawer: lists the app's screens and tells the host activity which one was chosen.
 * The first item is selected when the drawer is created, and the action bar's home button opens
 * and closes the drawer.
 */
public class NavigationDrawerFragment extends SherlockFragment {

	/**
	 * Implemented by the activity that hosts the drawer.
	 */
	public static interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
	}

	private NavigationDrawerCallbacks mCallbacks;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerListView;
	private View mFragmentContainerView;
	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

	private int mCurrentSelectedPosition = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// A restored activity keeps the screen it had; a new one opens on the first item.
		if (savedInstanceState == null) {
			// At this point the list view and drawer layout are still null, so this only stores
			// the position and tells the host. onAttach has already set mCallbacks.
			selectItem(mCurrentSelectedPosition);
		} else {
			// The host is not called back, so whatever screen it restored stays.
			mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// No layout is inflated; the drawer is just this list.
		mDrawerListView = new ListView(getActivity());
		mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mDrawerListView.setBackgroundColor(getResources().getColor(R.color.drawer_background));
		mDrawerListView.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_activated_1, android.R.id.text1,
				getResources().getStringArray(R.array.navigation_drawer_items)));
		mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		// Reapplies the stored choice because the view is rebuilt after a configuration change.
		mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
		return mDrawerListView;
	}

	public boolean isDrawerOpen() {
		// False until setUp has supplied the layout.
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	/**
	 * @param fragmentId   The android:id of this fragment in its activity's layout.
	 * @param drawerLayout The DrawerLayout containing this fragment's UI.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		// Call this only after the activity's content view is set, with an id from that layout;
		// getActivity() must be non-null.
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;

		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
	}

	private void selectItem(int position) {
		mCurrentSelectedPosition = position;
		// The guards are needed because selectItem runs from onCreate, before the view exists and
		// before setUp.
		if (mDrawerListView != null) {
			mDrawerListView.setItemChecked(position, true);
		}
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
		if (mCallbacks != null) {
			mCallbacks.onNavigationDrawerItemSelected(position);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement the callbacks; any other host fails here with a
		// ClassCastException.
		mCallbacks = (NavigationDrawerCallbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that a selection made after detach does not reach the old activity.
		mCallbacks = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home toggles the drawer only once setUp has run; before that the item goes to super.
		if (item.getItemId() == android.R.id.home && mDrawerLayout != null) {
			if (isDrawerOpen()) {
				mDrawerLayout.closeDrawer(mFragmentContainerView);
			} else {
				mDrawerLayout.openDrawer(mFragmentContainerView);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
