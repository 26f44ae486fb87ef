/*
 * Keeps a fixed ring of preallocated packets shared between a writer and a reader, plus an
 * unbounded queue of extra packets that the reader is served before the ring. The writer takes a
 * slot with dequeue, fills it and returns it with enqueue; the reader takes queued slots in order
 * with acquire and frees them with release, which also notifies an optional listener. Inside this
 * class, the packet flags, both ring positions and the counters change only while the packet
 * array's monitor is held. When the writer reaches a slot that is still busy, it drops the unread
 * slots and moves the reader to its own position. BufferHolder pairs an audio buffer with a video
 * buffer, realigns the two together and stamps each acquired packet with the time since the
 * previous packet of its kind.
 */
package com.evtelix.mobile.stream.transport;

import com.evtelix.mobile.log.Log;

import java.lang.reflect.Array;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class PacketBuffer<T extends Packet> {

    protected static final String TAG = PacketBuffer.class.getSimpleName();

    /**
     * Slot count used by the two-argument constructor.
     */
    private static final int DEFAULT_PACKETS_CAPACITY = 3000;

    /**
     * Guards only the timed dequeue; every other method synchronizes on mPackets instead.
     */
    private final ReentrantLock takeLock = new ReentrantLock();
    private final Condition notEmpty = takeLock.newCondition();

    /**
     * Ring slots; each packet's id equals its position, which isGuaranteedPacket and resetToMark
     * rely on.
     */
    private final T[] mPackets;
    private final int mCapacity;
    /**
     * Writer position, -1 until the first dequeue; it is advanced before use, so the first dequeue
     * writes slot 0.
     */
    private int mIndex = -1;
    /**
     * Reader position, also advanced before use; resets park it one slot before the slot the
     * reader should see next.
     */
    private int mSendIndex = -1;

    private PacketBuilder<T> mPacketBuilder;

    /**
     * Extra packets from dequeueGuaranteed that have been enqueued; mHasGuaranteed is set on
     * enqueue and recomputed only in release and recycle.
     */
    private Queue<T> mGuaranteedBuffer;
    private boolean mHasGuaranteed;

    private Instrumentation mInstrument = new Instrumentation();
    private Packet.Type mPacketType;

    private boolean mLastDidDequeued = true;
    private boolean mThresholdRefill;
    /**
     * While the threshold is on, acquire holds back until this many packets are in flight; the
     * consuming flag records that the threshold was passed and stays set until acquire finds the
     * ring empty.
     */
    private int mMinBufferThresholdInPackets = 0;

    private boolean mUseBufferThreshold;
    private boolean mUseBufferThresholdIsConsuming;

    /**
     * acquire refuses to hand out anything until the first enqueue of either kind.
     */
    private boolean mWritesStarted = false;
    public boolean log = false;

    public PacketBuffer(PacketBuilder<T> packetBuilder, Packet.Type type, int amount) {
        mPacketType = type;
        mCapacity = amount;
        mPacketBuilder = packetBuilder;
        // One extra packet is built just to learn the runtime class, so the array's element type
        // matches what the builder returns.
        mPackets = (T[]) Array.newInstance(getNewInstance().getClass(), amount);
        mGuaranteedBuffer = new LinkedList<T>();

        // Every slot starts free: available, not queued, with an id equal to its index.
        for (int i = 0; i < amount; i++) {
            mPackets[i] = getNewInstance();
            mPackets[i].setId(i);
            mPackets[i].setType(mPacketType);
            mPackets[i].setAvailable(true);
        }
    }

    public PacketBuffer(PacketBuilder<T> packetBuilder, Packet.Type type) {
        this(packetBuilder, type, DEFAULT_PACKETS_CAPACITY);
    }

    public void setThresholdRefill(boolean enabled) {
        mThresholdRefill = enabled;
    }

    /**
     * A value of zero or less turns the threshold off; any call also re-arms it, so the next
     * acquire is checked again.
     */
    public void setMinBufferThreshold(int packets) {
        mMinBufferThresholdInPackets = packets;
        mUseBufferThreshold = packets > 0;
        mUseBufferThresholdIsConsuming = false;
    }

    public void setInstrument(Instrumentation instrument) {
        mInstrument = instrument;
        // Copies the capacity into the new instrument, since it replaces the one made at
        // construction.
        mInstrument.capacity = mCapacity;
    }

    private T getNewInstance() {
        return mPacketBuilder.build(mPacketType);
    }

    /**
     * Builds a fresh packet outside the ring, with an id of capacity plus the current queue
     * length, which marks it as guaranteed; with capacity 3000 and two queued, the id is 3002. It
     * joins the queue only when passed to enqueue.
     */
    public T dequeueGuaranteed() {
        T packet = getNewInstance();
        packet.setId(mCapacity + mGuaranteedBuffer.size());
        return packet;
    }

    /**
     * Flushes every slot except the writer's current slot and the slots the reader holds, and sets
     * the reader to pick up at the writer's slot.
     */
    private void mark() {

        synchronized (mPackets) {
            resetToMark(mIndex);
            mInstrument.resetsToMarkCount++;
        }
    }

    public T dequeue() throws PacketBufferException {

        synchronized (mPackets) {
            // Records the time of the first dequeue only.
            if (mInstrument.startTimeNs == 0) {
                mInstrument.startTimeNs = System.nanoTime();
            }

            if (!mLastDidDequeued) {
                throw new PacketBufferException("Last packet has not been enqueued back");
            }

            if (mIndex >= mCapacity - 1) {
                mIndex = 0;
            } else {
                mIndex++;
            }

            T packet = mPackets[mIndex];

            // This slot is still waiting for the reader or still held by the writer. Every other
            // unacquired slot is flushed, and queued ones are counted as dropped frames. The slot
            // at the current index is skipped by the flush and is handed out again, unless the
            // reader holds it: then the writer moves on to the next slot.
            if (packet.isQueued() || !packet.isAvailable()) {

                if (packet.isAcquired()) {
                    mIndex = mIndex >= mCapacity - 1 ? 0 : mIndex + 1;
                }
                resetToCurrent();

                mInstrument.resetsToCurrentForcedCount++;
                Log.d(TAG, "** Reset packet buffer to current ");
                packet = mPackets[mIndex];
            }

            // Marks the slot as held by the writer until enqueue; a later dequeue that reaches it
            // before then treats it as busy.
            packet.setAvailable(false);
            packet.clearPayloadBuffer();

            mInstrument.readIndex = mIndex;
            mInstrument.intraMarkResetsQueueOps++;

            return packet;
        }
    }

    /**
     * Turns an exception from dequeue into null so the timed loop can retry.
     */
    private T tryDequeue() {
        try {
            return dequeue();
        } catch (PacketBufferException e) {
        }
        return null;
    }

    /**
     * Retries dequeue until it succeeds or the timeout runs out, waiting on notEmpty between tries
     * under takeLock; awaitNanos returns the time left, so the total wait stays within the
     * timeout. An interrupt while locking or waiting is rethrown as PacketBufferException.
     */
    public T dequeue(long timeout, TimeUnit unit) throws PacketBufferException {
        long nanos = unit.toNanos(timeout);
        final ReentrantLock lock = this.takeLock;
        try {
            lock.lockInterruptibly();
            try {
                for (; ; ) {

                    T packet = tryDequeue();
                    if (packet != null)
                        return packet;

                    if (nanos <= 0) {
                        throw new PacketBufferException("No more buffers available | index: " + mIndex + " sendIndex: " + mSendIndex);
                    }

                    nanos = notEmpty.awaitNanos(nanos);
                }
            } finally {
                lock.unlock();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new PacketBufferException(e.getMessage());
        }
    }

    /**
     * A guaranteed packet joins the queue for the reader; a ring slot becomes available and
     * queued, so acquire can take it.
     */
    public void enqueue(T packet) {

        synchronized (mPackets) {

            if (isGuaranteedPacket(packet)) {
                mGuaranteedBuffer.add(packet);
                mHasGuaranteed = true;
            } else {

                //no need to enqueue twice
                if (packet.isAvailable()) return;

                packet.setAvailable(true);
                packet.setQueued(true);
                mLastDidDequeued = true;

                if (log) {
                    Log.d(TAG, "Adding size of " + packet.getLength());
                }
            }

            // Counts both kinds of packet; the early return above keeps a repeated enqueue of a
            // ring slot from being counted twice.
            mWritesStarted = true;
            mInstrument.inOut++;
            mInPacketsCount++;
        }



    }

    /**
     * Ring ids run from 0 to capacity-1, so any larger id came from dequeueGuaranteed.
     */
    private boolean isGuaranteedPacket(final T packet) {
        return packet.getId() >= mCapacity;
    }


    /**
     * Gives the reader a queued guaranteed packet first; otherwise it gives the ring slot after
     * mSendIndex if that slot is queued and available, marking it acquired. Each failure throws.
     */
    public T acquire() throws PacketBufferException {

        synchronized (mPackets) {
            if (!mWritesStarted) {
                throw new PacketBufferException("No writes yet");
            }

            if (mHasGuaranteed) {
                // poll removes the packet and returns null once the queue is empty, while
                // mHasGuaranteed stays true until release or recycle recomputes it.
                return mGuaranteedBuffer.poll();
            }

            if (mUseBufferThreshold && !mUseBufferThresholdIsConsuming) {

                // Example: with a threshold of 30, 40 in and 15 out gives 25 in flight, so the
                // call throws; once the gap reaches 30, the flag set below lets later calls skip
                // this check.
                if (Math.abs(mInPacketsCount - mOutPacketsCount)
                        < mMinBufferThresholdInPackets) {

                    throw new PacketBufferException("Buffer is under the minimal threshold"
                            + " (" + Math.abs(mInPacketsCount - mOutPacketsCount) + "/" + mMinBufferThresholdInPackets + ")");

                }
            }

            mUseBufferThresholdIsConsuming = true;

            if (mSendIndex >= mCapacity - 1) {
                mSendIndex = 0;
            } else {
                mSendIndex++;
            }

            T packet = mPackets[mSendIndex];
            // A recycled slot is skipped once: its flag is cleared and the call recurses, so the
            // reader moves on to the following slot.
            if (packet.isRecycled()) {
                Log.e(TAG, "Packet is recycled, ignoring");
                packet.setRecycled(false);
                return acquire();
            }

            // Queued and available means the writer has enqueued the slot and has not taken it
            // back with dequeue.
            if (packet.isQueued() && packet.isAvailable()) {
                packet.setAcquired(true);
                mInstrument.writeIndex = mIndex;
                return packet;
            }

            // Steps back so the next call tries this same slot again, for example from 0 to -1 and
            // then back to 0; clearing the consuming flag makes the threshold apply again after
            // the ring runs dry.
            mSendIndex--;

            mInstrument.writeIndex = mIndex;
            mUseBufferThresholdIsConsuming = false;
            throw new PacketBufferException("No more packets available"
                    + " (" + Math.abs(mInPacketsCount - mOutPacketsCount) + "/" + mMinBufferThresholdInPackets + ")");
        }
    }


    /**
     * Holds a single listener, which addListener replaces; release calls it while holding the
     * array's monitor.
     */
    PacketListener<T> packetListener;

    public void addListener(PacketListener<T> packetListener) {
        this.packetListener = packetListener;
    }

    /**
     * A ring slot loses its queued and acquired flags but stays available, so the writer can reuse
     * it; a second release of the same slot returns early, with no count and no notification.
     */
    public void release(T packet) {

        synchronized (mPackets) {
            if (isGuaranteedPacket(packet)) {
                mGuaranteedBuffer.remove(packet);
                mHasGuaranteed = !mGuaranteedBuffer.isEmpty();
            } else {
                if (!packet.isQueued()) {
                    //already released
                    return;
                }
                packet.clearPayloadBuffer();
                packet.setQueued(false);
                packet.setAcquired(false);
                ++mOutPacketsCount;
            }

            // Runs for guaranteed packets as well as ring slots.
            if (packetListener != null) {
                packetListener.onPacket(packet);
            }

            mInstrument.inOut--;
        }
    }

    private int mInPacketsCount;
    private int mOutPacketsCount;

    public int getInPacketsCount() {
        return mInPacketsCount;
    }

    public int getOutPacketsCount() {
        return mOutPacketsCount;
    }

    public int getIndex() {
        return mIndex;
    }

    /**
     * Returns a packet without sending it and changes no counters: a ring slot is freed and
     * flagged recycled so that acquire steps over it once, and a guaranteed packet is dropped from
     * the queue.
     */
    public void recycle(T packet) {
        synchronized (mPackets) {
            if (isGuaranteedPacket(packet)) {
                mGuaranteedBuffer.remove(packet);
                mHasGuaranteed = !mGuaranteedBuffer.isEmpty();
            } else {
                packet.setAvailable(true);
                packet.setQueued(false);
                packet.setRecycled(true);
                packet.setAcquired(false);
                packet.clearPayloadBuffer();
                mLastDidDequeued = true;
            }
        }
    }

    /**
     * Frees every slot, including any the reader holds, and puts both positions at 0, so the next
     * dequeue and the next acquire both land on slot 1.
     */
    public void clear() {
        synchronized (mPackets) {
            for (T packet : mPackets) {
                packet.setAvailable(true);
                packet.setQueued(false);
                packet.setAcquired(false);
                packet.clearPayloadBuffer();
            }
            mIndex = 0;
            mSendIndex = 0;
            mLastDidDequeued = true;
        }
    }

    private void resetToCurrent() {
        resetToMark(mIndex);
    }

    /**
     * Used by BufferHolder to read the writer's latest video timestamp.
     */
    private T getCurrentPacket() {
        if (mIndex < 0) {
            return null; // nothing dequeued yet
        }
        return mPackets[mIndex];
    }

    /**
     * Frees each slot except the one at index and those the reader holds, counting queued slots as
     * dropped frames.
     */
    private void resetToMark(int index) {
        synchronized (mPackets) {
            for (T packet : mPackets) {
                if (packet.getId() == index
                        || packet.isAcquired()) {
                    continue;
                }

                if (packet.isQueued()) {
                    mInstrument.droppedFrames++;
                }

                packet.setQueued(false);
                packet.setAvailable(true);
                packet.setRecycled(false);
                packet.setAcquired(false);
                packet.clearPayloadBuffer();
            }

            // The reader is placed one slot before index, so its next acquire lands on index.
            // Index 0, or -1 before the first dequeue, gives capacity-1, which wraps back to 0;
            // index 5 gives 4.
            mSendIndex = (index <= 0 ? this.mCapacity : index) - 1;
        }
    }

    /**
     * Moves both positions to the queued packet whose presentation time is nearest to timestampUs.
     * Only a strictly smaller gap replaces the choice, so a tie keeps the lowest id: for a target
     * of 1000, with 900 at id 4 and 1100 at id 7, id 4 is kept.
     */
    void resetToTimestamp(long timestampUs) {
        synchronized (mPackets) {
            long minDiff = Long.MAX_VALUE;
            int minId = -1;

            for (T packet : mPackets) {
                if (packet.isQueued()) {
                    long diffUs = Math.abs(packet.getPresentationTimestampUs() - timestampUs);
                    if (diffUs < minDiff) {
                        minDiff = diffUs;
                        minId = packet.getId();
                    }
                }
            }

            // With no queued packet, both positions stay where they are.
            if (minId != -1) {
                mIndex = minId;
                mSendIndex = minId == 0 ? mCapacity - 1 : minId - 1;
            }


            // Frees every other slot that the reader does not hold; unlike resetToMark, payloads
            // are left as they are and no drops are counted.
            for (T packet : mPackets) {

                if (packet.getId() == mIndex || packet.isAcquired()) {
                    continue;
                }

                packet.setQueued(false);
                packet.setAvailable(true);
                packet.setRecycled(false);
                packet.setAcquired(false);
            }
        }
    }

    public Instrumentation getInstrumentation() {
        return mInstrument;
    }

    /**
     * Pairs an audio buffer with a video buffer; markPosition and clear skip a null buffer.
     */
    public static class BufferHolder<T extends Packet> {

        private final PacketBuffer<T> mAudioBuffer;
        private final PacketBuffer<T> mVideoBuffer;
        private final Object mLock = new Object();

        private long mLastAudioTS;
        private long mLastVideoTS;
        private long debugVideoDelta;
        private long debugAudioDelta;
        private long startInUs = 0;

        public BufferHolder(PacketBuffer<T> audioBuffer, PacketBuffer<T> videoBuffer) {
            mAudioBuffer = audioBuffer;
            mVideoBuffer = videoBuffer;
        }

        /**
         * Video is flushed to its writer's current slot, and audio moves to the queued packet
         * nearest in time to that video packet; with no video packet (timestamp still -1), audio
         * is flushed to its own current slot. The timestamp is read before mark changes anything.
         */
        public void markPosition() {
            synchronized (mLock) {

                long timestamp = -1;
                if (mVideoBuffer != null) {
                    Packet closeFrame = mVideoBuffer.getCurrentPacket();
                    if (closeFrame != null) {
                        timestamp = closeFrame.getPresentationTimestampUs();
                    }
                    mVideoBuffer.mark();
                }

                if (mAudioBuffer != null) {
                    if (timestamp != -1) {
                        mAudioBuffer.resetToTimestamp(timestamp);
                    } else {
                        mAudioBuffer.mark();
                    }
                }
            }
        }

        /**
         * Any type other than Video or Audio throws.
         */
        public PacketBuffer<T> get(Packet.Type type) {
            switch (type) {
                case Video:
                    return mVideoBuffer;
                case Audio:
                    return mAudioBuffer;
                default:
                    throw new RuntimeException("Any type is not supported");
            }
        }

        private T acquireByType(Packet.Type type) throws PacketBufferException {
            switch (type) {
                case Video:
                    return mVideoBuffer.acquire();
                case Audio:
                    return mAudioBuffer.acquire();
                default:
                    throw new RuntimeException("Any type is not supported");
            }
        }

        /**
         * Works like acquire but leaves timestamps and deltas untouched; these synchronized
         * methods lock the holder itself, not mLock.
         */
        public synchronized T acquireSimple(Packet.Type type) throws PacketBufferException {
            return acquireByType(type);
        }

        /**
         * Sets the packet's delta in milliseconds since the previous acquired packet of the same
         * kind; the first packet of each kind, and the first after clear, gets 0. Example: audio
         * at 20000 and then 43000 microseconds gives 23.
         */
        public synchronized T acquire(Packet.Type type) throws PacketBufferException {
            T acquired = acquireByType(type);

            if (startInUs == 0) {
                // Recorded once, in microseconds from System.nanoTime; clear does not reset it.
                startInUs = System.nanoTime()/1000;
                Log.d(TAG, "First item is " + type.name());
            }

            if (acquired.getType() == Packet.Type.Audio) {

                long audioTS = acquired.getPresentationTimestampUs();
                int deltaMs = mLastAudioTS == 0 ? 0 : (int) ((audioTS - mLastAudioTS) / 1000);

                //negative deltas are clamped to zero
                if (deltaMs <= 0) {
                    deltaMs = 0;
                }

                acquired.setTimestampDelta(deltaMs);
                mLastAudioTS = audioTS;
                debugAudioDelta += deltaMs;
            } else {

                long videoTS = acquired.getPresentationTimestampUs();
                // Integer division truncates, so a gap under 1000 microseconds gives 0.
                int deltaMs = mLastVideoTS == 0 ? 0 : (int) ((videoTS - mLastVideoTS) / 1000);

                if (deltaMs <= 0) {
                    deltaMs = 0;
                }

                if (acquired.getTimestampDelta() == -1) {
                    //a delta of -1 forces a zero delta and keeps the last video timestamp
                    acquired.setTimestampDelta(0);
                } else {
                    acquired.setTimestampDelta(deltaMs);
                    mLastVideoTS = videoTS;
                }

                // The computed delta is added to the total even when the packet was stamped with
                // 0.
                debugVideoDelta += deltaMs;
            }

            return acquired;
        }

        /**
         * Passes the packet to the buffer for its type; any other type throws from get.
         */
        public void release(Packet.Type type, T toRelease) {
            get(type).release(toRelease);
        }

        /**
         * Resetting the last timestamps gives the next acquired packet of each kind a delta of 0.
         */
        public void clear() {
            if (mAudioBuffer != null) {
                mAudioBuffer.clear();
            }

            if (mVideoBuffer != null) {
                mVideoBuffer.clear();
            }

            mLastAudioTS = 0;
            mLastVideoTS = 0;
            debugVideoDelta = 0;
            debugAudioDelta = 0;
        }
    }

    /**
     * Receives each packet that release finishes with, whether guaranteed or from the ring.
     */
    public interface PacketListener<T extends Packet> {
        void onPacket(T packet);
    }

    /**
     * build(type) makes every ring slot, the probe packet in the constructor and every guaranteed
     * packet.
     */
    public interface PacketBuilder<T> {
        T build(Packet.Type type);

        T build(Packet.Type type, Object extra);
    }

}
