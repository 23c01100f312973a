package com.lanbenex.android.facebooksms;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.lanbenex.android.app.IntentServiceEx;
import com.lanbenex.android.facebooksms.event.MessageThreadUpdatedEvent;
import com.lanbenex.android.facebooksms.message.FacebookMessageDetails;
import com.lanbenex.android.facebooksms.message.importer.FacebookMessageProcessor;
import com.lanbenex.android.facebooksms.message.importer.MessageImporterBase;
import com.lanbenex.android.facebooksms.message.importer.MessageProcessor;
import com.lanbenex.android.facebooksms.message.importer.SMSImporterMessageProcessor;
import com.lanbenex.android.facebooksms.message.importer.SentFacebookMessageProcessor;
import com.lanbenex.android.facebooksms.message.importer.TemporaryFacebookMessageProcessor;
import com.lanbenex.android.facebooksms.message.importer.sms.SMSImporter;
import com.lanbenex.android.facebooksms.message.notifier.MessageNotifier;
import com.lanbenex.android.facebooksms.message.notifier.NewMessageNotifier;
import com.lanbenex.android.facebooksms.message.notifier.ToastErrorMessageNotifier;
import com.lanbenex.android.facebooksms.persistence.MessagesDatabase;
import com.lanbenex.android.sms.SMSWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles three subjects: new or sent SMS, import start and import completion. While an import
 * runs, start ids are recorded so that stopSelf(lastIgnoredStartId) at completion covers every
 * request received during it.
 */
public class MessageService extends IntentServiceEx {
	private static final String EXTRA_SMSURI = "SMSURI";
	
	private static final String TAG = MessageService.class.getSimpleName();
	private static final String SUBJECT_IMPORT = "IMPORT";
	private static final String SUBJECT_IMPORT_COMPLETED = "IMPORT_COMPLETED";
	
	private boolean importRunning = false;
	
	private SMSImporterMessageProcessor importMessageProcessor;
	private Thread importerThread;
	private List<Intent> pendingNewMessages = null;
	private int importerStartId = 0;
	private int lastIgnoredStartId = 0;
	
	public MessageService() {
		super(MessageService.class.getName());
	}

	public static boolean processMessage(Context context, CharSequence sender, CharSequence message, Uri newSMSUri) {
		Intent intent = NewSmsMessageHandlerIntent.createNewMessageIntent(context, MessageService.class, sender, message);
		
		intent.putExtra(EXTRA_SMSURI, newSMSUri.toString());
		// startService returns null when the service cannot be found, so false means nothing was
		// queued.
		return context.startService(intent) != null;
	}
	
	public static boolean importMessages(Context context) {
		Intent intent = new Intent(context.getApplicationContext(), MessageService.class);
		intent.putExtra(Intent.EXTRA_SUBJECT, SUBJECT_IMPORT);
		return context.startService(intent) != null;
	}
	
	/**
	 * Called from the importer thread; re-enters onStart with the import's start id so completion
	 * is handled on the service's own intent queue.
	 */
	private void importMessagesCompleted(Context context) {
		Intent intent = new Intent(context.getApplicationContext(), MessageService.class);
		intent.putExtra(Intent.EXTRA_SUBJECT, SUBJECT_IMPORT_COMPLETED);
		onStart(intent, importerStartId);
	}
	
	public boolean isImportRunning() {
		return importRunning;
	}

	@Override
	protected boolean onHandleIntent(Intent intent, int startId) {
		
		boolean continueRunning = false;
		
		String messageType = intent.getStringExtra(Intent.EXTRA_SUBJECT);
		if (messageType.equals(NewSmsMessageHandlerIntent.SUBJECT_NEWSMS)) {
		
			// A thread id marks a message sent from the app; -1 marks an incoming SMS from the
			// receiver.
			long threadId = intent.getLongExtra(NewSmsMessageHandlerIntent.EXTRA_MESSAGETHREADID, -1);
			if (threadId != -1) {
				//threat as serial. Don't stop until all pending send sms are handled 
				
				if (importRunning) {
					//don't stop the service while the import is running
					lastIgnoredStartId = startId;
					continueRunning = true;
				}
				
				FacebookSMSApplication facebookSMSApplication = (FacebookSMSApplication)getApplication();
				MessagesDatabase db = facebookSMSApplication.getDatabase();
				
				//todo:check senderPhoneNumber is part of thread
				
				int sendResultCode = intent.getIntExtra(NewSmsMessageHandlerIntent.EXTRA_SEND_SMS_ERROR_CODE, -1);
				String message = intent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
				
				//todo: important: make sure that a message is not write 2 times to the SMS Db in case of wrong thread assignment
				//todo: move the sentConfirmation to the SendSmsResultReceiver so that the Message is saved always on Phone but not on DB if retry not working
				long msgId = intent.getLongExtra(NewSmsMessageHandlerIntent.EXTRA_MESSAGEID, -1);
				// A message id of -1 means a first send attempt; otherwise it is a retry of a
				// message already in the database.
				boolean isNewMessage = msgId == -1;
				
				if (sendResultCode == Activity.RESULT_OK) {
					//Result_OK: Sent
					
					//Send confirmation: write to the SentBox
					CharSequence dst = intent.getCharSequenceExtra(Intent.EXTRA_PHONE_NUMBER);
					SMSWriter.saveSMSToSentItems(this, dst, message, true);
					
					if(!isNewMessage) {
						db.updateMessageTimeToNow(msgId);
					}
				}
				
				if (isNewMessage) {
					//Failed messages get the maximum time
					db.addMessageToThread(threadId, FacebookMessageDetails.MY_CONVERSATION_ID, message, sendResultCode == Activity.RESULT_OK ? System.currentTimeMillis() : Long.MAX_VALUE);
				}
				
				//TODO: Implement notification strategy (NOTIFY ONLY SPECIFIC VIEWS)
				MessageThreadUpdatedEvent msgThreadUpdatedEvent = new MessageThreadUpdatedEvent(this);
				msgThreadUpdatedEvent.notifyThreadUpdated(threadId);

			} else {
				//New SMS (from Receiver)
				if (importRunning) {
					//add to Pending
					addNewMessageToQueue(intent);
					
					//don't stop the service while the import is running
					lastIgnoredStartId = startId;
					continueRunning = true;
				}
				
				//show notification - As Serial Job
				try {
					// During an import the message is handled by the temporary processor and
					// queued, then processed again once the import completes.
					processNewMessage(intent, new NewMessageNotifier(), importRunning);
				} catch (Exception e) {
					new ToastErrorMessageNotifier().notifyError(this, e.getMessage()); //TODO: Retrieve error text from resources
				}
			}
			
		} else if (messageType.equals(SUBJECT_IMPORT)) {
			
			// A second import request while one is running starts nothing new and only extends the
			// service's lifetime.
			if (!importRunning) {
				importRunning = true;
				importerStartId = startId;
				
				try {
					startImportProcess();
				} catch (Exception e) {
					importRunning = false;
					new ToastErrorMessageNotifier().notifyError(this, e.getMessage()); //TODO: Retrieve error text from resources
				}
			}
			
			//never stop service while import is running
			lastIgnoredStartId = startId;
			continueRunning = importRunning;

		} else if (messageType.equals(SUBJECT_IMPORT_COMPLETED)) {
			// execute all pending messages
			// notify the end of the Import Process
			
			if (pendingNewMessages != null) {
				MessageNotifier notifier = new ToastErrorMessageNotifier();
				for (Intent newMessageIntent : pendingNewMessages) {
					
					// Skips queued messages the import already stored, matched by their inbox SMS
					// id.
					if (!messageAlreadyProcessed(newMessageIntent)) {
					
						try {
							processNewMessage(newMessageIntent, notifier, false);
						} catch (Exception e) {
							new ToastErrorMessageNotifier().notifyError(this, e.getMessage()); //TODO: Retrieve error text from resources
						}
					}
				}
				
				pendingNewMessages = null;
			}
			
			// Assumes an import started; importMessageProcessor is null otherwise and this throws.
			importMessageProcessor.cleanUp();
			importMessageProcessor = null;
			
			// false keeps the import notification visible as the finished status.
			stopForeground(false); //keep notification as finished status
			importRunning = false;
			
			continueRunning = true;
			stopSelf(lastIgnoredStartId);
		}
		return continueRunning;
	}
	
	/**
	 * Add the intent to the pending List
	 */
	/*package protected*/ void addNewMessageToQueue(Intent intent) {
		if (pendingNewMessages == null) {
			pendingNewMessages = new ArrayList<Intent>();
		}
		pendingNewMessages.add(intent);
	}
	
	private boolean messageAlreadyProcessed(Intent newMessageIntent) {
		
		//TODO: Validate run/test
		boolean alreadyProcessed = false;

		String SMSUri = newMessageIntent.getStringExtra(EXTRA_SMSURI);
		FacebookSMSApplication facebookSMSApplication = (FacebookSMSApplication)getApplication();
		MessagesDatabase db = facebookSMSApplication.getDatabase();
		
		long smsId = convertSMSUriToId(Uri.parse(SMSUri));
		// An id of 0 means the SMS row was not found, and the message is then treated as
		// unprocessed.
		if (smsId != 0) {
			alreadyProcessed = db.importRecordExists(smsId);
		}
		
		return alreadyProcessed;
	}
	
	private long convertSMSUriToId(Uri SMSUri) {
		long id = 0;
		Cursor c = getBaseContext().getContentResolver().query(
				SMSUri,
				new String[] { "_id" }, null, null, null);
		
		if (c.moveToNext()) {
			id = c.getLong(0);
		}
		c.close();
		
		return id;
	}

	private void processNewMessage(final Intent intent,
			MessageNotifier notifier, boolean temporary) throws Exception {
		
		//threat as serial. Don't stop until all pending sms processing are finished
		String sender = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		String message = intent.getStringExtra(Intent.EXTRA_TEXT);
		
		MessageProcessor messageProcessor = null;
		
		FacebookSMSApplication facebookSMSApplication = (FacebookSMSApplication) getApplication();
		if (!temporary) {
			messageProcessor = facebookSMSApplication.getMessageProcessor(); // todo: maybe handle exception here better
		} else {
			messageProcessor = new TemporaryFacebookMessageProcessor(
					getApplicationContext(), 
					facebookSMSApplication.getDatabase());
		}
		
		if (!messageProcessor.processMessage(sender, message,
				System.currentTimeMillis(), notifier)) {
			Log.e(TAG, "Error Persisting new SMS");
		}
	}

	/**
	 * Clears all stored messages, then rebuilds them from the phone's inbox and sent folders on a
	 * separate thread while the service stays in the foreground.
	 */
	private void startImportProcess() throws Exception {
		
		FacebookSMSApplication facebookSMSApplication = (FacebookSMSApplication)getApplication();
		final MessagesDatabase db = facebookSMSApplication.getDatabase();
		
		//Delete any previously imported data
		db.deleteAllMessages();
		
		//Import Data (and saves it to the Database)
		final FacebookMessageProcessor facebookMessageProcessor = facebookSMSApplication.getMessageProcessor();
		
		//Create a SMSImporter Message Processor to be reused in the Process Result
		//Later configure it ad hoc with the desired Target Message Processor	
		importMessageProcessor = new SMSImporterMessageProcessor(getApplicationContext(), null, db);
		
		MessageImporterBase messageImporter = new MessageImporterBase(getApplicationContext(), importMessageProcessor) {
			
			/*
			 * NOTE: Read all INBOX first as most match the Facebook messageid  
			 */
			@Override
			protected void processMessages(MessageProcessor messageProcessor) {
				//process the inbox first: better ordering performance
				MessageService.this.importMessageProcessor.setTargetMessageProcessor(facebookMessageProcessor);
				(new SMSImporter(getApplicationContext(), MessageService.this.importMessageProcessor, this)).run();
					
				//import also sent messages
				MessageService.this.importMessageProcessor.setTargetMessageProcessor(new SentFacebookMessageProcessor(db));

				//1. read numbers of facebook 
				String[] senderNumbers = db.getAllOrigNumbers();
				
				//2. read SMS from the phone
				for (String senderNumber : senderNumbers) {
					(new SMSImporter(getApplicationContext(), MessageService.this.importMessageProcessor, this, SMSImporter.SmsFolder.SENT, "address=?", new String[]{senderNumber})).run();
				}
			}
			
			@Override
			protected void onImportFinished() {
				//process the messages that arrived during the import
				MessageService.this.importMessagesCompleted(MessageService.this);
			}
			
		};
		
		Notification notification = messageImporter.showNotification();
		startForeground(MessageImporterBase.NOTIFICATION_ID, notification);
		
		importerThread = new Thread(messageImporter);
		importerThread.start();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
