/*
 * True when os.name starts with "mac", ignoring case; an unset property gives false.
 */
package utils;

public class OSDetector {
	public static boolean isOsx() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
	}
}
