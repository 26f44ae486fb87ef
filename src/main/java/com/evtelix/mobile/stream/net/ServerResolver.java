/*
 * Turns AppParams' admin host into an Address at the stream port, and fails with a checked
 * exception when the host is blank or cannot be resolved.
 */
package com.evtelix.mobile.stream.net;

import com.evtelix.mobile.stream.AppParams;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Gives the address of the configured server: AppParams' admin host, resolved by name, at the
 * stream port.
 */
public class ServerResolver {

    public static class ServerResolverException extends Exception {
        public ServerResolverException(String message) {
            super(message);
        }
    }

    public static Address resolveServer() throws ServerResolverException {
        String host = AppParams.getAdminHost();
        // Blank or whitespace-only hosts fail here before any lookup.
        if (host == null || host.trim().isEmpty()) {
            throw new ServerResolverException("No server host is set");
        }
        try {
            // The trimmed host is resolved to numeric address text; the lookup can block on DNS,
            // so this belongs off the main thread.
            return new Address(InetAddress.getByName(host.trim()).getHostAddress(), AppParams.getStreamPort());
        } catch (UnknownHostException e) {
            throw new ServerResolverException("Cannot resolve " + host + ": " + e.getMessage());
        }
    }
}
