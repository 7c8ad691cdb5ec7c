/*
 * Assignment that serves only the host's device whose SerialNumber equals the UDID.
 */
package daemon.ios.device;

import java.net.URI;

public class RIDAssignmentByUDID extends RIDAbstractAssignment {

	public RIDAssignmentByUDID(String udid, URI host) {
		super(udid, host);
	}
}
