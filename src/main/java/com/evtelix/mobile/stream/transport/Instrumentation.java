package com.evtelix.mobile.stream.transport;

/**
 * Counters that a PacketBuffer keeps about its ring.
 */
public class Instrumentation {
    public int capacity;
    public long startTimeNs;
    public int resetsToMarkCount;
    public int resetsToCurrentForcedCount;
    public int readIndex;
    public int writeIndex;
    public int intraMarkResetsQueueOps;
    public int inOut;
    public int droppedFrames;
}
