/*
 * Callbacks through which ResourceExtractor reports status text, copy and scan results, and final
 * success.
 */
package com.lanbenex.android.utils;

import android.net.Uri;

public interface ResourceExtractorListener {
    void setStatusMessage(String message);

    void onMediaScanCompleted(String path, Uri uri);

    void onResourceCopied(String fullOutputFileName);

    void onCompleted(boolean success);
}
