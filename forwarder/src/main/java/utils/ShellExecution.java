/*
 * Runs a command through bash and returns its combined output.
 */
package utils;

import java.io.IOException;

public class ShellExecution {
	public static String runMacCommand(String command) throws IOException, InterruptedException {
		Process process = new ProcessBuilder("/bin/bash", "-c", command).redirectErrorStream(true).start();
		// stderr is merged in, and the output is read to the end before waiting, so a full pipe
		// cannot stall the process.
		String output = new String(process.getInputStream().readAllBytes());
		process.waitFor();
		return output;
	}
}
