/*
 * Declares no methods, so implementing it only adds this type to a class.
 */
package com.dalvinor.jinweexlib.view.bubble.painter;

public interface Marker {
}
