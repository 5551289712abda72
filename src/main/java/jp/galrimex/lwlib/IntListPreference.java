/*
 * Converts at both ends of storage: the chosen entry's string is written as an int, and the stored
 * int is read back as a string. The list therefore keeps working on strings while the key holds an
 * int.
 */
package jp.galrimex.lwlib;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/** A list preference whose entry values are numbers, stored as ints so that getInt reads them. */
public class IntListPreference extends ListPreference
{
	public IntListPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected boolean persistString(String value)
	{
		// parseInt throws NumberFormatException for an entry value that isn't a whole number.
		return persistInt(Integer.parseInt(value));
	}

	@Override
	protected String getPersistedString(String defaultReturnValue)
	{
		// The string default becomes the int default, and null becomes 0. For example, with
		// nothing stored, default "30" reads back as "30".
		return String.valueOf(getPersistedInt(defaultReturnValue == null ? 0 : Integer.parseInt(defaultReturnValue)));
	}
}
