/*
 * Copies a raw resource to a file in a buffered loop and reports progress to a
 * ResourceExtractorListener. After a successful copy it can optionally connect to the media
 * scanner. Completion is then reported asynchronously through the scanner callbacks rather than
 * before copyFile returns.
 */
package com.lanbenex.android.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Acts as its own MediaScannerConnection client, so the scan callbacks arrive on this object.
 */
public class ResourceExtractor implements MediaScannerConnection.MediaScannerConnectionClient{
    protected Context context;
    protected ResourceExtractorListener listener;
    /**
     * Stored by copyFile so the later onMediaScannerConnected callback knows which file to scan.
     */
    protected String fullOutputFileName;
    /**
     * Created only when a scan is requested; the callbacks use it to scan and then disconnect.
     */
    protected MediaScannerConnection mScanner;


    public ResourceExtractor(Context context, ResourceExtractorListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * @param resID              e.g. R.raw.sounds_announcements_mp3
     * @param outputPath         like: '/sdcard/TotalCommander/'
     * @param fullOutputFileName like '/sdcard/TotalCommander/intro.mp3'
     * @param scanFile           True, to notify the media scanner of the new file and have it available for playback
     * @return true if the resource was copied
     */
    public boolean copyFile(int resID, String outputPath, String fullOutputFileName, boolean scanFile) {

        boolean success = false;
        this.fullOutputFileName = fullOutputFileName;

        File fPath = new File(outputPath);
        // A missing directory is created together with any parent directories.
        if (!fPath.exists()) {
            this.listener.setStatusMessage("Create path");
            fPath.mkdirs();
        }

        this.listener.setStatusMessage("Start copy");
        // Copies in 4 KB chunks; read returns -1 at the end of the stream, which ends the loop.
        final int numbytesMax = 1024 * 4;
        byte data[] = new byte[numbytesMax];
        BufferedInputStream origin = null;
        OutputStream dest = null;


        try {
            int numread;

            origin = new BufferedInputStream(this.context.getResources().openRawResource(resID));
            dest = new BufferedOutputStream(new FileOutputStream(fullOutputFileName));
            while ((numread = origin.read(data)) > 0) {
                dest.write(data, 0, numread);
            }

            this.listener.setStatusMessage("File copied");
            success = true;

        } catch (Exception e) {
            this.listener.setStatusMessage("Exception: " + e.getMessage());
            e.printStackTrace();

            success = false;

        } finally {
            // Closing the buffered output flushes its last partial chunk to the file.
            if (dest != null) {
                try {
                    dest.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (origin != null) {
                try {
                    origin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Called whether or not the copy succeeded.
        this.listener.onResourceCopied(fullOutputFileName);

        // With scanning, onCompleted(true) comes later from onScanCompleted. Otherwise onCompleted
        // is reported here with the copy result.
        if (success && scanFile) {
            mScanner = new MediaScannerConnection(context, this);
            mScanner.connect();
        } else {
            this.listener.onCompleted(success);
        }

        return success;
    }


    @Override
    public void onScanCompleted(String path, Uri uri) {
        mScanner.disconnect();
        this.listener.onMediaScanCompleted(path,uri);
        this.listener.onCompleted(true);
    }

    @Override
    public void onMediaScannerConnected() {
        // Scanning can start only once the connection is up, hence the deferral to this callback.
        mScanner.scanFile(this.fullOutputFileName, null);
    }
}
