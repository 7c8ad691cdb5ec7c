// Stand-in for macOS: loads junixsocket's native library and the JDK's sockets for this machine (both
// read os.name once), then names the OS macOS and starts the forwarder as on a Mac.
import java.nio.channels.SocketChannel;

import org.newsclub.net.unix.AFUNIXSocket;

import daemon.ios.forwarder.IosForwarderHandler;

public class MacOs {
	public static void main(String[] args) throws Exception {
		AFUNIXSocket.isSupported();
		SocketChannel.open().close();
		System.setProperty("os.name", "Mac OS X");
		IosForwarderHandler.main(args);
	}
}
