/*
 * Launches MainActivity through the package's launch intent and checks the recent list, the thread
 * opened from it, the contacts and user messages, the welcome dialog, help and the navigation
 * drawer. Data goes into messages.db directly or through phone.receiveSms before launch. Views are
 * read through the fragment in R.id.container or the list inside the drawer, and each click is
 * followed by phone.idle so fragment changes finish before the asserts. rowText is also used by
 * ThreadReplyTest.
 */
package com.lanbenex.android.facebooksms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbenex.android.facebooksms.FacebookSMSApplication;
import com.lanbenex.android.facebooksms.R;
import com.lanbenex.android.facebooksms.fragment.ViewContactFragment;
import com.lanbenex.android.facebooksms.fragment.ViewMessageThreadFragment;
import com.lanbenex.android.facebooksms.fragment.ViewRecentMessagesFragment;
import com.lanbenex.android.facebooksms.fragment.ViewUserMessagesFragment;
import com.lanbenex.android.facebooksms.help.HelpSubjectListActivity;
import com.lanbenex.android.facebooksms.message.FacebookMessageDetails;
import com.lanbenex.android.facebooksms.persistence.MessagesDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.Phone;

/**
 * The start and jobs 2, 5 and 7: MainActivity launched as the launcher does, its drawer, the
 * recent messages, contacts, the welcome dialog and help.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private Application app;
	private Phone phone;
	private MessagesDatabase db;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		phone = new Phone(app);
		db = ((FacebookSMSApplication) app).getDatabase();
	}

	@Test
	public void launcherStartShowsTheStoredMessagesInTheRecentList() {
		// The message is written straight to the database, with no SMS, so only the screen's
		// reading of messages.db is tested.
		db.addSimpleMessage("32665150", "Hello from the database", 1000L);

		MainActivity activity = launch();

		assertEquals("Recent messages", activity.getSupportActionBar().getTitle());
		ListView list = contentList(activity, R.id.listView1);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Hello from the database", rowText(list, 0, R.id.textMessage));
	}

	@Test
	public void recentListHoldsTheFiftyNewestAndATapOpensTheThreadWithTheMessageSelected() {
		for (int i = 1; i <= 51; i++) {
			// Even-numbered messages go to one number and odd-numbered ones to the other, at i
			// seconds, so a higher i is newer.
			db.addSimpleMessage(i % 2 == 0 ? "32665150" : "32665151", "Message " + i, i * 1000L);
		}
		// This temporary message is the newest of all at 99000, yet the first row is still Message
		// 51, so temporary messages are not listed.
		db.addTemporaryMessage("32665150", "pending", 99000L, new FacebookMessageDetails("Facebook", "Pending message"));
		MainActivity activity = launch();

		ListView recent = contentList(activity, R.id.listView1);
		// 50 of the 51 simple messages are shown; Message 1, the oldest, is dropped.
		assertEquals(50, recent.getAdapter().getCount());
		assertEquals("Message 51", rowText(recent, 0, R.id.textMessage));
		// The rows run newest first, from Message 51 at row 0 down to Message 2 at row 49.
		assertEquals("Message 2", rowText(recent, 49, R.id.textMessage));

		// Message 11 is the sixth of its thread (odd numbers), far from the thread's last row
		recent.performItemClick(null, 40, recent.getAdapter().getItemId(40));
		phone.idle();
		Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
		assertTrue(shown instanceof ViewMessageThreadFragment);
		ListView thread = (ListView) shown.getView().findViewById(R.id.listView1);
		// 26 = the odd-numbered messages 1 to 51.
		assertEquals(26, thread.getAdapter().getCount());
		// The thread opens scrolled so that the tapped message is its first visible row.
		assertEquals("Message 11", rowText(thread, thread.getFirstVisiblePosition(), R.id.textMessage));
		// A thread's title is its number.
		assertEquals("32665151", activity.getSupportActionBar().getTitle());

		activity.onBackPressed();
		phone.idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ViewRecentMessagesFragment);
		assertEquals("Recent messages", activity.getSupportActionBar().getTitle());
	}

	@Test
	public void contactsListUsersWithTheOwnLabelAndATapShowsTheirMessages() {
		phone.receiveSms("32665150", "Carl Berg posted on your wall: \"Happy birthday!\"");
		phone.receiveSms("32665150", "Bob Jones commented on Ann Smith's status: \"Have fun!\"");
		// The wall post is stored under MY_CONVERSATION_ID; column 3 of its row is its thread id.
		Cursor wall = db.getMessagesByUser(FacebookMessageDetails.MY_CONVERSATION_ID);
		wall.moveToFirst();
		// The reply gets a time one millisecond past now, so it sorts after the received messages.
		db.addMessageToThread(wall.getLong(3), FacebookMessageDetails.MY_CONVERSATION_ID, "Thanks!", System.currentTimeMillis() + 1);
		MainActivity activity = launch();

		// Drawer position 1 opens the contacts.
		selectDrawerItem(activity, 1);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ViewContactFragment);
		assertEquals("Contacts", activity.getSupportActionBar().getTitle());
		ListView users = contentList(activity, R.id.listUsers);
		// Three users are listed, and only the first two rows are checked by label.
		assertEquals(3, users.getAdapter().getCount());
		assertEquals("Your own items", rowText(users, 0, R.id.textUsername));
		assertEquals("Ann Smith", rowText(users, 1, R.id.textUsername));

		users.performItemClick(users.getAdapter().getView(0, null, users), 0, users.getAdapter().getItemId(0));
		phone.idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ViewUserMessagesFragment);
		assertEquals("Your own items", activity.getSupportActionBar().getTitle());
		ListView messages = contentList(activity, R.id.listView1);
		// 2 = the wall post and the reply to it.
		assertEquals(2, messages.getAdapter().getCount());
		assertEquals("Happy birthday!", rowText(messages, 0, R.id.textMessage));
		// A reply is labelled as the user's own instead of showing a sender name.
		assertEquals("You replied", rowText(messages, 1, R.id.textSenderName));
	}

	@Test
	public void welcomeDialogShowsOnceAndItsYesAndTheDrawerOpenHelp() {
		MainActivity activity = launch();
		AlertDialog welcome = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(welcome);
		assertEquals("Welcome to Facebook SMS", shadowOf(welcome).getTitle().toString());
		welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.idle();
		// The welcome dialog's positive button starts the help list.
		assertEquals(HelpSubjectListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// Clears the recorded dialogs so the next check sees only what the second launch shows.
		ShadowDialog.reset();
		launch();
		assertNull(ShadowDialog.getLatestDialog());
		// The first launch cleared the flag, so the dialog does not show a second time.
		assertFalse(((FacebookSMSApplication) app).isWelcomeDialogRequired());

		// Drawer position 3 starts help from the first activity.
		selectDrawerItem(activity, 3);
		Intent help = shadowOf(activity).getNextStartedActivity();
		HelpSubjectListActivity helpActivity = Robolectric.buildActivity(HelpSubjectListActivity.class, help).setup().get();
		ListView subjects = helpActivity.getListView();
		// The help list has one row per subject.
		assertEquals(app.getResources().getStringArray(R.array.help_subjects).length, subjects.getAdapter().getCount());
		shadowOf(subjects).performItemClick(1);
		AlertDialog text = (AlertDialog) ShadowDialog.getLatestDialog();
		// Subject 1 shows help_texts[1], so the two arrays line up by index.
		assertEquals(app.getResources().getStringArray(R.array.help_texts)[1], shadowOf(text).getMessage().toString());
	}

	@Test
	public void homeButtonOpensAndClosesTheDrawerOfFourItems() {
		MainActivity activity = launch();
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		View drawerView = activity.findViewById(R.id.navigation_drawer);
		// Four rows in the drawer.
		assertEquals(4, drawerList(activity).getAdapter().getCount());

		// The home button toggles the drawer; settle lets the slide finish before the check.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		settle(drawer);
		assertTrue(drawer.isDrawerOpen(drawerView));

		shadowOf(activity).clickMenuItem(android.R.id.home);
		settle(drawer);
		assertFalse(drawer.isDrawerOpen(drawerView));
	}

	/**
	 * Uses the package manager's launch intent so the start matches a launcher start.
	 */
	private MainActivity launch() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		phone.idle();
		return activity;
	}

	/**
	 * Runs the drawer's slide to its end, as the frames drawn on a phone do.
	 */
	private static void settle(DrawerLayout drawer) {
		// 50 frames of 16 ms move the slide about 800 ms forward. computeScroll moves it along,
		// and idling runs the callbacks it posts.
		for (int frame = 0; frame < 50; frame++) {
			SystemClock.sleep(16);
			drawer.computeScroll();
			ShadowLooper.idleMainLooper();
		}
	}

	private void selectDrawerItem(MainActivity activity, int position) {
		ListView drawerList = drawerList(activity);
		// No row view is passed, and the id is the position.
		drawerList.performItemClick(null, position, position);
		phone.idle();
	}

	private static ListView drawerList(MainActivity activity) {
		// The drawer's list is the first child of R.id.navigation_drawer.
		return (ListView) ((android.view.ViewGroup) activity.findViewById(R.id.navigation_drawer)).getChildAt(0);
	}

	private static ListView contentList(MainActivity activity, int listId) {
		return (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(listId);
	}

	/**
	 * Builds a fresh row with a null convertView, so rows off screen, such as row 49, can be read
	 * as well.
	 */
	static String rowText(ListView list, int position, int textId) {
		ListAdapter adapter = list.getAdapter();
		return ((TextView) adapter.getView(position, null, list).findViewById(textId)).getText().toString();
	}
}
