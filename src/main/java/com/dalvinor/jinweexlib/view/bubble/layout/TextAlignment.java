/*
 * Three vertical text positions with integer codes; TOP and CENTER both carry 0.
 */
package com.dalvinor.jinweexlib.view.bubble.layout;

public enum TextAlignment{
    TOP(0), CENTER(0), BOTTOM(1);

    TextAlignment(int v) {
        value = v;
    }
    private int value = 0;
}
