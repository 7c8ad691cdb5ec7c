/*
 * Keeps the hosts to ask for devices, keyed by assignment ID, and the devices they currently list.
 * refresh asks each host for its list over the usbmux protocol and keeps the devices its
 * assignment serves. It then swaps in a fresh map, so readers of getDevices see a whole snapshot,
 * and reports the differences to the listener; devices seen before keep their RIDDevice and
 * virtual ID.
 */
package daemon.ios.device;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;

import daemon.ios.forwarder.RIDClientSession;
import daemon.ios.forwarder.RIDDeviceState;

import java.net.Socket;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class RIDDeviceStore {

	private static final Logger _log = Logger.getLogger(RIDDeviceStore.class);

	private final RIDDeviceStateListener listener;
	private final Map<String, RIDAbstractAssignment> assignments = new ConcurrentHashMap<>();
	/**
	 * Last virtual ID handed out; it only grows, so a device that leaves and returns gets a new
	 * ID.
	 */
	private int lastVirtualId;
	// by assignment ID and DeviceID on the host
	private volatile Map<String, RIDDevice> devices = new HashMap<>();

	public RIDDeviceStore(RIDDeviceStateListener listener) {
		this.listener = listener;
	}

	public void assign(RIDAbstractAssignment assignment) {
		assignments.put(assignment.getAssignmentID(), assignment);
	}

	public void unAssign(String assignmentID) {
		assignments.remove(assignmentID);
	}

	public List<RIDAbstractAssignment> findAssignmentsForUDID(String udid) {
		// Hosts assigned without a UDID never match, because udid.equals(null) is false.
		return assignments.values().stream().filter(a -> udid.equals(a.udid)).collect(Collectors.toList());
	}

	public Collection<RIDDevice> getDevices() {
		return devices.values();
	}

	// tells the listener which devices of the assigned hosts are new and which are gone
	public void refresh() {
		Map<String, RIDDevice> old = devices;
		Map<String, RIDDevice> gone = new HashMap<>(old);
		Map<String, RIDDevice> now = new HashMap<>();
		for (RIDAbstractAssignment assignment : assignments.values()) {
			try (Socket socket = assignment.connect()) {
				NSDictionary request = new NSDictionary();
				request.put("MessageType", "ListDevices");
				RIDClientSession.writePlist(socket.getOutputStream(), request, 0);
				NSArray list = (NSArray) RIDClientSession.readPlist(socket.getInputStream()).getValue().get("DeviceList");
				for (NSObject entry : list.getArray()) {
					NSDictionary properties = (NSDictionary) ((NSDictionary) entry).get("Properties");
					int deviceId = ((NSNumber) properties.get("DeviceID")).intValue();
					// The key includes the assignment ID, so a device listed through two
					// assignments gets two entries and two virtual IDs.
					String key = assignment.getAssignmentID() + "#" + deviceId;
					if (assignment.serves(properties)) {
						now.put(key, old.containsKey(key) ? gone.remove(key)
								: new RIDDevice(++lastVirtualId, deviceId, assignment, properties));
					}
				}
			} catch (Exception e) {
				// A host that fails adds nothing to now, so its devices stay in gone and are
				// reported Detached.
				_log.debug("Could not list the devices of " + assignment.getHost() + ": " + e.getMessage());
			}
		}
		devices = now;
		// Example: old holds A#1 and A#2 and the listing gives A#2 and A#3; A#2 keeps its object,
		// A#1 is reported Detached, then A#3 Attached.
		gone.values().forEach(device -> listener.deviceStateChanged(device, RIDDeviceState.Detached));
		now.keySet().stream().filter(key -> !old.containsKey(key))
				.forEach(key -> listener.deviceStateChanged(now.get(key), RIDDeviceState.Attached));
	}
}
