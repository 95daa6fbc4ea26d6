/*
 * Checked exception exposing an integer code through getCode.
 */
package com.dortara.effect.model;

public class HapticErrorException extends Exception {
    private int code;

    public int getCode() {
        return code;
    }
}
