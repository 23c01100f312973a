/*
 * Calls MessagesDatabase methods directly on the application's database. getFullConversationID
 * takes an abbreviated name and a candidate owner, and the cases show when the full name is used.
 * The second test reads the private "db" field by reflection to see whether a transaction is still
 * open after an insert throws.
 */
package com.lanbenex.android.facebooksms.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteDatabase;

import com.lanbenex.android.facebooksms.FacebookSMSApplication;
import com.lanbenex.android.facebooksms.message.FacebookMessageDetails;
import com.lanbenex.android.facebooksms.message.FacebookMessagePattern.MessageGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The rule that lets a comment naming an abbreviated owner continue the owner's thread, and a
 * failed insert.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesDatabaseTest {

	@Test
	public void abbreviatedOwnerExpandsOnlyToANameThatContinuesAfterASpace() {
		MessagesDatabase db = ((FacebookSMSApplication) RuntimeEnvironment.getApplication()).getDatabase();
		// "Ann Smith" begins with "Ann" followed by a space, so it expands.
		assertEquals("Ann Smith", db.getFullConversationID("Ann", "Ann Smith"));
		// "Annabel Lee" also begins with "Ann" but goes on with a letter, so the name is kept.
		assertEquals("Ann", db.getFullConversationID("Ann", "Annabel Lee"));
		assertEquals("Ann", db.getFullConversationID("Ann", "Ann"));
		// An equal owner or a null owner leaves the name unchanged.
		assertEquals("Ann", db.getFullConversationID("Ann", null));
	}

	@Test
	public void aFailedInsertEndsItsTransaction() {
		MessagesDatabase db = ((FacebookSMSApplication) RuntimeEnvironment.getApplication()).getDatabase();
		// The sender, the first argument, is null.
		FacebookMessageDetails noSender = new FacebookMessageDetails(null, null, null, "Hi", MessageGroup.STATUS, true);
		try {
			db.addMessage("32665150", "Hi", noSender, 1000L);
			fail();
		} catch (IllegalArgumentException e) {
			// a null sender cannot be bound
		}
		// No transaction is open, so the exception did not leave the database in the middle of a
		// transaction.
		assertFalse(((SQLiteDatabase) ReflectionHelpers.getField(db, "db")).inTransaction());
	}
}
