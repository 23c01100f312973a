/*
 * Reports each ResourceExtractor event as a short toast; every callback goes through
 * setStatusMessage with descriptive text.
 */
package com.lanbenex.android.utils;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

public class ResourceExtractorToaster implements ResourceExtractorListener {
    protected Context context;


    public ResourceExtractorToaster(Context context) {
        this.context = context;

    }

    @Override
    public void setStatusMessage(String message) {
        // Toasts must be shown from a thread with a Looper, typically the UI thread.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onMediaScanCompleted(String path, Uri uri) {
        setStatusMessage("Media file scanned: " + path);
    }

    @Override
    public void onResourceCopied(String fullOutputFileName) {
        setStatusMessage("File copied: " + fullOutputFileName);
    }

    @Override
    public void onCompleted(boolean success) {
        // The success flag is shown as true or false text.
        setStatusMessage("Completed: " + success);
    }
}
