/*
 * Boots the activity under Robolectric with the camera shadow, fires the preview surface callbacks
 * by hand, then renders the whole window into a bitmap and saves it as a PNG. It asserts nothing
 * and uses the test runner only for the Android runtime.
 */
package com.zaltevik.manualdistance;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: boots ManualDistanceActivity on the phone stand-in, creates the preview surface as a
 * phone does and writes a PNG of the screen. Not a test: run it with
 * mvn -q test -Dtest=StartApp [-Dstart.png=path]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPhoneCamera.class, qualifiers = "w480dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		ManualDistanceActivity activity = Robolectric.buildActivity(ManualDistanceActivity.class).setup().get();
		// The casts hold only while the content view's first child is a ViewGroup whose first
		// child is the SurfaceView.
		ViewGroup frame = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		SurfaceView surface = (SurfaceView) frame.getChildAt(0);
		// Robolectric creates no real surface, so every callback registered on the fake holder is
		// driven through surfaceCreated and then surfaceChanged with the view's laid-out size.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, surface.getWidth(), surface.getHeight());
		}

		View screen = activity.getWindow().getDecorView();
		// setup() has already laid the views out; a zero width or height here would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		// the overlay places some labels by what it drew in the frame before, as on a phone
		screen.draw(new Canvas(bitmap));
		// Both passes draw into the same bitmap, so only the second is saved.
		screen.draw(new Canvas(bitmap));
		// FileOutputStream throws if the parent folder does not exist.
		File png = new File(System.getProperty("start.png", "target/screen.png")).getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + png);
	}
}
