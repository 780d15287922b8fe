package com.solbezo.childrensongs;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network checks that need no Context.
 */
public class NetworkUtils {

	/**
	* True when a network interface other than the loopback is up.
	*/
	static boolean isNetworkAvailable() {
		try {
			// Only up and loopback are checked, so an interface that is up but has no address
			// still counts.
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			// no interface can be read: no network
		}
		return false;
	}
}
