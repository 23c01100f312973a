/*
 * Wraps another processor so that SMS imports are recorded in a temporary import table. startBatch
 * creates the table. Each message adds its SMS ID as a record and is then forwarded to the target
 * processor. cleanUp drops the table. Callers must call startBatch before any message and cleanUp
 * after the batch ends.
 */
package com.lanbenex.android.facebooksms.message.importer;

import android.content.Context;
import android.util.Log;

import com.lanbenex.android.facebooksms.message.notifier.MessageNotifier;
import com.lanbenex.android.facebooksms.persistence.MessagesDatabase;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class SMSImporterMessageProcessor implements SMSBatchMessageProcessor {
    private final MessagesDatabase db;
    private Context appContext;
    private MessageProcessor targetMessageProcessor;

    public SMSImporterMessageProcessor(Context appContext, MessageProcessor targetMessageProcessor, MessagesDatabase db) {
        this.targetMessageProcessor = targetMessageProcessor;
        this.db = db;
        this.appContext = appContext;
    }

    public MessageProcessor getTargetMessageProcessor() {
        return targetMessageProcessor;
    }

    public void setTargetMessageProcessor(MessageProcessor targetMessageProcessor) {
        this.targetMessageProcessor = targetMessageProcessor;
    }

    @Override
    public void startBatch() {
        // Must run before the first message, because addImportRecord writes into this table.
        db.createImportTable();
    }

    @Override
    public boolean processMessage(CharSequence senderNumber, CharSequence message, long messageTime, MessageNotifier listener) {
        // The only usable entry point is the overload with the SMS ID. The plain form always
        // throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean processMessage(CharSequence senderNumber, CharSequence message, long messageTime, Long smsId, MessageNotifier listener) {
        try {
            // The record is written before the target processor runs, so it stays even when
            // processing then returns false.
            db.addImportRecord(smsId);
            return targetMessageProcessor.processMessage(senderNumber, message, messageTime, listener);
        } catch (Exception e) {
            // Any exception is logged with "EXCEPTION" as the text when it has no message. It is
            // then reported through the notifier using the root cause's message and becomes a
            // false result instead of propagating.
            Log.e(SMSImporterMessageProcessor.class.getName(), e.getMessage() == null ? "EXCEPTION" : e.getMessage(), e);
            listener.notifyError(appContext, "Error during import: " + ExceptionUtils.getRootCauseMessage(e));
            return false;
        }
    }

    @Override
    public void endBatch() {
        // Leaves the import table in place. Only cleanUp removes it.
        return;
    }

    /**
     * Separate from endBatch, so the caller decides when the import records can be discarded.
     */
    public void cleanUp() {
        db.dropImportTable();
    }

}
