package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.telephony.SmsManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import com.android.internal.telephony.ISms;
import com.lanbenex.android.langpack.LocaleManager;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for the parts of the phone that Robolectric does not play: the SMS and media scanner
 * providers; the SMS service that SmsManager asks for the subscription; the radio, which delivers
 * an SMS as an ordered SMS_RECEIVED broadcast of GSM PDUs and answers a sent SMS with its result;
 * and the system, which runs a started service with its intent parcelled as it crosses a process,
 * binds services, fires alarms and connects to a network.
 */
public class Phone {
	public static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

	private static final int SUBSCRIPTION_ID = 1;

	private final Application app;
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private int startId = 0;

	public Phone(Application app) {
		this.app = app;
		// Robolectric keeps the app's classes loaded from one test to the next; a new process
		// starts with the language pack manager empty.
		ReflectionHelpers.setField(LocaleManager.getInstance(), "locale", null);
		ReflectionHelpers.setField(LocaleManager.getInstance(), "sharedPrefs", null);
		// The phone's clock reads the real time, as the app's own classes do.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
		final Binder smsBinder = new Binder();
		ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
				new Class<?>[] {ISms.class}, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						// A radio with one GSM subscription: everything else answers "no" or nothing.
						Class<?> type = method.getReturnType();
						return type == int.class ? Integer.valueOf(SUBSCRIPTION_ID) : type == boolean.class ? Boolean.FALSE
								: type == IBinder.class ? smsBinder : null;
					}
				}));
		Robolectric.setupContentProvider(SmsContentProvider.class, "sms");
		Robolectric.setupContentProvider(MediaScannerProvider.class, "media");
	}

	/**
	 * Delivers an SMS as the radio does and runs what the app starts for it; true when a receiver
	 * aborted the broadcast, so that the receivers after it (other SMS apps) did not get it.
	 */
	public boolean receiveSms(String sender, String text) {
		Intent intent = new Intent(SMS_RECEIVED);
		intent.putExtra("pdus", createDeliverPdus(sender, text));
		intent.putExtra("format", "3gpp");
		final boolean[] reachedLast = {false};
		BroadcastReceiver lastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				reachedLast[0] = !getAbortBroadcast();
			}
		};
		app.sendOrderedBroadcast(intent, null, lastReceiver, null, Activity.RESULT_OK, null, null);
		idle();
		runStartedServices();
		return !reachedLast[0];
	}

	/**
	 * The radio's answer to the last multipart SMS the app sent.
	 */
	public void radioSent(int... resultCodes) {
		radioSent(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams(), resultCodes);
	}

	/**
	 * The radio's answer to a multipart SMS: part i's sent intent is fired with the i-th result
	 * code, or with the last code given.
	 */
	public void radioSent(ShadowSmsManager.TextMultipartParams params, int... resultCodes) {
		List<PendingIntent> sentIntents = params.getSentIntents();
		for (int i = 0; i < sentIntents.size(); i++) {
			Intent intent = shadowOf(sentIntents.get(i)).getSavedIntent();
			// Each part's intent goes out as a broadcast whatever PendingIntent kind the app made;
			// the radio sends the PendingIntent itself.
			app.sendOrderedBroadcast(parcelled(intent), null, null, null, resultCodes[Math.min(i, resultCodes.length - 1)], null, null);
			idle();
		}
		runStartedServices();
	}

	/**
	 * Runs every service start the app asked for, each on its service's one running instance.
	 */
	public void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			startService(parcelled(intent));
		}
	}

	/**
	 * Lets the app bind the service, as the system would once the service is created.
	 */
	public void allowBinding(Class<? extends Service> serviceClass) {
		Service service = Robolectric.buildService(serviceClass).create().get();
		// This instance is not the one startService runs; on a phone both reach one instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
				service.onBind(new Intent(app, serviceClass)));
	}

	/**
	 * Connects the phone to a network or takes it offline.
	 */
	public void setOnline(boolean online) {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/**
	 * The alarm manager's turn: fires the next scheduled alarm, which stays scheduled when it repeats.
	 */
	public void fireNextAlarm() throws PendingIntent.CanceledException {
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Never removed here, even when one-shot, so the next call fires it again; the system
		// drops a fired one-shot alarm.
		shadowOf(alarms).peekNextScheduledAlarm().operation.send();
		idle();
	}

	/**
	 * The running instance of a service the app started, or null.
	 */
	public <T extends Service> T getService(Class<T> serviceClass) {
		ServiceController<? extends Service> controller = services.get(serviceClass.getName());
		return controller == null ? null : serviceClass.cast(controller.get());
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T startService(Intent intent) {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = services.get(name);
		try {
			if (controller == null) {
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				services.put(name, controller);
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
		// startId counts across all services here; the system numbers each service's starts
		// separately.
		controller.withIntent(intent).startCommand(0, ++startId);
		idle();
		return (T) controller.get();
	}

	/**
	 * Lets the app's worker threads and then its main thread finish what they were given.
	 */
	public void idle() {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
				shadowOf(looper).idle();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static Intent parcelled(Intent intent) {
		Parcel parcel = Parcel.obtain();
		try {
			intent.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			return Intent.CREATOR.createFromParcel(parcel);
		} finally {
			parcel.recycle();
		}
	}

	/**
	 * GSM 03.40 SMS-DELIVER PDUs in UCS-2, 70 characters each, with the current time as the
	 * service centre time stamp.
	 */
	public static Object[] createDeliverPdus(String sender, String text) {
		List<String> parts = new ArrayList<String>();
		for (int start = 0; start < text.length() || start == 0; start += 70) {
			// Parts carry no concatenation header, unlike a real multipart SMS, so each PDU stands
			// as a whole message.
			parts.add(text.substring(start, Math.min(text.length(), start + 70)));
		}
		Object[] pdus = new Object[parts.size()];
		for (int i = 0; i < pdus.length; i++) {
			pdus[i] = createDeliverPdu(sender, parts.get(i));
		}
		return pdus;
	}

	private static byte[] createDeliverPdu(String sender, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00); // no service centre address
		pdu.write(0x04); // SMS-DELIVER, no more messages waiting
		String digits = sender.startsWith("+") ? sender.substring(1) : sender;
		pdu.write(digits.length());
		pdu.write(sender.startsWith("+") ? 0x91 : 0x81);
		writeSemiOctets(pdu, digits);
		pdu.write(0x00); // protocol identifier
		pdu.write(0x08); // UCS-2
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		writeSemiOctets(pdu, String.format("%02d%02d%02d%02d%02d%02d00", now.get(Calendar.YEAR) % 100,
				now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY),
				now.get(Calendar.MINUTE), now.get(Calendar.SECOND)));
		byte[] userData = text.getBytes(Charset.forName("UTF-16BE"));
		pdu.write(userData.length);
		pdu.write(userData, 0, userData.length);
		return pdu.toByteArray();
	}

	private static void writeSemiOctets(ByteArrayOutputStream out, String digits) {
		for (int i = 0; i < digits.length(); i += 2) {
			int low = digits.charAt(i) - '0';
			int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
			out.write((high << 4) | low);
		}
	}
}
