/*
 * Pairs a listening session with a counter for the tags of its messages.
 */
package daemon.ios.forwarder;

class RIDListenChannel {

	private final RIDClientSession session;
	private int tag;

	RIDListenChannel(RIDClientSession session, int initialTag) {
		this.session = session;
		this.tag = initialTag;
	}

	RIDClientSession getSession() {
		return session;
	}

	/**
	 * Returns one more than the last value, so the first call gives initialTag + 1; synchronized
	 * so two callers never get the same tag.
	 */
	synchronized int incrementAndGetTag() {
		return ++tag;
	}
}
