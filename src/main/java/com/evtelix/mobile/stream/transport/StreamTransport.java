/*
 * Streams one encode session over a DFP connection using three threads. start connects; on the
 * CONNECTED callback, startSender runs stream on a new thread. stream does the connection
 * handshake, opens the encoder outputs, starts the wrappers and encoding, then loops sending
 * queued packets. Location updates arrive on the main thread and rewrite the shared device data
 * packet, which the sender resends whenever mDeviceDataPending is set. Every way out (stop, a
 * connection error, a send failure, a refused device) goes through shutdown, whose mRunning check
 * lets only the first one tear down and notify the listener.
 */
package com.evtelix.mobile.stream.transport;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.evtelix.mobile.log.Log;
import com.evtelix.mobile.stream.AppParams;
import com.evtelix.mobile.stream.EncodeSession;
import com.evtelix.mobile.stream.net.Connection;
import com.evtelix.mobile.stream.transport.dfp.DfpDeviceDataPacket;
import com.evtelix.mobile.stream.transport.dfp.DfpPacket;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Streams an encode session to the server in DFP: it connects, introduces the device, then sends
 * the packets that its wrappers queue in the buffers until it is stopped.
 * <p>
 * The server answers the connection packet with a connection packet of its own, whose payload is
 * empty when it accepts the device and holds the reason when it refuses it.
 */
public class StreamTransport<T extends DfpPacket> {

    public interface StreamTransportListener {
        void onStreamStarted();

        void onStreamTerminated();

        void onStreamError(Exception e);

        void onAuthError(Exception e);
    }

    private static final String TAG = StreamTransport.class.getSimpleName();
    private static final String PASSWORD = "";
    /**
     * Order in which each sender round tries the buffers: one video packet, then one audio packet.
     */
    private static final Packet.Type[] TYPES = {Packet.Type.Video, Packet.Type.Audio};

    private final Context mContext;
    private final PacketBuffer.BufferHolder<T> mBufferHolder;
    private final EncodingContext mEncodingContext;
    private final Connection mConnection;
    private final List<PacketWrapper<T>> mWrappers;
    private final DfpDeviceDataPacket mDeviceDataPacket = new DfpDeviceDataPacket();
    private StreamTransportListener mListener;
    private EncodeSession mSession;
    /**
     * Volatile because the sender loop reads it while start, stop and the failure paths on other
     * threads write it.
     */
    private volatile boolean mRunning;
    /**
     * Location updates set it and the sender clears it before writing. An update that lands during
     * the write is therefore sent again on the next round.
     */
    private volatile boolean mDeviceDataPending;
    private Thread mSenderThread;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            updateDeviceData(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public StreamTransport(Context context, PacketBuffer.BufferHolder<T> bufferHolder, EncodingContext encodingContext,
                           Connection connection, List<PacketWrapper<T>> wrappers) {
        mContext = context;
        mBufferHolder = bufferHolder;
        mEncodingContext = encodingContext;
        mConnection = connection;
        mWrappers = wrappers;
    }

    public void setListener(StreamTransportListener listener) {
        mListener = listener;
    }

    public boolean isRunning() {
        return mRunning;
    }

    /**
     * Connects to AppParams' server and, once it accepts the device, streams the session.
     */
    public synchronized void start(EncodeSession session) {
        // A second start while connecting or streaming is ignored. mRunning is set before connect,
        // so this holds from the first call on.
        if (mRunning) {
            return;
        }
        mRunning = true;
        mSession = session;
        mEncodingContext.setSession(session);
        mEncodingContext.setParameter("deviceName", AppParams.getDeviceName());
        mConnection.setAutoResolveAddress(true);
        mConnection.setConnectionListener(new Connection.ConnectionListener() {
            @Override
            public void handleState(Connection.StateDescription state) {
                Log.d(TAG, "Connection " + state.state);
                // Only these two states act: CONNECTED starts the sender and CONNECTION_ERROR
                // tears down through fail. Other states are only logged.
                if (state.state == Connection.State.CONNECTED) {
                    startSender();
                } else if (state.state == Connection.State.CONNECTION_ERROR) {
                    fail(state.error);
                }
            }
        });
        mConnection.connect();
    }

    private synchronized void startSender() {
        // stop may run between connect and the CONNECTED callback; in that case no sender thread
        // is created.
        if (!mRunning) {
            return;
        }
        mSenderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                stream();
            }
        });
        mSenderThread.start();
    }

    private void stream() {
        try {
            writePacket(DfpPacket.newConnectionPacket(AppParams.getDeviceName(), PASSWORD));
            // The handshake comes before anything is opened, so a refused device needs only the
            // shutdown. onAuthError fires only when this call did the shutdown, and a refusal
            // sends no onStreamTerminated.
            String refusal = readAnswer();
            if (!refusal.isEmpty()) {
                if (shutdown() && mListener != null) {
                    mListener.onAuthError(new Exception(refusal));
                }
                return;
            }
            startLocationUpdates();
            for (Packet.Type type : TYPES) {
                // open empties each output and clears a close left from an earlier run, so the
                // wrappers' puts wait again instead of throwing.
                mEncodingContext.getOutputBuffer(type).open();
            }
            // Drops packets left from an earlier run before the wrappers start filling the
            // buffers.
            mBufferHolder.clear();
            for (PacketWrapper<T> wrapper : mWrappers) {
                wrapper.start();
            }
            // Encoding starts last, once the outputs are open and the wrappers are running to take
            // what it produces.
            mSession.startEncoding(mEncodingContext);
            if (mListener != null) {
                mListener.onStreamStarted();
            }
            // The loop ends when shutdown clears mRunning. Each round sends pending device data
            // first, then at most one packet of each type.
            while (mRunning) {
                boolean sent = false;
                if (mDeviceDataPending) {
                    mDeviceDataPending = false;
                    synchronized (mDeviceDataPacket) {
                        writePacket(mDeviceDataPacket);
                    }
                }
                for (Packet.Type type : TYPES) {
                    try {
                        // acquire throws PacketBufferException when no packet of this type is
                        // ready, which moves on to the next type.
                        T packet = mBufferHolder.acquire(type);
                        try {
                            writePacket(packet);
                        } finally {
                            // Release runs in finally so the slot returns to the buffer even when
                            // the write throws.
                            mBufferHolder.release(type, packet);
                        }
                        sent = true;
                    } catch (PacketBufferException e) {
                        // nothing of this type to send yet
                    }
                }
                // Sleeps 5 ms only after an idle round, so a backlog is sent without pauses.
                if (!sent) {
                    Thread.sleep(5);
                }
            }
        } catch (IOException | RuntimeException e) {
            // A send or read failure ends the stream through fail. If stop already ran, shutdown
            // returns false and nothing is reported twice.
            fail(e);
        } catch (InterruptedException e) {
            // stopped
        }
    }

    /**
     * Sends the header, then each extra payload array, then the payload. The payload goes through
     * a duplicate so the packet's own position and limit stay unchanged.
     */
    private void writePacket(DfpPacket packet) throws IOException {
        writeFully(packet.getHeaderBuf());
        for (byte[] extra : packet.getExtraPayloadData()) {
            writeFully(ByteBuffer.wrap(extra));
        }
        if (packet.getPayloadBufRef() != null) {
            writeFully(packet.getPayloadBufRef().duplicate());
        }
    }

    private void writeFully(ByteBuffer data) throws IOException {
        while (data.hasRemaining()) {
            // A zero-byte write is retried while the connection stays CONNECTED. In any other
            // state it ends with an IOException instead of looping.
            if (mConnection.write(data) == 0 && mConnection.getState() != Connection.State.CONNECTED) {
                throw new IOException("The connection is closed");
            }
        }
    }

    /**
     * Reads the server's answer to the connection packet: the refusal reason, empty when accepted.
     */
    private String readAnswer() throws IOException {
        ByteBuffer header = readFully(DfpPacket.PROTOCOL_HEADER_LENGTH);
        // Bytes 4 to 7 of the header hold the size of the whole packet. For example, 10 means an
        // empty payload (the device is accepted), and 25 means a 15-byte reason. A size under 10
        // is rejected because it would give a negative payload length.
        int size = header.getInt(4);
        if (size < DfpPacket.PROTOCOL_HEADER_LENGTH) {
            throw new IOException("Bad answer size: " + size);
        }
        return new String(readFully(size - DfpPacket.PROTOCOL_HEADER_LENGTH).array(), StandardCharsets.US_ASCII);
    }

    private ByteBuffer readFully(int length) throws IOException {
        // Reads until exactly length bytes have arrived; a negative read count means the stream
        // has ended.
        ByteBuffer buffer = ByteBuffer.allocate(length);
        while (buffer.hasRemaining()) {
            if (mConnection.getSocketChannel().read(buffer) < 0) {
                throw new EOFException("The server closed the connection");
            }
        }
        return buffer;
    }

    /**
     * Sends the device data with the last known position, and again each time it changes, where
     * location is granted.
     */
    private void startLocationUpdates() {
        // Without fine location permission, no device data is ever sent.
        if (mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        final LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        // Keeps the newest last-known fix across the enabled providers by comparing getTime.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        if (last != null) {
            updateDeviceData(last);
        }
        // Updates are registered on the main looper. The mRunning check skips registering when
        // shutdown ran before the post executed. Each provider reports at most once every 1000 ms,
        // with no minimum distance.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mRunning) {
                    return;
                }
                for (String provider : locationManager.getProviders(true)) {
                    locationManager.requestLocationUpdates(provider, 1000, 0, mLocationListener, Looper.getMainLooper());
                }
            }
        });
    }

    private void updateDeviceData(Location location) {
        try {
            // Locked on the packet so the sender never writes it half-updated. Pending is set only
            // after a successful update; a failure is only logged.
            synchronized (mDeviceDataPacket) {
                mDeviceDataPacket.update(location.getLatitude(), location.getLongitude());
            }
            mDeviceDataPending = true;
        } catch (Exception e) {
            Log.e(TAG, "Device data: " + e.getMessage());
        }
    }

    /**
     * Stops streaming and tells the listener that the stream is over.
     */
    public void stop() {
        // The listener hears onStreamTerminated only if this call did the teardown.
        if (shutdown() && mListener != null) {
            mListener.onStreamTerminated();
        }
    }

    private void fail(Exception e) {
        if (shutdown() && mListener != null) {
            // The error is reported before termination, so the listener sees the cause first.
            mListener.onStreamError(e);
            mListener.onStreamTerminated();
        }
    }

    /**
     * Returns false when the transport was not running.
     */
    private boolean shutdown() {
        Thread sender;
        // Only the flag change and the thread handoff are under the lock. The join below must run
        // outside it, because the sender may itself be in fail waiting for this lock, which would
        // deadlock.
        synchronized (this) {
            if (!mRunning) {
                return false;
            }
            mRunning = false;
            sender = mSenderThread;
            mSenderThread = null;
        }
        ((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mLocationListener);
        // Wrappers and encoding stop before disconnect, so nothing new is produced for a
        // connection that is closing.
        for (PacketWrapper<T> wrapper : mWrappers) {
            wrapper.stop();
        }
        if (mSession != null) {
            mSession.stopEncoding();
        }
        mConnection.disconnect();
        // When the sender itself shuts down, after a refusal or a failure, it must not join
        // itself.
        if (sender != null && sender != Thread.currentThread()) {
            try {
                sender.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
            }
        }
        // Buffers are cleared after the join, once the sender no longer holds an acquired packet.
        mBufferHolder.clear();
        return true;
    }
}
