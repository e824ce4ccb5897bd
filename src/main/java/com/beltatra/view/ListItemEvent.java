package com.beltatra.view;

import com.beltatra.model.Message2;

/**
 * Told when a chat row in editing mode is tapped and its message is selected or deselected.
 */
public interface ListItemEvent {
    void onEditingSelected(Message2 message, boolean selected);
}
