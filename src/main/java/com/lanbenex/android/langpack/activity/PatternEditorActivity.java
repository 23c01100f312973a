/*
 * Hosts a four-page pager for editing the pattern that recognises one SMS text passed in the
 * launch intent. onCreate takes the LanguagePackEditor from the shared EditLanguagePackSession and
 * creates a PatternEditor for that message, and the public getters expose both editors. The save
 * menu item only opens a confirmation dialog. saveChanges validates and merges the pattern into
 * the pack, stores the pack under the session's name and returns to the message list.
 */
package com.lanbenex.android.langpack.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lanbenex.android.facebooksms.locale.editor.LanguagePackEditor;
import com.lanbenex.android.facebooksms.locale.editor.PatternEditor;
import com.lanbenex.android.facebooksms.locale.editor.PatternEditorValidationException;
import com.lanbenex.android.langpack.R;
import com.lanbenex.android.langpack.activity.patterneditor.ConfirmSavePatternAlertFragment;
import com.lanbenex.android.langpack.activity.patterneditor.PatternEditorFragment;
import com.lanbenex.android.langpack.editor.EditLanguagePackSession;
import com.lanbenex.android.langpack.providers.XmlLanguagePackProvider;

import java.util.Locale;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class PatternEditorActivity extends SherlockFragmentActivity {
    
    private static final String TAG = PatternEditorActivity.class.getSimpleName();

    /**
     * Intent extra that carries the message text from createLaunchIntent to onCreate.
     */
    private static final String INTENT_EXTRA_MESSAGE = "MESSAGE";
    
    /**
     * The {@link PagerAdapter} that will provide fragments for each of the
     * sections. We use a {@link FragmentPagerAdapter} derivative, which will
     * keep every loaded fragment in memory. If this becomes too memory
     * intensive, it may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    ViewPager mViewPager;

    private PatternEditor patternEditor;
    private LanguagePackEditor languagePackEditor;

    private EditLanguagePackSession editSession;
    

    /**
     * Builds the launch intent so callers put the message under the same key that onCreate reads.
     */
    public static Intent createLaunchIntent(Context context, CharSequence message) {
        Intent intent = new Intent(context, PatternEditorActivity.class);

        intent.putExtra(INTENT_EXTRA_MESSAGE, message);

        return intent;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pattern_editor);

        // Create the adapter that will return a fragment for each of the four
        // sections of the editor.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        
        // The session is a shared singleton, so the pack edited here is the one held across
        // activities.
        editSession = EditLanguagePackSession.getInstance();
        
        languagePackEditor = editSession.getLanguagePackEditor();
        
        String message = getIntent().getStringExtra(INTENT_EXTRA_MESSAGE);
        
        // Created once per activity instance from the message text, and kept for the whole edit.
        patternEditor = languagePackEditor.createPatternEditorForMessage(message);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.edit_language_pack_pattern, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Saving is not done here: it opens a ConfirmSavePatternAlertFragment tagged "dialog", and
        // show commits the transaction.
        if (item.getItemId() == R.id.action_save ) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ConfirmSavePatternAlertFragment newFragment = new ConfirmSavePatternAlertFragment();
            newFragment.show(ft, "dialog");
            
            result = true;
        } else {
            // Any other item is handled by the superclass.
            result = super.onOptionsItemSelected(item);
        }
        
        return result;
    }
    
    /**
     * Two stages: persistPattern throws PatternEditorValidationException when validation fails, in
     * which case nothing is stored, a toast shows the reason and the activity stays open.
     */
    public void saveChanges() {
        try {
            languagePackEditor.persistPattern(patternEditor);
            
            try {
                // The whole edited locale is stored under the session name, with a provider made
                // for each save.
                XmlLanguagePackProvider languagePackProvider = new XmlLanguagePackProvider(this);
                languagePackProvider.storeLanguagePack(languagePackEditor.getLocale(), editSession.getName());
            } catch (Exception e) {
                // Shows the innermost cause so the user sees the underlying error instead of a
                // wrapper's message.
                String errorMessage = ExceptionUtils.getRootCauseMessage(e);
                Toast.makeText(this, "Error saving: " + errorMessage, Toast.LENGTH_LONG).show();
            }
            
            // This runs even when storing failed, after the error toast, so the user still returns
            // to the message list.
            Intent intent = new Intent(this, ViewMessagesActivity.class);
            
            // This clears any other intents from the stack (in particular this one)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            
            startActivity(intent);
        } catch (PatternEditorValidationException e) {
            Toast.makeText(this, "Error saving: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    
    public PatternEditor getPatternEditor() {
        return patternEditor;
    }
    
    public LanguagePackEditor getLanguagePackEditor() {
        return languagePackEditor;
    }
    

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // A new fragment for each page; the position in ARG_PAGE_NUMBER tells it which section
            // to show. FragmentPagerAdapter calls this only when it holds no fragment for that
            // position.
            Fragment fragment = new PatternEditorFragment();
            
            Bundle args = new Bundle();
            
            args.putInt(PatternEditorFragment.ARG_PAGE_NUMBER, position);
            
            fragment.setArguments(args);
            
            return fragment;
        }

        @Override
        public int getCount() {
            // Must match the four positions 0 to 3 that getPageTitle handles.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased using the device's default locale.
            Locale l = Locale.getDefault();
            switch (position) {
            case 0:
                return getString(R.string.textSelectMessageType).toUpperCase(l);
            case 1:
                return getString(R.string.textSelectSender).toUpperCase(l);
            case 2:
                return getString(R.string.textSelectReceiver).toUpperCase(l);
            case 3:
                return getString(R.string.textSelectMessage).toUpperCase(l);
            }
            // Positions outside 0 to 3 have no title.
            return null;
        }
    }
}
