package com.lanbenex.android.facebooksms.persistence;

import static org.junit.Assert.assertEquals;

import com.lanbenex.android.facebooksms.FacebookSMSApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rule that lets a comment naming an abbreviated owner continue the owner's thread.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesDatabaseTest {

	@Test
	public void abbreviatedOwnerExpandsOnlyToANameThatContinuesAfterASpace() {
		MessagesDatabase db = ((FacebookSMSApplication) RuntimeEnvironment.getApplication()).getDatabase();
		assertEquals("Ann Smith", db.getFullConversationID("Ann", "Ann Smith"));
		assertEquals("Ann", db.getFullConversationID("Ann", "Annabel Lee"));
		assertEquals("Ann", db.getFullConversationID("Ann", "Ann"));
		assertEquals("Ann", db.getFullConversationID("Ann", null));
	}
}
