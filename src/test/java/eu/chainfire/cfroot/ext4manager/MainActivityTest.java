/*
 * Drives MainActivity through Robolectric against a device folder named by the DEVICE environment
 * variable. Each test writes the mount table, df output and properties with phone, launches the
 * activity as the launcher would, then checks the preference screen, dialogs and started intents.
 * launch polls the main looper until Startup has built the screen. find walks nested preference
 * groups by title so that click and summary can reach any entry. The recovery test then reads back
 * the files the activity wrote into the same folder.
 */
package eu.chainfire.cfroot.ext4manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The jobs of the start screen, run on a stand-in phone (stubs/device) whose folder, DEVICE, each
 * test fills with its own input
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * rfs on /system, /system/sd and /cache and ext4 only on /data, so both convert options and
	 * the integrity check are enabled.
	 */
	private static final String MOUNTS_RFS_EXT4 =
			"/dev/block/stl9 on /system type rfs (rw,relatime)\n" +
			"/dev/block/stl10 on /system/sd type rfs (rw,relatime)\n" +
			"/dev/block/mmcblk0p2 on /data type ext4 (rw,noatime)\n" +
			"/dev/block/stl11 on /cache type rfs (rw,relatime)\n";
	/**
	 * df rows for the same mounts; partition summaries take the Available and Size columns, so
	 * /data gives "1.7G free, 1.9G total".
	 */
	private static final String DF =
			"Filesystem                Size      Used Available Use% Mounted on\n" +
			"/dev/block/stl9         275.1M    262.8M     12.3M  96% /system\n" +
			"/dev/block/stl10         98.4M     40.2M     58.2M  41% /system/sd\n" +
			"/dev/block/mmcblk0p2      1.9G    152.4M      1.7G   8% /data\n" +
			"/dev/block/stl11         29.5M      4.1M     25.4M  14% /cache\n";
	/**
	 * A non-blank kernel name and cf-root true, the case in which no warning dialog appears.
	 */
	private static final String PROPS = "customkernel.namedisplay=Test kernel 1.0\ncustomkernel.cf-root=true\n";

	/**
	 * A missing DEVICE variable makes new File(null) throw, so construction of every test fails.
	 */
	private final File device = new File(System.getenv("DEVICE"));

	/** Empties the device folder and writes the phone's mount table, df output and properties */
	private void phone(String mounts, String df, String props) throws IOException {
		// Guards the delete below, which removes everything under DEVICE, by requiring the path to
		// lie under a target/ folder.
		assertTrue("DEVICE must be the tests' own folder under target/", device.getAbsolutePath().contains("/target/"));
		if (device.exists()) {
			// Reverse order puts children before parents, so each directory is already empty when
			// it is deleted; device/cache/ext4/command sorts after device/cache/ext4 and is
			// therefore deleted first.
			Files.walk(device.toPath()).sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
		}
		// Recreates the root folder that the walk has just deleted.
		device.mkdirs();
		// Each call replaces all three inputs, so a test can call phone again for a second
		// scenario, as optionsFollowTheFilesystemsFound does.
		Files.writeString(new File(device, "mounts").toPath(), mounts);
		Files.writeString(new File(device, "df").toPath(), df);
		Files.writeString(new File(device, "props").toPath(), props);
	}

	/** Starts MainActivity as the launcher does and waits until Startup has shown the screen */
	static ActivityController<MainActivity> launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// setup takes the activity through create, start, resume and visible, but the preference
		// screen may not exist yet at that point, hence the wait.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		waitUntil(() -> controller.get().getPreferenceScreen() != null);
		return controller;
	}

	/**
	 * Polls the condition and runs queued main-looper tasks between checks so that work posted
	 * there gets done; the test fails after 60000 ms.
	 */
	static void waitUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			// The short sleep gives other threads time to post their results; an interrupt is
			// ignored and polling continues.
			try { Thread.sleep(10); } catch (InterruptedException e) { }
		}
	}

	/**
	 * Depth-first search in screen order that returns the first entry with a matching title, or
	 * null; callers dereference the result, so a missing title fails the test with an exception.
	 */
	static Preference find(PreferenceGroup group, String title) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference preference = group.getPreference(i);
			// String.valueOf turns a null title into "null" instead of throwing.
			if (title.equals(String.valueOf(preference.getTitle()))) return preference;
			if (preference instanceof PreferenceGroup) {
				Preference found = find((PreferenceGroup) preference, title);
				if (found != null) return found;
			}
		}
		return null;
	}

	private void click(MainActivity activity, String title) {
		find(activity.getPreferenceScreen(), title).performClick(activity.getPreferenceScreen());
		// Idling runs anything the click posted to the main looper before the test inspects
		// dialogs or intents.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String summary(MainActivity activity, String title) {
		return String.valueOf(find(activity.getPreferenceScreen(), title).getSummary());
	}

	private String read(String path) throws IOException {
		return Files.readString(new File(device, path).toPath(), StandardCharsets.UTF_8);
	}

	@Test
	public void startScreenShowsKernelAndPartitions() throws IOException {
		phone(MOUNTS_RFS_EXT4, DF, PROPS);
		ActivityController<MainActivity> controller = launch();
		MainActivity activity = controller.get();

		assertEquals("ext4 Manager", String.valueOf(activity.getTitle()));
		assertEquals("Copyright (C) 2011 - ExampleDev\nCurrent kernel: Test kernel 1.0", summary(activity, "CF-Root ext4 Manager v1.30"));
		// A partition summary is "<type>, <Available> free, <Size> total", with the type from the
		// mount table and the sizes from df: /system gives rfs, 12.3M and 275.1M.
		assertEquals("rfs, 12.3M free, 275.1M total", summary(activity, "/system"));
		assertEquals("rfs, 58.2M free, 98.4M total", summary(activity, "/system/sd"));
		assertEquals("ext4, 1.7G free, 1.9G total", summary(activity, "/data"));
		assertEquals("rfs, 25.4M free, 29.5M total", summary(activity, "/cache"));
		assertFalse(find(activity.getPreferenceScreen(), "/data").isEnabled());
		assertTrue(find(activity.getPreferenceScreen(), "Convert to ext4").isEnabled());
		assertTrue(find(activity.getPreferenceScreen(), "Convert to rfs").isEnabled());
		assertTrue(find(activity.getPreferenceScreen(), "Check filesystem integrity").isEnabled());
		assertTrue(find(activity.getPreferenceScreen(), "Donate !").isEnabled());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A null dialog also counts as no warning.
		assertFalse("no kernel warning", dialog != null && dialog.isShowing());

		assertFalse(activity.isFinishing());
		// Stopping the activity is expected to finish it rather than leave it in the back stack.
		controller.pause().stop();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void otherKernelWarnsAndBlankNameIsUnknown() throws IOException {
		// A whitespace-only kernel name counts as blank, and cf-root false is what brings up the
		// warning.
		phone(MOUNTS_RFS_EXT4, DF, "customkernel.namedisplay=  \ncustomkernel.cf-root=false\n");
		MainActivity activity = launch().get();

		assertEquals("Copyright (C) 2011 - ExampleDev\nCurrent kernel: Unknown", summary(activity, "CF-Root ext4 Manager v1.30"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("A CF-Root kernel was not detected. ext4 Manager may not function properly.", shadowOf(dialog).getMessage());
	}

	@Test
	public void optionsFollowTheFilesystemsFound() throws IOException {
		// only ext4, and /system/sd not mounted
		phone("/dev/block/stl9 on /system type ext4 (rw)\n/dev/block/mmcblk0p2 on /data type ext4 (rw)\n/dev/block/stl11 on /cache type ext4 (rw)\n",
				DF.replace("/dev/block/stl10         98.4M     40.2M     58.2M  41% /system/sd\n", ""), PROPS);
		MainActivity activity = launch().get();
		// A partition missing from both inputs still gets its entry, with the defaults unknown and
		// 0.0M, rather than being dropped.
		assertEquals("unknown, 0.0M free, 0.0M total", summary(activity, "/system/sd"));
		// Convert to ext4 needs at least one rfs partition; with none it is disabled and its
		// summary gives the reason.
		assertFalse(find(activity.getPreferenceScreen(), "Convert to ext4").isEnabled());
		assertEquals("No rfs partitions found", summary(activity, "Convert to ext4"));
		assertTrue(find(activity.getPreferenceScreen(), "Convert to rfs").isEnabled());
		assertEquals("Converts ext4 partitions to rfs", summary(activity, "Convert to rfs"));
		// The check entry is enabled by the same ext4 partitions that enable Convert to rfs.
		assertEquals("Fsck ext4 partitions", summary(activity, "Check filesystem integrity"));

		// only rfs
		phone(MOUNTS_RFS_EXT4.replace("ext4", "rfs"), DF, PROPS);
		// replace turns the /data mount into rfs as well, so every mount is rfs and both options
		// that need ext4 are disabled.
		activity = launch().get();
		assertTrue(find(activity.getPreferenceScreen(), "Convert to ext4").isEnabled());
		assertEquals("Converts rfs partitions to ext4", summary(activity, "Convert to ext4"));
		for (String title : new String[] { "Convert to rfs", "Check filesystem integrity" }) {
			assertFalse(title, find(activity.getPreferenceScreen(), title).isEnabled());
			assertEquals("No ext4 partitions found", summary(activity, title));
		}
	}

	@Test
	public void titleOpensWebsite() throws IOException {
		phone(MOUNTS_RFS_EXT4, DF, PROPS);
		MainActivity activity = launch().get();
		click(activity, "CF-Root ext4 Manager v1.30");

		// getNextStartedActivity takes the intent that the click sent, or null if it sent none.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://forum.xda-developers.com/showthread.php?t=788108", started.getDataString());
	}

	@Test
	public void donateOffersMarketBrowserAndPayPalAppWhenInstalled() throws IOException {
		phone(MOUNTS_RFS_EXT4, DF, PROPS);
		String[] urls = { "market://search?q=pub:ExampleDev", "http://www.exampledev.example/dx.php" };
		// Each of the two default choices runs on a fresh launch, because choosing an item
		// finishes the activity.
		for (int which = 0; which < 2; which++) {
			MainActivity activity = launch().get();
			click(activity, "Donate !");
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// With the payment app absent, only two items are offered.
			assertEquals(2, shadowOf(dialog).getItems().length);
			shadowOf(dialog).clickOnItem(which);
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, started.getAction());
			assertEquals(urls[which], started.getDataString());
			assertTrue(activity.isFinishing());
		}

		MainActivity activity = launch().get();
		ComponentName paypal = new ComponentName("com.paypal.android.p2pmobile", "com.paypal.android.p2pmobile.Launcher");
		// The component and a MAIN/LAUNCHER filter for it are both registered with the package
		// manager before the click, so the third item appears.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(paypal);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(paypal, filter);
		click(activity, "Donate !");
		AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new CharSequence[] { "View my apps in Market", "Open PayPal in browser", "Open PayPal app" }, shadowOf(choices).getItems());
		// The third item first shows the donation address in a dialog, and nothing is started
		// until its positive button is pressed.
		shadowOf(choices).clickOnItem(2);
		AlertDialog address = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(String.valueOf(shadowOf(address).getMessage()).endsWith("\n\ndonate@exampledev.example"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		address.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the button before the started component is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(paypal, shadowOf(activity).getNextStartedActivity().getComponent());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void recoveryOptionsStageThePackageAndReboot() throws IOException {
		// Pairs of entry title and the word expected in cache/ext4/command.
		String[][] options = { { "Convert to ext4", "ext4" }, { "Convert to rfs", "rfs" }, { "Check filesystem integrity", "fsck" } };
		for (String[] option : options) {
			// The folder is reset on every round so that files left by the previous option cannot
			// satisfy the checks.
			phone(MOUNTS_RFS_EXT4, DF, PROPS);
			MainActivity activity = launch().get();
			click(activity, option[0]);
			// Cancelling with the negative button must stage nothing and leave the activity open.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(option[0] + " cancelled", new File(device, "cache/ext4").exists() || activity.isFinishing());

			click(activity, option[0]);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Finishing comes only after the staging work is done, so the test polls for it.
			waitUntil(activity::isFinishing);
			// The command file holds the option word and a newline; Convert to rfs writes "rfs\n".
			assertEquals(option[1] + "\n", read("cache/ext4/command"));
			// The zip copied to sdcard must match the bundled asset byte for byte.
			assertArrayEquals(Files.readAllBytes(new File("src/main/assets/ext4_tools.zip").toPath()),
					Files.readAllBytes(new File(device, "sdcard/tmp_ext4_tools.zip").toPath()));
			// The extended command points recovery at that copied zip.
			assertEquals("install_zip(\"/sdcard/tmp_ext4_tools.zip\");\n", read("cache/recovery/extendedcommand"));
			// The rebooted file shows that a reboot into recovery was requested.
			assertEquals("recovery\n", read("rebooted"));
			// The working copy in the app's files folder is gone once staging is done.
			assertFalse(new File(activity.getFilesDir(), "ext4_tools.zip").exists());
		}
	}
}
