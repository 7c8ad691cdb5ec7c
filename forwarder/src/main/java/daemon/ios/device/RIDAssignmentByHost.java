/*
 * Assignment with no UDID, so it serves every device its host lists.
 */
package daemon.ios.device;

import java.net.URI;

public class RIDAssignmentByHost extends RIDAbstractAssignment {

	public RIDAssignmentByHost(URI host) {
		super(null, host);
	}
}
