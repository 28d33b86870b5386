/*
 * Fixed integer request codes for activities started for a result, read back through intValue when
 * the result arrives.
 */
package com.zalnotec.android;

/**
 * Request codes of the activities started for a result; each value is distinct.
 */
public enum ActivityRequestCode {
	LOGIN(1),
	SYNC(2),
	CONTENT_TYPE(3);

	private final int value;

	private ActivityRequestCode(int value) {
		this.value = value;
	}

	public int intValue() {
		return value;
	}
}
