/*
 * Adds only the two-argument constructor, the one the preference xml inflater calls; all behaviour
 * is Preference's own.
 */
package jp.galrimex.lwlib;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/** A preference row that shows an icon beside its title, set from the xml or with setIcon. */
public class IconPreferenceScreen extends Preference
{
	public IconPreferenceScreen(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
