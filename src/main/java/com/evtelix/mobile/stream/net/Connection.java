package com.evtelix.mobile.stream.net;

import com.evtelix.mobile.log.Log;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;

/**
 * Facade that deal with the server connection.
 * <p>
 * <p>In order to start the connection you should first call setConnectionListener(listener)</p>
 * <br>then<br>
 * <p>
 * {@code
 * connection.connect();
 * }
 */
public class Connection {

    private static final Object TAG = Connection.class.getSimpleName();
    private Thread mThread;
    private ConnectionListener mConnectionListener;

    public static class StateDescription {
        public State state;
        public Exception error;

        StateDescription(State state, Exception error) {
            this.state = state;
            this.error = error;
        }
    }

    public enum State {
        CONNECTING(2),
        CONNECTED(3),
        DISCONNECTED(4),
        CONNECTION_ERROR(5),
        WRITE_ERROR(6);

        public final int stateValue;

        State(int stateValue) {
            this.stateValue = stateValue;
        }
    }


    /**
     * Interface to be used when listening for connection state changes.
     */
    public interface ConnectionListener {
        void handleState(StateDescription state);
    }

    private final Object lock = new Object();

    private volatile SocketChannel mSocketChannel;


    private Address mManualAddress;
    private volatile State mState;
    private boolean mAutoResolveAddress;

    /**
     * @see #setConnectionListener(ConnectionListener)
     */
    public Connection() {
    }

    /**
     * Connects to the server on a background thread, dropping any current connection first.<br>
     * It is Synchronized in order to prevent concurrent access, and all verifications are done inside.
     */
    public void connect() {
        // Holding the lock keeps concurrent connect calls from interleaving disconnect with the
        // creation of the new thread. The old channel is closed on its own thread, so this call
        // does not wait for the close.
        synchronized (lock) {
            disconnect();
            Runnable runnable = new Runnable() {
                public void run() {
                    connectToServer();
                }
            };
            mThread = new Thread(runnable);
            mThread.start();
        }


    }

    /**
     * Disconnects from the server.
     */
    public void disconnect() {
        // The lock keeps the connect thread from opening a channel after this has run.
        synchronized (lock) {
            // After DISCONNECTED or any error state no DISCONNECTED event is sent, and only a
            // channel that an error left open is closed here.
            if (!isConnectedOrConnecting()) {
                closeQuietly(mSocketChannel);
                return;
            }
            handleEvent(State.DISCONNECTED, null);
            // The channel is captured before the closer thread starts. A later connect that
            // replaces mSocketChannel therefore cannot make it close the new channel.
            final SocketChannel old = mSocketChannel;
            Runnable runnable = new Runnable() {
                public void run() {
                    closeQuietly(old);
                }
            };
            Thread thread = new Thread(runnable);
            thread.start();
        }
    }

    /**
     * Sets the address of the server.<br>
     * This address will be used for connection, if automatic address resolution is off.
     */
    public void setManualAddress(Address address) {
        mManualAddress = address;
    }

    /**
     * Toggles the automatic address resolution mechanism.
     */
    public void setAutoResolveAddress(boolean value) {
        mAutoResolveAddress = value;
    }

    /**
     * Returns that state of the Connection class.
     */
    public State getState() {
        return mState;
    }

    public boolean isConnectedOrConnecting() {
        return mState == State.CONNECTED || mState == State.CONNECTING;
    }

    /**
     * Sets the ConnectionListener for the Connection.
     */
    public void setConnectionListener(ConnectionListener connectionListener) {
        mConnectionListener = connectionListener;
    }

    /**
     * This runs on the thread made by connect, and listener callbacks for these states arrive on
     * that thread. With auto resolution off and no manual address, the exception is thrown on that
     * thread and no state is reported.
     */
    private void connectToServer() {
        if (!mAutoResolveAddress && mManualAddress == null) {
            throw new IllegalStateException("Cannot connect: manual address is null");
        }
        try {
            // CONNECTING is set before resolving, so a disconnect issued while resolving or
            // connecting is not ignored.
            handleEvent(State.CONNECTING, null);
            Address address;
            if (mAutoResolveAddress) {
                address = ServerResolver.resolveServer();
            } else {
                address = mManualAddress;
            }
            synchronized (lock) {
                // A disconnect or a newer connect while resolving ends this attempt.
                if (mThread != Thread.currentThread() || mState != State.CONNECTING) {
                    return;
                }
                mSocketChannel = SocketChannel.open();
            }
            mSocketChannel.configureBlocking(true);
            int port = address.getPort();
            // Only the upper bound is checked here. The check happens after the channel is opened,
            // so that channel stays in mSocketChannel until the next disconnect or connect.
            if (port > 65535) {
                handleEvent(State.CONNECTION_ERROR, new Exception("port out of range"));
                return;
            }


            Log.d(TAG, "Address: " + address.toString());
            // The channel is in blocking mode, so this returns only once connected or throws. The
            // finishConnect loop then normally exits on its first check.
            mSocketChannel.connect(new InetSocketAddress(address.getHost(), address.getPort()));
            while (!mSocketChannel.finishConnect()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (!mSocketChannel.isConnected()) {
                handleEvent(State.CONNECTION_ERROR, new Exception("Could not connect"));
                return;
            }

            int sendBufferLength = mSocketChannel.socket().getSendBufferSize();
            Log.d(TAG, "Socket send size = " + sendBufferLength);

            handleEvent(State.CONNECTED, null);

        } catch (ServerResolver.ServerResolverException | UnresolvedAddressException | UnknownHostException e) {
            e.printStackTrace();
            handleEvent(State.CONNECTION_ERROR, e);
        } catch (IOException e) {
            e.printStackTrace();
            // A close from disconnect's closer thread, or an interrupt during the blocking
            // connect, surfaces as these exceptions. It is reported as DISCONNECTED rather than as
            // an error.
            if (e instanceof ClosedByInterruptException || e instanceof AsynchronousCloseException) {
                handleEvent(State.DISCONNECTED, e);
            } else {
                handleEvent(State.CONNECTION_ERROR, e);
            }
        }
    }


    public SocketChannel getSocketChannel() {
        return mSocketChannel;
    }


    /**
     * Write method used to send the data to the connected server.<br>
     * The method will not create any copy of the buffer, however it can only send
     * up to {@link Integer#MAX_VALUE} bytes per invocation.
     *
     * @param data Buffer that will be sent through the socket.
     * @return Number of bytes that has been consumed.
     * @throws IOException In case of Input/Output socket error.
     */
    public int write(ByteBuffer data) throws IOException {
        // When not connected this returns 0 without throwing. Callers cannot tell that apart from
        // a write that consumed nothing.
        if (canWrite() == false) {
            return 0;
        }
        try {
            return mSocketChannel.write(data);
        } catch (IOException e) {
            // WRITE_ERROR makes canWrite false, so every later write returns 0 until connect
            // succeeds again.
            handleEvent(State.WRITE_ERROR, e);
            throw e;
        }
    }

    /**
     * Write method used to send the data to the connected server.<br>
     * The method will not create any copy of the byte array, however it can only send
     * up to {@link Integer#MAX_VALUE} bytes per invocation.
     *
     * @param data Byte array that will be sent through the socket.
     * @return Number of bytes that has been consumed.
     * @throws IOException In case of Input/Output socket error.
     */
    public int write(byte[] data) throws IOException {

        if (canWrite() == false) {
            return 0;
        }
        try {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            return mSocketChannel.write(buffer);
        } catch (IOException e) {
            handleEvent(State.WRITE_ERROR, e);
            throw e;
        }
    }

    private boolean canWrite() throws IOException {

        return mState == State.CONNECTED && mSocketChannel != null && mSocketChannel.isConnected();
    }

    private void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The state is stored before the listener runs, so getState inside the callback already
     * returns the new state. The listener is called on whichever thread raised the event.
     */
    private void handleEvent(State state, Exception e) {
        mState = state;

        if (mConnectionListener != null) {
            mConnectionListener.handleState(new StateDescription(state, e));
        }
    }
}
