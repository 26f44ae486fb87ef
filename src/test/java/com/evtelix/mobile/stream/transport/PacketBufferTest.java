/*
 * Tests PacketBuffer's writer side, which dequeues a free packet, stamps it and enqueues it,
 * against its reader side, which acquires a packet and later releases it. BufferHolder, which
 * marks one position across an audio and a video buffer, is tested too. A read with nothing
 * available shows up as a PacketBufferException from acquire, which assertEmpty turns into a
 * check. buffer is public so the DFP parser test builds its buffers the same way.
 */
package com.evtelix.mobile.stream.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.evtelix.mobile.stream.Bootstrap;
import com.evtelix.mobile.stream.transport.dfp.DfpPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PacketBufferTest {

    /**
     * Builds a buffer of DfpPackets with the given media type and slot count.
     */
    public static PacketBuffer<DfpPacket> buffer(Packet.Type type, int capacity) {
        return new PacketBuffer<>(Bootstrap.DFP_PACKET_BUILDER, type, capacity);
    }

    /**
     * Returns the enqueued packet so tests can check by identity which one the reader gets.
     */
    private static DfpPacket write(PacketBuffer<DfpPacket> buffer, long timestampUs) throws PacketBufferException {
        DfpPacket packet = buffer.dequeue();
        packet.setPresentationTimestampUs(timestampUs);
        buffer.enqueue(packet);
        return packet;
    }

    private static void assertEmpty(PacketBuffer<DfpPacket> buffer) {
        try {
            buffer.acquire();
            fail("a packet was acquired");
        } catch (PacketBufferException expected) {
        }
    }

    @Test
    public void readerGetsGuaranteedPacketsFirstThenTheRingInOrderSkippingRecycled() throws Exception {
        PacketBuffer<DfpPacket> buffer = buffer(Packet.Type.Video, 4);
        assertEmpty(buffer);
        // Dequeued but recycled instead of enqueued, so the reader must never get it.
        buffer.recycle(buffer.dequeue());
        DfpPacket first = write(buffer, 1);
        DfpPacket second = write(buffer, 2);
        // Written after packets 1 and 2, yet the reader must return it first.
        DfpPacket guaranteed = buffer.dequeueGuaranteed();
        buffer.enqueue(guaranteed);

        assertSame(guaranteed, buffer.acquire());
        buffer.release(guaranteed);
        assertSame(first, buffer.acquire());
        buffer.release(first);
        assertSame(second, buffer.acquire());
        buffer.release(second);
        assertEmpty(buffer);
    }

    @Test
    public void thresholdHoldsReadingUntilEnoughPacketsAreQueued() throws Exception {
        PacketBuffer<DfpPacket> buffer = buffer(Packet.Type.Audio, 8);
        // With a threshold of 3, two queued packets are not enough to read; the third write lets
        // all three through.
        buffer.setMinBufferThreshold(3);
        write(buffer, 1);
        write(buffer, 2);
        assertEmpty(buffer);
        write(buffer, 3);
        for (int i = 0; i < 3; i++) {
            buffer.release(buffer.acquire());
        }
        // running dry sets the threshold again
        assertEmpty(buffer);
        // After draining, one packet is below the threshold of 3 again, so reading stays blocked.
        write(buffer, 4);
        assertEmpty(buffer);
    }

    @Test
    public void fullRingDropsWhatTheReaderHasNotTaken() throws Exception {
        PacketBuffer<DfpPacket> buffer = buffer(Packet.Type.Video, 3);
        write(buffer, 1);
        write(buffer, 2);
        write(buffer, 3);
        // Four writes into three slots with no reads: the test expects two dropped frames, one
        // forced reset and a reader moved straight to packet 4.
        DfpPacket latest = write(buffer, 4);
        assertEquals(2, buffer.getInstrumentation().droppedFrames);
        assertEquals(1, buffer.getInstrumentation().resetsToCurrentForcedCount);
        assertSame(latest, buffer.acquire());
        // lapping the reader, the writer leaves the packet being read alone
        write(buffer, 5);
        write(buffer, 6);
        // Packet 7 wraps around while packet 4 is still acquired and must land in another slot;
        // once 4 is released the reader jumps to 7, not 5.
        DfpPacket lapping = write(buffer, 7);
        assertNotSame(latest, lapping);
        buffer.release(latest);
        assertSame(lapping, buffer.acquire());
    }

    @Test
    public void markBeforeAnyWriteLeavesTheReaderAtTheFirstPacket() throws Exception {
        PacketBuffer<DfpPacket> video = buffer(Packet.Type.Video, 4);
        // With no audio buffer and nothing written yet, markPosition must not move the reader past
        // the packet written next.
        new PacketBuffer.BufferHolder<>(null, video).markPosition();
        assertSame(write(video, 1), video.acquire());
    }

    @Test
    public void markKeepsTheVideoFrameAndRealignsAudio() throws Exception {
        PacketBuffer<DfpPacket> audio = buffer(Packet.Type.Audio, 8);
        PacketBuffer<DfpPacket> video = buffer(Packet.Type.Video, 8);
        PacketBuffer.BufferHolder<DfpPacket> holder = new PacketBuffer.BufferHolder<>(audio, video);
        // Four audio packets, 40000 µs apart, at 1000000, 1040000, 1080000 and 1120000.
        for (long ts = 1000000; ts <= 1120000; ts += 40000) {
            write(audio, ts);
        }
        write(video, 1000000);
        // The mark is taken after the I-frame at 1080000 is dequeued but before it is enqueued.
        DfpPacket iFrame = video.dequeue();
        iFrame.setPresentationTimestampUs(1080000);
        holder.markPosition();
        video.enqueue(iFrame);

        // The reader skips the earlier video packet at 1000000 and starts at the marked I-frame.
        assertSame(iFrame, holder.acquire(Packet.Type.Video));
        // Audio restarts at the packet matching the I-frame's 1080000, with a delta of 0 as the
        // first packet after the mark.
        DfpPacket aligned = holder.acquire(Packet.Type.Audio);
        assertEquals(1080000, aligned.getPresentationTimestampUs());
        assertEquals(0, aligned.getTimestampDelta());
        write(audio, 1160000);
        holder.release(Packet.Type.Audio, aligned);
        // After one more audio write and the release, the next audio packet must report a delta of
        // 80.
        assertEquals(80, holder.acquire(Packet.Type.Audio).getTimestampDelta());
    }
}
