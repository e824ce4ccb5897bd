/*
 * Callback pair: either a Message2 result with a flag, or a cancellation.
 */
package com.beltatra.view;

import com.beltatra.model.Message2;

public interface ResultListener {
    void onResult(Message2 message2, boolean flag);
    boolean onCancelled();
}
