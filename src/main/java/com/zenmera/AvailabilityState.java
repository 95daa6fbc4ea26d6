/*
 * Per-network zone state; only READY counts toward isAdAvailable.
 */
package com.zenmera;

public enum AvailabilityState {
	WAIT, READY;
}
