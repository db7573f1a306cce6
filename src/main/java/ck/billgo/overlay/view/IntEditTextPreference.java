/*
 * Stores the preference as an int while the dialog edits a string. The EditText's input class
 * picks the mode on every read and write, so the same int is formatted and parsed the same way.
 */
package ck.billgo.overlay.view;

import android.content.Context;
import android.graphics.Color;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;

/**
 * An EditTextPreference that stores an int: numbers as typed, colours (a text input type) as
 * #AARRGGBB. Text that is neither is not stored.
 */
public class IntEditTextPreference extends EditTextPreference {

	public IntEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private boolean isColor() {
		return (getEditText().getInputType() & InputType.TYPE_MASK_CLASS) != InputType.TYPE_CLASS_NUMBER;
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		// With no stored value the default text is shown, because getPersistedInt would return 0
		// and turn an unset preference into "0".
		if (!shouldPersist() || !getSharedPreferences().contains(getKey())) {
			return defaultReturnValue;
		}
		int value = getPersistedInt(0);
		// Example: a stored -16777216 shows as #FF000000 in colour mode and as -16777216 in number
		// mode.
		return isColor() ? String.format("#%08X", value) : String.valueOf(value);
	}

	@Override
	protected boolean persistString(String value) {
		try {
			return persistInt(isColor() ? Color.parseColor(value.trim()) : Integer.parseInt(value.trim()));
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
