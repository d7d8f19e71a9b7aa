package eu.chainfire.cfroot.ext4manager;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Get assets
 */
public class Asset {
	/**
	 * Extract a file from assets to the files directory
	 * 
	 * @param context Context
	 * @param assetName Asset name
	 */
	public static String extractAssetToFile(Context context, String assetName) {
		int i;
		String fileName = assetName;
		String output;
		File of;
		
		try {
			// strip off any path
			while ((i = fileName.indexOf("/")) > -1) {
				fileName = fileName.substring(i + 1);
			}
			output = context.getFilesDir() + File.separator + fileName;
			
			// delete file if it already exists
			of = new File(output);
			if (of.exists()) {
				of.delete();
			}
			// If the delete did not take, the existing file is returned as is, without extracting
			// again.
			of = new File(output);
			if (of.exists()) {
				return output;
			}
			
			InputStream is = context.getAssets().open(assetName);
			FileOutputStream fos = new FileOutputStream(output);
			try {
				byte[] buf = new byte[4096];
				int read;
				while ((read = is.read(buf, 0, 4096)) > -1) {
					fos.write(buf, 0, read);
				}
			} finally {
				fos.close();
				is.close();
			}
			
			return output;
		} catch (Exception e) {
		}
		
		// Any failure ends here, so callers get an empty string instead of a path.
		return "";
	}
	
}
