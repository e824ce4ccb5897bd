/*
 * Stand-in for the hidden framework interface com.android.internal.util.Predicate, which Fresco
 * 1.5.0's memory caches call and which Android 15 (the run-time under Robolectric) no longer ships.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
