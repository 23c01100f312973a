/*
 * Drives the language pack editor screens under Robolectric. Before each test, setUp puts three
 * SMS in the inbox: one that an existing pattern recognises, one it does not, and one from an
 * ordinary phone number. The helpers open the recognition list from the settings menu and open a
 * row in PatternEditorActivity. They also switch the wizard's ViewPager to a page, pick spinner
 * items or select text, and press save to reach the summary dialog. After each UI step,
 * phone.idle() runs queued work before the assertions read the views. The last test works with
 * LanguagePackEditor and PatternEditor directly, then writes the locale as XML and reads it back.
 */
package com.lanbenex.android.langpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanbenex.android.facebooksms.locale.FacebookMessageLocale;
import com.lanbenex.android.facebooksms.locale.LocaleLoader;
import com.lanbenex.android.facebooksms.locale.XmlWriter;
import com.lanbenex.android.facebooksms.locale.editor.LanguagePackEditor;
import com.lanbenex.android.facebooksms.locale.editor.PatternEditor;
import com.lanbenex.android.facebooksms.message.FacebookMessagePattern;
import com.lanbenex.android.facebooksms.message.FacebookMessagePattern.MessageGroup;
import com.lanbenex.android.facebooksms.message.FacebookMessagePattern.NamedGroups;
import com.lanbenex.android.langpack.activity.ListLanguagePacksActivity;
import com.lanbenex.android.langpack.activity.PatternEditorActivity;
import com.lanbenex.android.langpack.activity.ViewMessagesActivity;
import com.lanbenex.android.langpack.providers.XmlLanguagePackProvider;
import com.lanbenex.android.langpack.rest.RestService;
import com.lanbenex.android.sms.SMSWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;

import stubs.Phone;

/**
 * Job 9: the language pack editor, from "Edit language pack" through the recognition view and the
 * pattern wizard to the saved user pack.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguagePackEditorTest {
	/**
	 * A pattern already matches this text, so its row shows the pattern's status text instead of
	 * "Not recognised".
	 */
	private static final String RECOGNISED = "Bob Jones commented on your status: \"Nice\"";
	/**
	 * Nothing matches this text at setup; the wizard tests build a pattern for it.
	 */
	private static final String UNRECOGNISED = "Ann Smith mentioned you in \"Beach day\"";

	private Application app;
	private Phone phone;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		phone = new Phone(app);
		phone.allowBinding(RestService.class);
		// The timestamps 1000, 2000 and 3000 set the row order: the newest comes first, so the +44
		// message is row 0, this unrecognised one is row 1 and the recognised one is row 2.
		SMSWriter.saveSMSToInbox(app, "32665150", RECOGNISED, true, 1000L);
		SMSWriter.saveSMSToInbox(app, "32665151", UNRECOGNISED, true, 2000L);
		SMSWriter.saveSMSToInbox(app, "+4477001234", "Lunch at noon?", true, 3000L);
	}

	@Test
	public void recognitionViewShowsEachSmsAndFiltersByNumberAndRecognition() {
		ViewMessagesActivity activity = openEditor();
		ListView list = (ListView) activity.findViewById(R.id.listView1);
		// Before any filter is set, all three inbox messages are listed, including the one from an
		// ordinary number.
		assertEquals(3, list.getAdapter().getCount());
		View lunch = row(list, 0);
		assertEquals("+4477001234", text(lunch, R.id.textSenderName));
		assertEquals("Not recognised", text(lunch, R.id.fbMessageStatus));
		assertEquals("Bob Jones commented on your status", text(row(list, 2), R.id.fbMessageStatus));

		// Navigation item 1 is the mode where the filter options button becomes visible.
		activity.getSupportActionBar().setSelectedNavigationItem(1);
		phone.idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.filterOptions).getVisibility());
		activity.findViewById(R.id.filterOptions).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editNumberFrom)).setText("32665100");
		((EditText) dialog.findViewById(R.id.editNumberTo)).setText("32665199");
		((CheckBox) dialog.findViewById(R.id.checkboxMessageRecognised)).setChecked(false);
		// Confirming the dialog stores the filter and reloads the list; idle lets the reload
		// finish before the list is read again.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.idle();

		list = (ListView) activity.findViewById(R.id.listView1);
		// Only the two numbers inside 32665100-32665199 remain: +4477001234 falls outside, so 3
		// rows become 2, and the recognised message moves from row 2 to row 1.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("32665100-32665199", text(activity.getWindow().getDecorView(), R.id.textNumberRange));
		View recognised = row(list, 1);
		assertEquals(View.GONE, recognised.findViewById(R.id.textMessage).getVisibility());
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.textMessage).getVisibility());
		// The filter is kept in the default shared preferences, with the range bounds stored as
		// longs.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals(32665100L, prefs.getLong("PREF_SMSFILTER_NUMBERMIN", 0));
		assertTrue(prefs.getBoolean("PREF_SMSFILTER_RECOGNISED", false));
	}

	@Test
	public void wizardBuildsAPatternThatIsSavedAsAUserPackAndRecognisesTheSms() {
		ViewMessagesActivity list = openEditor();
		PatternEditorActivity editor = openPattern(list, 1);

		// Page 0 chooses the message type and its sub option by spinner position; the summary
		// later shows this pair as "Comment on a photo".
		select(editor, 0, R.id.messageType, 1);
		select(editor, 0, R.id.messageTypeSubOption, 1);
		// Pages 1, 2 and 3 each take the selected part of the SMS for one named group: sender,
		// receiver and message. Page 2 also sets the pronoun kind of the receiver.
		selectText(editor, 1, "Ann Smith");
		selectText(editor, 2, "you");
		select(editor, 2, R.id.pronouns, 1);
		selectText(editor, 3, "Beach day");

		AlertDialog summary = save(editor);
		assertEquals("Ann Smith", text(summary.getWindow().getDecorView(), R.id.textSender));
		assertEquals("you (You (e.g. your))", text(summary.getWindow().getDecorView(), R.id.textReceiver));
		// In the summary pattern, each selected part is replaced by its group name, and the text
		// between them stays as written, quotes included.
		assertEquals("SENDER mentioned RECEIVER in \"MESSAGE\"", text(summary.getWindow().getDecorView(), R.id.textPattern));
		assertEquals("Comment on a photo", text(summary.getWindow().getDecorView(), R.id.textMessageType));
		summary.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.idle();

		// A successful save starts ViewMessagesActivity again and leaves exactly one user pack in
		// the provider.
		Intent back = shadowOf(editor).getNextStartedActivity();
		assertEquals(ViewMessagesActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(1, new XmlLanguagePackProvider(app).getLanguagePackNames().size());
		// A list rebuilt from the returned intent shows that row 1 is now recognised. Its status
		// text follows the chosen type, photo comment, not the SMS's own wording.
		ListView messages = (ListView) Robolectric.buildActivity(ViewMessagesActivity.class, back).setup().get().findViewById(R.id.listView1);
		assertEquals("Ann Smith commented on your photo", text(row(messages, 1), R.id.fbMessageStatus));
	}

	@Test
	public void savingWithoutASenderIsRefusedAndNothingIsStored() {
		// Only receiver and message are selected, so the sender group has no text.
		PatternEditorActivity editor = openPattern(openEditor(), 1);
		selectText(editor, 2, "you");
		selectText(editor, 3, "Beach day");
		save(editor).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.idle();

		// The error toast names the missing group, no activity is started, and the xmllangpacks
		// folder holds no file.
		assertTrue(ShadowToast.showedToast("Error saving: SENDER"));
		assertNull(shadowOf(editor).getNextStartedActivity());
		assertEquals(0, new File(app.getFilesDir(), "xmllangpacks").list().length);
	}

	@Test
	public void recognisedSmsOpensOnItsPatternWhichSavingReplacesInPlace() throws Exception {
		ViewMessagesActivity list = openEditor();
		FacebookMessageLocale locale = LocaleManager.getInstance().getLocale(app);
		// This count is taken before any save, so the later checks can show one pattern added by
		// the first save and none by the second.
		int patterns = locale.getPatterns().size();
		PatternEditorActivity editor = openPattern(list, 2);

		// Opening a recognised SMS preloads the wizard from the pattern that matched it: type, sub
		// option, the pronoun choice, and the sender's text already selected on page 1.
		assertEquals(0, ((Spinner) page(editor, 0).findViewById(R.id.messageType)).getSelectedItemPosition());
		assertEquals(1, ((Spinner) page(editor, 0).findViewById(R.id.messageTypeSubOption)).getSelectedItemPosition());
		EditText sender = (EditText) page(editor, 1).findViewById(R.id.editText1);
		assertEquals("Bob Jones", sender.getText().subSequence(sender.getSelectionStart(), sender.getSelectionEnd()).toString());
		assertEquals(1, ((Spinner) page(editor, 2).findViewById(R.id.pronouns)).getSelectedItemPosition());

		// Another regex than the bundled one goes before it; saving the same regex again replaces it.
		save(editor).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.idle();
		assertEquals(patterns + 1, locale.getPatterns().size());
		// Each literal part is quoted with \Q...\E, and each selection becomes a lazy named group.
		// The sender starts at offset 0, so the literal before it is empty, which gives the
		// leading \Q\E.
		String saved = "^\\Q\\E(?<SENDER>.*?)\\Q commented on \\E(?<RECEIVER>.*?)\\Q status: \"\\E(?<MESSAGE>.*?)\\Q\"\\E$";
		assertEquals(saved, locale.getPatterns().get(2).getPattern());

		// The same row is opened again from the same list activity and saved unchanged.
		save(openPattern(list, 2)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.idle();
		assertEquals(patterns + 1, locale.getPatterns().size());
		assertEquals(saved, locale.getPatterns().get(2).getPattern());
		assertEquals(MessageGroup.STATUS, locale.getPatterns().get(2).getMessageGroup());
	}

	@Test
	public void pronounNamesFollowThePronounTypeAndPacksSurviveWritingAndReading() throws Exception {
		FacebookMessageLocale locale = LocaleManager.getInstance().getLocale(app);
		LanguagePackEditor languagePackEditor = new LanguagePackEditor(locale);
		PatternEditor pattern = languagePackEditor.createPatternEditorForMessage("Ann poked Kim (x2). twice");
		pattern.setMessageType(MessageGroup.MESSAGE);
		// Offsets into "Ann poked Kim (x2). twice": 0-3 is Ann, 10-13 is Kim and 20-25 is twice,
		// leaving the literals " poked " and " (x2). " between them.
		pattern.setSelection(NamedGroups.SENDER, 0, 3);
		pattern.setSelection(NamedGroups.RECEIVER, 10, 13);
		pattern.setSelection(NamedGroups.MESSAGE, 20, 25);
		// With THEIRS, persisting adds the receiver text, upper-cased as KIM, to the locale's
		// their-names list.
		pattern.setPronounType(PatternEditor.PronounType.THEIRS);
		languagePackEditor.persistPattern(pattern);
		assertTrue(locale.getTheirNames().contains("KIM"));
		// The text between the selections is matched literally.
		FacebookMessagePattern saved = locale.getPatterns().get(locale.getPatterns().size() - 1);
		assertTrue(saved.matcher("Ann poked Kim (x2). twice").matches());
		// Parentheses and the dot are regex metacharacters. Because they are quoted, "x2!" without
		// them fails to match.
		assertFalse(saved.matcher("Ann poked Kim x2! twice").matches());
		languagePackEditor.persistPattern(pattern);

		// Switching to OURS and persisting again moves KIM to the self-names list and takes it off
		// the their-names list.
		pattern.setPronounType(PatternEditor.PronounType.OURS);
		languagePackEditor.persistPattern(pattern);
		assertTrue(locale.getSelfNames().contains("KIM"));
		assertFalse(locale.getTheirNames().contains("KIM"));

		// The whole locale is written to a string and read back with LocaleLoader. The patterns
		// and both name lists must come back equal, so the XML keeps every part the editor
		// changed.
		StringWriter xml = new StringWriter();
		new XmlWriter().writeXml(locale, xml);
		FacebookMessageLocale read = LocaleLoader.getLocale(new StringReader(xml.toString()), "en");
		assertEquals(locale.getPatterns(), read.getPatterns());
		assertEquals(locale.getSelfNames(), read.getSelfNames());
		assertEquals(locale.getTheirNames(), read.getTheirNames());
	}

	/**
	 * Opens ListLanguagePacksActivity, clicks its menu item with id 1, and builds
	 * ViewMessagesActivity from the intent that click started. idle after each build lets the list
	 * load.
	 */
	private ViewMessagesActivity openEditor() {
		ListLanguagePacksActivity settings = Robolectric.buildActivity(ListLanguagePacksActivity.class).setup().get();
		phone.idle();
		assertTrue(shadowOf(settings).clickMenuItem(1));
		Intent intent = shadowOf(settings).getNextStartedActivity();
		ViewMessagesActivity activity = Robolectric.buildActivity(ViewMessagesActivity.class, intent).setup().get();
		phone.idle();
		return activity;
	}

	private PatternEditorActivity openPattern(Activity list, int position) {
		ListView messages = (ListView) list.findViewById(R.id.listView1);
		// Clicks the row as a user would, so the list's own click handling starts the editor
		// intent read on the next line.
		messages.performItemClick(row(messages, position), position, messages.getItemIdAtPosition(position));
		Intent intent = Phone.parcelled(shadowOf(list).getNextStartedActivity());
		PatternEditorActivity editor = Robolectric.buildActivity(PatternEditorActivity.class, intent).setup().get();
		phone.idle();
		return editor;
	}

	/**
	 * Pager fragments are found by the tag FragmentPagerAdapter gives them: "android:switcher:",
	 * then the pager id and the position. Setting the page without smooth scrolling, followed by
	 * idle, makes sure that page's fragment exists before it is looked up.
	 */
	private View page(PatternEditorActivity editor, int page) {
		ViewPager pager = (ViewPager) editor.findViewById(R.id.pager);
		pager.setCurrentItem(page, false);
		phone.idle();
		return editor.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getView();
	}

	private void select(PatternEditorActivity editor, int page, int spinnerId, int position) {
		((Spinner) page(editor, page).findViewById(spinnerId)).setSelection(position);
		phone.idle();
	}

	/**
	 * indexOf picks the first occurrence, so on page 2 "you" selects the "you" of "mentioned you
	 * in". The wizard reads the selection, not the whole text.
	 */
	private void selectText(PatternEditorActivity editor, int page, String text) {
		EditText message = (EditText) page(editor, page).findViewById(R.id.editText1);
		int start = message.getText().toString().indexOf(text);
		message.setSelection(start, start + text.length());
	}

	/**
	 * Clicks the save action and returns the newest dialog, the summary; the summary's positive
	 * button performs the actual save.
	 */
	private AlertDialog save(PatternEditorActivity editor) {
		assertTrue(shadowOf(editor).clickMenuItem(R.id.action_save));
		phone.idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Builds a fresh row view from the adapter instead of reading a ListView child, so it does not
	 * depend on the list having laid out its rows.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
