/*
 * Shows one page of a multi-page pattern editor, where the page number from the fragment arguments
 * picks what the user does on it. On page 0 the user chooses a message category and optional
 * sub-option from spinners. On pages 1–3 the user marks the sender, receiver or message part of
 * the original message text by selecting it. Every choice is written straight into the
 * PatternEditor shared through the host PatternEditorActivity, so all pages and the confirm dialog
 * see the same state. refreshDisplay rebuilds the page from that shared state, and while it runs
 * the isTransitioning flag makes the category listeners ignore spinner events.
 */
package com.lanbenex.android.langpack.activity.patterneditor;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanbenex.android.facebooksms.locale.editor.PatternEditor;
import com.lanbenex.android.facebooksms.locale.editor.PatternEditor.PronounType;
import com.lanbenex.android.facebooksms.message.FacebookMessagePattern.MessageGroup;
import com.lanbenex.android.facebooksms.message.FacebookMessagePattern.NamedGroups;
import com.lanbenex.android.langpack.R;
import com.lanbenex.android.langpack.activity.PatternEditorActivity;
import com.lanbenex.android.langpack.widget.SelectableTextView;
import com.lanbenex.android.langpack.widget.SelectableTextView.SelectionListener;

import java.util.Arrays;

public class PatternEditorFragment extends Fragment {
    public static final String ARG_PAGE_NUMBER = "PAGE_NUMBER";

    /**
     * A page number equal to this count maps to no field, and refreshDisplay leaves the view
     * untouched for it.
     */
    private static final int PAGE_COUNT = 4;

    /**
     * These page numbers are mapped to a NamedGroups field by updateCurrentField.
     */
    private static final int SELECT_MESSAGETYPE_STATE_ID = 0;
    private static final int SELECT_SENDER_STATE_ID = 1;
    private static final int SELECT_RECEIVER_STATE_ID = 2;
    private static final int SELECT_MESSAGE_STATE_ID = 3;

    private final String TAG = PatternEditorFragment.class.getSimpleName() + "(" + hashCode() + ")";

    private int currentPage;
    private View rootView;
    private SelectableTextView editorView;
    private NamedGroups currentField;
    /**
     * Starts true so category spinner events are ignored until the first refreshDisplay has
     * finished.
     */
    private boolean isTransitioning = true;
    private PatternEditor patternBuilder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The page number is required in the arguments and decides currentField before any view is
        // built.
        currentPage = getArguments().getInt(ARG_PAGE_NUMBER);
        updateCurrentField();

        rootView = inflater.inflate(R.layout.fragment_patterneditor, container, false);

        editorView = (SelectableTextView) rootView.findViewById(R.id.editText1);
        // Removing the key listener stops typing, so the text can be selected but not edited.
        editorView.setKeyListener(null);
        editorView.setSelectionListener(new TextSelectionListener());
        // When the text gains or loses focus, the stored range for the current field is re-applied
        // so the visible selection matches the editor state.
        editorView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (currentField != null) {
                    editorView.setSelection(patternBuilder.getSelectionStart(currentField),
                            patternBuilder.getSelectionEnd(currentField));
                }
            }
        });

        Spinner messageTypeOptions = (Spinner) rootView.findViewById(R.id.messageType);
        messageTypeOptions.setAdapter(ArrayAdapter.createFromResource(getActivity(), R.array.message_category_display,
                android.R.layout.simple_spinner_item));
        messageTypeOptions.setOnItemSelectedListener(new MessageTypeSelectListener());

        Spinner receiverPronounOptions = (Spinner) rootView.findViewById(R.id.pronouns);
        receiverPronounOptions.setAdapter(ArrayAdapter.createFromResource(getActivity(),
                R.array.receiver_pronouns_display, android.R.layout.simple_spinner_item));
        receiverPronounOptions.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 means no pronoun and clears the type; other positions map through the
                // parallel receiver_pronouns_value array to a PronounType. Unlike the category
                // listeners, this one does not check isTransitioning.
                if (position > 0) {
                    String[] receiverTypes = getResources().getStringArray(R.array.receiver_pronouns_value);
                    PronounType newValue = PronounType.valueOf(receiverTypes[position]);
                    patternBuilder.setPronounType(newValue);
                } else {
                    patternBuilder.setPronounType(null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                patternBuilder.setPronounType(null);
            }
        });

        // patternBuilder must be set before updatePronounValue and refreshDisplay, which both read
        // it; the listeners above only use it once events arrive.
        patternBuilder = ((PatternEditorActivity) getActivity()).getPatternEditor();
        updatePronounValue();
        refreshDisplay();

        return rootView;
    }

    private final class TextSelectionListener implements SelectionListener {

        @Override
        public void onSelectionChanged(int selStart, int selEnd, CharSequence selected, boolean isInTouchEvent) {
            // A collapsed selection that did not come from touch, e.g. a cursor moved to 3 while
            // 5–12 is stored, is reset to 5–12; any touch or non-empty selection is stored as the
            // field's new range.
            if (currentField != null) {
                if (selStart == selEnd && !isInTouchEvent) {
                    editorView.setSelection(patternBuilder.getSelectionStart(currentField),
                            patternBuilder.getSelectionEnd(currentField));
                } else {
                    patternBuilder.setSelection(currentField, selStart, selEnd);
                }
            }
        }

    }

    private final class MessageTypeSelectListener implements OnItemSelectedListener {
        /**
         * Read when the listener is constructed in onCreateView, so the fragment is already
         * attached to its activity; position i of the spinner maps to entry i here.
         */
        private String[] messageTypes = getResources().getStringArray(R.array.message_category_value);

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // A choice is only written when it differs from the stored category, so choosing the
            // same category again keeps its topic flag and sub-options.
            if (!isTransitioning) {
                String newMessageType = messageTypes[position];
                MessageGroup currentMessageType = patternBuilder.getMessageType();
                if (currentMessageType == null || !newMessageType.equals(currentMessageType.name())) {
                    patternBuilder.setMessageType(MessageGroup.valueOf(newMessageType));
                    // Switching category resets the topic flag to new topic before the matching
                    // sub-option spinner is rebuilt.
                    setNewTopic(true); // set as new topic as default
                    updateSubOptionsForOption(position);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            if (!isTransitioning) {
                rootView.findViewById(R.id.messageTypeSubOption).setVisibility(View.GONE);
            }
        }
    }

    private final class MessageTypeSubOptionSelectedListener implements OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (!isTransitioning) {
                // Sub-option position 0 means a new topic; any other position means an existing
                // one.
                setNewTopic(position == 0);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // do nothing
        }
    }

    private void updateSubOptionsForOption(int optionPosition) {
        TypedArray subOptions = getResources().obtainTypedArray(R.array.message_category_suboptions);
        // message_category_suboptions runs parallel to the category arrays; an entry without a
        // resource yields -1, which hides the sub-option spinner.
        int subOptionsId = subOptions.getResourceId(optionPosition, -1);
        subOptions.recycle();

        Spinner subOptionsSpinner = (Spinner) rootView.findViewById(R.id.messageTypeSubOption);
        if (subOptionsId == -1) {
            subOptionsSpinner.setVisibility(View.GONE);
        } else {
            subOptionsSpinner.setVisibility(View.VISIBLE);
            subOptionsSpinner.setAdapter(ArrayAdapter.createFromResource(getActivity(), subOptionsId,
                    android.R.layout.simple_spinner_item));
            // A new listener is attached each time the adapter is replaced, so sub-option choices
            // keep updating the topic flag.
            subOptionsSpinner.setOnItemSelectedListener(new MessageTypeSubOptionSelectedListener());
        }
    }

    private void updateCurrentField() {
        switch (currentPage) {
        case SELECT_MESSAGETYPE_STATE_ID:
        // Page 0, the PAGE_COUNT page and any unknown page have no text field to select.
        default:
            currentField = null;
            break;
        case SELECT_SENDER_STATE_ID:
            currentField = NamedGroups.SENDER;
            break;
        case SELECT_MESSAGE_STATE_ID:
            currentField = NamedGroups.MESSAGE;
            break;
        case SELECT_RECEIVER_STATE_ID:
            currentField = NamedGroups.RECEIVER;
            break;
        }
    }

    private void setNewTopic(boolean isNewTopic) {
        patternBuilder.setNewTopic(isNewTopic);
    }

    private void refreshDisplay() {
        // Set first so that the spinner selections made below are ignored by the category
        // listeners.
        isTransitioning = true;

        updateCurrentField();

        // The PAGE_COUNT page shows nothing new; every other page reloads the original message
        // text.
        if (currentPage == PAGE_COUNT) {
            // do nothing
        } else {
            final EditText editText1 = (EditText) rootView.findViewById(R.id.editText1);
            editText1.setVisibility(View.VISIBLE);
            editText1.setText(patternBuilder.getOriginalMessage());

            if (currentPage == SELECT_MESSAGETYPE_STATE_ID) {
                // Show spinners, restore state
                showViews(true, false);

                // With no category chosen yet, the first spinner entry is shown and the editor
                // defaults to STATUS as a new topic.
                if (patternBuilder.getMessageType() == null) {
                    // Use defaults
                    Spinner messageTypeOptions = (Spinner) rootView.findViewById(R.id.messageType);
                    messageTypeOptions.setSelection(SELECT_MESSAGETYPE_STATE_ID);
                    updateSubOptionsForOption(SELECT_MESSAGETYPE_STATE_ID);
                    patternBuilder.setMessageType(MessageGroup.STATUS);
                    patternBuilder.setNewTopic(true);
                } else {
                    // Restore state
                    String[] messageTypes = getResources().getStringArray(R.array.message_category_value);
                    // Restores the stored category by finding its enum name in the value array,
                    // then rebuilds its sub-options before selecting one.
                    int index = Arrays.asList(messageTypes).indexOf(patternBuilder.getMessageType().name());

                    Spinner messageTypeOptions = (Spinner) rootView.findViewById(R.id.messageType);
                    messageTypeOptions.setSelection(index);
                    updateSubOptionsForOption(index);

                    // topic specific
                    int subOptionIndex = patternBuilder.isNewTopic() ? 0 : 1;
                    // Index 0 restores a new topic and 1 an existing one, in the same order the
                    // sub-option listener uses.
                    Spinner subOptionsSpinner = (Spinner) rootView.findViewById(R.id.messageTypeSubOption);
                    subOptionsSpinner.setSelection(subOptionIndex);
                }

            } else {
                // Hide spinners, select field
                showViews(false, true);

                // pronoun
                View pronounsView = rootView.findViewById(R.id.receiverMeaning);
                // The pronoun spinner is only shown on the receiver page, and its selection is
                // re-synced from the editor there.
                if (currentPage == SELECT_RECEIVER_STATE_ID) {
                    pronounsView.setVisibility(View.VISIBLE);
                    updatePronounValue();
                } else {
                    pronounsView.setVisibility(View.GONE);
                }

                // show correctly prompt
                TextView view = (TextView) rootView.findViewById(R.id.textView1);
                switch (currentPage) {
                case SELECT_SENDER_STATE_ID:
                    view.setText(R.string.textSelectSender);
                    break;
                case SELECT_RECEIVER_STATE_ID:
                    // The wording depends on whether the editor requires a receiver, so the user
                    // knows whether selecting one is optional.
                    if (patternBuilder.isReceiverRequired()) {
                        view.setText(R.string.textSelectReceiver);
                    } else {
                        view.setText(R.string.textSelectReceiverifProvided);
                    }
                    break;
                case SELECT_MESSAGE_STATE_ID:
                    view.setText(R.string.textSelectMessage);
                    break;
                }

                // restore selection
                if (currentField != null) {
                    // Re-applies the stored range so returning to a page shows the earlier
                    // selection for its field.
                    editText1.setSelection(patternBuilder.getSelectionStart(currentField), patternBuilder.getSelectionEnd(currentField));
                }
            }
        }

        // Cleared only after all programmatic selections, so later spinner events count as user
        // choices.
        isTransitioning = false;
    }

    /**
     * Maps the stored PronounType back to its spinner position through the parallel value array;
     * position 0 is used when none is set.
     */
    private void updatePronounValue() {
        int selected = 0;
        if (patternBuilder.getPronounType() != null) {
            String[] receiverTypes = getResources().getStringArray(R.array.receiver_pronouns_value);
            selected = Arrays.asList(receiverTypes).indexOf(patternBuilder.getPronounType().name());
        }

        Spinner pronounsSpinner = (Spinner) rootView.findViewById(R.id.pronouns);
        pronounsSpinner.setSelection(selected);
    }

    /**
     * show / hide views by resource
     */
    private void showViews(boolean showTypeOptions, boolean showSelectOptions) {
        // Both layouts are looked up on each call, so the method can be called repeatedly as pages
        // are refreshed.
        View messageTypeLayoutView = rootView.findViewById(R.id.messageSelectOptions);
        messageTypeLayoutView.setVisibility(showSelectOptions ? View.VISIBLE : View.GONE);

        messageTypeLayoutView = rootView.findViewById(R.id.messageTypeOptions);
        messageTypeLayoutView.setVisibility(showTypeOptions ? View.VISIBLE : View.GONE);
    }

}
