/*
 * An immutable host and port pair, printed as host:port; ServerResolver builds it from a resolved
 * address and the stream port.
 */
package com.evtelix.mobile.stream.net;

public class Address {
    private final String mHost;
    private final int mPort;

    public Address(String host, int port) {
        mHost = host;
        mPort = port;
    }

    public String getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }

    @Override
    public String toString() {
        return mHost + ":" + mPort;
    }
}
