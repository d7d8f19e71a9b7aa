/*
 * Builds Android preference screens in code: Category creates a titled PreferenceCategory and
 * attaches it to a screen, and Preference creates an entry inside such a category. Callers create
 * the category first and then pass the returned object to Preference for each entry.
 */
package eu.chainfire.cfroot.ext4manager;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

/**
 * Build preference screens
 */
public class Pref {
	/**
	 * Add a category to a screen
	 * 
	 * @param context Context
	 * @param root Screen to add to
	 * @param title Title
	 * @return The added category
	 */
	public static PreferenceCategory Category(Context context, PreferenceScreen root, String title) {
		PreferenceCategory category = new PreferenceCategory(context);
		category.setTitle(title);
		// The category is attached to the screen before it is returned, so entries added to it
		// later already sit in the screen's hierarchy.
		root.addPreference(category);
		return category;
	}
	
	/**
	 * Add a preference to a category
	 * 
	 * @param context Context
	 * @param category Category to add to
	 * @param title Title
	 * @param summary Summary
	 * @param enabled Whether it can be clicked
	 * @param clickListener Called on click, may be null
	 * @return The added preference
	 */
	public static Preference Preference(Context context, PreferenceCategory category, String title, String summary, boolean enabled, Preference.OnPreferenceClickListener clickListener) {
		Preference preference = new Preference(context);
		preference.setTitle(title);
		preference.setSummary(summary);
		// With enabled false the entry is shown greyed out and does not take clicks, so its
		// listener is not run.
		preference.setEnabled(enabled);
		preference.setOnPreferenceClickListener(clickListener);
		category.addPreference(preference);
		return preference;
	}
}
