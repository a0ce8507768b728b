/*
 * Drives the camera controls through PhoneHost taps and checks camera state, written files, the
 * overlay background and the Live button. Capture writes TempImage.jpg and releases the camera,
 * and it focuses first only on a phone declaring autofocus. The flash toggles a torch, and pause
 * and resume release and reopen the preview. Every test runs on the focus-counting camera, whose
 * static counter is reset before each test.
 */
package com.zaltevik.manualdistance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = PhoneHost.FocusCountingCamera.class)
public class CameraControlsTest extends PhoneHost {
	/**
	 * focusCalls is static and outlives each test, so it must start at 0.
	 */
	@Before
	public void resetFocusCount() {
		FocusCountingCamera.focusCalls = 0;
	}

	@Test
	public void captureWritesPhotoReleasesCameraAndShowsItWithZoomBox() {
		start();
		ShadowCamera live = cameraShadow();
		capture();
		// A non-empty file shows the photo was written; the released camera and cameraOn false
		// show that capture ends the preview.
		assertTrue(appFile("TempImage.jpg").length() > 0);
		assertTrue(live.isReleased());
		assertFalse(activity.cameraOn);
		assertTrue(overlay.getBackground() instanceof BitmapDrawable);
		// The zoom box answers a press only once a photo is held.
		assertEquals("Scroll Box", overlay.getPressKey(ZOOM_BOX[0], ZOOM_BOX[1]));
		assertEquals(View.VISIBLE, liveButton.getVisibility());
		// No autofocus feature is declared in this test, so capture never asks the camera to
		// focus.
		assertEquals(0, FocusCountingCamera.focusCalls);
	}

	@Test
	public void captureFocusesFirstWhereThePhoneHasAutofocus() {
		// With the feature declared, capture focuses exactly once before taking the picture.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
		start();
		capture();
		assertEquals(1, FocusCountingCamera.focusCalls);
		assertTrue(appFile("TempImage.jpg").length() > 0);
		assertTrue(overlay.getBackground() instanceof BitmapDrawable);
	}

	// real decoding, which finds no photo where none was written
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void captureThatCannotBeWrittenSetsNoSdCardShowsNoPhotoAndLiveReopensThePreview() {
		// A first capture and Live give a fresh preview; a directory then put in the photo's place
		// makes the second capture unwritable.
		start();
		capture();
		liveButton.performClick();
		ShadowCamera live = cameraShadow();
		// a folder where the photo should be written
		appFile("TempImage.jpg").delete();
		appFile("TempImage.jpg").mkdir();
		capture();
		// The failed write sets noSdCard yet still counts as a held image: no photo is shown, and
		// Live is offered and reopens the preview.
		assertTrue(activity.noSdCard);
		assertTrue(activity.imageReady);
		assertFalse(overlay.getBackground() instanceof BitmapDrawable);
		assertEquals(View.VISIBLE, liveButton.getVisibility());
		assertTrue(live.isReleased());
		liveButton.performClick();
		assertTrue(activity.cameraOn);
		assertTrue(cameraShadow().isPreviewing());
	}

	@Test
	public void flashButtonSwitchesTheTorchOnAndOff() {
		start();
		// The flag, the camera's flash mode and the drawn button bitmap must change together, both
		// on and off.
		tap(FLASH);
		assertTrue(activity.cameraFlashOn);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
		assertTrue(drawnText().contains("drawable/btn_flash_selected"));
		tap(FLASH);
		assertFalse(activity.cameraFlashOn);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
		assertFalse(drawnText().contains("drawable/btn_flash_selected"));
	}

	// a phone camera with no torch
	@Implements(Camera.class)
	public static class TorchlessCamera extends ShadowPhoneCamera {
		@Implementation
		protected void setParameters(Camera.Parameters parameters) {
			// Refuses only parameters that ask for the torch, so every other setting still reaches
			// the camera.
			if (Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode())) {
				throw new RuntimeException("no torch");
			}
			super.setParameters(parameters);
		}
	}

	@Test
	@Config(shadows = TorchlessCamera.class)
	public void flashOnAPhoneWithoutTorchShowsAMessageAndKeepsThePreview() {
		start();
		tap(FLASH);
		// The failure becomes a toast, the flag stays false and the preview keeps running.
		assertEquals(activity.getString(R.string.fail_to_switch_on_flash_light), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.cameraFlashOn);
		assertTrue(cameraShadow().isPreviewing());
	}

	@Test
	public void focusButtonFocusesWithoutCapturing() {
		start();
		// Focus alone leaves the camera on and writes no file.
		tap(FOCUS);
		assertEquals(1, FocusCountingCamera.focusCalls);
		assertTrue(activity.cameraOn);
		assertFalse(appFile("TempImage.jpg").exists());
	}

	@Test
	public void accelerometerDrivesVerticalityWhileLiveAndStopsWithTheCamera() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadowSensors = shadowOf(sensors);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowSensors.addSensor(accelerometer);
		start();
		// the phone leans back by 45 degrees
		shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {0, 6.94f, 6.94f}).build());
		assertTrue(drawnText().contains("|Verticality: 45.0°|"));
		// One listener is registered while live, and capture removes it along with the camera.
		assertEquals(1, shadowSensors.getListeners().size());
		capture();
		assertTrue(shadowSensors.getListeners().isEmpty());
	}

	@Test
	public void liveButtonReopensPreviewAndNextCaptureShowsTheNewPhotoAfterAnOpenedOne() {
		start();
		capture();
		// Live restarts the preview, drops the held image, sets a fully transparent white
		// background and hides the button.
		liveButton.performClick();
		assertTrue(activity.cameraOn);
		assertFalse(activity.imageReady);
		assertEquals(0x00ffffff, ((ColorDrawable) overlay.getBackground()).getColor());
		assertEquals(View.GONE, liveButton.getVisibility());

		capture();
		// Save then Open of the first folder points bitFileName at the saved screen image; Live
		// must switch it back so the next capture shows the new photo.
		menu(1);
		menu(2);
		clickDialogItem(0);
		assertEquals("Measurement 1/ScreenImage.jpg", overlay.bitFileName);
		liveButton.performClick();
		capture();
		assertEquals("TempImage.jpg", overlay.bitFileName);
		assertTrue(overlay.getBackground() instanceof BitmapDrawable);
	}

	@Test
	public void pauseReleasesCameraKeepsMeasurementAndResumeReopensLiveWithNewSettings() {
		start();
		// Point 2 moves from y 323 to 363, which gives 5.39m; the distance must survive pause and
		// resume while the changed title setting takes effect.
		drag(POINT_2, 0, 40);
		String measured = drawnText();
		ShadowCamera live = cameraShadow();
		pause();
		assertTrue(live.isReleased());
		assertFalse(activity.cameraOn);
		assertEquals(363f, prefs().getFloat(ManualDistanceActivity.MANUALPOINT_2Y_PREF, 0), 0);
		prefs().edit().putBoolean("ShowTitlePref", false).commit();
		resume();
		assertTrue(cameraShadow().isPreviewing());
		assertTrue(drawnText().contains("|5.39m|"));
		assertTrue(measured.contains("|5.39m|"));
		assertFalse(drawnText().contains("|Measurement 1|"));
	}

	@Test
	public void resumeKeepsAHeldPhoto() {
		// A held photo survives pause and resume: no camera is opened and Live stays visible.
		start();
		capture();
		pause();
		resume();
		assertFalse(activity.cameraOn);
		assertNull(camera());
		assertTrue(overlay.getBackground() instanceof BitmapDrawable);
		assertEquals(View.VISIBLE, liveButton.getVisibility());
	}
}
