/*
 * Tells whether the device is online by walking Java's list of network interfaces instead of using
 * Android's connectivity service. Any interface that is up and has an address counts, even if it
 * reaches no wider network.
 */
package com.calrovio.minionringtones;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/** Whether the device has a network connection, judged from its network interfaces. */
final class NetworkChecker {
    private NetworkChecker() {
    }

    /**
     * True when some interface other than loopback is up and has an address. Callers have no
     * Context, so the interfaces stand in for the connectivity service.
     */
    static boolean isConnected() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // A null list, like an empty one, ends the loop and gives false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()
                        && networkInterface.getInetAddresses().hasMoreElements()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // The interfaces cannot be listed, which counts as no connection.
        }
        return false;
    }
}
