/*
 * Checked exception holding only its detail message.
 */
package com.dortara.effect.model;

public class HapticMessageException extends Exception {
    public HapticMessageException(String detailMessage) {
        super(detailMessage);
    }
}
