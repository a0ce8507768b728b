/*
 * Hosts the camera preview, the measuring overlay and a Live button in one FrameLayout, and turns
 * menu choices, input-screen results, the calibration dialog and unit picks into calls on the
 * overlay. The preview and the overlay share state through this activity's public fields: camera
 * and photo flags, view angles and camera sizes. Angles and sizes persist in the default shared
 * preferences. buildViews can run again for a new measurement, and then it replaces all three view
 * references. onPause flushes the overlay's edits and onResume reloads them, so settings changed
 * elsewhere take effect when this screen comes back.
 */
package com.zaltevik.manualdistance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The main screen: the live camera preview with the measuring overlay over it. CameraSurfaceView
 * and CustomView read and write the public fields below and call back into its methods.
 */
public class ManualDistanceActivity extends Activity {
	// preference keys
	public static final String UNIT_PREF = "UnitPref";
	/**
	 * HVA_PREF and VVA_PREF hold calibrated angles, and the DEFAULT_ pair holds the fallbacks that
	 * setViewAngle uses when no calibrated angle is stored.
	 */
	public static final String HVA_PREF = "HVAPref";
	public static final String VVA_PREF = "VVAPref";
	public static final String DEFAULT_HVA_PREF = "DefaultHVAPref";
	public static final String DEFAULT_VVA_PREF = "DefaultVVAPref";
	/**
	 * Written by recordUsedPictureSize and recordUsedPreviewSize and read in onCreate, so a later
	 * start reuses the sizes; 0 means none stored.
	 */
	public static final String PICTURE_WIDTH_PREF = "PictureWidthPref";
	public static final String PICTURE_HEIGHT_PREF = "PictureHeightPref";
	public static final String PREVIEW_WIDTH_PREF = "PreviewWidthPref";
	public static final String PREVIEW_HEIGHT_PREF = "PreviewHeightPref";
	/**
	 * CameraControlsTest reads MANUALPOINT_2Y_PREF after a pause to confirm that onPause stored a
	 * dragged point.
	 */
	public static final String CAL_LENGTH_PREF = "CalLengthPref";
	public static final String CALPOINT_1X_PREF = "CalPoint1XPref";
	public static final String CALPOINT_1Y_PREF = "CalPoint1YPref";
	public static final String CALPOINT_2X_PREF = "CalPoint2XPref";
	public static final String CALPOINT_2Y_PREF = "CalPoint2YPref";
	public static final String MANUAL_LENGTH_PREF = "ManualLengthPref";
	public static final String MANUALPOINT_1X_PREF = "ManualPoint1XPref";
	public static final String MANUALPOINT_1Y_PREF = "ManualPoint1YPref";
	public static final String MANUALPOINT_2X_PREF = "ManualPoint2XPref";
	public static final String MANUALPOINT_2Y_PREF = "ManualPoint2YPref";
	
	// extras of the input screens
	public static final String TITLE_NAME = "TitleName";
	/**
	 * REFLENGTH_VALUE and REFDISTANCE_VALUE carry a float both ways and TITLE_NAME carries a
	 * string; each input screen reads and answers under its own valueKey.
	 */
	public static final String REFLENGTH_VALUE = "RefLengthValue";
	public static final String REFDISTANCE_VALUE = "RefDistanceValue";
	
	/**
	 * Matched in onActivityResult, where each code picks the overlay update that receives the
	 * returned value.
	 */
	public static final int TITLE_ACTIVITY_CODE = 1;
	public static final int CAL_LENGTH_ACTIVITY_CODE = 2;
	public static final int CAL_DISTANCE_ACTIVITY_CODE = 3;
	public static final int MANUAL_LENGTH_ACTIVITY_CODE = 4;
	public static final int MANUAL_DISTANCE_ACTIVITY_CODE = 5;
	
	/**
	 * The only id that onCreateDialog builds itself.
	 */
	public static final int CALIBRATION_COMFIRMATION_DIALOG = 1;
	
	// the units that CustomView.convertUnit knows
	private static final String[] UNITS = {"mm", "cm", "m", "km", "in", "ft", "yd"};
	
	// 1 for each new life of the activity, one more for each new measurement
	public int count = 1;
	
	/**
	 * True while a captured or opened photo is held instead of the preview; Live clears it and
	 * deserializeSuccessful sets it.
	 */
	public boolean imageReady = false;
	/**
	 * redrawLiveButton hides the Live button while this is true.
	 */
	public boolean cameraOn = false;
	/**
	 * startCameraFlash reads this flag to choose on or off but never writes it; the flash tests
	 * see it turn true only when the torch really switched on.
	 */
	public boolean cameraFlashOn = false;
	/**
	 * Set after any OK result or unit choice and cleared by deserializeSuccessful; a cancelled or
	 * refused input screen leaves it as it was.
	 */
	public boolean modified = false;
	/**
	 * CameraControlsTest sees this become true when a capture cannot be written.
	 */
	public boolean noSdCard = false;
	/**
	 * True from triggerUnitSelection until its dialog is dismissed, whether by a choice or by
	 * cancelling.
	 */
	public boolean unitSelecting = false;
	
	// There is no ad service: no banner appears and nothing is moved down for one.
	public boolean adAppear = false;
	public float adOffset = 0;
	
	/**
	 * The angles in use, filled by setViewAngle; the test screen shows 60.5° for HVA before any
	 * calibration.
	 */
	public float HVA = 0;
	public float VVA = 0;
	/**
	 * Fallbacks loaded in onCreate and stored by recordDefaultViewAngle.
	 */
	public float defaultHVA = 0;
	public float defaultVVA = 0;
	
	/**
	 * newMeasurement keeps this activity, so these survive it; MenuTest expects a 1600 wide
	 * picture and a 1280 wide preview again after New.
	 */
	public int pictureSizeWidth = 0;
	public int pictureSizeHeight = 0;
	public int previewSizeWidth = 0;
	public int previewSizeHeight = 0;
	
	public List<Camera.Size> pictureSizeList;
	public List<Camera.Size> previewSizeList;
	
	private SharedPreferences pref;
	/**
	 * Replaced by every buildViews, so callbacks always reach the views of the current
	 * measurement.
	 */
	private CameraSurfaceView cameraSurfaceView;
	private CustomView customView;
	private Button liveButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same default preferences hold angles, sizes and the overlay's stored measurement,
		// and the tests read them back the same way.
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		
		// sizes and default angles of an earlier start are reused
		defaultHVA = pref.getFloat(DEFAULT_HVA_PREF, 0.0f);
		defaultVVA = pref.getFloat(DEFAULT_VVA_PREF, 0.0f);
		pictureSizeWidth = pref.getInt(PICTURE_WIDTH_PREF, 0);
		pictureSizeHeight = pref.getInt(PICTURE_HEIGHT_PREF, 0);
		previewSizeWidth = pref.getInt(PREVIEW_WIDTH_PREF, 0);
		previewSizeHeight = pref.getInt(PREVIEW_HEIGHT_PREF, 0);
		
		buildViews();
	}
	
	// the preview, the overlay over it and the Live button in the bottom pane, left of the menu button
	private void buildViews() {
		cameraSurfaceView = new CameraSurfaceView(this);
		customView = new CustomView(this);
		
		// btnWidth is a fifth of the display width; on a 320-pixel display it is 64, so the button
		// is 128 wide and 64 tall.
		int btnWidth = getWindowManager().getDefaultDisplay().getWidth() / 5;
		liveButton = new Button(this);
		liveButton.setText(R.string.live_string);
		liveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Drops the held photo before the camera restarts.
				imageReady = false;
				// the next capture is shown, not the photo of a measurement that was opened
				customView.bitFileName = "TempImage.jpg";
				cameraSurfaceView.startCamera();
			}
		});
		
		// Children go in the order preview, overlay, button; FrameLayout draws later children on
		// top, and PhoneHost.findViews relies on indices 0, 1, 2.
		FrameLayout frame = new FrameLayout(this);
		frame.addView(cameraSurfaceView);
		frame.addView(customView);
		frame.addView(liveButton, new FrameLayout.LayoutParams(btnWidth * 2, btnWidth, Gravity.BOTTOM | Gravity.LEFT));
		setContentView(frame);
		// On a first build cameraOn is still false, so the button starts visible.
		redrawLiveButton();
	}
	
	/**
	 * Stores the overlay's pending points and lengths; after dragging point 2 from y 323 down 40,
	 * the test finds 363 stored.
	 */
	@Override
	public void onPause() {
		super.onPause();
		customView.finalizeManualChanges();
	}
	
	/**
	 * renewData reloads the overlay, and that is how a setting changed on the preference screen,
	 * such as hiding the title, appears on return.
	 */
	@Override
	public void onResume() {
		super.onResume();
		customView.renewData();
	}
	
	/**
	 * Any result that is not OK, including Back, Cancel or an input screen left open, returns
	 * before modified is touched.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode != RESULT_OK) {
			return;
		}
		
		// The request code, not the extra present, selects the update; a missing float extra
		// arrives as 0.0f.
		if(requestCode == TITLE_ACTIVITY_CODE) {
			customView.setTitle(data.getStringExtra(TITLE_NAME));
		} else if(requestCode == MANUAL_LENGTH_ACTIVITY_CODE) {
			customView.updateManualRefLength(data.getFloatExtra(REFLENGTH_VALUE, 0.0f));
		} else if(requestCode == CAL_LENGTH_ACTIVITY_CODE) {
			customView.updateCalibrateRefLength(data.getFloatExtra(REFLENGTH_VALUE, 0.0f));
		} else if(requestCode == MANUAL_DISTANCE_ACTIVITY_CODE) {
			customView.updateManualRefDistance(data.getFloatExtra(REFDISTANCE_VALUE, 0.0f));
		} else if(requestCode == CAL_DISTANCE_ACTIVITY_CODE) {
			customView.updateCalibrateRefDistance(data.getFloatExtra(REFDISTANCE_VALUE, 0.0f));
		}
		// Set for all five request codes, a title change included.
		modified = true;
		// A live surface is rebuilt on return and reads the measurement back from the preferences.
		customView.finalizeManualChanges();
		// Redraws now so the new value shows without waiting for another event.
		customView.invalidate();
	}
	
	/**
	 * Builds only the calibration confirmation; any other id goes to Activity's default, which
	 * returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if(id == CALIBRATION_COMFIRMATION_DIALOG) {
			return new AlertDialog.Builder(this)
				.setMessage(R.string.calibration_confirm_string)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Yes stores the calibration before leaving calibration; No only leaves
						// it, so after a restart MenuTest still sees 60.5°.
						customView.finalizeCalibrationChanges();
						dismissCalibration();
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dismissCalibration();
					}
				})
				.create();
		}
		return super.onCreateDialog(id);
	}
	
	/**
	 * Item indices follow the menu_items array: 0 new, 1 save, 2 open, 3 calibrate, and any other
	 * opens the settings screen; MenuTest's constants mirror this order.
	 */
	public void startMenu() {
		new AlertDialog.Builder(this).setItems(R.array.menu_items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(which == 0) {
					newMeasurement();
				} else if(which == 1) {
					// Saves under the current title, which becomes the folder name that Open later
					// lists.
					customView.serializeCustomView(customView.title);
				} else if(which == 2) {
					openMeasurement();
				} else if(which == 3) {
					// Mode 0 is calibration; the calibration data is loaded and its temporary copy
					// reset before the redraw, and dismissCalibration later returns to mode 1.
					customView.mode = 0;
					customView.setCalibrationData();
					customView.renewTempCalibrationData();
					customView.invalidate();
				} else {
					startActivity(new Intent(ManualDistanceActivity.this, DistancePreferenceActivity.class));
				}
			}
		}).show();
	}
	
	// a fresh overlay over a new preview; the sizes and angles held here are reused
	private void newMeasurement() {
		// The old surface is torn down directly so its camera is released before buildViews
		// replaces the views.
		cameraSurfaceView.surfaceDestroyed(cameraSurfaceView.getHolder());
		// The second measurement gets count 2, and the fresh overlay then shows the title
		// Measurement 2.
		count++;
		imageReady = false;
		buildViews();
	}
	
	// the saved measurements are the folders that CustomView.serializeCustomView made
	private void openMeasurement() {
		// listFiles returns null when the folder is missing or unreadable, hence the null check;
		// only directories count as measurements.
		File[] files = new File(Environment.getExternalStorageDirectory(), "Manual-Distance").listFiles();
		final ArrayList<String> names = new ArrayList<String>();
		if(files != null) {
			for(File file : files) {
				if(file.isDirectory()) {
					names.add(file.getName());
				}
			}
		}
		// Sorted by name because listFiles promises no order, and the click index is looked up in
		// this same list.
		Collections.sort(names);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if(names.isEmpty()) {
			builder.setMessage(R.string.no_saved_string);
		} else {
			builder.setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The camera stops first; the open test then finds it released and cameraOn
					// false.
					cameraSurfaceView.stopCamera();
					customView.deserializeCustomView(names.get(which));
				}
			});
		}
		builder.show();
	}
	
	/**
	 * The dismiss listener runs after a choice and after a cancel alike, so unitSelecting is
	 * always cleared.
	 */
	public void triggerUnitSelection() {
		unitSelecting = true;
		AlertDialog dialog = new AlertDialog.Builder(this).setItems(UNITS, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// For which 1 this passes "cm", and the test then sees 2.5m drawn as 250cm.
				customView.setUnit(UNITS[which]);
				modified = true;
			}
		}).create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				unitSelecting = false;
			}
		});
		dialog.show();
	}
	
	/**
	 * Returns to mode 1 and clears the calibration's modified flag whether or not the changes were
	 * stored, then reloads the manual data so the distance uses the angles now in force.
	 */
	public void dismissCalibration() {
		customView.mode = 1;
		customView.calibrateModified = false;
		customView.renewManualData();
		customView.invalidate();
	}
	
	public void startCameraCapture() {
		cameraSurfaceView.takePicture();
	}
	
	/**
	 * The flag only picks the direction; the redraw shows the flash button's new state.
	 */
	public void startCameraFlash() {
		if(!cameraFlashOn) {
			cameraSurfaceView.onFlashLight();
		} else {
			cameraSurfaceView.offFlashLight();
		}
		customView.invalidate();
	}
	
	public void startCameraFocus() {
		cameraSurfaceView.autoFocus();
	}
	
	// the stored measurement gets its distance worked out with the angles now known
	public void cameraSurfaceBuildComplete() {
		customView.setManualData();
		customView.invalidate();
	}
	
	public void serializeSuccessful() {
		customView.invalidate();
	}
	
	/**
	 * Runs once an opened measurement is loaded: the photo is held in mode 1 with nothing changed
	 * yet, and the Live button reappears because the camera was stopped.
	 */
	public void deserializeSuccessful() {
		customView.mode = 1;
		imageReady = true;
		modified = false;
		redrawLiveButton();
	}
	
	public void redrawLiveButton() {
		// GONE while the camera runs and VISIBLE otherwise; the redraw follows so the overlay
		// matches.
		liveButton.setVisibility(cameraOn ? View.GONE : View.VISIBLE);
		customView.invalidate();
	}
	
	public void startVerticalitySensor() {
		customView.startSensor();
	}
	
	public void stopVerticalitySensor() {
		customView.stopSensor();
	}
	
	public void setViewsBackground() {
		customView.setBackground();
	}
	
	public void clearViewsBackground() {
		customView.clearBackground();
	}
	
	// the calibrated angles, or the camera's own where none are stored
	public void setViewAngle() {
		// Each angle becomes 0 only when neither a calibrated angle nor a default angle was
		// stored.
		HVA = pref.getFloat(HVA_PREF, defaultHVA);
		VVA = pref.getFloat(VVA_PREF, defaultVVA);
	}
	
	public void recordViewAngle() {
		// commit writes synchronously, so the angles are on disk before any restart reads them in
		// setViewAngle.
		pref.edit().putFloat(HVA_PREF, HVA).putFloat(VVA_PREF, VVA).commit();
	}
	
	public void recordDefaultViewAngle() {
		pref.edit().putFloat(DEFAULT_HVA_PREF, defaultHVA).putFloat(DEFAULT_VVA_PREF, defaultVVA).commit();
	}
	
	public void recordUsedPictureSize() {
		pref.edit().putInt(PICTURE_WIDTH_PREF, pictureSizeWidth).putInt(PICTURE_HEIGHT_PREF, pictureSizeHeight).commit();
	}
	
	public void recordUsedPreviewSize() {
		pref.edit().putInt(PREVIEW_WIDTH_PREF, previewSizeWidth).putInt(PREVIEW_HEIGHT_PREF, previewSizeHeight).commit();
	}
}
