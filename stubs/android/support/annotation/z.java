/*
 * Stand-in: the obfuscated support annotation that the database helpers carry on some methods.
 * No library serves this name; it marks nothing at run time.
 */
package android.support.annotation;

public @interface z {
}
