/*
 * Holds two strings as a simple pair, read through the public first and second fields.
 */
package com.dalvinor.momentslibrary.moments.model;

/**
 * 字符串对
 */
public final class StringPair {
    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
    public String first;
    public String second;
    private String getFirst() {
        return first;
    }
    private String getSecond() {
        return second;
    }
}
