/*
 * Holds the schema version, table and column names, SQL text and cursor column positions that
 * MessagesDatabase uses. Each SQL string is built from the name constants, so a renamed column
 * changes every query that uses it. DEPLOY_SCRIPTS is run by onUpgrade from the old version up to
 * SCHEMA_VERSION, so SCHEMA_VERSION must equal the number of scripts. The integer column constants
 * are positions in particular SELECT lists and must move whenever those lists are reordered.
 */
package com.lanbenex.android.facebooksms.persistence;

public class MessagesDatabaseHelper 
{
	/**
	 * With a value of 1, creation runs only DEPLOY_SCRIPTS[0] (scripts 0 up to but not including
	 * 1).
	 */
	public static final int SCHEMA_VERSION = 1;

	public static final String COL_ID = "id";
	public static final String COL_SENDER = "sender";
	public static final String COL_MESSAGE = "message";
	public static final String COL_RECVTIME = "received_time";
	public static final String COL_MESSAGETHREAD_ID = "message_thread_id";
	public static final String COL_USERNAME = "username";
	public static final String COL_ORIGNUM = "orig_num";
	public static final String COL_CONVO_OWNER = "conversation_owner";
	public static final String COL_MESSAGE_GROUP = "message_group";
	public static final String COL_CONVO_SUBJECT = "subject";
	public static final String MESSAGES_TABLENAME = "messages";
	public static final String MESSAGETHREADS_TABLENAME = "messagethreads";
	public static final String USERS_TABLENAME = "users";
	public static final String IMPORTMESSAGES_TABLENAME = "importmessages";

	public static final String COL_SMS_ID = "sms_id";

	public static final String DEFAULT_MESSAGELIMIT_STR = "50";
	public static final String DEFAULT_MESSAGEOFFSET_STR = "0";

	/**
	 * A TEMPORARY table belongs to the connection, so it has to be recreated after reopening;
	 * UNIQUE makes a repeated sms_id fail to insert, and addImportRecord then throws.
	 */
	public static final String CREATE_IMPORTER_TABLE = "CREATE TEMPORARY TABLE IF NOT EXISTS " +
			IMPORTMESSAGES_TABLENAME + " (" +
			COL_SMS_ID + " INTEGER NOT NULL UNIQUE)";

	public static final String DROP_IMPORTER_TABLE = "DROP TABLE " + IMPORTMESSAGES_TABLENAME;

	/**
	 * The placeholder order is 1 orig number, 2 owner, 3 group, 4 subject, and addMessage binds by
	 * these positions; an unbound group stays NULL.
	 */
	public static final String INSERT_MESSAGETHREAD_SQL = "INSERT INTO " +
			MESSAGETHREADS_TABLENAME + " (" +
			COL_ORIGNUM + ", " +
			COL_CONVO_OWNER + ", " +
			COL_MESSAGE_GROUP + ", " +
			COL_CONVO_SUBJECT + ") VALUES (?, ?, ?, ?)";

	public static final String INSERT_MESSAGE_SQL = "INSERT INTO " +
			MESSAGES_TABLENAME + " (" +
			COL_SENDER + ", " +
			COL_MESSAGE + ", " +
			COL_MESSAGETHREAD_ID + ", " +
			COL_RECVTIME + ") VALUES (?, ?, ?, ?)";

	/**
	 * Only three parameters are bound here; SQLite fills received_time with strftime('%s','now'),
	 * the current Unix time in seconds.
	 */
	public static final String INSERT_MESSAGE_NOWDATETIME_SQL = "INSERT INTO " +
			MESSAGES_TABLENAME + " (" +
			COL_SENDER + ", " +
			COL_MESSAGE + ", " +
			COL_MESSAGETHREAD_ID + ", " +
			COL_RECVTIME + ") VALUES (?, ?, ?, strftime('%s','now'))";

	/**
	 * OR IGNORE turns a duplicate username (the primary key) into a no-op, so addMessage can
	 * insert the same user on every message.
	 */
	public static final String INSERT_USER_SQL = "INSERT OR IGNORE INTO " +
			USERS_TABLENAME + " (" +
			COL_USERNAME + ") VALUES (?)";

	/**
	 * Highest id first with LIMIT 1 gives the newest thread for the number; columns 0 to 3 match
	 * the MESSAGETHREAD_*_COLUMN constants below.
	 */
	public static final String SELECT_LAST_MESSAGETHREAD_BY_ORIGNUMBER_SQL =
			"SELECT " +
			COL_CONVO_OWNER + ", " +
			COL_MESSAGE_GROUP + ", " +
			COL_CONVO_SUBJECT + ", " +
			"id FROM " +
			MESSAGETHREADS_TABLENAME + " " +
			"WHERE " + COL_ORIGNUM + "=? ORDER BY id DESC LIMIT 1";

	/**
	 * The empty orig number skipped here is the one given to the seeded pending thread with id 1.
	 */
	public static final String SELECT_ALL_ORIGNUMBERS =
			"SELECT DISTINCT " + COL_ORIGNUM + " FROM " +
					MESSAGETHREADS_TABLENAME + " WHERE " +
					COL_ORIGNUM + " <> \"\"";

	/**
	 * MAX picks the latest thread that has a message received at or before the given time.
	 */
	public static final String SELECT_MESSAGETHREAD_ID_BY_ORIGNUMBER_TIME_SQL =
			"SELECT MAX(" + MESSAGETHREADS_TABLENAME + "." + COL_ID + ") FROM " +
			MESSAGETHREADS_TABLENAME + " INNER JOIN " + MESSAGES_TABLENAME +
			" ON " + COL_MESSAGETHREAD_ID + " = " + MESSAGETHREADS_TABLENAME + "." + COL_ID +
			" WHERE " + COL_ORIGNUM + " = ? AND " + COL_RECVTIME + " <= ?";

	public static final String SELECT_MESSAGETHREAD_BY_ID_SQL =
			"SELECT " + COL_CONVO_OWNER + ", " + COL_MESSAGE_GROUP + ", " + COL_CONVO_SUBJECT + ", " +
			COL_ORIGNUM + ", " + COL_ID + " FROM " + MESSAGETHREADS_TABLENAME + " WHERE ID=? LIMIT 1";

	/**
	 * Position of msgid in SELECT_MESSAGE_COLUMNS: sender 0, message 1, orig 2, thread id 3, _id
	 * 4, time 5, msgid 6.
	 */
	public static final int MESSAGE_ID_COLUMN = 6; 

	/**
	 * The thread id also appears as _id, the column name Android's CursorAdapter requires.
	 */
	public static final String SELECT_MESSAGE_COLUMNS =
			COL_SENDER + ", " +
			COL_MESSAGE + ", " +
			COL_ORIGNUM + ", " +
			"messagethreads." + COL_ID + ", " +
			"messagethreads." + COL_ID + " AS _id, " +
			COL_RECVTIME + ", " +
			"messages." + COL_ID + " AS msgid";

	/**
	 * Thread 1 is left out so pending messages never show; limit and offset are bound from the
	 * "50" and "0" strings.
	 */
	public static final String SELECT_MESSAGES_BYLIMIT_SQL =
			"SELECT " + SELECT_MESSAGE_COLUMNS + " FROM " +
			MESSAGES_TABLENAME + " INNER JOIN " + MESSAGETHREADS_TABLENAME +
			" ON " + MESSAGES_TABLENAME + "." + COL_MESSAGETHREAD_ID + " = " + MESSAGETHREADS_TABLENAME + "." + COL_ID + " " +
			" WHERE " + COL_MESSAGETHREAD_ID + " <> 1 " +
			" ORDER BY " + MESSAGES_TABLENAME + "." + COL_RECVTIME + " DESC " +
			" LIMIT ? OFFSET ?";

	public static final String SELECT_MESSAGETHREAD_MESSAGES_SQL =
			"SELECT " + SELECT_MESSAGE_COLUMNS + " FROM " + MESSAGETHREADS_TABLENAME +
			" INNER JOIN " + MESSAGES_TABLENAME + " ON " + MESSAGES_TABLENAME + "." + COL_MESSAGETHREAD_ID +
			" = " + MESSAGETHREADS_TABLENAME + "." + COL_ID + " " +
			" WHERE " + MESSAGES_TABLENAME + "." + COL_MESSAGETHREAD_ID + " = ? " +
			" ORDER BY " + COL_RECVTIME + " ASC";

	/**
	 * Combines threads owned by the user with the user's own messages in other threads; the
	 * username is bound twice, and UNION drops rows both halves return.
	 */
	public static final String SELECT_MESSAGES_BYUSER_SQL =
			"SELECT " + SELECT_MESSAGE_COLUMNS + " FROM " +
			MESSAGETHREADS_TABLENAME + " " +
			" INNER JOIN " + MESSAGES_TABLENAME + " ON " + MESSAGES_TABLENAME + "." + COL_MESSAGETHREAD_ID +
			" = " + MESSAGETHREADS_TABLENAME + "." + COL_ID + " " +
			" WHERE " + COL_CONVO_OWNER + "=? " +
			" UNION " +
			" SELECT " + SELECT_MESSAGE_COLUMNS + " FROM " + MESSAGES_TABLENAME +
			" INNER JOIN " + MESSAGETHREADS_TABLENAME + " ON " + MESSAGES_TABLENAME + "." + COL_MESSAGETHREAD_ID +
			" = " + MESSAGETHREADS_TABLENAME + "." + COL_ID + " " +
			" WHERE " + COL_SENDER + "=? " +
			" AND " + COL_MESSAGETHREAD_ID + " <> 1 " +
			" ORDER BY " + MESSAGETHREADS_TABLENAME + "." + COL_ID + " ASC, " + COL_RECVTIME + " ASC";

	public static final String SELECT_NAMES_SQL =
			"SELECT " + COL_USERNAME + ", ROWID AS _id FROM " + USERS_TABLENAME + " ORDER BY " + COL_USERNAME + " ASC";

	/**
	 * The outer index is the version being upgraded from, and script 0 builds the full schema. Its
	 * final insert seeds thread 1, which addTemporaryMessage writes to and deleteAllMessages
	 * keeps; deleting a thread cascades to its messages.
	 */
	public static final String[][] DEPLOY_SCRIPTS =
			new String[][]
	{
		new String[]
		{
			"CREATE TABLE " + MESSAGETHREADS_TABLENAME + " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_ORIGNUM + " TEXT NOT NULL, " +
			COL_CONVO_OWNER + " TEXT, " + COL_MESSAGE_GROUP + " TEXT, " + COL_CONVO_SUBJECT + " TEXT)",
			"CREATE TABLE " + MESSAGES_TABLENAME + " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_MESSAGETHREAD_ID + " INTEGER NOT NULL REFERENCES " +
			MESSAGETHREADS_TABLENAME + " (" + COL_ID + ") ON DELETE CASCADE, " + COL_RECVTIME + " INTEGER NOT NULL, " + COL_SENDER + " TEXT, " +
			COL_MESSAGE + " TEXT)",
			"CREATE TABLE " + USERS_TABLENAME + " (" + COL_USERNAME + " TEXT PRIMARY KEY)",
			"CREATE INDEX msg_recvtime_idx ON " + MESSAGES_TABLENAME + " (" + COL_RECVTIME + ")",
			"CREATE INDEX msg_threadid_idx ON " + MESSAGES_TABLENAME + " (" + COL_MESSAGETHREAD_ID + ")",
			"CREATE INDEX msg_sender_idx ON " + MESSAGES_TABLENAME + " (" + COL_SENDER + ")",
			"CREATE INDEX msgthread_owner_idx ON " + MESSAGETHREADS_TABLENAME + " (" + COL_CONVO_OWNER + ")",
			"CREATE INDEX msgthread_orignum_idx ON " + MESSAGETHREADS_TABLENAME + " (" + COL_ORIGNUM + ")",
			"INSERT INTO " + MESSAGETHREADS_TABLENAME + " (id, " + COL_ORIGNUM + ", " + COL_CONVO_SUBJECT + ") " +
			"VALUES (1, '', 'Pending Messages')"
		}
	};

	/**
	 * These four positions follow the SELECT list of SELECT_LAST_MESSAGETHREAD_BY_ORIGNUMBER_SQL.
	 */
	public static final int MESSAGETHREAD_ID_COLUMN = 3;
	public static final int MESSAGETHREAD_CONVERSATION_ID_COLUMN = 0;
	public static final int MESSAGETHREAD_MESSAGE_GROUP_COLUMN = 1;
	public static final int MESSAGETHREAD_SUBJECT_COLUMN = 2;
}
