/*
 * Shows a confirmation dialog summarising the pattern being edited before it is saved. In onCreate
 * it takes the PatternEditor and LanguagePackEditor from the host PatternEditorActivity, and
 * onCreateDialog then inflates the summary layout and fills it from them. The receiver line and
 * message type line are built by matching enum names against parallel string-array resources to
 * pick display labels. Pressing OK hands the save to the activity's saveChanges; Cancel only
 * dismisses.
 */
package com.lanbenex.android.langpack.activity.patterneditor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanbenex.android.facebooksms.locale.editor.LanguagePackEditor;
import com.lanbenex.android.facebooksms.locale.editor.PatternEditor;
import com.lanbenex.android.facebooksms.message.FacebookMessagePattern.NamedGroups;
import com.lanbenex.android.langpack.R;
import com.lanbenex.android.langpack.activity.PatternEditorActivity;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class ConfirmSavePatternAlertFragment extends DialogFragment {
    
    private PatternEditor patternEditor;
    private LanguagePackEditor languagePackEditor;
    private View rootView;
    private TextView sender, receiver, message, pattern, messageType;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The host must be a PatternEditorActivity, or these casts fail; both editors are read
        // here so they exist before onCreateDialog fills the view.
        patternEditor = ((PatternEditorActivity)getActivity()).getPatternEditor();
        languagePackEditor = ((PatternEditorActivity)getActivity()).getLanguagePackEditor();
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // No parent is passed because the view is handed to the AlertDialog builder rather than
        // attached to a container.
        generateView(getActivity().getLayoutInflater(), null);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setView(rootView)
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                // The dialog itself only confirms; the actual save is delegated to the host
                // activity.
                public void onClick(DialogInterface dialog, int which) {
                    ((PatternEditorActivity)getActivity()).saveChanges();
                }
            })
            .setTitle(R.string.AskSaveChanges);
        
        return builder.create();
    }
    
    private void generateView(LayoutInflater inflater, ViewGroup container) {
        // generateView must run before setView below, since it assigns rootView and fills every
        // summary field.
        rootView = inflater.inflate(R.layout.fragment_patternsummary, null);
        updateValues();
    }

    private void updateValues() {
        sender = (TextView)rootView.findViewById(R.id.textSender);
        sender.setText(patternEditor.getSelectionText(NamedGroups.SENDER));
        
        receiver = (TextView)rootView.findViewById(R.id.textReceiver);
        CharSequence receiverValue = patternEditor.getSelectionText(NamedGroups.RECEIVER);
        // The pronoun label is appended only when a receiver was selected, e.g. selected text plus
        // the pronoun display label in parentheses; an empty receiver leaves the field blank.
        if (!StringUtils.isEmpty(receiverValue)) {
            receiver.setText(receiverValue+" ("+getReceiverType()+")");
        } else {
            receiver.setText("");
        }
        
        message = (TextView)rootView.findViewById(R.id.textMessage);
        message.setText(patternEditor.getSelectionText(NamedGroups.MESSAGE));
        
        pattern = (TextView)rootView.findViewById(R.id.textPattern);
        pattern.setText(languagePackEditor.createHumanReadablePattern(patternEditor));
        
        messageType = (TextView)rootView.findViewById(R.id.textMessageType);
        messageType.setText(getMessageType());
    }
    
    /**
     * Resolves the display text by finding the enum name's index in message_category_value and
     * using that same index in the parallel suboptions and display arrays.
     */
    private String getMessageType() {
        String messageType = "";
        if (patternEditor.getMessageType() != null) {
            String[] messageTypes = getResources().getStringArray(R.array.message_category_value);
            int index = Arrays.asList(messageTypes).indexOf(patternEditor.getMessageType().name());
            
            TypedArray subOptions = getResources().obtainTypedArray(R.array.message_category_suboptions);
            int subOptionsId = subOptions.getResourceId(index, -1);
            subOptions.recycle();
            
            // With no sub-option array for this category, the plain category label is shown;
            // otherwise one of the sub-option labels is used.
            if (subOptionsId == -1) {
                messageType = getResources().getStringArray(R.array.message_category_display)[index];
            } else {
                String[] subOptionValues = getResources().getStringArray(subOptionsId);
                // Sub-option index 0 stands for a new topic and 1 for a reply to an existing one,
                // matching the editor fragment's convention.
                messageType = subOptionValues[patternEditor.isNewTopic() ? 0 : 1];
            }
        }
        return messageType;
    }
    
    /**
     * Index 0 of receiver_pronouns_display is used when no pronoun type is set; otherwise the
     * index comes from the enum name's position in the parallel value array.
     */
    private String getReceiverType() {
        int selectedIndex = 0;
        if (patternEditor.getPronounType()!=null) {
            String[] receiverTypes = getResources().getStringArray(R.array.receiver_pronouns_value);
            selectedIndex = Arrays.asList(receiverTypes).indexOf(patternEditor.getPronounType().name());
        }
        return getResources().getStringArray(R.array.receiver_pronouns_display)[selectedIndex];
    }
}
