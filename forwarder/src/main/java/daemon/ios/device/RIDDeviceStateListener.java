/*
 * Callback the store uses to report a device as Attached or Detached.
 */
package daemon.ios.device;

import daemon.ios.forwarder.RIDDeviceState;

public interface RIDDeviceStateListener {
	void deviceStateChanged(RIDDevice device, RIDDeviceState newState);
}
