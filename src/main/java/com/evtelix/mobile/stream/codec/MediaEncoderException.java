/*
 * A checked exception that carries only a message.
 */
package com.evtelix.mobile.stream.codec;

public class MediaEncoderException extends Exception {

    public MediaEncoderException(String message) {
        super(message);
    }
}
