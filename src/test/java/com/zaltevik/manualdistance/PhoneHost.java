/*
 * Base of every test: start builds the activity, finds the three children of its FrameLayout,
 * reports the surface as created and draws one frame. Tests then act through tap, drag, menu and
 * capture, and read the result back with drawnText. Surface callbacks are never fired by
 * themselves, so pause and resume pair the activity lifecycle with surfaceDestroyed and
 * surfaceCreated. answer chains tap, pause, input screen, result and resume in the platform's
 * order.
 */
package com.zaltevik.manualdistance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * Plays the phone's part for the tests: a 320x470 display, the camera stand-in, the preview
 * surface created and destroyed as the window shows and hides, taps and drags on the overlay.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPhoneCamera.class)
public abstract class PhoneHost {
	// places on the 320x470 overlay
	static final int[] CAPTURE = {284, 242}, FLASH = {284, 306}, FOCUS = {284, 370}, MENU = {288, 438};
	static final int[] UNIT = {308, 14}, TITLE = {12, 14}, LENGTH = {240, 75}, DISTANCE = {96, 390};
	static final int[] POINT_2 = {160, 323}, ZOOM_BOX = {261, 345};

	/**
	 * Set by start and findViews; after a New they point at the old views until findViews runs
	 * again.
	 */
	ActivityController<ManualDistanceActivity> controller;
	ManualDistanceActivity activity;
	CameraSurfaceView surface;
	CustomView overlay;
	Button liveButton;

	void start() {
		controller = Robolectric.buildActivity(ManualDistanceActivity.class).setup();
		activity = controller.get();
		findViews();
		surface("surfaceCreated");
		draw();
	}

	void findViews() {
		// Child 0 of android.R.id.content is the FrameLayout from buildViews, holding preview,
		// overlay and button in that order.
		ViewGroup frame = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		surface = (CameraSurfaceView) frame.getChildAt(0);
		overlay = (CustomView) frame.getChildAt(1);
		liveButton = (Button) frame.getChildAt(2);
	}

	void surface(String callback) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback c : holder.getCallbacks()) {
			// Any string other than "surfaceCreated" counts as destroyed.
			if (callback.equals("surfaceCreated")) c.surfaceCreated(holder);
			else c.surfaceDestroyed(holder);
		}
	}

	// another screen covers the main one, then goes
	void pause() {
		controller.pause();
		surface("surfaceDestroyed");
	}

	void resume() {
		controller.resume();
		surface("surfaceCreated");
		draw();
	}

	Camera camera() {
		// Reads the private mCamera by reflection; null while no camera is open, as
		// resumeKeepsAHeldPhoto expects.
		return ReflectionHelpers.getField(surface, "mCamera");
	}

	ShadowCamera cameraShadow() {
		return Shadow.extract(camera());
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(activity);
	}

	File appFile(String name) {
		// The same folder that openMeasurement lists.
		return new File(Environment.getExternalStorageDirectory(), "Manual-Distance/" + name);
	}

	void touch(int action, int x, int y) {
		// Times and metaState are 0; only the action and the place matter.
		overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	void tap(int[] place) {
		touch(MotionEvent.ACTION_DOWN, place[0], place[1]);
		touch(MotionEvent.ACTION_UP, place[0], place[1]);
		// Idling runs whatever the tap posted to the main looper before the test looks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A single move event carries the whole distance, and there is no idle afterwards.
	 */
	void drag(int[] from, int dx, int dy) {
		touch(MotionEvent.ACTION_DOWN, from[0], from[1]);
		touch(MotionEvent.ACTION_MOVE, from[0] + dx, from[1] + dy);
		touch(MotionEvent.ACTION_UP, from[0] + dx, from[1] + dy);
	}

	// one frame of the overlay
	Canvas draw() {
		// A fresh 320x470 bitmap, the same size as the places above.
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
		overlay.draw(canvas);
		return canvas;
	}

	// the texts the overlay draws, and the bitmaps it draws, as Robolectric describes them
	String drawnText() {
		ShadowCanvas shadow = Shadow.extract(draw());
		StringBuilder text = new StringBuilder(shadow.getDescription());
		// Each drawn text goes between bars, so tests can match whole strings such as |5.39m|
		// without hitting 15.39m.
		for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
			text.append('|').append(shadow.getDrawnTextEvent(i).text);
		}
		return text.append('|').toString();
	}

	void clickDialogItem(int item) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	void menu(int item) {
		tap(MENU);
		clickDialogItem(item);
	}

	void capture() {
		tap(CAPTURE);
		draw();
	}

	// runs an input screen on the intent the overlay started it with; returns the screen, finished or not
	Activity enter(Class<? extends Activity> screenClass, Intent intent, String value) {
		// setup runs create, start and resume; the OK click then either finishes the screen or
		// leaves it open.
		Activity screen = Robolectric.buildActivity(screenClass, intent).setup().get();
		((EditText) screen.findViewById(R.id.input_field)).setText(value);
		screen.findViewById(R.id.ok_button).performClick();
		return screen;
	}

	// the main screen is paused while an input screen covers it; its answer arrives before resuming
	void answer(int[] box, Class<? extends Activity> screenClass, String value) {
		tap(box);
		// getNextStartedActivityForResult consumes the request; pause, result, then resume follows
		// the platform, which delivers results before onResume.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		pause();
		Activity screen = enter(screenClass, request, value);
		shadowOf(activity).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		resume();
	}

	// a phone camera that counts the times it is asked to focus
	@Implements(Camera.class)
	public static class FocusCountingCamera extends ShadowPhoneCamera {
		/**
		 * Static so tests can read it; each test that uses it resets it itself.
		 */
		static int focusCalls;

		@Implementation
		protected void autoFocus(Camera.AutoFocusCallback callback) {
			focusCalls++;
			super.autoFocus(callback);
		}
	}
}
