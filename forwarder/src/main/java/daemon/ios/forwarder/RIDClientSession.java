/*
 * Serves one usbmux client as a task on the executor. Requests are read one framed plist at a time
 * and answered until a Connect succeeds. From then on, raw bytes are piped between the client and
 * a socket to the device's host, one thread per direction. Clients see devices by their virtual
 * IDs from the store. Any message other than Listen, ListDevices or Connect goes to the host of
 * the device named by PairRecordID, or else to this machine's usbmuxd.
 */
package daemon.ios.forwarder;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.PropertyListParser;

import daemon.ios.device.RIDAbstractAssignment;
import daemon.ios.device.RIDAssignmentByHost;
import daemon.ios.device.RIDDevice;
import daemon.ios.device.RIDDeviceStore;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.log4j.Logger;

public class RIDClientSession {

	private static final Logger _log = Logger.getLogger(RIDClientSession.class);

	private final Socket client;
	private final OutputStream clientWriter;
	private final ExecutorService executor;
	private final RIDDeviceStore deviceStore;
	/**
	 * Volatile because getType and close are also called from threads other than the one running
	 * serve.
	 */
	private volatile RIDSessionType type = RIDSessionType.Control;
	/**
	 * Set only by a successful Connect; close reads it from whichever copying thread ends first.
	 */
	private volatile Socket deviceSocket;

	private RIDClientSession(Socket client, ExecutorService executor, RIDDeviceStore deviceStore) throws IOException {
		this.client = client;
		this.clientWriter = client.getOutputStream();
		this.executor = executor;
		this.deviceStore = deviceStore;
	}

	public static void handleNewClient(Socket clientSocket, ExecutorService executor, RIDDeviceStore deviceStore) throws IOException {
		// The constructor runs on the caller's thread, so a failure to get the client's output
		// stream is thrown here rather than inside the task.
		executor.execute(new RIDClientSession(clientSocket, executor, deviceStore)::serve);
	}

	/**
	 * A usbmux message: four little-endian ints (length, version 1, type 8 for a plist, tag), the plist.
	 */
	public static void writePlist(OutputStream out, NSDictionary plist, int tag) throws IOException {
		byte[] body = plist.toXMLPropertyList().getBytes(StandardCharsets.UTF_8);
		// Example: a 300-byte body gives a 316-byte message whose first int is 316.
		ByteBuffer message = ByteBuffer.allocate(16 + body.length).order(ByteOrder.LITTLE_ENDIAN);
		message.putInt(16 + body.length).putInt(1).putInt(8).putInt(tag).put(body);
		// Holding the stream's lock keeps each message whole when several threads write to one
		// stream through this method.
		synchronized (out) {
			out.write(message.array());
			out.flush();
		}
	}

	public static Map.Entry<Integer, NSDictionary> readPlist(InputStream in) throws IOException {
		ByteBuffer header = ByteBuffer.wrap(in.readNBytes(16)).order(ByteOrder.LITTLE_ENDIAN);
		// readNBytes returns fewer than 16 bytes only at end of stream, so a short header means
		// the peer has closed.
		if (header.limit() < 16) {
			throw new EOFException();
		}
		// The length field counts the header too, so the body is that length minus 16 bytes.
		byte[] body = in.readNBytes(header.getInt(0) - 16);
		try {
			// Returns the tag, the fourth int, with the body; a body that fails to parse or is not
			// a dictionary becomes an IOException.
			return Map.entry(header.getInt(12), (NSDictionary) PropertyListParser.parse(body));
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	public OutputStream getClientWriter() {
		return clientWriter;
	}

	public RIDSessionType getType() {
		return type;
	}

	public void close() {
		// Both copying directions call this when they end, so it can run twice; closing a socket
		// that is already closed has no effect.
		type = RIDSessionType.Closed;
		try {
			client.close();
			if (deviceSocket != null) {
				deviceSocket.close();
			}
		} catch (IOException e) {
			_log.debug(e);
		}
	}

	private void serve() {
		try {
			InputStream in = client.getInputStream();
			// Listen sessions stay in this loop too, so a listening client can still send more
			// requests.
			while (type != RIDSessionType.Connected) {
				Map.Entry<Integer, NSDictionary> request = readPlist(in);
				handle(request.getValue(), request.getKey());
			}
			// Client-to-device direction; the other direction runs on the task started by Connect,
			// and any error, including the client closing, falls through to close.
			in.transferTo(deviceSocket.getOutputStream());
		} catch (Exception e) {
			_log.debug(e);
		}
		close();
	}

	private void handle(NSDictionary request, int tag) throws IOException {
		IosForwarderHandler handler = IosForwarderHandler.getInstance();
		switch (String.valueOf(request.get("MessageType"))) {
			case "Listen":
				// The Result goes out before the current device list, and the listener is
				// registered only afterwards, under the client's tag.
				writeResult(tag, 0);
				type = RIDSessionType.Listen;
				for (NSDictionary device : attachedDevices(handler)) {
					writePlist(clientWriter, device, tag);
				}
				handler.addDeviceListener(this, tag);
				break;
			case "ListDevices":
				NSDictionary list = new NSDictionary();
				list.put("DeviceList", attachedDevices(handler));
				writePlist(clientWriter, list, tag);
				break;
			case "Connect":
				// The client's DeviceID is a virtual ID; an unknown ID gets Result 2 without any
				// host being contacted.
				RIDDevice device = deviceStore.getDevices().stream()
						.filter(d -> request.get("DeviceID").equals(new NSNumber(d.getVirtualId()))).findFirst().orElse(null);
				if (device == null) {
					writeResult(tag, 2);
					break;
				}
				// The host knows only its own device ID, so the virtual one is swapped back before
				// the request is relayed.
				request.put("DeviceID", device.getDeviceId());
				Socket socket = device.getAssignment().connect();
				NSDictionary result = exchange(socket, request, tag);
				// exchange has already relayed the host's answer, so on failure only the socket is
				// dropped and the session goes on reading requests.
				if (!result.get("Number").equals(new NSNumber(0))) {
					socket.close();
					break;
				}
				// deviceSocket is set before the type changes, so once serve sees Connected it has
				// a socket to pipe to.
				deviceSocket = socket;
				type = RIDSessionType.Connected;
				handler.registerDeviceSession(this, device);
				// Device-to-client copy; it writes to clientWriter directly, without the lock
				// taken in writePlist.
				executor.execute(() -> {
					try {
						socket.getInputStream().transferTo(clientWriter);
					} catch (IOException e) {
						_log.debug(e);
					}
					close();
				});
				break;
			default:
				// A request without a PairRecordID, such as ReadBUID, matches no device and goes
				// to this machine's usbmuxd.
				RIDAbstractAssignment host = deviceStore.getDevices().stream()
						.filter(d -> d.getProperties().get("SerialNumber").equals(request.get("PairRecordID")))
						.map(RIDDevice::getAssignment).findFirst()
						.orElse(new RIDAssignmentByHost(IosForwarderHandler.LOCAL_URI));
				// Each relayed request uses a new host connection, which is closed after one
				// answer.
				try (Socket hostSocket = host.connect()) {
					exchange(hostSocket, request, tag);
				}
		}
	}

	private NSDictionary[] attachedDevices(IosForwarderHandler handler) {
		return deviceStore.getDevices().stream()
				.map(device -> handler.devicePlist(device, RIDDeviceState.Attached)).toArray(NSDictionary[]::new);
	}

	/**
	 * Sends one request, reads exactly one answer and relays it to the client under the client's
	 * tag, whatever tag the host used.
	 */
	private NSDictionary exchange(Socket hostSocket, NSDictionary request, int tag) throws IOException {
		writePlist(hostSocket.getOutputStream(), request, tag);
		NSDictionary answer = readPlist(hostSocket.getInputStream()).getValue();
		writePlist(clientWriter, answer, tag);
		return answer;
	}

	/**
	 * Number 0 means success; Connect replies 2 for an unknown device.
	 */
	private void writeResult(int tag, int number) throws IOException {
		NSDictionary result = new NSDictionary();
		result.put("MessageType", "Result");
		result.put("Number", number);
		writePlist(clientWriter, result, tag);
	}
}
