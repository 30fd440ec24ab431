/*
 * Stand-in for the phone's own com.nokia.mid.ui.DeviceControl, which no registry serves. There is
 * no vibrator here: it only counts the requests, so a run can see that one was made.
 */
package com.nokia.mid.ui;

public class DeviceControl {
	private static int vibraCount;

	public static void startVibra(int frequency, long duration) {
		vibraCount++;
	}
}
