package com.beltatra.lifecycle;

/**
 * Start and stop callbacks, plus enabled and visible state queries.
 */
public interface Lifecycle {
	void onStart2();
	void onStop2();

	boolean isEnabled();

	boolean isVisible();

	boolean hasUsers();
}
