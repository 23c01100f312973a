/*
 * Adds calls that mark the start and end of a batch of messages to message processing.
 */
package com.lanbenex.android.facebooksms.message.importer;

public interface BatchMessageProcessor extends MessageProcessor {

    void startBatch();

    void endBatch();
}
