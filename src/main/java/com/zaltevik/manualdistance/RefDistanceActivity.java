/*
 * Only the extra key differs; the decimal input, parsing and invalid-number toast are all
 * inherited.
 */
package com.zaltevik.manualdistance;

// Edits the distance, as RefLengthActivity does the length.
public class RefDistanceActivity extends RefLengthActivity {
	public RefDistanceActivity() {
		valueKey = ManualDistanceActivity.REFDISTANCE_VALUE;
	}
}
