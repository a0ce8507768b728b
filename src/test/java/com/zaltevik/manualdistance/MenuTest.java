/*
 * Exercises the five menu items through a tap on the menu place and a click on the list. Save
 * writes a folder named after the title, Open restores a saved measurement, New replaces the
 * views, Calibrate runs the calibration and its confirmation dialog, and Settings are applied on
 * return. Save needs a captured photo and fails without one. The calibration helper restarts the
 * activity so the tests see what was stored.
 */
package com.zaltevik.manualdistance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends PhoneHost {
	/**
	 * Indices in the order startMenu handles them.
	 */
	static final int NEW = 0, SAVE = 1, OPEN = 2, CALIBRATE = 3, SETTINGS = 4;
	/**
	 * Where the overlay's OK is tapped while calibrating.
	 */
	static final int[] CALIBRATE_OK = {284, 150};

	@Test
	public void saveWritesTheMeasurementUnderItsTitle() {
		start();
		capture();
		menu(SAVE);
		for (String file : new String[] {"title.txt", "unit.txt", "manualPoint2_y.txt", "manualLength.txt", "ScreenImage.jpg", "OriginalImage.jpg"}) {
			// Every listed file exists and is non-empty in the folder of the default title,
			// Measurement 1.
			assertTrue(file, appFile("Measurement 1/" + file).length() > 0);
		}
		assertEquals("Measurement saved", ShadowToast.getTextOfLatestToast());
		// A successful save clears modified.
		assertFalse(activity.modified);
	}

	@Test
	public void saveWithoutAPhotoShowsTheSavingError() {
		start();
		// No capture was made, so the save fails with the error toast.
		menu(SAVE);
		assertEquals(activity.getString(R.string.saving_error_string), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void openStopsTheCameraAndRestoresAMeasurementSavedInAnotherUnit() {
		start();
		capture();
		// Saved in cm, then switched to m and with a point moved; Open must bring back the cm
		// values and store cm as the current unit while releasing the live camera.
		tap(UNIT);
		clickDialogItem(1);
		menu(SAVE);
		tap(UNIT);
		clickDialogItem(2);
		drag(POINT_2, 0, 40);
		liveButton.performClick();
		ShadowCamera live = cameraShadow();
		menu(OPEN);
		clickDialogItem(0);
		assertTrue(live.isReleased());
		assertFalse(activity.cameraOn);
		assertTrue(activity.imageReady);
		assertEquals(1, overlay.mode);
		assertEquals(View.VISIBLE, liveButton.getVisibility());
		String text = drawnText();
		assertTrue(text, text.contains("|Unit: cm|") && text.contains("|250cm|") && text.contains("|685.31cm|"));
		assertEquals("cm", prefs().getString(ManualDistanceActivity.UNIT_PREF, null));
	}

	@Test
	public void openWithNothingSavedSaysSo() {
		start();
		menu(OPEN);
		assertEquals("No saved measurements", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void newMeasurementPutsAFreshOverlayOverANewPreviewWithTheSameSizes() {
		start();
		ShadowCamera old = cameraShadow();
		// New keeps the activity, so count becomes 2 and the stored sizes are reused; findViews
		// runs again because buildViews replaced the children.
		menu(NEW);
		assertTrue(old.isReleased());
		assertEquals(2, activity.count);
		findViews();
		surface("surfaceCreated");
		assertTrue(cameraShadow().isPreviewing());
		assertEquals(1600, camera().getParameters().getPictureSize().width);
		assertEquals(1280, camera().getParameters().getPreviewSize().width);
		String text = drawnText();
		assertTrue(text, text.contains("|Measurement 2|") && text.contains("|6.85m|"));
	}

	// calibration with the known distance of 2 m to the default 0.75 m between the calibration points
	private String calibrate(int answer) {
		start();
		menu(CALIBRATE);
		// Mode 0 shows the default 60.5°, and entering a distance of 2 recomputes the angles to
		// 61.88° and 44.41°.
		assertEquals(0, overlay.mode);
		assertTrue(drawnText().contains("|HVA: 60.5°|"));
		answer(DISTANCE, RefDistanceActivity.class, "2");
		assertTrue(overlay.calibrateModified);
		String text = drawnText();
		assertTrue(text, text.contains("|HVA: 61.88°|") && text.contains("|VVA: 44.41°|"));
		// OK opens the confirmation dialog; clicking the chosen button and idling the looper run
		// its handler.
		tap(CALIBRATE_OK);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(answer).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, overlay.mode);
		assertFalse(overlay.calibrateModified);
		// The text is read before the restart; destroying and starting again shows only what was
		// stored.
		text = drawnText();
		pause();
		controller.destroy();
		start();
		return text;
	}

	@Test
	public void calibrationConfirmedSavesTheNewAnglesForLaterStarts() {
		// Confirmed: the measurement reads 6.67m, and the new start loads 61.88° and 44.41°.
		String text = calibrate(DialogInterface.BUTTON_POSITIVE);
		assertTrue(text, text.contains("|6.67m|") && text.contains("|HVA: 61.88°|"));
		assertEquals(61.88f, activity.HVA, 0.01f);
		assertEquals(44.41f, activity.VVA, 0.01f);
	}

	@Test
	public void calibrationRefusedKeepsTheOldAngles() {
		// Refused: 6.85m and 60.5° remain after the restart.
		String text = calibrate(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(text, text.contains("|6.85m|") && text.contains("|HVA: 60.5°|"));
		assertEquals(60.5f, activity.HVA, 0);
	}

	@Test
	@Config(shadows = PhoneHost.FocusCountingCamera.class)
	public void settingsShowTheChoicesAndTheOverlayAppliesThemOnReturn() {
		// Reset here because CameraControlsTest's reset does not apply to this class.
		FocusCountingCamera.focusCalls = 0;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
		start();
		menu(SETTINGS);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(DistancePreferenceActivity.class.getName(), intent.getComponent().getClassName());
		// The main screen pauses while the settings screen is up and resumes after that screen
		// pauses, as the order would be on a phone.
		pause();
		ActivityController<DistancePreferenceActivity> settings = Robolectric.buildActivity(DistancePreferenceActivity.class, intent).setup();
		ListPreference textSize = (ListPreference) settings.get().findPreference("TextSizePref");
		ListPreference pointSize = (ListPreference) settings.get().findPreference("PointSizePref");
		assertEquals("Normal", textSize.getSummary());
		textSize.setValue("Large");
		pointSize.setValue("Very Small");
		assertEquals("Large", textSize.getSummary());
		assertEquals("Very Small", pointSize.getSummary());
		((CheckBoxPreference) settings.get().findPreference("CameraAutoFocusPref")).setChecked(false);
		((CheckBoxPreference) settings.get().findPreference("ShowPointZoomPref")).setChecked(false);
		settings.pause();
		resume();
		// a very small point is no longer hit 20 pixels from its centre
		assertNotEquals("Manual Point Clicked", overlay.getPressKey(POINT_2[0] + 20, POINT_2[1]));
		// With autofocus off the capture never focuses, and with point zoom off the zoom box no
		// longer answers.
		capture();
		assertEquals(0, FocusCountingCamera.focusCalls);
		assertNotEquals("Scroll Box", overlay.getPressKey(ZOOM_BOX[0], ZOOM_BOX[1]));
	}
}
