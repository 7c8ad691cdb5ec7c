/*
 * Contract for starting forwarding to a device's remote address and stopping it.
 */
package daemon;

public interface ForwarderHandler {
	void start(String udid, String remoteAddress, int remotePort, String remotePath, boolean isSecured);

	void stop();
}
