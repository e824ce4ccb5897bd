package com.beltatra.lifecycle;

/**
 * Select-all and deselect-all actions, plus enabled and visible state queries.
 */
public interface Lifecycle {
	void selectAll();
	void deselectAll();

	boolean isEnabled();

	boolean isVisible();

	boolean hasUsers();
}
