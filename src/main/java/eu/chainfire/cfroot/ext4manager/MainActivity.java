/*
 * Shows the filesystem type and the free and total space of /system, /system/sd, /data and /cache
 * as a preference screen, and lets the user reboot into recovery to convert partitions between rfs
 * and ext4 or to check them. On creation, a Startup task runs behind a progress dialog. On a
 * worker thread it queries kernel properties and mount and df output through su, and stores the
 * results in the activity's fields. When it finishes, createPreferenceHierarchy turns those fields
 * into the screen, so the screen must only be built after the fields are filled. Confirming an
 * option starts an Ext4Async task, which writes the command, stages a zip from the assets and
 * reboots into recovery.
 */
package eu.chainfire.cfroot.ext4manager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import java.util.List;

/**
 * Main activity that shows partition filesystems and offers ext4/rfs conversion
 */
public class MainActivity extends PreferenceActivity {
	private final static String APP_TITLE = "CF-Root ext4 Manager v1.30";
	private final static String APP_COPYRIGHT = "Copyright (C) 2011 - ExampleDev";
	private final static String APP_WEBSITE_URL = "http://forum.xda-developers.com/showthread.php?t=788108";
	
	/**
	 * Created with the activity on the main thread, so runnables that the background tasks post to
	 * it run where the progress dialogs may be touched.
	 */
	private Handler handler = new Handler();
	/**
	 * Gives the inner tasks and listeners a Context for their dialogs; it is set in onCreate
	 * before Startup runs.
	 */
	private Context _this = null;
	
	/**
	 * Filled by Startup as "Current kernel: " followed by the customkernel.namedisplay value, or
	 * by "Unknown" when that property is missing.
	 */
	private String kerneltext = null;
	
	private PreferenceCategory catMounts = null;
	private PreferenceCategory catOptions = null;
	
	/**
	 * These defaults stand until Startup sets each value; when a query gives no output, the
	 * getters return "unknown" for a type or "0.0M" for a size instead.
	 */
	private String _system_type = "";
	private String _system_free = "0.0M";
	private String _system_total = "0.0M";
	private String _data_type = "";
	private String _data_free = "0.0M";
	private String _data_total = "0.0M";
	private String _system_sd_type = "";
	private String _system_sd_free = "0.0M";
	private String _system_sd_total = "0.0M";
	private String _cache_type = "";
	private String _cache_free = "0.0M";
	private String _cache_total = "0.0M";

	/**
	 * True when at least one of the four partitions reports rfs (ext4 for _have_ext4); each is
	 * passed to Pref.Preference for its options, alongside a summary that says whether such a
	 * partition was found.
	 */
	private boolean _have_rfs = false;
	private boolean _have_ext4 = false;

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle("ext4 Manager");

		_this = this;
		// Startup fills the partition fields and only then builds the screen, so no preference
		// screen is set until it finishes.
		new Startup().go(handler);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The activity ends every time it stops, so a later launch starts a fresh scan; both
		// tasks' onPostExecute return early once isFinishing is true.
		finish();
	}
	
	/** Loads kernel and partition information in the background */
    private class Startup extends AsyncTask<Integer, Integer, Integer> {
    	/**
    	 * Shown from onPreExecute until onPostExecute and not cancelable, so the user waits for
    	 * the whole scan.
    	 */
    	private ProgressDialog dialog = null;
    	private Handler handler = null;
    	/**
    	 * Set to true only when customkernel.cf-root is exactly "true"; otherwise a warning dialog
    	 * appears over the finished screen.
    	 */
    	private boolean cfroot = false;
    	
    	/**
    	 * Start task
    	 * 
    	 * @param handler Handler for GUI communication
    	 */
    	public void go(Handler handler) {
    		this.handler = handler;
    		execute();
    	}
    	
    	protected void updateMessage(String message) {
	    	// doInBackground runs on a worker thread, so the text goes into a runnable posted to
	    	// the main-thread handler, which then sets it on the dialog.
	    	class UpdateRunnable implements Runnable {
	    		public String message = "";
				public void run() {
					if (dialog != null) dialog.setMessage(message);
				}
	    	};
	    	UpdateRunnable r = new UpdateRunnable();
	    	r.message = message;
	    	handler.post(r);
    	}
    	
		/** {@inheritDoc} */
        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(_this);
            dialog.setTitle("ext4 Manager");
            dialog.setMessage("Loading ...");
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();
        }
        
        /**
         * Takes the first mount line containing the path and cuts its fifth space-separated field;
         * for example, "dev on /system type ext4 (rw)" gives "ext4". The grep also matches longer
         * paths such as /system/sd, and only the first line is used.
         */
        private String getFSType(String mountpoint) {
			String result = "unknown";
			List<String> ret = SuperUser.executeSU("busybox mount | grep " + mountpoint + " | cut -d \" \" -f 5");
			if ((ret != null) && (ret.size() > 0)) {
				result = ret.get(0).trim();
			}
			return result;
        }
        
        /**
         * Keeps df -h lines that contain the path but not the path followed by "/", keeps the text
         * from the first space-digit, squeezes runs of spaces and cuts field 4. Example: " 250.0M
         * 200.0M  50.0M  80% /system" becomes " 250.0M 200.0M 50.0M 80% /system"; the leading
         * space leaves field 1 empty, so field 4 is "50.0M", the available column.
         */
        private String getFreeSpace(String mountpoint) {
        	String result = "0.0M";
			List<String> ret = SuperUser.executeSU("busybox df -h 2>/dev/null | grep \"" + 
																				mountpoint + "\" | grep -v \"" +
																				mountpoint + "/\" | grep -o -E \" [0-9](.*)\" | sed 's/  */ /g' | cut -d \" \" -f 4");
			if ((ret != null) && (ret.size() > 0)) {
				result = ret.get(0).trim();
			}
			return result;
        }
        
        /**
         * Same pipeline as getFreeSpace but cuts field 2, so the earlier example gives "250.0M",
         * the size column.
         */
        private String getTotalSpace(String mountpoint) {
        	String result = "0.0M";
			List<String> ret = SuperUser.executeSU("busybox df -h 2>/dev/null | grep \"" + 
																				mountpoint + "\" | grep -v \"" + 
																				mountpoint + "/\" | grep -o -E \" [0-9](.*)\" | sed 's/  */ /g' | cut -d \" \" -f 2");
			if ((ret != null) && (ret.size() > 0)) {
				result = ret.get(0).trim();
			}
			return result;
        }
        
		/** {@inheritDoc} */
        @Override
        protected Integer doInBackground(Integer... dummy) {
        	// Each step posts its own progress text before its blocking su call, so the dialog
        	// names the query in progress.
        	updateMessage("Loading ...\nKernel information");
    		kerneltext = "Current kernel: ";
    		// A missing or blank property gives null from getProp, which is shown as "Unknown".
    		String disp = getProp("customkernel.namedisplay");
    		if (disp == null) kerneltext += "Unknown";
    		else kerneltext += disp;
    		
    		String cfrootCheck = getProp("customkernel.cf-root");
    		if (cfrootCheck != null) cfroot = cfrootCheck.equals("true");
			
    		updateMessage("Loading ...\n/system: filesystem");
			_system_type = getFSType("/system");

    		updateMessage("Loading ...\n/system: free space");
			_system_free = getFreeSpace("/system");
    		
			updateMessage("Loading ...\n/system: total space");
			_system_total = getTotalSpace("/system");
			
    		updateMessage("Loading ...\n/system/sd: filesystem");
			_system_sd_type = getFSType("/system/sd");

    		updateMessage("Loading ...\n/system/sd: free space");
			_system_sd_free = getFreeSpace("/system/sd");
    		
			updateMessage("Loading ...\n/system/sd: total space");
			_system_sd_total = getTotalSpace("/system/sd");
			
    		updateMessage("Loading ...\n/data: filesystem");
			_data_type = getFSType("/data");

    		updateMessage("Loading ...\n/data: free space");
			_data_free = getFreeSpace("/data");
    		
			updateMessage("Loading ...\n/data: total space");
			_data_total = getTotalSpace("/data");
			
    		updateMessage("Loading ...\n/cache: filesystem");
			_cache_type = getFSType("/cache");

    		updateMessage("Loading ...\n/cache: free space");
			_cache_free = getFreeSpace("/cache");
    		
			updateMessage("Loading ...\n/cache: total space");
			_cache_total = getTotalSpace("/cache");

			// Computed only after all four types are known; the comparison is exact, so "unknown"
			// counts as neither rfs nor ext4.
			_have_rfs = _system_type.equals("rfs") || _data_type.equals("rfs") || _system_sd_type.equals("rfs") || _cache_type.equals("rfs");
			_have_ext4 = _system_type.equals("ext4") || _data_type.equals("ext4") || _system_sd_type.equals("ext4") || _cache_type.equals("ext4");
			
			updateMessage("Loading ...\nUser interface");
			
			return 0;
        }
        
        /** Post execution */
        @Override
        protected void onPostExecute(Integer result) {
    		// Runs on the UI thread after every field is filled, so the preference screen reads
    		// complete values. Once onStop has finished the activity, its windows may be gone.
    		if (isFinishing()) return;
    		dialog.dismiss();
    		
    		setPreferenceScreen(createPreferenceHierarchy());

    		// The warning is shown on top of the built screen, and a failure to show it is
    		// ignored, so the screen stays usable.
    		if (!cfroot) {
    			AlertDialog.Builder builder = new AlertDialog.Builder(_this);
    			builder.setTitle("ext4 Manager")
    				   .setMessage("A CF-Root kernel was not detected. ext4 Manager may not function properly.")
    				   .setNeutralButton("OK", null);
    			try { builder.show(); } catch (Exception e) { }
    		}
        }
    }
    
    /**
     * Shared entry point for the three confirmation dialogs, which pass "ext4", "rfs" or "fsck".
     */
    private void ext4tools(String command) {
    	new Ext4Async().go(handler, command);
    }
    
	/** Prepares the ext4 tools and reboots into recovery to run the command */
    private class Ext4Async extends AsyncTask<Integer, Integer, Integer> {
    	private ProgressDialog dialog = null;
    	private Handler handler = null;
    	/**
    	 * Echoed into /cache/ext4/command before the reboot, unquoted inside the shell line.
    	 */
    	private String command;
    	
    	/**
    	 * Start task
    	 * 
    	 * @param handler Handler for GUI communication
    	 */
    	public void go(Handler handler, String command) {
    		this.handler = handler;
    		this.command = command;
    		execute();
    	}
    	
    	protected void updateMessage(String message) {
	    	// Uses the same posting scheme as Startup.updateMessage, since this doInBackground
	    	// also runs off the main thread.
	    	class UpdateRunnable implements Runnable {
	    		public String message = "";
				public void run() {
					if (dialog != null) dialog.setMessage(message);
				}
	    	};
	    	UpdateRunnable r = new UpdateRunnable();
	    	r.message = message;
	    	handler.post(r);
    	}
    	
		/** {@inheritDoc} */
        @Override
        protected void onPreExecute() {
            // Not cancelable, so the user cannot back out while files are being staged.
            dialog = new ProgressDialog(_this);
            dialog.setTitle("ext4 tools");
            dialog.setMessage("Initializing ...");
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();
        }
        
		/** {@inheritDoc} */
        @Override
        protected Integer doInBackground(Integer... dummy) {
        	// The command file is written first, so it is already on /cache before recovery runs
        	// the zip.
        	updateMessage("Preparing filesystem ...");
        	SuperUser.executeSU(new String[] {
        		"busybox mkdir -p /cache/ext4",
        		"echo " + this.command + " > /cache/ext4/command"
        	});
        	
						updateMessage("Preparing ext4 tools ...");
						// Copies the asset into the app's files directory and returns that path,
						// or an empty string if any step fails; the copy is then placed at a fixed
						// /sdcard name and the private file removed.
						String ext4tools = Asset.extractAssetToFile(_this, "ext4_tools.zip");
						SuperUser.executeSU(new String[] {
								"cp \"" + ext4tools + "\" /sdcard/tmp_ext4_tools.zip",
								"rm \"" + ext4tools + "\"",
						});
        	
        	updateMessage("Booting recovery ...");
        	// The zip path written to extendedcommand must match the /sdcard name used above, and
        	// reboot recovery comes last so that both files exist first.
        	SuperUser.executeSU(new String[] {
        		"echo 'install_zip(\"/sdcard/tmp_ext4_tools.zip\");' > /cache/recovery/extendedcommand",
        		"reboot recovery"
        	});
			
			return 0;
        }
        
        /** Post execution */
        @Override
        protected void onPostExecute(Integer result) {
    		// Reached only if the reboot does not end the process first; in that case the dialog
    		// is closed and the activity finishes.
    		if (isFinishing()) return;
    		dialog.dismiss();
    		
    		MainActivity.this.finish();
        }
    }
    
    /**
     * Must run on the main thread after Startup has filled the partition fields; it runs getprop
     * through su again for the kernel line.
     */
    private PreferenceScreen createPreferenceHierarchy() {
    	PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
    	
    	String kerneltext = "Current kernel: ";
		String disp = getProp("customkernel.namedisplay");
		if (disp == null) kerneltext += "Unknown";
		else kerneltext += disp;
        
    	Preference copyright = new Preference(this);
    	copyright.setTitle(APP_TITLE);
		copyright.setSummary(APP_COPYRIGHT + "\n" + kerneltext);
		copyright.setKey("copyright");
		copyright.setEnabled(true);
		copyright.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(Intent.ACTION_VIEW);
    		    i.setData(Uri.parse(APP_WEBSITE_URL));
    		    startActivity(i);
    		    // Returning false leaves the preference's default click handling in place after
    		    // the viewer starts.
    		    return false;
			}
		});
		root.addPreference(copyright);    	
		
		catMounts = Pref.Category(this, root, "Internal flash partitions");
		// Each summary reads type, free and total, e.g. "ext4, 50.0M free, 250.0M total"; these
		// informational entries pass false and no listener.
		Pref.Preference(this, catMounts, "/system", _system_type + ", " + _system_free + " free, " + _system_total + " total", false, null);
		Pref.Preference(this, catMounts, "/system/sd", _system_sd_type + ", " + _system_sd_free + " free, " + _system_sd_total + " total", false, null);
		Pref.Preference(this, catMounts, "/data", _data_type + ", " + _data_free + " free, " + _data_total + " total", false, null);
		Pref.Preference(this, catMounts, "/cache", _cache_type + ", " + _cache_free + " free, " + _cache_total + " total", false, null);

		catOptions = Pref.Category(this, root, "Options");
		// The boolean after the summary is _have_rfs, the same flag that chooses between the
		// summary's two wordings.
		Pref.Preference(this, catOptions, "Convert to ext4", _have_rfs?"Converts rfs partitions to ext4":"No rfs partitions found", _have_rfs, new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
    			AlertDialog.Builder builder = new AlertDialog.Builder(_this);
    			builder.setTitle("Convert to ext4")
    				   .setMessage("Reboot into CWM and convert to ext4 ?")
    				   .setPositiveButton("OK",
    			           new DialogInterface.OnClickListener() {
    			               public void onClick(DialogInterface dialog, int id) {
    			            	   // Only the OK button starts the task; Cancel just closes the
    			            	   // dialog.
    			            	   ext4tools("ext4");
    			               }
    			           })
    			        .setNegativeButton("Cancel", null);
    			// Any exception from showing the dialog is swallowed, so the click handler always
    			// returns false.
    			try { builder.show(); } catch (Exception e) { }
				return false;
			}
		});
		Pref.Preference(this, catOptions, "Convert to rfs", _have_ext4?"Converts ext4 partitions to rfs":"No ext4 partitions found", _have_ext4, new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
    			AlertDialog.Builder builder = new AlertDialog.Builder(_this);
    			builder.setTitle("Convert to rfs")
    				   .setMessage("Reboot into CWM and convert to rfs ?")
    				   .setPositiveButton("OK",
    			           new DialogInterface.OnClickListener() {
    			               public void onClick(DialogInterface dialog, int id) {
    			            	   ext4tools("rfs");
    			               }
    			           })
    			        .setNegativeButton("Cancel", null);
    			try { builder.show(); } catch (Exception e) { }
				return false;
			}
		});
		// Gated on _have_ext4 like the rfs conversion, since the check is offered for ext4
		// partitions.
		Pref.Preference(this, catOptions, "Check filesystem integrity", _have_ext4?"Fsck ext4 partitions":"No ext4 partitions found", _have_ext4, new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
    			AlertDialog.Builder builder = new AlertDialog.Builder(_this);
    			builder.setTitle("Check filesystem integrity")
    				   .setMessage("Reboot into CWM and check filesystem integrity ?")
    				   .setPositiveButton("OK",
    			           new DialogInterface.OnClickListener() {
    			               public void onClick(DialogInterface dialog, int id) {
    			            	   ext4tools("fsck");
    			               }
    			           })
    			        .setNegativeButton("Cancel", null);
    			try { builder.show(); } catch (Exception e) { }
				return false;
			}
		});
    	
    	PreferenceCategory catDonate = Pref.Category(this, root, "Donate");
    	Pref.Preference(this, catDonate, "Donate !", "Support my efforts\nPayPal: donate@exampledev.example", true, new Preference.OnPreferenceClickListener() {
    		@Override
			public boolean onPreferenceClick(Preference preference) {
    			Intent paypalIntent = null;
    			// Looks for a launcher activity in the named package and keeps the first result
    			// that has activityInfo.
    			PackageManager mPM = MainActivity.this.getPackageManager();
        		Intent i = new Intent(Intent.ACTION_MAIN);
        		i.addCategory(Intent.CATEGORY_LAUNCHER);
        		i.setPackage("com.paypal.android.p2pmobile");
        		List<ResolveInfo> resolves = mPM.queryIntentActivities(i, 0);
        		if (resolves != null) for (ResolveInfo res : resolves) {
        			if (res.activityInfo != null) {
        				// Clones this activity's own intent and points it at the found component,
        				// so the launch keeps the intent's other contents.
        				paypalIntent = (Intent) getIntent().clone();
        				paypalIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
        				break;
        			}
        		}
        		
        		final Intent paypalLaunchIntent = paypalIntent;
        		
    			// The third item exists only when a launch intent was found, so which == 2 can
    			// only occur with paypalLaunchIntent non-null.
    			String[] options;
    			if (paypalIntent != null) {
    				options = new String[] { "View my apps in Market", "Open PayPal in browser", "Open PayPal app" };
    			} else {
    				options = new String[] { "View my apps in Market", "Open PayPal in browser" };
    			}

    			AlertDialog.Builder builder = new AlertDialog.Builder(_this);
    			builder.setTitle("Donate to ExampleDev")
    				   .setItems(options, new DialogInterface.OnClickListener() {
    			           public void onClick(DialogInterface dialog, int which) {
    			        	   if (which == 0) {
    			        		   Intent i = new Intent(Intent.ACTION_VIEW);
    			        		   i.setData(Uri.parse("market://search?q=pub:ExampleDev"));
    			        		   startActivity(i);
    			        		   // Every choice that hands off to another app also finishes this
    			        		   // activity.
    			        		   finish();
    			        		} else if (which == 1) {
       			        		   Intent i = new Intent(Intent.ACTION_VIEW);
    			        		   i.setData(Uri.parse("http://www.exampledev.example/dx.php"));
    			        		   startActivity(i);
       			        		   finish();
    			        		} else if (which == 2) {
    			        			// A second dialog shows the address to enter by hand before
    			        			// the app is opened; only its OK button launches it.
    			        			AlertDialog.Builder builder = new AlertDialog.Builder(_this);
    			        			builder.setTitle("Donate to ExampleDev")
    			        				   .setMessage("The PayPal app will be opened, but it will not have my email address listed, you need to enter it manually. The address is:\n\ndonate@exampledev.example")
    			    				       .setPositiveButton("OK",
    			    					           new DialogInterface.OnClickListener() {
    			    					               public void onClick(DialogInterface dialog, int id) {
    			    					        		   startActivity(paypalLaunchIntent);
    			    					        		   finish();
    			    					               }
    			    					           })
    			    					       .setNegativeButton("Cancel", null);
    			        			try { builder.show(); } catch (Exception e) { }
    			        		}
    			           }
    			       })
    			       .setNeutralButton("Cancel", null);
    			try { builder.show(); } catch (Exception e) { }
    			return false;
    		}
    	});
    	
    	return root;
    }
    
    /**
     * Runs getprop through su and returns the first output line trimmed, or null when there is no
     * output or it is blank.
     */
    private String getProp(String prop) {
    	String result = null;
    	List<String> ret = SuperUser.executeSU("getprop " + prop);
		if ((ret != null) && (ret.size() > 0)) {
			result = ret.get(0).trim();
			// A blank line counts as unset; for example, an undefined property that prints an
			// empty line yields null, so callers fall back to "Unknown" or leave cfroot false.
			if (result.equals("")) result = null;
		}
    	return result;
    }
}
