/*
 * Drives ManualDistanceActivity through PhoneHost's start() against camera shadows and checks
 * three cases. The first start's chosen sizes, stored preferences, angles and drawn labels. A
 * second start that reuses the stored values after the camera reports others. A camera that
 * rejects setParameters, which is released with a toast.
 */
package com.zaltevik.manualdistance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends PhoneHost {
	@Test
	public void startOpensLivePreviewWithChosenSizesAndCameraAngles() {
		start();
		assertTrue(cameraShadow().isPreviewing());
		assertTrue(activity.cameraOn);
		assertEquals(View.GONE, liveButton.getVisibility());
		Camera.Parameters parameters = camera().getParameters();
		// 1600x1200 is the fourth of the shadow's picture sizes and 1280x960 its first preview
		// size; both are 4:3.
		assertEquals(1600, parameters.getPictureSize().width);
		assertEquals(1200, parameters.getPictureSize().height);
		assertEquals(1280, parameters.getPreviewSize().width);
		assertEquals(960, parameters.getPreviewSize().height);
		assertEquals(1600, prefs().getInt(ManualDistanceActivity.PICTURE_WIDTH_PREF, 0));
		assertEquals(960, prefs().getInt(ManualDistanceActivity.PREVIEW_HEIGHT_PREF, 0));
		// A zero delta holds only while the activity keeps the shadow's 60.5 and 47.1 unchanged.
		assertEquals(60.5f, activity.HVA, 0);
		assertEquals(47.1f, activity.VVA, 0);
		String text = drawnText();
		for (String shown : new String[] {"|Measurement 1|", "|Unit: m|", "|2.5m|", "|6.85m|", "|HVA: 60.5°|"}) {
			assertTrue(shown + " in " + text, text.contains(shown));
		}
	}

	@Test
	public void secondStartReusesStoredSizesAndAnglesInsteadOfChoosingAgain() {
		start();
		// the phone now reports other sizes and angles
		Camera.Parameters parameters = camera().getParameters();
		// The shadow adds its defaults only while horizontal-view-angle is unset, so these values
		// stand wherever these parameters are read again.
		parameters.set("picture-size-values", "640x480");
		parameters.set("preview-size-values", "320x240");
		parameters.set("horizontal-view-angle", "70");
		// Pausing and destroying before start() again makes the second start a fresh launch, which
		// must read the sizes and angles from preferences.
		pause();
		controller.destroy();
		start();
		assertEquals(1600, camera().getParameters().getPictureSize().width);
		assertEquals(1280, camera().getParameters().getPreviewSize().width);
		assertEquals(60.5f, activity.HVA, 0);
		assertEquals(47.1f, activity.VVA, 0);
	}

	// a phone camera that refuses the parameters it is given
	@Implements(Camera.class)
	public static class RefusingCamera extends ShadowPhoneCamera {
		static RefusingCamera last;

		@Implementation
		protected void setParameters(Camera.Parameters parameters) {
			// Kept in a static field because the test has no other handle on the shadow that
			// threw.
			last = this;
			throw new RuntimeException("setParameters failed");
		}
	}

	@Test
	@Config(shadows = RefusingCamera.class)
	public void cameraWhoseParametersFailIsReleasedWithAMessage() {
		start();
		// start() must not let the exception escape: the activity is expected to catch it, show
		// this toast, release the camera and leave the preview off.
		assertEquals(activity.getString(R.string.fail_to_connect_to_camera), ShadowToast.getTextOfLatestToast());
		assertTrue(RefusingCamera.last.isReleased());
		assertFalse(activity.cameraOn);
		assertEquals(View.VISIBLE, liveButton.getVisibility());
	}
}
