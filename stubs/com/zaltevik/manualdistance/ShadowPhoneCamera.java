/*
 * Stand-in for a phone's camera, used by the start command and the tests (Robolectric is the
 * app's host here). A Robolectric shadow of android.hardware.Camera: it reports a phone's picture
 * and preview sizes and view angles, hands the JPEG callback a real JPEG of the picture size that
 * was set (a plain generated picture), and answers autoFocus at once.
 */
package com.zaltevik.manualdistance;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

@Implements(Camera.class)
public class ShadowPhoneCamera extends ShadowCamera {
	@RealObject private Camera realCamera;

	@Implementation
	protected Camera.Parameters getParameters() {
		Camera.Parameters parameters = super.getParameters();
		if (parameters.get("horizontal-view-angle") == null) {
			parameters.set("picture-size-values", "2592x1944,2048x1536,1920x1080,1600x1200,1280x960,1280x720,640x480");
			parameters.set("preview-size-values", "1280x960,1280x720,800x600,800x480,640x480,320x240");
			parameters.set("horizontal-view-angle", "60.5");
			parameters.set("vertical-view-angle", "47.1");
		}
		return parameters;
	}

	@Implementation
	protected void autoFocus(Camera.AutoFocusCallback callback) {
		if (callback != null) {
			// Focus succeeds at once on the calling thread; a real Camera calls back later through
			// its looper and can report failure.
			callback.onAutoFocus(true, realCamera);
		}
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		if (shutter != null) {
			shutter.onShutter();
		}
		// The raw callback is ignored here; a real Camera calls it too, with null data when no raw
		// buffer was added.
		if (jpeg != null) {
			jpeg.onPictureTaken(makeJpeg(getParameters().getPictureSize()), realCamera);
		}
	}

	// a sky over a field with a dark post in the middle
	private static byte[] makeJpeg(Camera.Size size) {
		BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0x87CEEB));
		g.fillRect(0, 0, size.width, size.height / 2);
		g.setColor(new Color(0x558B2F));
		g.fillRect(0, size.height / 2, size.width, size.height - size.height / 2);
		g.setColor(new Color(0x4E342E));
		g.fillRect(size.width / 4, size.height * 15 / 32, size.width / 2, size.height / 16);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "jpg", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
