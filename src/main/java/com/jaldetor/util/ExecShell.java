package com.jaldetor.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Runs one of the fixed commands of SHELL_CMD and returns what it prints on standard output.
 */
public class ExecShell {
	private static String LOG_TAG = "com.jaldetor.util.ExecShell";

	public static enum SHELL_CMD {
		// su のパスを which で探す
		check_su_binary(new String[] { "/system/xbin/which", "su" });

		String[] command;

		SHELL_CMD(String[] command) {
			this.command = command;
		}
	}

	/**
	 * Returns the output lines, or null when the command printed nothing or could not be run.
	 * Standard error is not collected.
	 */
	public ArrayList<String> executeCommand(SHELL_CMD shellCmd) {
		ArrayList<String> response = new ArrayList<String>();
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(shellCmd.command);
			BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			try {
				String line;
				while ((line = in.readLine()) != null) {
					response.add(line);
				}
			} finally {
				in.close();
			}
			process.waitFor();
		} catch (IOException e) {
			Logger.d(LOG_TAG, "exec failed: " + e.getMessage());
			return null;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
		if (response.isEmpty()) {
			return null;
		}
		return response;
	}
}
