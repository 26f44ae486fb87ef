/*
 * Checked error with only a message, thrown by packet buffer calls such as acquire and dequeue.
 */
package com.evtelix.mobile.stream.transport;

public class PacketBufferException extends Exception {

    public PacketBufferException(String message) {
        super(message);
    }
}
