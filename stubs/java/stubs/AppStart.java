package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/**
 * The start: Robolectric stands for the phone. The application from the manifest is created, the
 * SMS of stubs/start-sms.txt are delivered as the radio would, and the launcher activity is
 * started from its launcher intent; then what its first screen shows is printed.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Phone phone = new Phone(app);
		for (String line : Files.readAllLines(new File("stubs/start-sms.txt").toPath())) {
			if (!line.startsWith("#") && line.contains("|")) {
				String[] sms = line.split("\\|", 2);
				phone.receiveSms(sms[0], sms[1]);
			}
		}

		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		phone.idle();

		StringBuilder screen = new StringBuilder();
		if (activity instanceof SherlockFragmentActivity) {
			screen.append("Action bar: ").append(((SherlockFragmentActivity) activity).getSupportActionBar().getTitle()).append('\n');
		}
		describe(activity.getWindow().getDecorView(), screen);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			screen.append("Dialog: ").append(shadowOf(dialog).getTitle()).append(" - ").append(shadowOf(dialog).getMessage()).append('\n');
		}
		System.out.println(screen);
	}

	private static void describe(View view, StringBuilder screen) {
		if (view instanceof ListView) {
			Adapter adapter = ((ListView) view).getAdapter();
			screen.append("List:\n");
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				StringBuilder row = new StringBuilder();
				texts(adapter.getView(i, null, (ViewGroup) view), row);
				screen.append("  -").append(row).append('\n');
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), screen);
			}
		}
	}

	private static void texts(View view, StringBuilder row) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			row.append(" | ").append(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), row);
			}
		}
	}
}
