/*
 * Runs shell commands with root rights by starting su and writing the commands to its standard
 * input. The single-command overload wraps its argument in an array and delegates. All commands
 * share one shell process, so shell state such as the working directory carries from one command
 * to the next, and all of standard output comes back as a list of lines.
 */
package eu.chainfire.cfroot.ext4manager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Run commands as root
 */
public class SuperUser {
	/**
	 * Run one command in a root shell
	 * 
	 * @param command Command
	 * @return Output lines, or null when su can't be run
	 */
	public static List<String> executeSU(String command) {
		return executeSU(new String[] { command });
	}
	
	/**
	 * Run commands one after another in the same root shell
	 * 
	 * @param commands Commands
	 * @return Output lines, or null when su can't be run
	 */
	public static List<String> executeSU(String[] commands) {
		try {
			Process process = Runtime.getRuntime().exec("su");
			
			// all commands and the exit go in before reading, then the input is closed
			Writer stdin = new OutputStreamWriter(process.getOutputStream());
			for (String command : commands) {
				stdin.write(command + "\n");
			}
			// The trailing exit ends the shell after the last command, so its output reaches end
			// of stream and the read loop below can stop.
			stdin.write("exit\n");
			stdin.close();
			
			List<String> ret = new ArrayList<String>();
			BufferedReader stdout = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = stdout.readLine()) != null) {
				ret.add(line);
			}
			stdout.close();
			// The exit code is not checked, so a command that fails still yields whatever lines it
			// printed, not null.
			process.waitFor();
			return ret;
		} catch (Exception e) {
		}
		
		// Any exception, such as su being absent or the wait being interrupted, ends here as null,
		// which callers can tell apart from an empty list of output.
		return null;
	}
}
