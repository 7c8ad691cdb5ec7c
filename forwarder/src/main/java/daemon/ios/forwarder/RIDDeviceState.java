/*
 * Whether a device has appeared on a host's list or left it.
 */
package daemon.ios.forwarder;

public enum RIDDeviceState {
	Attached, Detached
}
