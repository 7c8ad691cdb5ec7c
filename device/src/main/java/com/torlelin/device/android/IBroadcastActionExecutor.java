package com.torlelin.device.android;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Extras are varargs string pairs, so a broadcast may carry no extras.
 */
public interface IBroadcastActionExecutor {

	/**
	 * Sending an explicit broadcast.
	 * 
	 * @param action
	 *            - the broadcast action.
	 * @param extras
	 *            - the intent extras.
	 */
	void sendExplicitBroadcast(String action,
			Pair<String, String>... extras);

}
