/*
 * Role of a forwarder; matchesAvailabilityListener checks for AVAILABLE.
 */
package com.zenmera;

public enum ListenerType {
	AVAILABLE, AD, REWORD, ;
}
