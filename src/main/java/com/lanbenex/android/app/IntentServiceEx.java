package com.lanbenex.android.app;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

/**
 * Like IntentService, handles the queued intents one at a time on a worker thread, but the
 * subclass decides per intent whether the service keeps running: false stops it for that start id.
 */
public abstract class IntentServiceEx extends Service {
	private final String name;
	private volatile Looper serviceLooper;
	private volatile Handler serviceHandler;

	public IntentServiceEx(String name) {
		super();
		this.name = name;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		HandlerThread thread = new HandlerThread("IntentServiceEx[" + name + "]");
		thread.start();

		serviceLooper = thread.getLooper();
		serviceHandler = new Handler(serviceLooper) {
			@Override
			public void handleMessage(Message msg) {
				// msg.arg1 carries the start id. stopSelf(startId) stops the service only if no
				// newer start has arrived, so an intent still queued behind this one keeps it
				// running.
				if (!onHandleIntent((Intent) msg.obj, msg.arg1)) {
					stopSelf(msg.arg1);
				}
			}
		};
	}

	/**
	 * Queues the intent with its start id; may be called from any thread.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		// onCreate has always run before this, so the handler exists. The intent is only queued
		// here; it is handled later on the worker thread.
		Message msg = serviceHandler.obtainMessage();
		msg.arg1 = startId;
		msg.obj = intent;
		serviceHandler.sendMessage(msg);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onStart(intent, startId);
		// If the process is killed, the service is not restarted until something starts it again.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Quitting drops any intents still queued without handling them.
		serviceLooper.quit();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Runs on the worker thread; returns true to keep the service running after this intent.
	 */
	protected abstract boolean onHandleIntent(Intent intent, int startId);
}
