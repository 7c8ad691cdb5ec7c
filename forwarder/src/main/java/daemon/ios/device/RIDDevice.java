/*
 * Immutable record of one listed device: the forwarder's virtual ID, the host's own device ID, the
 * assignment it came through and its properties.
 */
package daemon.ios.device;

import com.dd.plist.NSDictionary;

public class RIDDevice {

	/**
	 * Numbered by the store and shown to clients in place of the host's DeviceID, which Connect
	 * swaps back.
	 */
	private final int virtualId;
	private final int deviceId;
	private final RIDAbstractAssignment assignment;
	private final NSDictionary properties;

	RIDDevice(int virtualId, int deviceId, RIDAbstractAssignment assignment, NSDictionary properties) {
		this.virtualId = virtualId;
		this.deviceId = deviceId;
		this.assignment = assignment;
		this.properties = properties;
	}

	public int getVirtualId() {
		return virtualId;
	}

	public int getDeviceId() {
		return deviceId;
	}

	public RIDAbstractAssignment getAssignment() {
		return assignment;
	}

	public NSDictionary getProperties() {
		return properties;
	}
}
