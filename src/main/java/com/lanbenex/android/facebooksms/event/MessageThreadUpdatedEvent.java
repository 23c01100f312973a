package com.lanbenex.android.facebooksms.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.PatternMatcher;

/**
 * A convenience class that encapsulates the creation of and registration for
 * a custom event.
 */
public class MessageThreadUpdatedEvent {

    /**
     * The class name keeps the action and authority distinct from other apps' broadcasts.
     */
    private static final String BASENAME = MessageThreadUpdatedEvent.class.getName();
    private static final String UPDATE_ACTION = BASENAME + ".CONTENT_CHANGED";
    private static final String SCHEME = "messagethread";

    private Context context;

    /**
     * Creates an instance of the event to notify a registered BroadcastReceiver of the custom
     * event {@link #notifyThreadUpdated(long)}.
     * @param context
     *  A Context used to register/unregister the {@link BroadcastReceiver}
     *  and to create the custom event.
     */
    public MessageThreadUpdatedEvent(Context context) {
        this.context = context;
    }

    /**
     * Register for this event with the context.
     * You MUST unregister it via {@link Context#unregisterReceiver(android.content.BroadcastReceiver)}.
     * @param receiver
     *  The {@link BroadcastReceiver} which will be called once the event is raised.
     * @param messageThreadId
     *  The ID of the message thread you wish to receive update notifications for.
     * @see {@link #notifyThreadUpdated(long)}.
     */
    public void registerReceiver(BroadcastReceiver receiver, long messageThreadId) {
        context.registerReceiver(receiver, createFilter(messageThreadId));
    }

    /**
     * Sends the custom event. Any BroadcastReceivers that have been registered via
     * {@link #registerReceiver(android.content.BroadcastReceiver, long)} will be notified.
     * @param messageThreadId
     *  The ID of the message thread for which you wish to notify receivers.
     */
    public void notifyThreadUpdated(long messageThreadId) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(SCHEME);
        builder.authority(BASENAME);
        // Uri.Builder adds the leading slash to the path, so the filter's literal "/" plus the ID
        // must match this form.
        builder.path(Long.toString(messageThreadId));
        Uri uri = builder.build();

        Intent intent = new Intent(UPDATE_ACTION, uri);
        context.sendBroadcast(intent);
    }

    private IntentFilter createFilter(long messageThreadId) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UPDATE_ACTION);
        filter.addDataScheme(SCHEME);
        // Any authority is accepted, so only the scheme and the literal path tell one thread from
        // another.
        filter.addDataAuthority("*", null);
        // The literal match means a receiver for thread 4 never fires for thread 42.
        filter.addDataPath("/" + Long.toString(messageThreadId), PatternMatcher.PATTERN_LITERAL);
        return filter;
    }
}
