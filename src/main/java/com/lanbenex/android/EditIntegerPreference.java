/*
 * Stores an edit-text preference as a long instead of a string. The dialog accepts only digits,
 * persistString parses the text and saves it with persistLong, and getPersistedString turns the
 * stored long back into text for display.
 */
package com.lanbenex.android;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lanbenex.android.facebooksms.R;

public class EditIntegerPreference extends EditTextPreference {

	public EditIntegerPreference(Context context) {
		super(context);
	}

	public EditIntegerPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public EditIntegerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onAddEditTextToDialogView(View dialogView, EditText editText) {
		// Numeric input type limits the keyboard to digits.
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		super.onAddEditTextToDialogView(dialogView, editText); 
	}
	
	@Override
	protected boolean persistString(String value) {
		boolean persistedSuccessfully = false;
		try {
			persistedSuccessfully = persistLong(Long.parseLong(value));
		} catch (NumberFormatException e) {
			Toast.makeText(getContext(), getContext().getResources().getString(R.string.pref_int_invalidnumber)+"\""+value+"\"", Toast.LENGTH_SHORT).show();
			persistedSuccessfully = isPersistent();
		}
		return persistedSuccessfully;
	}
	
	@Override
	protected String getPersistedString (String defaultReturnValue) {
		String persistedString = defaultReturnValue;
		// Long.MIN_VALUE marks "nothing stored", so in that case the caller's default is returned.
		long persistedIntValue = getPersistedLong(Long.MIN_VALUE);
		if (persistedIntValue != Long.MIN_VALUE) {
			persistedString = String.valueOf(persistedIntValue);
		}
		return persistedString;
	}
}
