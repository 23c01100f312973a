package com.lanbenex.android.facebooksms.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.lanbenex.android.facebooksms.message.FacebookMessageDetails;
import com.lanbenex.android.facebooksms.message.MessageContext;

import java.util.ArrayList;
import java.util.List;

public class MessagesDatabase extends SQLiteOpenHelper 
{
	public static final int SCHEMA_VERSION_START = 0; 
	private static final int TEMPORARY_MESSAGETHREAD_ID = 1;
	
	private SQLiteDatabase db = null;
	
	public MessagesDatabase(Context context) 
	{ super(context, "messages.db", null, MessagesDatabaseHelper.SCHEMA_VERSION); }

	/**
	 * Performs initial database creation.
	 */
	@Override public void onCreate(SQLiteDatabase db) 
	{ onUpgrade(db, SCHEMA_VERSION_START, MessagesDatabaseHelper.SCHEMA_VERSION); }

	/**
	 * Upgrades database by running SQL deployment scripts for versions
	 * between oldVersion and newVersion.
	 */
	@Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		// Script index n moves the schema from version n to n+1; DEPLOY_SCRIPTS must hold
		// SCHEMA_VERSION entries or this indexes past the end.
		for (int scriptNum = oldVersion; scriptNum < newVersion; scriptNum++)
		{
			String[] statements = MessagesDatabaseHelper.DEPLOY_SCRIPTS[scriptNum];
			for (int stmtNum = 0; stmtNum < MessagesDatabaseHelper.DEPLOY_SCRIPTS[scriptNum].length; stmtNum++)
				db.execSQL(statements[stmtNum]);
		}
	}
	
	public void open()
	{
		db = getWritableDatabase();
	}
	
	@Override public void close()	
	{
		// Fails with NullPointerException if open() was never called.
		db.close();
	}
	
	/**
	 * Adds a message received from Facebook, placing it in the current or a new message thread.
	 * @param origNumber The original number from which the message was received.
	 * @param message The raw message text.
	 * @param md The details of the message received from Facebook.
	 * @param messageTime The received time of the message or null for the current time.
	 * @return The context of the added message, or null on failure.
	 */
	public MessageContext addMessage(String origNumber, String message, FacebookMessageDetails md, Long messageTime) 
	{
		// Get the message thread information from the last message to the owner
		String previous_conversationID = null;
		String previous_message_group = null;
		String previous_subject = null;
		long messageThreadId = 0;
		
		// Only the newest thread for this number is considered; older threads are never continued.
		Cursor c = getCurrentOrigNumberMessageThread(origNumber);
		if (c.moveToNext()) 
		{
			previous_conversationID = c.getString(MessagesDatabaseHelper.MESSAGETHREAD_CONVERSATION_ID_COLUMN);
			previous_message_group = c.getString(MessagesDatabaseHelper.MESSAGETHREAD_MESSAGE_GROUP_COLUMN);
			previous_subject = c.getString(MessagesDatabaseHelper.MESSAGETHREAD_SUBJECT_COLUMN);
			// Thread id 0 here means no previous thread, but it is replaced by -1 below unless all
			// previous fields match.
			messageThreadId = c.getInt(MessagesDatabaseHelper.MESSAGETHREAD_ID_COLUMN);				
		}
		c.close();
		
		// Get actual 'owner' of the conversation (factoring abbreviation, etc)
		String actualConversationID = getFullConversationID(md.getConversationID() ,previous_conversationID);

		// Get message group being used
		String messageGroup = md.getMessageGroup();

		// Get message sender, set to owner if sender and receiver are equal
		String sender;
		if (md.isSenderAndReceiverEqual()) 
		{ sender = actualConversationID; } 
		else 
		{ sender = md.getSender(); }
		
		// Check if the the message is part of a new or the current message thread
		if ((!md.isNewTopic()) && (previous_conversationID != null) && (previous_message_group != null) && (previous_subject != null) &&
			(previous_conversationID.equals(actualConversationID)) && (previous_message_group.equals(messageGroup)))
			// This is the same message thread as the previous for that orig number
		{}
		else // new message
		{ messageThreadId = -1; }

		MessageContext result = null;
		
		// Thread, user and message inserts commit together; only a successful message insert marks
		// the transaction successful, so a failed insert rolls back a new thread too.
		db.beginTransaction();
		try {
		
			if (messageThreadId == -1) 
			{
				// Insert a new message thread
				SQLiteStatement insertMessageThreadStmt = db.compileStatement(MessagesDatabaseHelper.INSERT_MESSAGETHREAD_SQL);
				insertMessageThreadStmt.bindString(1, origNumber);
				insertMessageThreadStmt.bindString(2, actualConversationID);
				// Parameter 4 is the subject column; parameter 3 is left unbound (NULL) when there is
				// no message group.
				insertMessageThreadStmt.bindString(4, md.getNewConversationSubject());
				if (messageGroup != null)
					insertMessageThreadStmt.bindString(3, messageGroup);
				messageThreadId = insertMessageThreadStmt.executeInsert();
				insertMessageThreadStmt.close();
			}
		
			// Add the user to the "user" database for later use
			SQLiteStatement insertUserStmt = db.compileStatement(MessagesDatabaseHelper.INSERT_USER_SQL);
			insertUserStmt.bindString(1, actualConversationID);
			// INSERT OR IGNORE, so a repeated username is a no-op rather than an error.
			insertUserStmt.executeInsert();
		
			if (md.isNewTopic())
			{
				insertUserStmt.bindString(1, sender);
				insertUserStmt.executeInsert();
			}
			insertUserStmt.close();

			SQLiteStatement insertMessageStmt;
			if (messageTime == null) 
			{
				// Insert a new message using DB now time
				insertMessageStmt = 
					db.compileStatement(MessagesDatabaseHelper.INSERT_MESSAGE_NOWDATETIME_SQL);
			} 
			else 
			{
				// Insert a new message using regular given time
				insertMessageStmt = 
					db.compileStatement(MessagesDatabaseHelper.INSERT_MESSAGE_SQL);
				// Only the explicit-time statement has a fourth parameter; the other fills
				// received_time with the current epoch seconds from the database.
				insertMessageStmt.bindLong(4, messageTime);
			}
		
			insertMessageStmt.bindString(1, sender);
			insertMessageStmt.bindString(2, md.getMessage());
			insertMessageStmt.bindLong(3, messageThreadId);

			long messageId = insertMessageStmt.executeInsert();
			insertMessageStmt.close();
			if (messageId != -1) 
			{
				result = new MessageContext(messageThreadId, messageId);
				db.setTransactionSuccessful();
			}
		
		} finally {
			db.endTransaction();
		}
		return result;
	}

	/**
	 * Adds a message received from Facebook using the TEMPORARY_MESSAGETHREAD_ID as
	 * the message thread.
	 * @param origNumber The original number from which the message was received.
	 * @param sender The raw message text.
	 * @param messageTime The time the message was received.
	 * @param messageDetails The details of the message received from Facebook.
	 * @return The context of the added message, or null on failure.
	 */
	public MessageContext addTemporaryMessage
	(CharSequence origNumber, CharSequence sender, long messageTime, FacebookMessageDetails messageDetails) {
		MessageContext result = null;
		ContentValues values = new ContentValues();
		values.put(MessagesDatabaseHelper.COL_SENDER, messageDetails.getSender());
		values.put(MessagesDatabaseHelper.COL_MESSAGE, messageDetails.getMessage());
		values.put(MessagesDatabaseHelper.COL_RECVTIME, messageTime);
		values.put(MessagesDatabaseHelper.COL_MESSAGETHREAD_ID, TEMPORARY_MESSAGETHREAD_ID);
	
		long newId = db.insert(MessagesDatabaseHelper.MESSAGES_TABLENAME, null, values);
		if (newId != -1) 
		{ result = new MessageContext(TEMPORARY_MESSAGETHREAD_ID, newId); }
	
		return result;
	}

	/**
	 * Adds an SMS message using the simple SMS method whereby the current or new message 
	 * thread is retrieved and the message is added to it.
	 * @param origNumber The number the message was received from.
	 * @param message The message text.
	 * @param messageTime The time the message was received.
	 * @return The context of the added message, or null on failure.
	 */
	public MessageContext addSimpleMessage
	(CharSequence origNumber, CharSequence message, long messageTime) 
	{
		// The newest thread for the number is always reused; a new one is made only when none
		// exists.
		long messageThreadId = -1; 
		Cursor c = getCurrentOrigNumberMessageThread(origNumber);
		if (c.moveToNext()) 
		{ messageThreadId = c.getInt(MessagesDatabaseHelper.MESSAGETHREAD_ID_COLUMN); }
		c.close();

		if (messageThreadId == -1)
		{
			// No existing message thread, make a new one
			ContentValues values = new ContentValues();
			values.put(MessagesDatabaseHelper.COL_ORIGNUM, origNumber.toString());
			values.put(MessagesDatabaseHelper.COL_CONVO_SUBJECT, origNumber.toString());
			values.put(MessagesDatabaseHelper.COL_CONVO_OWNER, origNumber.toString());

			messageThreadId = 
				db.insert(MessagesDatabaseHelper.MESSAGETHREADS_TABLENAME, null, values);
			
			if (messageThreadId != -1) 
			{
				values = new ContentValues();
				values.put(MessagesDatabaseHelper.COL_USERNAME, origNumber.toString());
				long newId = db.insert(MessagesDatabaseHelper.USERS_TABLENAME, null, values);
				// A username already in users makes this plain insert fail, which leaves the new
				// thread without a message.
				if (newId == -1) 
				{ messageThreadId = -1; }	
			}
		}
		
		MessageContext result = null;
		if (messageThreadId != -1)
		{
			// Add message to current thread
			result = addMessageToThread
				(messageThreadId, null, message, messageTime);
		}
	
		return result;
	}

	public MessageContext addMessageToThread
	(long messageThreadId, String sender, CharSequence message, long messageTime) 
	{
 		ContentValues values = new ContentValues();
 		values.put(MessagesDatabaseHelper.COL_SENDER, sender);
 		values.put(MessagesDatabaseHelper.COL_MESSAGE, message.toString());
 		values.put(MessagesDatabaseHelper.COL_RECVTIME, messageTime);
 		values.put(MessagesDatabaseHelper.COL_MESSAGETHREAD_ID, messageThreadId);

 		long newId = db.insert(MessagesDatabaseHelper.MESSAGES_TABLENAME, null, values);

 		MessageContext result = null;
 		if (newId != -1) 
 		{ result = new MessageContext(messageThreadId, newId); }
 		
 		return result;
	}

	/**
	 * Deletes all messages from the database.
	 */
	public void deleteAllMessages()
	{
		// Messages go first, then threads other than the pending thread 1, then users.
		db.delete(MessagesDatabaseHelper.MESSAGES_TABLENAME, null, null);

		// Delete all message threads except the pending messages thread (id <> 1)
		db.delete
			(MessagesDatabaseHelper.MESSAGETHREADS_TABLENAME, 
			 MessagesDatabaseHelper.COL_ID + " <> 1", 
			 null);

		db.delete(MessagesDatabaseHelper.USERS_TABLENAME, null, null);
	}

	/**
	 * Gets latest message thread for the given original number.
	 * @param origNumber Original number to retrieve message thread from.
	 * @return Cursor for message thread record.
	 */
	public Cursor getCurrentOrigNumberMessageThread
	(CharSequence origNumber)
	{
		String[] args = { origNumber.toString() };
		// The caller owns the returned cursor and must close it.
		return db.rawQuery
			(MessagesDatabaseHelper.SELECT_LAST_MESSAGETHREAD_BY_ORIGNUMBER_SQL, args);
	}

	/**
	 * Returns all original numbers in the database.
	 */
	public String[] getAllOrigNumbers() 
	{
		Cursor c = db.rawQuery(MessagesDatabaseHelper.SELECT_ALL_ORIGNUMBERS, null);
		
		List<String> origNumbers = new ArrayList<String>();
		try
		{
			while (c.moveToNext())
				origNumbers.add(c.getString(0));
		}
		finally
		{
			c.close();
		}
		return origNumbers.toArray(new String[origNumbers.size()]);
	}

	/**
	 * Gets a message thread ID of an orig number at the given time.
	 * @param origNumber Original number to get message thread for.
	 * @param time Time to get message thread for.
	 * @return Message thread ID at given time and orig number.
	 */
	public int getMessageThreadIdByOrigNumberAndTime
	(CharSequence origNumber, long time) 
	{
		String[] args = { origNumber.toString(), Long.toString(time) };
		
		Cursor c = db.rawQuery
			(MessagesDatabaseHelper.SELECT_MESSAGETHREAD_ID_BY_ORIGNUMBER_TIME_SQL, args);
		
		// Returns -1 when nothing matches; MAX over no rows gives one NULL row, which getInt reads
		// as 0.
		int result = -1;
		if (c.moveToNext())
			result = c.getInt(0);
		c.close();

		return result;
	}
	
	/**
	 * Gets message thread information for the given message thread ID.
	 * @param messageThreadId The ID of the message thread to retrieve the information for.
	 * @return A cursor with the record.
	 */
	public Cursor getMessageThreadInfo(long messageThreadId) 
	{
		String[] args = { Long.toString(messageThreadId) };
		return db.rawQuery
			(
				MessagesDatabaseHelper.SELECT_MESSAGETHREAD_BY_ID_SQL, 
				args
			);
	}

	/**
	 * Gets the most recent messages.
	 */
	public Cursor getRecentMessages() 
	{
		String[] args = 
			{ 
				MessagesDatabaseHelper.DEFAULT_MESSAGELIMIT_STR,
				MessagesDatabaseHelper.DEFAULT_MESSAGEOFFSET_STR
			};
		return db.rawQuery
			(MessagesDatabaseHelper.SELECT_MESSAGES_BYLIMIT_SQL, args);
	}

	/**
	 * Gets messages in message thread.
	 */
	public Cursor getMessageThread_Messages(long messageThreadId) 
	{
		String[] args = { Long.toString(messageThreadId) };
		return db.rawQuery
			(MessagesDatabaseHelper.SELECT_MESSAGETHREAD_MESSAGES_SQL, args);
	}

	/**
	 * Gets messages grouped for a user.
	 */
	public Cursor getMessagesByUser(String username) 
	{
		String[] args = { username, username };
		return db.rawQuery
			(MessagesDatabaseHelper.SELECT_MESSAGES_BYUSER_SQL, args);
	}

	public Cursor getUsers() 
	{ return db.rawQuery(MessagesDatabaseHelper.SELECT_NAMES_SQL, null); }

	protected String getFullConversationID
	(String currentConversationID, String previousConversationID) 
	{
		// Expands an abbreviated owner: with previous "John Smith" and current "John", the
		// previous ID starts with "John " and is returned; "Johnny Smith" does not match because
		// of the required space.
		if ((previousConversationID != null) && (previousConversationID.length() >= (currentConversationID.length() + 1)) &&
			(previousConversationID.substring(0, currentConversationID.length() + 1).equals(currentConversationID + " ")) )
		{ return previousConversationID; }
		else
		{ return currentConversationID; } 
	}

	public void createImportTable() 
	{
		// The table is temporary, so it lives only for this connection; existing rows are cleared
		// on reuse.
		db.execSQL(MessagesDatabaseHelper.CREATE_IMPORTER_TABLE); 		
		db.delete(MessagesDatabaseHelper.IMPORTMESSAGES_TABLENAME, null, null);
	}

	public void dropImportTable() 
	{ db.execSQL(MessagesDatabaseHelper.DROP_IMPORTER_TABLE); }

	public void addImportRecord(Long smsId) throws Exception 
	{
		ContentValues values = new ContentValues();
		values.put(MessagesDatabaseHelper.COL_SMS_ID, smsId);

		// sms_id is UNIQUE, so adding an id twice also fails and throws.
		if (db.insert(MessagesDatabaseHelper.IMPORTMESSAGES_TABLENAME, null, values) == -1)
			throw new Exception("Error inserting SMS ID into importmessages tables");
	}
	
	public boolean importRecordExists(long smsId) 
	{
		Cursor c = db.query
			(
				MessagesDatabaseHelper.IMPORTMESSAGES_TABLENAME, 
				new String[] { MessagesDatabaseHelper.COL_SMS_ID }, 
				MessagesDatabaseHelper.COL_SMS_ID + " = ?", 
				new String[] { Long.toString(smsId) },
				null, null, null
			);
		
		boolean result = c.moveToNext();
		c.close();
		return result;
	}

	public void updateMessageTimeToNow(long messageId) 
	{
		ContentValues newValues = new ContentValues();
		// Stored in milliseconds, while the now-time insert stores seconds.
		newValues.put(MessagesDatabaseHelper.COL_RECVTIME, System.currentTimeMillis());
		db.update
			(
				MessagesDatabaseHelper.MESSAGES_TABLENAME, 
				newValues, 
				MessagesDatabaseHelper.COL_ID + "=?",
				new String[] { Long.toString(messageId) }
			);
	}
}
