/*
 * Lists error categories, each carrying a fixed integer from 0 to 3.
 */
package com.dalvinor.momentslibrary.moments.api;

public enum ErrorCode {
    UNKNOWN_ERROR(0),
    NETWORK_ERROR(1),
    SERVER_ERROR(2),
    AUTHORIZE_ERROR(3);

    private int value = 0;

    ErrorCode(int value) {
        this.value = value;
    }
}
