/*
 * Drives Connection against a loopback ServerSocket and records each state its listener reports in
 * a blocking queue, which expect() drains in order with a ten-second limit per state. The tests
 * cover a manual address, automatic resolution from the admin host and stream port in AppParams,
 * and addresses that cannot be reached.
 */
package com.evtelix.mobile.stream.net;

import static org.junit.Assert.assertEquals;

import com.evtelix.mobile.stream.AppParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    /**
     * The listener may report from another thread, so a thread-safe queue lets expect() block
     * until the next state arrives.
     */
    private final BlockingQueue<Connection.State> states = new LinkedBlockingQueue<>();

    private Connection connect(Address manual) {
        Connection connection = new Connection();
        connection.setConnectionListener(state -> states.add(state.state));
        connection.setManualAddress(manual);
        // A null address means the address is resolved automatically; a manual one turns
        // resolution off.
        connection.setAutoResolveAddress(manual == null);
        connection.connect();
        return connection;
    }

    private void expect(Connection.State... expected) throws InterruptedException {
        for (Connection.State state : expected) {
            // poll gives null after 10 seconds, so a missing state fails as a mismatch against
            // null instead of hanging.
            assertEquals(state, states.poll(10, TimeUnit.SECONDS));
        }
    }

    @Test
    public void connectsWritesAndDisconnects() throws Exception {
        // Port 0 picks a free port; a backlog of 1 is enough for the single client.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Connection connection = connect(new Address("127.0.0.1", server.getLocalPort()));
            expect(Connection.State.CONNECTING, Connection.State.CONNECTED);
            // The client's connect completes against the backlog, so CONNECTED can be seen before
            // accept.
            try (Socket peer = server.accept()) {
                connection.write("hello".getBytes());
                byte[] received = new byte[5];
                new DataInputStream(peer.getInputStream()).readFully(received);
                assertEquals("hello", new String(received));
                connection.disconnect();
                expect(Connection.State.DISCONNECTED);
                // -1 means the peer reached end of stream: disconnect closed the socket.
                assertEquals(-1, peer.getInputStream().read());
            }
        }
    }

    @Test
    public void automaticResolutionConnectsToTheConfiguredServer() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            AppParams.setAdminHost("localhost");
            AppParams.setStreamPort(server.getLocalPort());
            connect(null);
            expect(Connection.State.CONNECTING, Connection.State.CONNECTED);
        }
    }

    @Test
    public void badAddressesReportConnectionErrors() throws Exception {
        // 70000 is above the highest TCP port, 65535.
        connect(new Address("127.0.0.1", 70000));
        expect(Connection.State.CONNECTING, Connection.State.CONNECTION_ERROR);
        // Names under the reserved .invalid domain never resolve.
        connect(new Address("no-such-host.invalid", 9091));
        expect(Connection.State.CONNECTING, Connection.State.CONNECTION_ERROR);
        // An empty admin host makes automatic resolution fail as well.
        AppParams.setAdminHost("");
        connect(null);
        expect(Connection.State.CONNECTING, Connection.State.CONNECTION_ERROR);
    }
}
