/*
 * On macOS, moves the system usbmuxd Unix socket aside and binds a server socket at the original
 * path, so local clients that expect usbmuxd connect here instead. A singleton holds a device
 * store with a local assignment plus per-UDID assignments to remote hosts added through start. A
 * scheduled task retries the bind every two seconds and then starts an accepting thread that hands
 * each client to RIDClientSession. The static BOUND flag links the binder task and the accepting
 * thread. Device state changes go out as plists to listen channels, and a detach closes that
 * device's sessions.
 */
package daemon.ios.forwarder;

import com.dd.plist.NSDictionary;

import daemon.ForwarderHandler;
import daemon.ios.device.RIDAbstractAssignment;
import daemon.ios.device.RIDAssignmentByHost;
import daemon.ios.device.RIDAssignmentByUDID;
import daemon.ios.device.RIDDevice;
import daemon.ios.device.RIDDeviceStateListener;
import daemon.ios.device.RIDDeviceStore;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.apache.http.client.utils.URIBuilder;
import org.apache.log4j.Logger;
import org.newsclub.net.unix.AFUNIXServerSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;

import utils.NamedThreadFactory;
import utils.OSDetector;
import utils.ShellExecution;

public class IosForwarderHandler implements ForwarderHandler, RIDDeviceStateListener {

	private static final Logger _log = Logger.getLogger(IosForwarderHandler.class);

	/**
	 * Path the live usbmuxd socket is renamed to, so that this process can bind the standard path.
	 */
	public static final String USBMUXD_REPLACEMENT = "/var/run/usbmuxd_experi";
	static final URI LOCAL_URI;
	public static final int IOS_DEBUG_PORT = 27015;

	private static AFUNIXServerSocket serverSocket;
	private static Thread acceptThread;
	/**
	 * The suppliers run only when trace is enabled, and a null supplier passes null to the logger.
	 */
	public static void traceLog(Logger logger, Supplier<Object> message, Supplier<Throwable> throwable) {
		if (logger.isTraceEnabled()) {
			logger.trace(message != null ? message.get() : null, throwable != null ? throwable.get() : null);
		}
	}

	static {
		URI uri;
		try {
			uri = new URI("http://127.0.0.1/var/run/usbmuxd");
		} catch (URISyntaxException e) {
			uri = null;
			_log.error(e);
		}
		LOCAL_URI = uri;
	}

	private static final ScheduledExecutorService EXECUTOR_SERVICE =
			Executors.newScheduledThreadPool(5, new NamedThreadFactory("ios-rid-"));

	/**
	 * Set only after a successful bind and cleared when binding fails. It is also the monitor the
	 * accepting thread waits on, and while it is true the binder task does nothing.
	 */
	private static final AtomicBoolean BOUND = new AtomicBoolean(false);

	/**
	 * Volatile so the unlocked first check in getInstance sees a fully built instance.
	 */
	private static volatile IosForwarderHandler mInstance;

	private final RIDDeviceStore deviceStore;
	/**
	 * Guarded by this instance's lock, and each device's set is dropped and closed when the device
	 * detaches.
	 */
	private final Map<RIDDevice, Set<RIDClientSession>> sessions;
	private final ExecutorService executor;
	/**
	 * Guarded by this instance's lock, and after each broadcast any channel whose session type is
	 * Closed is removed.
	 */
	private final List<RIDListenChannel> deviceListeners;
	private final static File usbmuxdFile = new File("/var/run/usbmuxd");
	private final static File usbmuxdReplacementFile = new File(USBMUXD_REPLACEMENT);
	// restores the original usbmuxd socket on shutdown
	private final Thread hook = new Thread(() -> usbmuxdReplacementFile.renameTo(usbmuxdFile));

	private IosForwarderHandler() {
		deviceStore = new RIDDeviceStore(this);
		sessions = new HashMap<>();
		executor = Executors.newCachedThreadPool();
		deviceListeners = new LinkedList<>();
	}

	public static IosForwarderHandler getInstance() {
		if (mInstance == null) {
			synchronized (IosForwarderHandler.class) {
				if (mInstance == null) {
					mInstance = new IosForwarderHandler();
				}
			}
		}
		return mInstance;
	}

	/**
	 * On any other OS nothing is assigned, scheduled or bound.
	 */
	public void init() throws Exception {
		if (!OSDetector.isOsx())
			return;

		deviceStore.assign(new RIDAssignmentByHost(LOCAL_URI));
		// The refresh runs at once and then every two seconds after each run ends.
		execute(new Thread(deviceStore::refresh), 2, TimeUnit.SECONDS);

		EXECUTOR_SERVICE.scheduleWithFixedDelay(() -> {
			try {
				if (BOUND.get())
					return;
				// Removing the hook first lets a retry add it again without addShutdownHook
				// rejecting it as already registered.
				Runtime.getRuntime().removeShutdownHook(hook);
				if(!usbmuxdFile.exists()) {
					// If the socket path is missing, usbmuxd is reloaded through launchctl so the
					// socket appears again before the move.
					String s = ShellExecution.runMacCommand("launchctl unload /System/Library/LaunchDaemons/com.apple.usbmuxd.plist ; launchctl load /System/Library/LaunchDaemons/com.apple.usbmuxd.plist");
					_log.debug("Restarted usbmuxd. Output: " + s);
				}
				// Both paths existing means the socket was already moved aside, so this attempt
				// stops instead of overwriting the moved socket.
				if (usbmuxdFile.exists() && usbmuxdReplacementFile.exists()) {
					_log.warn("Another service is already bound to " + usbmuxdReplacementFile.getAbsolutePath());
					return;
				}
				if (!usbmuxdFile.renameTo(usbmuxdReplacementFile) || !usbmuxdReplacementFile.exists()) {
					_log.warn("Could not move " + usbmuxdFile.getAbsolutePath() + " to " + usbmuxdReplacementFile.getAbsolutePath());
					return;
				}
				Runtime.getRuntime().addShutdownHook(hook);

				serverSocket = AFUNIXServerSocket.newInstance();
				// The backlog is Integer.MAX_VALUE, the largest value bind accepts.
				serverSocket.bind(new AFUNIXSocketAddress(usbmuxdFile), Integer.MAX_VALUE);
				_log.info("usbmuxd bound successfully.");

				// Notifying under BOUND's monitor wakes an accepting thread blocked in wait.
				synchronized(BOUND) {
					BOUND.set(true);
					BOUND.notifyAll();
				}

				acceptThread = new AcceptingThread();
				acceptThread.start();
			} catch (Exception ex) {
				// Close servicesocket if still exists
				try {
					// On a first failure serverSocket can still be null, and the resulting
					// exception is caught and logged here.
					serverSocket.close();
				} catch (Exception e) {
					_log.warn("Could not close unbound serverSocket");
				}
				if (acceptThread != null) {
					acceptThread.interrupt();
				}
				// Moves the original socket back, so that the next run starts from the standard
				// path.
				if (!usbmuxdReplacementFile.renameTo(usbmuxdFile)) {
					_log.warn("Could not mv " + usbmuxdReplacementFile + " " + usbmuxdFile);
				}
				synchronized(BOUND) {
					BOUND.set(false);
					BOUND.notifyAll();
				}
				_log.warn("usbmuxd binding failed", ex);
			}
		}, 0, 2, TimeUnit.SECONDS);
	}

	@Override
	public void start(String udid, String remoteAddress, int remotePort, String remotePath, boolean isSecured) {
		try {
			URI addr = new URI(remoteAddress);
			if (addr.getScheme() != null) {
				switch (addr.getScheme().toLowerCase()) {
					case "https":
						remoteAddress = addr.getHost();
						isSecured = true;
						break;
					case "http":
					default:
						remoteAddress = addr.getHost();
						isSecured = false;
						break;
				}
			}
			if (remotePort == 443) {
				isSecured = true;
			}
			if (remotePath != null && !remotePath.startsWith("/")) {
				remotePath = "/" + remotePath;
			}
			URI hostURI = new URIBuilder()
					.setHost(remoteAddress)
					.setScheme(isSecured ? "https" : "http")
					.setPort(remotePort)
					.setPath(remotePath).build();
			deviceStore.assign(new RIDAssignmentByUDID(udid, hostURI));
			_log.info("iOS forwarding started for udid " + udid + " on agent " + remoteAddress + ":" + remotePort);
		} catch (Exception e) {
			String msg = String.format("Failed to add device=%s to remote debug", udid);
			_log.error(msg, e);
			throw new RuntimeException(msg);
		}
	}

	@Override
	public void stop() {

	}

	/**
	 * Unassigns every assignment found for this UDID, and if there are none it does nothing.
	 */
	public void removeDevice(String deviceId) {
		deviceStore.findAssignmentsForUDID(deviceId).stream()
				.map(RIDAbstractAssignment::getAssignmentID)
				.forEach(deviceStore::unAssign);
	}


	/**
	 * Arguments are udid, address, an optional port that defaults to IOS_DEBUG_PORT, and an
	 * optional path. With fewer than two arguments only init runs.
	 */
	public static void main(String[] args) throws Exception {
		getInstance().init();
		if (args.length >= 2) {
			getInstance().start(args[0], args[1], args.length > 2 ? Integer.parseInt(args[2]) : IOS_DEBUG_PORT,
					args.length > 3 ? args[3] : null, false);
		}
	}


	/**
	 * Each notification uses the channel's next tag. On a write error the session is closed, and
	 * the caller prunes closed channels afterwards.
	 */
	private void deviceStateChanged(RIDDevice dev, RIDDeviceState newState, RIDListenChannel listener) {
		NSDictionary plist = devicePlist(dev, newState);
		try {
			listener.getSession().writePlist(listener.getSession().getClientWriter(), plist, listener.incrementAndGetTag());
		} catch (IOException e) {
			if (_log.isTraceEnabled()) {
				_log.trace("Could not notify listen channel, removing it", e);
			} else {
				_log.warn("Could not notify listen channel, removing it: " + e.getMessage());
			}
			listener.getSession().close();
		}

		if (newState == RIDDeviceState.Detached) {
			// close all sessions for the device
			synchronized (this) {
				if (sessions.containsKey(dev)) {
					// Each close is tried on its own, so one failing session doesn't stop the
					// others from closing.
					sessions.remove(dev).forEach((session) -> {
						try {
							session.close();
						} catch (Exception e) {
							if (_log.isTraceEnabled()) {
								_log.trace("Could not end session.", e);
							} else {
								_log.warn("Could not end session: " + e.getMessage());
							}
						}
					});
				}
			}
		}
	}

	/**
	 * MessageType is the enum constant's name. Only Attached carries Properties, which are the
	 * device properties with DeviceID added.
	 */
	NSDictionary devicePlist(RIDDevice dev, RIDDeviceState state) {
		NSDictionary plist = new NSDictionary();
		plist.put("DeviceID", dev.getVirtualId());
		plist.put("MessageType", state.name());
		if (state == RIDDeviceState.Attached) {
			NSDictionary props = new NSDictionary();
			props.putAll(dev.getProperties());
			props.put("DeviceID", dev.getVirtualId());
			plist.put("Properties", props);
		}
		return plist;
	}

	@Override
	public synchronized void deviceStateChanged(RIDDevice device, RIDDeviceState newState) {
		for (int i = 0; i < deviceListeners.size(); i++) {
			deviceStateChanged(device, newState, deviceListeners.get(i));
		}
		deviceListeners.removeIf(l -> l.getSession().getType() == RIDSessionType.Closed);
	}

	/**
	 * The task first runs with no delay, and later runs start the fixed delay after the previous
	 * one ends.
	 */
	public void execute(Thread task, long fixedDelay, TimeUnit timeUnit) {
		EXECUTOR_SERVICE.scheduleWithFixedDelay(task, 0, fixedDelay, timeUnit);
	}

	synchronized void addDeviceListener(RIDClientSession session, int initialTag) {
		deviceListeners.add(new RIDListenChannel(session, initialTag));
	}

	synchronized void registerDeviceSession(RIDClientSession session, RIDDevice device) {
		// Sessions go in a set, so registering the same session twice for one device keeps a
		// single entry.
		if (!sessions.containsKey(device)) {
			sessions.put(device, new HashSet<>());
		}
		sessions.get(device).add(session);
	}

	/**
	 * Blocks until BOUND is true, then accepts clients on the shared server socket and hands each
	 * one to RIDClientSession with the executor and device store.
	 */
	private class AcceptingThread extends Thread {

		private Logger log = Logger.getLogger(AcceptingThread.class);

		private boolean closed = false;

		@Override
		public void run() {
			try {
				while (!closed) {
					try {
						// interrupted() also clears the flag, so an interrupt ends the loop only
						// once.
						if (interrupted()) throw new InterruptedException();
						while (!BOUND.get()) {
							synchronized(BOUND) {
								if (!BOUND.get()) BOUND.wait();
							}
							if (interrupted()) throw new InterruptedException();
						}
						Socket clientSocket = serverSocket.accept();

						log.info("Accepted new client socket");

						RIDClientSession.handleNewClient(clientSocket, executor, deviceStore);
					} catch (IOException e) {
						if (BOUND.get()) {
							log.error("An error occured during accepting clients.", e);
							Thread.sleep(1);
						} else {
							log.debug("Exception after forwarder has been closed: " + e.getMessage());
							break;
						}
					}
				}
			} catch (InterruptedException interrupted) {
				log.debug("Interrupted.");
			}
			log.debug("Shutting down.");
		}
	}
}
