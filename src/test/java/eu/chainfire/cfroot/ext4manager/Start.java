/*
 * Prints the start screen as text. It reuses MainActivityTest.launch, so the same DEVICE folder
 * and the same wait apply, then walks the preference tree and reports any dialog still showing.
 * print recurses into groups, writes each category as "# title" and indents its entries two more
 * spaces, with their summaries four spaces deeper.
 */
package eu.chainfire.cfroot.ext4manager;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: launches MainActivity on the phone in DEVICE, waits until Startup has ended and
 * prints what the screen shows. Run by the README's start command; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		MainActivity activity = MainActivityTest.launch().get();
		System.out.println("== " + activity.getTitle() + " ==");
		print(activity.getPreferenceScreen(), "");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only a dialog that is still showing is printed, such as the kernel warning.
		if (dialog != null && dialog.isShowing()) {
			System.out.println("[dialog] " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
		}
	}

	private static void print(PreferenceGroup group, String indent) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference preference = group.getPreference(i);
			if (preference instanceof PreferenceGroup) {
				System.out.println(indent + "# " + preference.getTitle());
				print((PreferenceGroup) preference, indent + "  ");
			} else {
				System.out.println(indent + preference.getTitle() + (preference.isEnabled() ? "" : " (disabled)"));
				// Every newline in a summary is followed by the indent, so continuation lines line
				// up; valueOf prints a null summary as "null".
				System.out.println(indent + "    " + String.valueOf(preference.getSummary()).replace("\n", "\n" + indent + "    "));
			}
		}
	}
}
