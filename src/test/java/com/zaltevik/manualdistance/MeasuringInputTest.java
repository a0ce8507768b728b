/*
 * Checks how input reaches the measurement and the distance the overlay then draws: drags of a
 * point, of the line and of the zoom box, the title, length and distance screens, and the unit
 * list. Input screens are answered through PhoneHost.answer, which pauses the main screen, runs
 * the screen on the request intent and hands back its result. The starting values are a 2.5m
 * length and a 6.85m distance.
 */
package com.zaltevik.manualdistance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MeasuringInputTest extends PhoneHost {
	@Test
	public void draggingPointLineAndZoomBoxMovesPointsAndWorksOutDistanceAgain() {
		start();
		// Moving point 2 down 40 pixels, from y 323 to 363, changes the distance from 6.85m to
		// 5.39m.
		drag(POINT_2, 0, 40);
		assertTrue(drawnText().contains("|5.39m|"));
		assertTrue(activity.modified);
		// the line carries both points; their spacing, and so the distance, stays
		drag(new int[] {160, 250}, -50, 0);
		assertEquals("Manual Point Clicked", overlay.getPressKey(110, 363));
		assertTrue(drawnText().contains("|5.39m|"));
		// after a capture the zoom box moves the selected point at a fifth of the finger's speed
		capture();
		// A 40-pixel drag up moves the point 40 / 5 = 8 pixels, from y 363 to 355, and the
		// distance becomes 5.63m.
		drag(ZOOM_BOX, 0, -40);
		assertEquals("Manual Point Clicked", overlay.getPressKey(110, 355));
		assertTrue(drawnText().contains("|5.63m|"));
	}

	@Test
	public void referenceLengthScreenSetsTheLengthAndTheDistanceFollows() {
		start();
		// The length box requests the length screen, carrying the current length 2.5.
		tap(LENGTH);
		ShadowActivity.IntentForResult request = shadowOf(activity).peekNextStartedActivityForResult();
		assertEquals(ManualDistanceActivity.MANUAL_LENGTH_ACTIVITY_CODE, request.requestCode);
		assertEquals(RefLengthActivity.class.getName(), request.intent.getComponent().getClassName());
		assertEquals(2.5f, request.intent.getFloatExtra(ManualDistanceActivity.REFLENGTH_VALUE, 0), 0);
		// Doubling the length from 2.5 to 5 roughly doubles the distance, from 6.85m to 13.71m.
		answer(LENGTH, RefLengthActivity.class, "5");
		String text = drawnText();
		assertTrue(text, text.contains("|5m|") && text.contains("|13.71m|"));
		assertTrue(activity.modified);
	}

	@Test
	public void distanceScreenSetsTheDistanceAndTheLengthFollows() {
		start();
		// The reverse: a distance of 13.71 gives back a length of 5m.
		answer(DISTANCE, RefDistanceActivity.class, "13.71");
		String text = drawnText();
		assertTrue(text, text.contains("|13.71m|") && text.contains("|5m|"));
		assertTrue(activity.modified);
	}

	@Test
	public void titleScreenRenamesTheMeasurement() {
		start();
		tap(TITLE);
		assertEquals("Measurement 1", shadowOf(activity).peekNextStartedActivityForResult().intent.getStringExtra(ManualDistanceActivity.TITLE_NAME));
		answer(TITLE, TitleActivity.class, "Lamp post");
		assertTrue(drawnText().contains("|Lamp post|"));
		assertEquals("Lamp post", overlay.title);
		assertTrue(activity.modified);
	}

	@Test
	public void emptyOrNonNumericEntryKeepsTheScreenOpenAndCancelChangesNothing() {
		Intent intent = new Intent().putExtra(ManualDistanceActivity.REFLENGTH_VALUE, 2.5f);
		// Both an empty and a non-numeric entry leave the screen unfinished and show the toast.
		for (String entry : new String[] {"", "abc"}) {
			Activity screen = enter(RefLengthActivity.class, intent, entry);
			assertFalse(screen.isFinishing());
			assertEquals("Please enter a number", ShadowToast.getTextOfLatestToast());
		}
		// Cancel finishes with RESULT_CANCELED.
		Activity screen = Robolectric.buildActivity(RefDistanceActivity.class, intent.putExtra(ManualDistanceActivity.REFDISTANCE_VALUE, 7f)).setup().get();
		screen.findViewById(R.id.cancel_button).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

		start();
		// The refused entry sends no OK result, so the length stays 2.5m and modified stays false.
		answer(LENGTH, RefLengthActivity.class, "");
		assertTrue(drawnText().contains("|2.5m|"));
		assertFalse(activity.modified);
	}

	@Test
	public void unitListConvertsAndStoresTheValuesAndCancellingChangesNothing() {
		start();
		// Index 1 is cm: 2.5m becomes 250cm and 6.85m becomes 685.31cm, the unit is stored, and
		// the dismiss clears unitSelecting.
		tap(UNIT);
		assertTrue(activity.unitSelecting);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(7, shadowOf(dialog).getItems().length);
		clickDialogItem(1);
		assertFalse(activity.unitSelecting);
		assertTrue(drawnText().contains("|Unit: cm|"));
		String text = drawnText();
		assertTrue(text, text.contains("|250cm|") && text.contains("|685.31cm|"));
		assertEquals("cm", prefs().getString(ManualDistanceActivity.UNIT_PREF, null));
		assertTrue(activity.modified);

		tap(UNIT);
		// A cancel also dismisses the dialog; after the looper idles the flag is clear and the
		// values stay in cm.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.unitSelecting);
		assertTrue(drawnText().contains("|250cm|"));
	}
}
