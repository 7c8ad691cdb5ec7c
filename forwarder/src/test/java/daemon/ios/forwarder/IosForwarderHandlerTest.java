/*
 * Integration test of the forwarder against two Python usbmuxd stubs: one on the standard Unix
 * socket with a local device, and one on a TCP port standing for a remote agent. setUp starts both
 * stubs and the forwarder, then waits until the forwarder has taken over the standard socket and
 * lists the local device. The tests then speak to it as a usbmux client through ask and check
 * relaying, raw piping, error results and attach and detach events.
 */
package daemon.ios.forwarder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;

public class IosForwarderHandlerTest {

	private static final String UDID = "00008030-AGENT";
	private static final File REPLACEMENT = new File(IosForwarderHandler.USBMUXD_REPLACEMENT);
	/**
	 * The stub processes, destroyed after all tests.
	 */
	private static List<Process> stubs;
	private static int agentPort;
	/**
	 * The local device's DeviceID as the forwarder reports it, which is its virtual ID, not the
	 * stub's.
	 */
	private static NSObject localId;

	@BeforeClass
	public static void setUp() throws Exception {
		// junixsocket's native library and the JDK's socket classes are loaded first because they
		// read os.name once; only after that is the OS renamed to macOS.
		AFUNIXSocket.isSupported();
		SocketChannel.open().close();
		System.setProperty("os.name", "Mac OS X");
		// Deleted so that its reappearance shows the forwarder has moved the original socket
		// there.
		REPLACEMENT.delete();
		// Binding port 0 picks a free port, which is released at once for the agent stub to use.
		try (ServerSocket free = new ServerSocket(0)) {
			agentPort = free.getLocalPort();
		}
		stubs = List.of(new ProcessBuilder("python3", "../stubs/usbmuxd.py", "/var/run/usbmuxd", "00008030-LOCAL").start(),
				new ProcessBuilder("python3", "../stubs/usbmuxd.py", "" + agentPort, UDID).start());
		// Gives the stubs time to open their sockets before the forwarder starts.
		Thread.sleep(1000);
		IosForwarderHandler.getInstance().init();
		// Polls up to 50 times, 200 ms apart, which is about 10 seconds in all.
		for (int i = 0; localId == null && i < 50; i++, Thread.sleep(200)) {
			// the local device is listed once the forwarder has taken the socket over
			try (Socket client = REPLACEMENT.exists() ? client() : null) {
				localId = ((NSDictionary) ((NSArray) ask(client, "ListDevices").get("DeviceList")).objectAtIndex(0)).get("DeviceID");
			} catch (Exception e) {
				// not yet
			}
		}
	}

	@AfterClass
	public static void tearDown() {
		stubs.forEach(Process::destroy);
	}

	@Test
	public void takeoverServesLocalDevices() throws Exception {
		try (ServerSocket port = new ServerSocket(0); Socket client = client()) {
			// The port goes in network byte order, so its two bytes are swapped; for example 8080
			// (0x1F90) is sent as 0x901F, or 36895.
			int portNumber = Short.toUnsignedInt(Short.reverseBytes((short) port.getLocalPort()));
			assertEquals(new NSNumber(0), ask(client, "Connect", "DeviceID", localId, "PortNumber", portNumber).get("Number"));
			// The device side is the stub connecting to the test's own port, so the ping and pong
			// cross the forwarder in both directions.
			try (Socket device = port.accept()) {
				client.getOutputStream().write("ping".getBytes());
				assertEquals("ping", new String(device.getInputStream().readNBytes(4)));
				device.getOutputStream().write("pong".getBytes());
				assertEquals("pong", new String(client.getInputStream().readNBytes(4)));
			}
		}
		// direct talks to the moved original socket, so equal BUIDs show that ReadBUID was relayed
		// to this machine's usbmuxd.
		try (Socket client = client(); Socket direct = AFUNIXSocket.connectTo(AFUNIXSocketAddress.of(REPLACEMENT))) {
			assertEquals(ask(direct, "ReadBUID").get("BUID"), ask(client, "ReadBUID").get("BUID"));
			// 9999 is not a virtual ID the store has given, so the forwarder answers Result 2.
			assertEquals(new NSNumber(2), ask(client, "Connect", "DeviceID", 9999, "PortNumber", 256).get("Number"));
		}
	}

	@Test
	public void startAndRemoveDevice() throws Exception {
		// "no uri" is not a usable host, so start has to throw with this message.
		RuntimeException e = assertThrows(RuntimeException.class,
				() -> IosForwarderHandler.getInstance().start(UDID, "no uri", agentPort, null, false));
		assertEquals("Failed to add device=" + UDID + " to remote debug", e.getMessage());
		try (Socket listener = client()) {
			assertEquals(new NSNumber(0), ask(listener, "Listen").get("Number"));
			IosForwarderHandler.getInstance().start(UDID, "http://127.0.0.1", agentPort, "usbmuxd", false);
			// The agent's device shows up on the listening session after start.
			NSDictionary attached = nextAgentMessage(listener);
			assertEquals(UDID, ((NSDictionary) attached.get("Properties")).get("SerialNumber").toString());
			IosForwarderHandler.getInstance().removeDevice(UDID);
			NSDictionary detached = nextAgentMessage(listener);
			assertEquals("Detached", detached.get("MessageType").toString());
			// The Detached event carries the same virtual ID as the Attached one.
			assertEquals(attached.get("DeviceID"), detached.get("DeviceID"));
		}
	}

	private static Socket client() throws IOException {
		Socket socket = AFUNIXSocket.connectTo(AFUNIXSocketAddress.of(new File("/var/run/usbmuxd")));
		// A 20-second read timeout makes a missing reply fail the test instead of hanging it.
		socket.setSoTimeout(20000);
		return socket;
	}

	/**
	 * Builds a request from alternating keys and values, sends it with tag 1 and returns only the
	 * body of the single reply.
	 */
	private static NSDictionary ask(Socket socket, String type, Object... keysAndValues) throws IOException {
		NSDictionary request = new NSDictionary();
		request.put("MessageType", type);
		for (int i = 0; i < keysAndValues.length; i += 2) {
			request.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		RIDClientSession.writePlist(socket.getOutputStream(), request, 1);
		return RIDClientSession.readPlist(socket.getInputStream()).getValue();
	}

	/**
	 * Skips events for the local device, which also reach the listening session, and returns the
	 * first one for any other device.
	 */
	private static NSDictionary nextAgentMessage(Socket listener) throws IOException {
		NSDictionary message;
		do {
			message = RIDClientSession.readPlist(listener.getInputStream()).getValue();
		} while (message.get("DeviceID").equals(localId));
		return message;
	}
}
