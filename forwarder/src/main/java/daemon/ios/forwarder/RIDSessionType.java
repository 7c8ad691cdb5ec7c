package daemon.ios.forwarder;

/**
 * Phases of a client session, from reading requests to closed.
 */
public enum RIDSessionType {
	Control, Listen, Connected, Closed
}
