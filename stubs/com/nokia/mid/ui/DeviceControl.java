/*
 * Stand-in for the phone's own com.nokia.mid.ui.DeviceControl, which no registry serves. There is
 * no vibrator here, so a request does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {
	public static void startVibra(int frequency, long duration) {
	}
}
