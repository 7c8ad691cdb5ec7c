package daemon.ios.device;

import com.dd.plist.NSDictionary;

import daemon.ios.forwarder.IosForwarderHandler;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;

import javax.net.ssl.SSLSocketFactory;

import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;

// a host whose devices are served: all of them, or the one with the UDID
public abstract class RIDAbstractAssignment {

	final String udid;
	private final URI host;

	RIDAbstractAssignment(String udid, URI host) {
		this.udid = udid;
		this.host = host;
	}

	public URI getHost() {
		return host;
	}

	public String getAssignmentID() {
		return udid + "@" + host;
	}

	boolean serves(NSDictionary properties) {
		return udid == null || udid.equals(properties.get("SerialNumber").toString());
	}

	// to this machine's usbmuxd for a host without a port, else to a remote agent after an HTTP Upgrade
	public Socket connect() throws IOException {
		if (host.getPort() < 0) {
			return AFUNIXSocket.connectTo(AFUNIXSocketAddress.of(new File(IosForwarderHandler.USBMUXD_REPLACEMENT)));
		}
		Socket socket = "https".equalsIgnoreCase(host.getScheme())
				? SSLSocketFactory.getDefault().createSocket(host.getHost(), host.getPort())
				: new Socket(host.getHost(), host.getPort());
		try {
			String path = host.getRawPath().isEmpty() ? "/" : host.getRawPath();
			socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: " + host.getHost()
					+ "\r\nConnection: Upgrade\r\nUpgrade: usbmux\r\n\r\n").getBytes());
			// byte by byte, so that nothing after the headers is consumed
			String answer = "";
			while (!answer.endsWith("\r\n\r\n")) {
				int c = socket.getInputStream().read();
				if (c < 0) {
					throw new IOException("Connection closed by " + host);
				}
				answer += (char) c;
			}
			if (!answer.matches("HTTP/\\S+ 101\\b(?s).*")) {
				throw new IOException("Upgrade refused by " + host + ": " + answer);
			}
			return socket;
		} catch (IOException e) {
			socket.close();
			throw e;
		}
	}
}
