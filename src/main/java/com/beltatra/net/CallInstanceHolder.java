/*
 * Holds one instance, created eagerly, behind a private constructor and a private accessor.
 */
package com.beltatra.net;

public final class CallInstanceHolder {
    private static CallInstanceHolder instance = new CallInstanceHolder();

    private CallInstanceHolder() {
    }

    private static CallInstanceHolder getInstance() {
        return instance;
    }
}
