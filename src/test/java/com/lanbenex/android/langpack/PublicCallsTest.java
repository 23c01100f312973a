/*
 * Calls the language pack provider, LocaleManager, the CSV file reader and ResourceExtractor
 * directly, without opening a screen. The first test stores two user packs made from the English
 * locale and installs one. It checks that this pack can be neither removed nor deleted until the
 * defaults are restored, then installs a pack from a file URI. The second test runs a small CSV
 * export through an anonymous reader subclass and captures what it prints. The third copies a raw
 * resource and counts the toasts shown along the way.
 */
package com.lanbenex.android.langpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import com.lanbenex.android.facebooksms.R;
import com.lanbenex.android.facebooksms.locale.FacebookMessageLocale;
import com.lanbenex.android.facebooksms.message.FacebookMessageDetails;
import com.lanbenex.android.langpack.providers.XmlLanguagePackProvider;
import com.lanbenex.android.utils.ResourceExtractor;
import com.lanbenex.android.utils.ResourceExtractorToaster;
import com.lanbenex.csv.FacebookSMSFileReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import stubs.Phone;

/**
 * Job 12: the public calls that other code makes.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The Phone is created only for its effect on the application and is not kept.
		new Phone(app);
	}

	@Test
	public void userPacksAreReadAndRemovedButNotTheActiveOne() throws Exception {
		XmlLanguagePackProvider provider = new XmlLanguagePackProvider(app);
		FacebookMessageLocale english = LocaleManager.getInstance().getLocale(app);
		// storeLanguagePack returns the id that getLanguagePack, installLanguagePack and remove
		// take; it is also the file name under xmllangpacks, here "Mine".
		String mine = provider.storeLanguagePack(english, "Mine");
		String other = provider.storeLanguagePack(english, "Other");
		assertEquals(english.getPatterns(), provider.getLanguagePack(mine).getPatterns());

		provider.installLanguagePack(mine);
		// remove gives false for the installed pack and true for the other one.
		assertFalse(provider.remove(mine));
		assertTrue(provider.remove(other));
		assertEquals(Arrays.asList("Mine"), Arrays.asList(new File(app.getFilesDir(), "xmllangpacks").list()));

		File file = new File(new File(app.getFilesDir(), "xmllangpacks"), mine);
		try {
			// LocaleManager also refuses the installed pack, by throwing IllegalArgumentException,
			// until resetToDefaults switches back to English.
			LocaleManager.getInstance().deleteLanguagePack(app, file);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		assertEquals("en", LocaleManager.getInstance().resetToDefaults(app).getLocale());
		LocaleManager.getInstance().deleteLanguagePack(app, file);
		assertFalse(file.exists());

		File german = new File("stubs/langpacks/lang-de.xml");
		// setLocaleToUri installs straight from a file URI, and the installed code follows it.
		assertEquals("de", LocaleManager.getInstance().setLocaleToUri(app, german.toURI().toString()).getLocale());
		assertEquals("de", LocaleManager.getInstance().getInstalledLangCode(app));
	}

	@Test
	public void readmeExampleReadsOnlyReceivedFacebookRowsOfAnExport() throws Exception {
		File export = File.createTempFile("sms-export", ".csv");
		// Each row has six comma-separated fields, with doubled quotes inside a quoted text. Only
		// the first row prints: the second is "out" rather than "in", the third lacks the empty
		// fifth field, and the fourth comes from another number with plain text.
		Files.write(export.toPath(), ("2014-03-01 10:00,1,in,32665150,,\"Bob Jones commented on Ann Smith's status: \"\"Have fun!\"\"\"\n"
				+ "2014-03-01 10:05,1,out,32665150,,\"Ann Smith updated their status: sent by me\"\n"
				+ "2014-03-01 10:06,1,in,32665150,\"Ann Smith updated their status: five fields\"\n"
				+ "2014-03-01 10:10,1,in,+4477001234,,Lunch at noon?\n").getBytes(StandardCharsets.UTF_8));
		String fileName = export.getPath();
		Context context = app;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// System.out is swapped for a UTF-8 stream so the reader's output can be compared; the
		// finally block restores it even if processing throws.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			FacebookMessageLocale locale = LocaleManager.getInstance().getLocale(context);
			new FacebookSMSFileReader(locale) {
				@Override
				protected void processFacebookMessage(String timestamp, String sender, String message,
						FacebookMessageDetails details) {
					// For the first row, getSubject gives "Bob Jones to Ann Smith" and getMessage
					// gives "Have fun!".
					System.out.println(timestamp + " " + details.getSubject() + ": " + details.getMessage());
				}
			}.processFile(fileName);
		} finally {
			System.setOut(out);
		}
		assertEquals("2014-03-01 10:00 Bob Jones to Ann Smith: Have fun!\n", printed.toString("UTF-8"));
	}

	@Test
	public void resourceExtractorCopiesAResourceAndToastsEachStep() throws Exception {
		File folder = new File(app.getFilesDir(), "sounds");
		File copy = new File(folder, "sound.mp3");
		// copyFile takes the folder and the target path separately and returns true on success;
		// the copy must then be as long as the raw resource.
		assertTrue(new ResourceExtractor(app, new ResourceExtractorToaster(app)).copyFile(R.raw.sound, folder.getPath(), copy.getPath(), false));
		assertEquals(app.getResources().openRawResourceFd(R.raw.sound).getLength(), copy.length());
		// ResourceExtractorToaster shows one toast per step, five in all, and the last one reports
		// the result.
		assertEquals(5, ShadowToast.shownToastCount());
		assertEquals("Completed: true", ShadowToast.getTextOfLatestToast());
	}
}
