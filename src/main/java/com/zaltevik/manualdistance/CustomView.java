/*
 * Draws a two-point measuring overlay on top of a live camera screen or a loaded photo, and turns
 * one known real size of the marked segment into the other through a pinhole model. In mode 0
 * (calibration) the user drags two points over an object of known length at a known distance.
 * renewTempCalibrationData then derives view angles, and finalizeCalibrationChanges copies them
 * into the hosting ManualDistanceActivity and SharedPreferences. In mode 1 those committed angles
 * plus a known length give the distance, or a known distance gives the length. onTouchEvent
 * hit-tests through getPressKey against rectangles that onDraw rebuilds every frame, so drawing
 * and touch share that layout state and targets exist only after a draw. A measurement can be
 * saved to, and restored from, a folder on external storage, with one Java-serialized value per
 * file plus two bitmaps.
 */
package com.zaltevik.manualdistance;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Saving does not serialize this view object; serializeCustomView writes chosen fields one file at
 * a time instead.
 */
public class CustomView extends View implements Serializable { 
	/**
	 * Every use casts this to ManualDistanceActivity to reach shared state such as HVA, VVA,
	 * cameraOn, adOffset and modified, so the view only works inside that activity.
	 */
	private Context context;
	
	/**
	 * One editor is reused for every preference write; each write path ends with commit(), which
	 * stores synchronously.
	 */
	private SharedPreferences pref;
	private SharedPreferences.Editor pref_editor;
	
	/**
	 * A single formatter is shared by all labels. Each draw step sets its own fraction digits
	 * first, and drawDimension formats with whatever digits were set last.
	 */
	private NumberFormat numberFormat;
	
	// 0 = calibration mode, 1 = manual distancing mode
	public int mode = 1;
	public int tempMode = 1;
	/**
	 * This is the photo name relative to the Manual-Distance folder on external storage, and
	 * setBackground loads it. A restored save sets it to "<name>/ScreenImage.jpg".
	 */
	public String bitFileName = "TempImage.jpg";
	/**
	 * The constructor seeds this with a localized prefix plus the activity's count.
	 */
	public String title = "";
	
	/**
	 * The screen size is read once in the constructor, and all layout below is fixed fractions of
	 * it.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * Buttons are square, a fifth of the screen width: 144 px on a 720 px wide screen.
	 */
	private int btnWidth = 0;
	private int btnHeight = 0;
	/**
	 * The bottom pane is full width and one button high; labels and camera buttons are placed
	 * above it.
	 */
	private int paneWidth = 0;
	private int paneHeight = 0;	
	/**
	 * This is the base margin, 1/72 of the width (10 px at 720); every gap in the layout is a
	 * multiple of it.
	 */
	private int sideOffset = 0;
	/**
	 * setPointSize sets the drawn circle diameter, and half of it is also the touch radius used by
	 * getPressKey.
	 */
	private int pointDiameter = 0;	
	
	/**
	 * This holds pixels of bit_original per pixel of bit_screen, and it converts a screen point
	 * into the source window of the zoom box.
	 */
	private float bitOriginalScreenRatio = 0;	
	
	/**
	 * This is the suffix on every label and the key that convertUnit reads. Names other than cm,
	 * m, yd, ft, in and km count as millimetres.
	 */
	private String unit = "m";
	
	/**
	 * This is the last touch position during a drag; each ACTION_MOVE applies the delta from it,
	 * then stores the new position.
	 */
	private int tempx = 0;
	private int tempy = 0;
	
	/**
	 * These are the calibration segment ends. calibrateSelectedPoint always refers to one of these
	 * two objects, so moving it moves that end in place.
	 */
	private PointF calibratePoint_1;
	private PointF calibratePoint_2;
	private PointF calibrateSelectedPoint;
	
	/**
	 * These are copies of the stored calibration ends, filled by setCalibrationData.
	 */
	public float calPoint1_x = 0;
	public float calPoint1_y = 0;
	public float calPoint2_x = 0;
	public float calPoint2_y = 0;
	
	/**
	 * These are the known real length of the calibration segment and its distance from the camera,
	 * both in the current unit; together they fix the temporary angles.
	 */
	private float cal_length = 0;
	private float cal_distance = 0;
	
	/**
	 * These are the angles and ratio computed while calibrating. Mode 0 displays them, and they
	 * reach the activity only through finalizeCalibrationChanges.
	 */
	private float tempHVA = 0;
	private float tempVVA = 0;
	private float tempWHRatio = 0;
	
	/**
	 * These are the measuring segment ends. manualSelectedPoint aliases one of them, in the same
	 * way as the calibration selection.
	 */
	private PointF manualPoint_1;
	private PointF manualPoint_2;
	private PointF manualSelectedPoint;
	
	/**
	 * These are copies of the stored measuring ends, filled by setManualData.
	 */
	public float manualPoint1_x = 0;
	public float manualPoint1_y = 0;
	public float manualPoint2_x = 0;
	public float manualPoint2_y = 0;
	
	/**
	 * These are the real length of the measured segment and its distance from the camera.
	 * Whichever one the user sets, the other is recomputed through calculateDistance or
	 * calculateLength.
	 */
	private float manual_length = 0;
	private float manual_distance = 0;
	
	private float lensPoint_y = 0;
	private float lensHeight = 0;
	
	private float auto_distance = 0;
	private float auto_height = 0;
	
	/**
	 * The constructor builds all paints once. setTextSize and setLineWidth resize them later, and
	 * the shrink-to-fit loops in onDraw overwrite the text size of several per frame.
	 */
	private Paint unitTextPaint;
	private Paint rlTextPaint;
	private Paint dimensionTextPaint;
	private Paint calDimensionTextPaint;
	private Paint verticalityTextPaint;
	private Paint titleTextPaint;
	private Paint calLengthTextPaint;
	private Paint calDistanceTextPaint;
	private Paint manualLengthTextPaint;
	private Paint manualDistanceTextPaint;
	private Paint labelTextPaint;
	private Paint VATextPaint;
	/**
	 * This is a translucent black fill drawn behind every rounded label box.
	 */
	private Paint unitFillPaint;
	private Paint whiteFillPaint;
	private Paint scrollBorderPaint;
	private Paint pointPaint;
	private Paint centerPointPaint;
	private Paint manualSelectedPointPaint;
	private Paint calibrateSelectedPointPaint;
	private Paint linePaint;
	private Paint blackLinePaint;
	private Paint thinLinePaint;
	private Paint calibrateLinePaint;
	private Paint manualSelectedLinePaint;
	private Paint calibrateSelectedLinePaint;
	private Paint smoothPaint;

	/**
	 * Dragging flags are set on ACTION_DOWN from the key that was hit, and all are cleared
	 * together on ACTION_UP; they pick how ACTION_MOVE moves the points.
	 */
	private boolean pointerScrolling = false;
	private boolean pointerMoving = false;
	private boolean lineMoving = false;
	private boolean lensMoving = false;
	
	/**
	 * This is set whenever calibration data changes; while it is true, Calibrate OK asks for
	 * confirmation instead of dismissing at once.
	 */
	public boolean calibrateModified = false;
	
	private boolean distanceLock = false;	
	
	/**
	 * "Point" or "Line" records whether the last grab took an end point or the whole segment,
	 * which picks the highlight onDraw uses.
	 */
	private String calibrateClicked = "Point";
	private String manualClicked = "Point";
	
	/**
	 * These defaults hold only until setTextSize replaces them with sizes derived from the screen
	 * width.
	 */
	private int unitTextSize = 10;
	private int dimensionTextSize = 10;
	private int angleResultTextSize = 10;	
	private int titleTextSize = 10;	
	private int refLengthTextSize = 10;
	private int refDistanceTextSize = 10;
	private int labelTextSize = 10;
	private int VATextSize = 10;
	
	/**
	 * These preference values are reread by renewData. The string ones are keys that setTextSize,
	 * setLineWidth and setPointSize map to pixels.
	 */
	private boolean showPointZoom = true;
	private boolean showTitle = true;
	private String textSize = "Normal";
	private String lineWidth = "3";
	private String pointSize = "Normal";
	
	/**
	 * This is the stroke width in pixels parsed from lineWidth; the thin paint uses half of it.
	 */
	private int lineWidthValue = 2;
	
	/**
	 * This is true while the accelerometer listener is registered, so startSensor and stopSensor
	 * never register or unregister twice.
	 */
	private boolean onSensor = false;
	/**
	 * acc_inclination is the whole-degree angle between gravity and the device z axis;
	 * real_inclination is 90 minus that.
	 */
	private float acc_inclination = 0;
	private float real_inclination = 0;
	private float sensorUpdateCounter = 0;
	
	/**
	 * bit_original is the cropped and rotated photo at full resolution, used by the zoom box and
	 * saving. bit_screen is that photo scaled to the screen and shown as background; while it is
	 * null, the zoom box is neither drawn nor touchable.
	 */
	private Bitmap bit_original;
	private Bitmap bit_screen;
	
	/**
	 * Each button image is scaled once in the constructor to the size of the rectangle it is drawn
	 * into.
	 */
	private Bitmap bit_capture;
	private Bitmap bit_flash;
	private Bitmap bit_flash_selected;
	private Bitmap bit_focus;
	private Bitmap bit_scroll_bound;
	private Bitmap bit_calibrate_ok;
	private Bitmap bit_menu;
	
	private Bitmap bit_aim;
	private Bitmap bit_ground;
	private Bitmap bit_lens;
	private Bitmap bit_lock;
	private Bitmap bit_unlock;
	
	private Resources res;
	
	/**
	 * srcRect is the zoom window in bit_original pixels. The camera, scroll and menu rects are
	 * fixed in the constructor. The unit, title, reference and Calibrate OK rects are rebuilt by
	 * onDraw and double as touch targets for getPressKey.
	 */
	private Rect srcRect;
	private Rect captureRect;
	private Rect flashRect;
	private Rect focusRect;
	private Rect scrollRect;
	private Rect unitRect;
	private Rect refLengthRect;
	private Rect refDistanceRect;
	private Rect refHeightRect;
	private Rect titleRect;
	private Rect calibrateOkRect;
	private Rect menuRect;
	
	/**
	 * This holds the latest raw accelerometer array handed to the listener.
	 */
	private float[] accelerometerValues;
	
	/**
	 * Builds the layout from the screen size, reads display preferences, creates every paint and
	 * pre-scales every button image; every other method relies on this having run.
	 */
	public CustomView(Context context){
		super(context);
		this.context = context;
		
		title += context.getString(R.string.new_title) + ((ManualDistanceActivity) context).count;
		
		Display display = ((ManualDistanceActivity) context).getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();		
		
		// On a 720×1280 screen, btnWidth is 144, paneHeight is 144 and sideOffset is 10; the
		// worked numbers in later comments use these values.
		btnWidth = screenWidth / 5;
		btnHeight = btnWidth;
		
		paneWidth = screenWidth;
		paneHeight = btnHeight;
		
		sideOffset = screenWidth / 72;
		
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		pref_editor = pref.edit();
		
		showPointZoom = pref.getBoolean("ShowPointZoomPref", true);
		showTitle = pref.getBoolean("ShowTitlePref", true);
		textSize = pref.getString("TextSizePref", "Normal");
		lineWidth = pref.getString("LineWidthPref", "3");
		pointSize = pref.getString("PointSizePref", "Normal");		
		
		// These run before any paint exists, which is why each setter null-checks its paints; the
		// paints created below then take the sizes computed here.
		setTextSize();
		setLineWidth();
		setPointSize();
		
		// The formatter uses the default locale, so grouping and decimal separators follow the
		// device.
		numberFormat = DecimalFormat.getInstance();
		numberFormat.setMaximumFractionDigits(2);
		
		accelerometerValues = new float[]{0, 0, 0};
		
		unit = pref.getString(ManualDistanceActivity.UNIT_PREF, "m");
		
		// Both segments start vertical in the screen centre, from 6/16 to 11/16 of the height,
		// e.g. y 480 to 880 on a 1280 px screen.
		calibratePoint_1 = new PointF(screenWidth / 2, screenHeight * 6 / 16);		
		calibratePoint_2 = new PointF(screenWidth / 2, screenHeight * 11 / 16);		
		// The selection holds a reference to a point object, not a copy, so drags write straight
		// into that end.
		calibrateSelectedPoint = calibratePoint_1;
		
		manualPoint_1 = new PointF(screenWidth / 2, screenHeight * 6 / 16);		
		manualPoint_2 = new PointF(screenWidth / 2, screenHeight * 11 / 16);		
		manualSelectedPoint = manualPoint_1;
		
		unitTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		unitTextPaint.setTextSize(unitTextSize);
		unitTextPaint.setColor(Color.WHITE);
		unitTextPaint.setShadowLayer(3, 1, 1, Color.BLACK);
		
		rlTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		rlTextPaint.setTextSize(unitTextSize);
		rlTextPaint.setColor(0xfffbc5fe);
		rlTextPaint.setShadowLayer(3, 1, 1, Color.BLACK);
		
		dimensionTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		dimensionTextPaint.setTextSize(dimensionTextSize);
		dimensionTextPaint.setColor(Color.WHITE);
		dimensionTextPaint.setShadowLayer(3, 1, 1, Color.BLACK);
		
		calDimensionTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		calDimensionTextPaint.setTextSize(dimensionTextSize);
		calDimensionTextPaint.setColor(0xffd3f2ff);
		calDimensionTextPaint.setShadowLayer(3, 1, 1, Color.BLACK);
		
		verticalityTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		verticalityTextPaint.setTextSize(VATextSize);
		verticalityTextPaint.setColor(0xff00ff00);
		verticalityTextPaint.setTextSkewX(-0.25f);
		verticalityTextPaint.setShadowLayer(3, 1, 1, Color.BLACK);
		
		titleTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		titleTextPaint.setTextSize(titleTextSize);
		titleTextPaint.setTypeface(Typeface.create("null", Typeface.BOLD));
		titleTextPaint.setColor(Color.WHITE);
		titleTextPaint.setShadowLayer(3, 1, 1, Color.BLACK);
		
		calLengthTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		calLengthTextPaint.setTextSize(refLengthTextSize);
		calLengthTextPaint.setTypeface(Typeface.create("null", Typeface.BOLD));
		calLengthTextPaint.setColor(0xffff5757);
		calLengthTextPaint.setShadowLayer(3, 1, 1, Color.BLACK);
		
		calDistanceTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		calDistanceTextPaint.setTextSize(refDistanceTextSize);
		calDistanceTextPaint.setTypeface(Typeface.create("null", Typeface.BOLD));
		calDistanceTextPaint.setColor(0xffd3f2ff);
		calDistanceTextPaint.setShadowLayer(3, 1, 1, Color.BLACK);
		
		manualLengthTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		manualLengthTextPaint.setTextSize(refLengthTextSize);
		manualLengthTextPaint.setTypeface(Typeface.create("null", Typeface.BOLD));
		manualLengthTextPaint.setColor(0xffff5757);
		manualLengthTextPaint.setShadowLayer(3, 1, 1, Color.BLACK);
		
		manualDistanceTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		manualDistanceTextPaint.setTextSize(refDistanceTextSize);
		manualDistanceTextPaint.setTypeface(Typeface.create("null", Typeface.BOLD));
		manualDistanceTextPaint.setColor(0xff00ff00);
		manualDistanceTextPaint.setShadowLayer(3, 1, 1, Color.BLACK);
		
		labelTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		labelTextPaint.setTextSize(labelTextSize);
		labelTextPaint.setTypeface(Typeface.create("null", Typeface.BOLD));
		labelTextPaint.setColor(Color.WHITE);
		labelTextPaint.setTextSkewX(-0.25f);
		labelTextPaint.setShadowLayer(3, 1, 1, Color.BLACK);
		
		VATextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		VATextPaint.setTextSize(VATextSize);
		VATextPaint.setColor(Color.WHITE);
		VATextPaint.setTextSkewX(-0.25f);
		VATextPaint.setShadowLayer(3, 1, 1, Color.BLACK);
		
		unitFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		unitFillPaint.setStyle(Paint.Style.FILL);
		unitFillPaint.setColor(0x66000000);
		
		whiteFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		whiteFillPaint.setStyle(Paint.Style.FILL);
		whiteFillPaint.setColor(Color.WHITE);
		
		scrollBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		scrollBorderPaint.setStyle(Paint.Style.STROKE);
		scrollBorderPaint.setStrokeWidth(2);
		scrollBorderPaint.setColor(Color.WHITE);
		
		pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		pointPaint.setStyle(Paint.Style.FILL);
		pointPaint.setColor(0x66ffffff);
		
		centerPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		centerPointPaint.setStyle(Paint.Style.FILL);
		centerPointPaint.setColor(0x55000000);
		
		manualSelectedPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		manualSelectedPointPaint.setStyle(Paint.Style.FILL);
		manualSelectedPointPaint.setColor(0x668cf254);
		
		calibrateSelectedPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		calibrateSelectedPointPaint.setStyle(Paint.Style.FILL);
		calibrateSelectedPointPaint.setColor(0x666cc6f9);
		
		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(lineWidthValue);
		linePaint.setColor(Color.WHITE);
		
		blackLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		blackLinePaint.setStyle(Paint.Style.STROKE);
		blackLinePaint.setStrokeWidth(lineWidthValue);
		blackLinePaint.setColor(Color.BLACK);
		
		thinLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		thinLinePaint.setStyle(Paint.Style.STROKE);
		thinLinePaint.setStrokeWidth(lineWidthValue / 2.0f);
		thinLinePaint.setColor(Color.WHITE);
		
		calibrateLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		calibrateLinePaint.setStyle(Paint.Style.STROKE);
		calibrateLinePaint.setStrokeWidth(lineWidthValue);
		calibrateLinePaint.setColor(0xffd3f2ff);
		
		manualSelectedLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		manualSelectedLinePaint.setStyle(Paint.Style.STROKE);
		manualSelectedLinePaint.setStrokeWidth(lineWidthValue);
		manualSelectedLinePaint.setColor(0xff8cf254);
		
		calibrateSelectedLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		calibrateSelectedLinePaint.setStyle(Paint.Style.STROKE);
		calibrateSelectedLinePaint.setStrokeWidth(lineWidthValue);
		calibrateSelectedLinePaint.setColor(0xff70cff7);
		
		// Filtering and dither let bit_scroll_bound scale smoothly into scrollRect.
		smoothPaint = new Paint();
		smoothPaint.setAntiAlias(true);
		smoothPaint.setFilterBitmap(true);
		smoothPaint.setDither(true);
		
		res = ((ManualDistanceActivity) context).getResources();
		
		// Each image is decoded, then scaled to its target rect once, so drawBitmap needs no large
		// rescale every frame.
		bit_capture = BitmapFactory.decodeResource(res, R.drawable.btn_capture);
		bit_capture = Bitmap.createScaledBitmap(bit_capture, btnWidth, btnHeight, true);
		bit_flash = BitmapFactory.decodeResource(res, R.drawable.btn_flash);
		bit_flash = Bitmap.createScaledBitmap(bit_flash, btnWidth, btnHeight, true);
		bit_flash_selected = BitmapFactory.decodeResource(res, R.drawable.btn_flash_selected);
		bit_flash_selected = Bitmap.createScaledBitmap(bit_flash_selected, btnWidth, btnHeight, true);
		bit_focus = BitmapFactory.decodeResource(res, R.drawable.btn_focus);
		bit_focus = Bitmap.createScaledBitmap(bit_focus, btnWidth, btnHeight, true);
		
		bit_scroll_bound = BitmapFactory.decodeResource(res, R.drawable.round_bound);
		// The ring is sized to five thirds of a button, the same as scrollRect, and is drawn over
		// the zoom circle.
		bit_scroll_bound = Bitmap.createScaledBitmap(bit_scroll_bound, btnWidth * 5 / 3, btnHeight * 5 / 3, true);
		
		bit_calibrate_ok = BitmapFactory.decodeResource(res, R.drawable.btn_calibrate_ok);
		bit_calibrate_ok = Bitmap.createScaledBitmap(bit_calibrate_ok, btnWidth, btnHeight, true);
		
		bit_menu = BitmapFactory.decodeResource(res, R.drawable.btn_menu);
		bit_menu = Bitmap.createScaledBitmap(bit_menu, btnWidth * 5 / 6, btnHeight * 5 / 6, true);
		
		// Camera buttons stack upward on the right, just above the pane: focus lowest, then flash,
		// then capture. At 720×1280, focusRect spans x 566 to 710 and y 982 to 1126.
		focusRect = new Rect(screenWidth - sideOffset - btnWidth, screenHeight - paneHeight - sideOffset - btnHeight, screenWidth - sideOffset, screenHeight - paneHeight - sideOffset);
		flashRect = new Rect(screenWidth - sideOffset - btnWidth, screenHeight - paneHeight - sideOffset - btnHeight * 2, screenWidth - sideOffset, screenHeight - paneHeight - sideOffset - btnHeight);
		captureRect = new Rect(screenWidth - sideOffset - btnWidth, screenHeight - paneHeight - sideOffset - btnHeight * 3, screenWidth - sideOffset, screenHeight - paneHeight - sideOffset - btnHeight * 2);
		// The zoom box is a square of 5/3 button minus one margin: at 720 wide it spans x 470 to
		// 700, 230 px per side, two margins in from the right edge and above the pane.
		scrollRect = new Rect(screenWidth - sideOffset - btnWidth * 5 / 3, screenHeight - paneHeight - sideOffset - btnHeight * 5 / 3, screenWidth - sideOffset * 2, screenHeight - paneHeight - sideOffset * 2);
		// The menu icon is centred 4.5 buttons across and half a button above the bottom edge,
		// with a half-side of 5/12 button: centre (648, 1208) and 60 px half-side at 720×1280.
		menuRect = new Rect(btnWidth * 9 / 2 - btnWidth * 5 / 12, screenHeight - btnHeight / 2 - btnWidth * 5 / 12, btnWidth * 9 / 2 + btnWidth * 5 / 12, screenHeight - btnHeight / 2 + btnWidth * 5 / 12);
		// These start empty until onDraw sizes them, so no touch can land in them before the first
		// draw.
		unitRect = new Rect();
		titleRect = new Rect();
		refLengthRect = new Rect();
		refDistanceRect = new Rect();
		refHeightRect = new Rect();
		calibrateOkRect = new Rect();
	}
	
	/**
	 * Only context is set here; paints, points, rects and preferences stay null, so only the
	 * one-argument constructor prepares the view for drawing and touch.
	 */
	public CustomView(Context context, AttributeSet attrs){
		super(context, attrs);
		this.context = context;
	}
	
	public CustomView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		this.context = context;
	}
	
	@Override
	public void onDraw(Canvas canvas){
		if(mode == 0){
			/*--- draw top calibration reference point ---*/
			if(calibratePoint_1.equals(calibrateSelectedPoint) && calibrateClicked.equals("Point")){
				canvas.drawCircle(calibratePoint_1.x, calibratePoint_1.y, pointDiameter / 2, calibrateSelectedPointPaint);
				canvas.drawCircle(calibratePoint_1.x, calibratePoint_1.y, pointDiameter / 6, centerPointPaint);
				canvas.drawCircle(calibratePoint_1.x, calibratePoint_1.y, pointDiameter / 6, thinLinePaint);
				canvas.drawCircle(calibratePoint_1.x, calibratePoint_1.y, pointDiameter / 2, calibrateLinePaint);
			}else{
				canvas.drawCircle(calibratePoint_1.x, calibratePoint_1.y, pointDiameter / 2, pointPaint);
				canvas.drawCircle(calibratePoint_1.x, calibratePoint_1.y, pointDiameter / 6, centerPointPaint);
				canvas.drawCircle(calibratePoint_1.x, calibratePoint_1.y, pointDiameter / 6, thinLinePaint);				
			}
			
			/*--- draw bottom calibration reference point ---*/
			if(calibratePoint_2.equals(calibrateSelectedPoint) && calibrateClicked.equals("Point")){				
				canvas.drawCircle(calibratePoint_2.x, calibratePoint_2.y, pointDiameter / 2, calibrateSelectedPointPaint);
				canvas.drawCircle(calibratePoint_2.x, calibratePoint_2.y, pointDiameter / 6, centerPointPaint);
				canvas.drawCircle(calibratePoint_2.x, calibratePoint_2.y, pointDiameter / 6, thinLinePaint);
				canvas.drawCircle(calibratePoint_2.x, calibratePoint_2.y, pointDiameter / 2, calibrateLinePaint);
			}else{
				canvas.drawCircle(calibratePoint_2.x, calibratePoint_2.y, pointDiameter / 2, pointPaint);
				canvas.drawCircle(calibratePoint_2.x, calibratePoint_2.y, pointDiameter / 6, centerPointPaint);
				canvas.drawCircle(calibratePoint_2.x, calibratePoint_2.y, pointDiameter / 6, thinLinePaint);				
			}
			
			/*--- draw reference length line ---*/
			if(calibrateClicked.equals("Point")){
				canvas.drawLine(calibratePoint_1.x, calibratePoint_1.y, calibratePoint_2.x, calibratePoint_2.y, calibrateLinePaint);
			}else{
				canvas.drawLine(calibratePoint_1.x, calibratePoint_1.y, calibratePoint_2.x, calibratePoint_2.y, calibrateSelectedLinePaint);
			}
			
			//--- draw reference distance label ---
			if(cal_distance < 1){
				numberFormat.setMaximumFractionDigits(3);
			}else if(cal_distance > 1000){
				numberFormat.setMaximumFractionDigits(1);
			}else{
				numberFormat.setMaximumFractionDigits(2);
			}
			
			// Shrink-to-fit: the size starts 2 above the configured value and drops by 2 before
			// each measure, so the configured size is tried first. It then steps down until the
			// text fits maxWidth or reaches 2. At 720 px Normal, it starts at 51 with a 332 px
			// limit.
			int maxWidth = screenWidth * 3 / 5 - sideOffset * 10;
			
			String distanceValueString = numberFormat.format(cal_distance);
			String distanceText = distanceValueString + unit;
			Rect distanceTextBounds = new Rect();
			
			int distanceTextWidth = 0;
			int distanceTextHeight = 0;
			int textSize = refDistanceTextSize + 2;
			
			do{
				textSize = textSize - 2;
				calDistanceTextPaint.setTextSize(textSize);
				calDistanceTextPaint.getTextBounds(distanceText, 0, distanceText.length(), distanceTextBounds);
				distanceTextWidth = distanceTextBounds.width();
				distanceTextHeight = distanceTextBounds.height();
			} while(distanceTextWidth > maxWidth && textSize > 2);
			
			int distanceLeft = sideOffset * 3;
			// The box grows with the fitted text height; its bottom stays 3 margins above the
			// pane.
			int distanceTop = screenHeight - paneHeight - sideOffset * 7 - distanceTextHeight;
			int distanceRight = screenWidth * 3 / 5 - sideOffset * 3;
			int distanceBottom = screenHeight - paneHeight - sideOffset * 3;
			
			refDistanceRect = new Rect(distanceLeft, distanceTop, distanceRight, distanceBottom);
			canvas.drawRoundRect(new RectF(refDistanceRect), refDistanceRect.height() / 4, refDistanceRect.height() / 4, unitFillPaint);
			canvas.drawRoundRect(new RectF(refDistanceRect), refDistanceRect.height() / 4, refDistanceRect.height() / 4, linePaint);
			// The text is centred at 3/10 of the width, which is the box's horizontal middle (30
			// to 402 px at 720 wide, centre 216). The label is drawn one box height higher, so it
			// sits above the box.
			canvas.drawText(distanceText, screenWidth * 3 / 10 - distanceTextWidth / 2, screenHeight - paneHeight - sideOffset * 5, calDistanceTextPaint);
			
			String labelDistanceText = context.getString(R.string.distance_string);
			Rect labelDistanceTextBounds = new Rect();
			labelTextPaint.getTextBounds(labelDistanceText, 0, labelDistanceText.length(), labelDistanceTextBounds);
			int labelDistanceTextWidth = labelDistanceTextBounds.width();
			
			canvas.drawText(labelDistanceText, screenWidth * 3 / 10 - labelDistanceTextWidth / 2, screenHeight - paneHeight - sideOffset * 5 - refDistanceRect.height(), labelTextPaint);
			
			//--- draw reference length label ---
			if(cal_length < 1){
				numberFormat.setMaximumFractionDigits(3);
			}else if(cal_length < 1000){
				numberFormat.setMaximumFractionDigits(2);
			}else{
				numberFormat.setMaximumFractionDigits(1);
			}			
			
			maxWidth = screenWidth / 2 - sideOffset * 8;
			
			String lengthValueString = numberFormat.format(cal_length);
			String lengthText = lengthValueString + unit;
			Rect lengthTextBounds = new Rect();
			
			int lengthTextWidth = 0;
			int lengthTextHeight = 0;
			textSize = refLengthTextSize + 2;
			
			do{
				textSize = textSize - 2;
				calLengthTextPaint.setTextSize(textSize);
				calLengthTextPaint.getTextBounds(lengthText, 0, lengthText.length(), lengthTextBounds);
				lengthTextWidth = lengthTextBounds.width();
				lengthTextHeight = lengthTextBounds.height();
			} while(lengthTextWidth > maxWidth && textSize > 2);
			
			int lengthLeft = screenWidth / 2 + sideOffset * 2;
			// Top-row boxes shift down by 1.25 × the activity's adOffset, so they clear the ad
			// background drawn 1.3 × adOffset tall.
			int lengthTop = paneHeight + sideOffset + (int) (((ManualDistanceActivity) context).adOffset * 1.25);
			int lengthRight = screenWidth - sideOffset * 2;
			int lengthBottom = paneHeight + sideOffset * 5 + lengthTextHeight + (int) (((ManualDistanceActivity) context).adOffset * 1.25);
			
			refLengthRect = new Rect(lengthLeft, lengthTop, lengthRight, lengthBottom);
			canvas.drawRoundRect(new RectF(refLengthRect), refLengthRect.height() / 4, refLengthRect.height() / 4, unitFillPaint);
			canvas.drawRoundRect(new RectF(refLengthRect), refLengthRect.height() / 4, refLengthRect.height() / 4, linePaint);
			canvas.drawText(lengthText, screenWidth * 3 / 4 - lengthTextWidth / 2, paneHeight + sideOffset * 3 + lengthTextHeight + (int) (((ManualDistanceActivity) context).adOffset * 1.25), calLengthTextPaint);
			
			String labelLengthText = context.getString(R.string.ref_length_string);
			Rect labelLengthTextBounds = new Rect();
			labelTextPaint.getTextBounds(labelLengthText, 0, labelLengthText.length(), labelLengthTextBounds);
			int labelLengthTextWidth = labelLengthTextBounds.width();
			
			// The label is drawn one margin above paneHeight, just over the box top.
			canvas.drawText(labelLengthText, screenWidth * 3 / 4 - labelLengthTextWidth / 2, paneHeight - sideOffset + (int) (((ManualDistanceActivity) context).adOffset * 1.25), labelTextPaint);
			
			//--- draw horizontal visual angle and vertical visual angle indication ---
			numberFormat.setMaximumFractionDigits(2);
			
			// Calibration shows the temporary angles, so the user sees the result of each drag
			// before confirming it.
			String HVAText = "HVA: " + numberFormat.format(tempHVA) + "°";
			Rect HVATextBounds = new Rect();
			
			VATextPaint.getTextBounds(HVAText, 0, HVAText.length(), HVATextBounds);
			int HVATextHeight = HVATextBounds.height();
			
			// The angle lines stack under the title box. titleRect has height 0 until a title has
			// been drawn.
			canvas.drawText(HVAText, sideOffset * 2, sideOffset * 5 + titleRect.height() + HVATextHeight + (int) (((ManualDistanceActivity) context).adOffset * 1.25), VATextPaint);	
			
			String VVAText = "VVA: " + numberFormat.format(tempVVA) + "°";
			Rect VVATextBounds = new Rect();
			
			VATextPaint.getTextBounds(VVAText, 0, VVAText.length(), VVATextBounds);
			int VVATextHeight = VVATextBounds.height();		
			
			canvas.drawText(VVAText, sideOffset * 2, sideOffset * 7 + titleRect.height() + HVATextHeight + VVATextHeight + (int) (((ManualDistanceActivity) context).adOffset * 1.25), VATextPaint);
			
			String WHText = "W/H: " + numberFormat.format(tempWHRatio);
			Rect WHTextBounds = new Rect();
			
			VATextPaint.getTextBounds(WHText, 0, WHText.length(), WHTextBounds);
			int WHTextHeight = WHTextBounds.height();	
			
			canvas.drawText(WHText, sideOffset * 2, sideOffset * 9 + titleRect.height() + HVATextHeight + VVATextHeight + WHTextHeight + (int) (((ManualDistanceActivity) context).adOffset * 1.25), VATextPaint);	
			
			/*--- draw current dimension between calibration points ---*/
			drawDimension(canvas, calDimensionTextPaint, calibratePoint_1, calibratePoint_2, cal_length);
			
			// Calibrate OK is placed under the reference length box computed just above, so it
			// follows that box as the text height changes.
			int calibrateOkLeft = screenWidth - sideOffset - btnWidth;
			int calibrateOkTop = refLengthRect.bottom + sideOffset * 3;
			int calibrateOkRight = screenWidth - sideOffset;
			int calibrateOkBottom = refLengthRect.bottom + sideOffset * 3 + btnHeight;
			
			calibrateOkRect = new Rect(calibrateOkLeft, calibrateOkTop, calibrateOkRight, calibrateOkBottom);
			// A null source rect draws the whole bitmap scaled into the destination rect.
			canvas.drawBitmap(bit_calibrate_ok, null, calibrateOkRect, null);
		}
		
		else if(mode == 1){
			/*--- draw top reference point ---*/
			if(manualPoint_1.equals(manualSelectedPoint) && manualClicked.equals("Point")){
				canvas.drawCircle(manualPoint_1.x, manualPoint_1.y, pointDiameter / 2, manualSelectedPointPaint);
				canvas.drawCircle(manualPoint_1.x, manualPoint_1.y, pointDiameter / 6, centerPointPaint);
				canvas.drawCircle(manualPoint_1.x, manualPoint_1.y, pointDiameter / 6, thinLinePaint);
				canvas.drawCircle(manualPoint_1.x, manualPoint_1.y, pointDiameter / 2, linePaint);
			}else{
				canvas.drawCircle(manualPoint_1.x, manualPoint_1.y, pointDiameter / 2, pointPaint);
				canvas.drawCircle(manualPoint_1.x, manualPoint_1.y, pointDiameter / 6, centerPointPaint);
				canvas.drawCircle(manualPoint_1.x, manualPoint_1.y, pointDiameter / 6, thinLinePaint);	
			}
			
			/*--- draw bottom reference point ---*/
			if(manualPoint_2.equals(manualSelectedPoint) && manualClicked.equals("Point")){
				canvas.drawCircle(manualPoint_2.x, manualPoint_2.y, pointDiameter / 2, manualSelectedPointPaint);
				canvas.drawCircle(manualPoint_2.x, manualPoint_2.y, pointDiameter / 6, centerPointPaint);
				canvas.drawCircle(manualPoint_2.x, manualPoint_2.y, pointDiameter / 6, thinLinePaint);
				canvas.drawCircle(manualPoint_2.x, manualPoint_2.y, pointDiameter / 2, linePaint);
			}else{
				canvas.drawCircle(manualPoint_2.x, manualPoint_2.y, pointDiameter / 2, pointPaint);
				canvas.drawCircle(manualPoint_2.x, manualPoint_2.y, pointDiameter / 6, centerPointPaint);
				canvas.drawCircle(manualPoint_2.x, manualPoint_2.y, pointDiameter / 6, thinLinePaint);	
			}
			
			/*--- draw reference length line ---*/
			if(manualClicked.equals("Point")){
				canvas.drawLine(manualPoint_1.x, manualPoint_1.y, manualPoint_2.x, manualPoint_2.y, linePaint);
			}else{
				canvas.drawLine(manualPoint_1.x, manualPoint_1.y, manualPoint_2.x, manualPoint_2.y, manualSelectedLinePaint);			
			}
			
			//--- draw reference distance label ---
			if(manual_distance < 1){
				numberFormat.setMaximumFractionDigits(3);
			}else if(manual_distance < 1000){
				numberFormat.setMaximumFractionDigits(2);
			}else{
				numberFormat.setMaximumFractionDigits(1);
			}
			
			int maxWidth = screenWidth * 3 / 5 - sideOffset * 10;
			
			String distanceValueString = numberFormat.format(manual_distance);
			String distanceText = distanceValueString + unit;
			Rect distanceTextBounds = new Rect();
			
			int distanceTextWidth = 0;
			int distanceTextHeight = 0;
			int textSize = refDistanceTextSize + 2;
			
			do{
				textSize = textSize - 2;
				manualDistanceTextPaint.setTextSize(textSize);
				manualDistanceTextPaint.getTextBounds(distanceText, 0, distanceText.length(), distanceTextBounds);
				distanceTextWidth = distanceTextBounds.width();
				distanceTextHeight = distanceTextBounds.height();
			} while(distanceTextWidth > maxWidth && textSize > 2);
			
			int distanceLeft = sideOffset * 3;
			int distanceTop = screenHeight - paneHeight - sideOffset * 7 - distanceTextHeight;
			int distanceRight = screenWidth * 3 / 5 - sideOffset * 3;
			int distanceBottom = screenHeight - paneHeight - sideOffset * 3;
			
			refDistanceRect = new Rect(distanceLeft, distanceTop, distanceRight, distanceBottom);
			canvas.drawRoundRect(new RectF(refDistanceRect), refDistanceRect.height() / 4, refDistanceRect.height() / 4, unitFillPaint);
			canvas.drawRoundRect(new RectF(refDistanceRect), refDistanceRect.height() / 4, refDistanceRect.height() / 4, linePaint);
			canvas.drawText(distanceText, screenWidth * 3 / 10 - distanceTextWidth / 2, screenHeight - paneHeight - sideOffset * 5, manualDistanceTextPaint);
			
			String labelDistanceText = context.getString(R.string.distance_string);
			Rect labelDistanceTextBounds = new Rect();
			labelTextPaint.getTextBounds(labelDistanceText, 0, labelDistanceText.length(), labelDistanceTextBounds);
			int labelDistanceTextWidth = labelDistanceTextBounds.width();
			
			canvas.drawText(labelDistanceText, screenWidth * 3 / 10 - labelDistanceTextWidth / 2, screenHeight - paneHeight - sideOffset * 5 - refDistanceRect.height(), labelTextPaint);
			
			//--- draw reference length label ---
			if(manual_length < 1){
				numberFormat.setMaximumFractionDigits(3);
			}else if(manual_length > 1000){
				numberFormat.setMaximumFractionDigits(1);
			}else{
				numberFormat.setMaximumFractionDigits(2);
			}			
			
			maxWidth = screenWidth / 2 - sideOffset * 8;			
			
			String lengthValueString = numberFormat.format(manual_length);
			String lengthText = lengthValueString + unit;
			Rect lengthTextBounds = new Rect();
			
			int lengthTextWidth = 0;
			int lengthTextHeight = 0;
			textSize = refLengthTextSize + 2;
			
			do{
				textSize = textSize - 2;
				manualLengthTextPaint.setTextSize(textSize);
				manualLengthTextPaint.getTextBounds(lengthText, 0, lengthText.length(), lengthTextBounds);
				lengthTextWidth = lengthTextBounds.width();
				lengthTextHeight = lengthTextBounds.height();
			} while(lengthTextWidth > maxWidth && textSize > 2);
			
			int lengthLeft = screenWidth / 2 + sideOffset * 2;
			int lengthTop = paneHeight + sideOffset + (int) (((ManualDistanceActivity) context).adOffset * 1.25);
			int lengthRight = screenWidth - sideOffset * 2;
			int lengthBottom = paneHeight + sideOffset * 5 + lengthTextHeight + (int) (((ManualDistanceActivity) context).adOffset * 1.25);
			
			refLengthRect = new Rect(lengthLeft, lengthTop, lengthRight, lengthBottom);
			canvas.drawRoundRect(new RectF(refLengthRect), refLengthRect.height() / 4, refLengthRect.height() / 4, unitFillPaint);
			canvas.drawRoundRect(new RectF(refLengthRect), refLengthRect.height() / 4, refLengthRect.height() / 4, linePaint);
			canvas.drawText(lengthText, screenWidth * 3 / 4 - lengthTextWidth / 2, paneHeight + sideOffset * 3 + lengthTextHeight + (int) (((ManualDistanceActivity) context).adOffset * 1.25), manualLengthTextPaint);
			
			String labelLengthText = context.getString(R.string.ref_length_string);
			Rect labelLengthTextBounds = new Rect();
			labelTextPaint.getTextBounds(labelLengthText, 0, labelLengthText.length(), labelLengthTextBounds);
			int labelLengthTextWidth = labelLengthTextBounds.width();
			
			canvas.drawText(labelLengthText, screenWidth * 3 / 4 - labelLengthTextWidth / 2, paneHeight - sideOffset + (int) (((ManualDistanceActivity) context).adOffset * 1.25), labelTextPaint);			
			
			//--- draw horizontal visual angle and vertical visual angle indication ---
			numberFormat.setMaximumFractionDigits(2);
			
			// Measuring mode shows the committed angles held by the activity, not the temporary
			// ones.
			String HVAText = "HVA: " + numberFormat.format(((ManualDistanceActivity) context).HVA) + "°";
			Rect HVATextBounds = new Rect();
			
			VATextPaint.getTextBounds(HVAText, 0, HVAText.length(), HVATextBounds);
			int HVATextHeight = HVATextBounds.height();
			
			canvas.drawText(HVAText, sideOffset * 2, sideOffset * 5 + titleRect.height() + HVATextHeight + (int) (((ManualDistanceActivity) context).adOffset * 1.25), VATextPaint);	
			
			String VVAText = "VVA: " + numberFormat.format(((ManualDistanceActivity) context).VVA) + "°";
			Rect VVATextBounds = new Rect();
			
			VATextPaint.getTextBounds(VVAText, 0, VVAText.length(), VVATextBounds);
			int VVATextHeight = VVATextBounds.height();		
			
			canvas.drawText(VVAText, sideOffset * 2, sideOffset * 7 + titleRect.height() + HVATextHeight + VVATextHeight + (int) (((ManualDistanceActivity) context).adOffset * 1.25), VATextPaint);
			
			// Verticality appears only with the live camera and is 90 minus |real_inclination|.
			// Upright device: gravity lies in the screen plane, acos(0) = 90°, real_inclination 0,
			// verticality 90.0. A device lying flat gives 0.0.
			if(((ManualDistanceActivity) context).cameraOn){
				double verticality = 90 - Math.abs(real_inclination);
				
				// Exactly one decimal is used here; both digit limits are restored after the draw
				// because numberFormat is shared.
				numberFormat.setMaximumFractionDigits(1);
				numberFormat.setMinimumFractionDigits(1);
				String verticalityLabel = context.getString(R.string.verticality_string);				
				String verticalityText = verticalityLabel + numberFormat.format(verticality) + "°";
				String sampleText = context.getString(R.string.verticality_sample_text);
				Rect verticalityBounds = new Rect();
				// The height is measured on a fixed sample string, so the line position does not
				// shift as the digits change.
				verticalityTextPaint.getTextBounds(sampleText, 0, sampleText.length(), verticalityBounds);
				int verticalityTextHeight = verticalityBounds.height();
				// Below 30° the text is red, below 75° yellow, otherwise the paint's own green.
				// The colour goes back to green after each coloured draw so the default stays
				// intact.
				if(verticality < 30){
					verticalityTextPaint.setColor(0xffff2929);
					canvas.drawText(verticalityText, sideOffset * 2, sideOffset * 9 + titleRect.height() + HVATextHeight + VVATextHeight + verticalityTextHeight + (int) (((ManualDistanceActivity) context).adOffset * 1.25), verticalityTextPaint);
					verticalityTextPaint.setColor(0xff00ff00);				
				}else if(verticality < 75){
					verticalityTextPaint.setColor(0xffffff00);
					canvas.drawText(verticalityText, sideOffset * 2, sideOffset * 9 + titleRect.height() + HVATextHeight + VVATextHeight + verticalityTextHeight + (int) (((ManualDistanceActivity) context).adOffset * 1.25), verticalityTextPaint);
					verticalityTextPaint.setColor(0xff00ff00);
				}else{
					canvas.drawText(verticalityText, sideOffset * 2, sideOffset * 9 + titleRect.height() + HVATextHeight + VVATextHeight + verticalityTextHeight + (int) (((ManualDistanceActivity) context).adOffset * 1.25), verticalityTextPaint);
				}
				numberFormat.setMaximumFractionDigits(2);
				numberFormat.setMinimumFractionDigits(0);			
			}			
			
			/*--- draw current dimension between manual distancing points ---*/
			drawDimension(canvas, dimensionTextPaint, manualPoint_1, manualPoint_2, manual_length);			
		}
		
		//--- draw current unit region ---
		String unitLabel = context.getString(R.string.unit_string);
		// The unit box sits in the top right, sized to its text plus two margins of padding on
		// each side.
		String unitText = unitLabel + unit;
		Rect unitTextBounds = new Rect();
		
		unitTextPaint.getTextBounds(unitText, 0, unitText.length(), unitTextBounds);
		int unitTextWidth = unitTextBounds.width();
		int unitTextHeight = unitTextBounds.height();
		
		int unitLeft = screenWidth - sideOffset * 6 - unitTextWidth;
		int unitTop = sideOffset * 2 + (int) (((ManualDistanceActivity) context).adOffset * 1.25);
		int unitRight = screenWidth - sideOffset * 2;
		int unitBottom = sideOffset * 6 + unitTextHeight + (int) (((ManualDistanceActivity) context).adOffset * 1.25);
		
		unitRect = new Rect(unitLeft, unitTop, unitRight, unitBottom);
		canvas.drawRoundRect(new RectF(unitRect), unitRect.height() / 4, unitRect.height() / 4, unitFillPaint);
		canvas.drawRoundRect(new RectF(unitRect), unitRect.height() / 4, unitRect.height() / 4, linePaint);
		
		canvas.drawText(unitText, screenWidth - sideOffset * 4 - unitTextWidth, sideOffset * 4 + unitTextHeight + (int) (((ManualDistanceActivity) context).adOffset * 1.25), unitTextPaint);		
		
		// With the live camera, the capture, flash and focus buttons are drawn, with the flash
		// image following cameraFlashOn. Otherwise the zoom box appears only when a photo is
		// loaded and zoom is enabled.
		if(((ManualDistanceActivity) context).cameraOn){
			canvas.drawBitmap(bit_capture, null, captureRect, null);
			if(!((ManualDistanceActivity) context).cameraFlashOn){
				canvas.drawBitmap(bit_flash, null, flashRect, null);
			}else{
				canvas.drawBitmap(bit_flash_selected, null, flashRect, null);
			}
			canvas.drawBitmap(bit_focus, null, focusRect, null);
		}
		else if(bit_screen != null && showPointZoom){
			if(mode == 0){
				// The zoom window is a square of ±btnWidth/5 screen pixels around the selected
				// point, mapped into bit_original pixels. With btnWidth 144 and a ratio of 3.125,
				// each half-side is 90 original pixels, a 180 px window shown in the 230 px box.
				int zoomLeft = (int) (bitOriginalScreenRatio * calibrateSelectedPoint.x) - (int) (bitOriginalScreenRatio * btnWidth / 5);
				int zoomTop = (int) (bitOriginalScreenRatio * calibrateSelectedPoint.y) - (int) (bitOriginalScreenRatio * btnWidth / 5);
				int zoomRight = (int) (bitOriginalScreenRatio * calibrateSelectedPoint.x) + (int) (bitOriginalScreenRatio * btnWidth / 5);
				int zoomBottom = (int) (bitOriginalScreenRatio * calibrateSelectedPoint.y) + (int) (bitOriginalScreenRatio * btnWidth / 5);
				
				srcRect = new Rect(zoomLeft, zoomTop, zoomRight, zoomBottom);
			}
			
			if(mode == 1){
				int zoomLeft = (int) (bitOriginalScreenRatio * manualSelectedPoint.x) - (int) (bitOriginalScreenRatio * btnWidth / 5);
				int zoomTop = (int) (bitOriginalScreenRatio * manualSelectedPoint.y) - (int) (bitOriginalScreenRatio * btnWidth / 5);
				int zoomRight = (int) (bitOriginalScreenRatio * manualSelectedPoint.x) + (int) (bitOriginalScreenRatio * btnWidth / 5);
				int zoomBottom = (int) (bitOriginalScreenRatio * manualSelectedPoint.y) + (int) (bitOriginalScreenRatio * btnWidth / 5);
				
				srcRect = new Rect(zoomLeft, zoomTop, zoomRight, zoomBottom);
			}
			
			// An offscreen layer is cleared to transparent, and a grey disc of 96% of the half
			// width is drawn on it. The photo is then drawn with SRC_IN, so it keeps pixels only
			// where the disc is, which gives a circular crop.
			Bitmap bit_zoom = Bitmap.createBitmap(scrollRect.width(), scrollRect.height(), Bitmap.Config.ARGB_8888);
			
			Canvas canvas_zoom = new Canvas(bit_zoom);
			int zoomWidth = scrollRect.width();
			// scrollRect is square, so its width serves for both sides of the destination.
			int zoomHeight = scrollRect.width();
			Rect rect = new Rect(0, 0, zoomWidth, zoomHeight);
			Paint paint_zoom = new Paint();
			paint_zoom.setAntiAlias(true);
			paint_zoom.setColor(0xff424242);
			canvas_zoom.drawARGB(0, 0, 0, 0);
			canvas_zoom.drawCircle(scrollRect.width() / 2, scrollRect.height() / 2, (int) (0.96 * scrollRect.width() / 2), paint_zoom);
			
			paint_zoom.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas_zoom.drawBitmap(bit_original, srcRect, rect, paint_zoom);
			
			// The round bound image and a cross are drawn over the zoomed crop; each cross arm
			// reaches a third of the box size from the centre.
			canvas.drawBitmap(bit_zoom, null, scrollRect, null);
			
			canvas.drawBitmap(bit_scroll_bound, null, scrollRect, smoothPaint);
			
			/*--- draw the small cross on point zoom scroller ---*/
			canvas.drawLine(scrollRect.centerX() - scrollRect.width() / 3, scrollRect.centerY(), scrollRect.centerX() + scrollRect.width() / 3, scrollRect.centerY(), thinLinePaint);
			canvas.drawLine(scrollRect.centerX(), scrollRect.centerY() - scrollRect.height() / 3, scrollRect.centerX(), scrollRect.centerY() + scrollRect.height() / 3, thinLinePaint);			
		}
		
		// The title box sits at the top left; its width limit leaves room for this frame's
		// unitRect plus eight margins.
		if(showTitle){
			int maxWidth = screenWidth - sideOffset * 8 - unitRect.width();
			
			String titleText = "" + title;
			Rect titleTextBounds = new Rect();
			
			int titleTextWidth = 0;
			int titleTextHeight = 0;
			int textSize = titleTextSize + 2;
			
			do{
				textSize = textSize - 2;
				titleTextPaint.setTextSize(textSize);
				titleTextPaint.getTextBounds(titleText, 0, titleText.length(), titleTextBounds);
				titleTextWidth = titleTextBounds.width();
				titleTextHeight = titleTextBounds.height();		
			} while(titleTextWidth > maxWidth && textSize > 2);		
			
			int titleLeft = sideOffset * 2;
			int titleTop = sideOffset * 2 + (int) (((ManualDistanceActivity) context).adOffset * 1.25);
			int titleRight = sideOffset * 6 + titleTextWidth;
			int titleBottom = sideOffset * 6 + titleTextHeight + (int) (((ManualDistanceActivity) context).adOffset * 1.25);
			
			titleRect = new Rect(titleLeft, titleTop, titleRight, titleBottom);
			canvas.drawRoundRect(new RectF(titleRect), titleRect.height() / 4, titleRect.height() / 4, unitFillPaint);
			canvas.drawRoundRect(new RectF(titleRect), titleRect.height() / 4, titleRect.height() / 4, linePaint);
			canvas.drawText(titleText, sideOffset * 4, sideOffset * 4 + titleTextHeight + (int) (((ManualDistanceActivity) context).adOffset * 1.25), titleTextPaint);
		}
		
		canvas.drawBitmap(bit_menu, null, menuRect, null);
		
		// While adAppear holds, the ad background is decoded and scaled on every frame; it covers
		// 1.3 × adOffset from the top, slightly more than the 1.25 × shift applied to the boxes.
		if(((ManualDistanceActivity) context).adAppear){
			Bitmap bit_ad_bg = BitmapFactory.decodeResource(res, R.drawable.ad_black_bg);
			bit_ad_bg = Bitmap.createScaledBitmap(bit_ad_bg, screenWidth, (int) (((ManualDistanceActivity) context).adOffset * 1.3), true);
			Rect adBackgroundRect = new Rect(0, 0, screenWidth, (int) (((ManualDistanceActivity) context).adOffset * 1.3));
			
			canvas.drawBitmap(bit_ad_bg, null, adBackgroundRect, null);
		}
		
		super.onDraw(canvas);
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
    	super.onTouchEvent(event);
    	int action = event.getAction();    	
		int x = (int) event.getX();
		int y = (int) event.getY();
		
		if(action == MotionEvent.ACTION_DOWN){
			// getPressKey can also change the selected end point, before any drag starts.
			String keyString = getPressKey(x, y);
			if(keyString.equals("Camera Capture")){
				((ManualDistanceActivity) context).startCameraCapture();
			}else if(keyString.equals("Camera Flash")){
				((ManualDistanceActivity) context).startCameraFlash();
			}else if(keyString.equals("Camera Focus")){
				((ManualDistanceActivity) context).startCameraFocus();
			}else if(keyString.equals("Change Unit")){
				((ManualDistanceActivity) context).triggerUnitSelection();
			}else if(keyString.equals("Change Title")){
				// The child activity receives the current value; its result returns to the
				// activity under the request code passed here.
				Intent titleIntent = new Intent(context, TitleActivity.class);
				titleIntent.putExtra(ManualDistanceActivity.TITLE_NAME, title);
				((ManualDistanceActivity) context).startActivityForResult(titleIntent, ManualDistanceActivity.TITLE_ACTIVITY_CODE);				
			}else if(keyString.equals("Scroll Box")){
				pointerScrolling = true;
				tempx = x;
				tempy = y;
			}else if(keyString.equals("Calibrate Point Clicked")){
				pointerMoving = true;
				tempx = x;
				tempy = y;
				calibrateClicked = "Point";
			}else if(keyString.equals("Calibrate Line Clicked")){
				lineMoving = true;
				tempx = x;
				tempy = y;
				calibrateClicked = "Line";
			}else if(keyString.equals("Change Calibrate Distance")){
				Intent distanceIntent = new Intent(context, RefDistanceActivity.class);
				distanceIntent.putExtra(ManualDistanceActivity.REFDISTANCE_VALUE, cal_distance);
				((ManualDistanceActivity) context).startActivityForResult(distanceIntent, ManualDistanceActivity.CAL_DISTANCE_ACTIVITY_CODE);
			}else if(keyString.equals("Change Calibrate Length")){
				Intent lengthIntent = new Intent(context, RefLengthActivity.class);
				lengthIntent.putExtra(ManualDistanceActivity.REFLENGTH_VALUE, cal_length);
				((ManualDistanceActivity) context).startActivityForResult(lengthIntent, ManualDistanceActivity.CAL_LENGTH_ACTIVITY_CODE);
			}else if(keyString.equals("Manual Point Clicked")){
				pointerMoving = true;
				tempx = x;
				tempy = y;
				manualClicked = "Point";
			}else if(keyString.equals("Manual Line Clicked")){
				lineMoving = true;
				tempx = x;
				tempy = y;
				manualClicked = "Line";
			}else if(keyString.equals("Change Manual Distance")){
				Intent distanceIntent = new Intent(context, RefDistanceActivity.class);
				distanceIntent.putExtra(ManualDistanceActivity.REFDISTANCE_VALUE, manual_distance);
				((ManualDistanceActivity) context).startActivityForResult(distanceIntent, ManualDistanceActivity.MANUAL_DISTANCE_ACTIVITY_CODE);
			}else if(keyString.equals("Change Manual Length")){
				Intent lengthIntent = new Intent(context, RefLengthActivity.class);
				lengthIntent.putExtra(ManualDistanceActivity.REFLENGTH_VALUE, manual_length);
				((ManualDistanceActivity) context).startActivityForResult(lengthIntent, ManualDistanceActivity.MANUAL_LENGTH_ACTIVITY_CODE);
			}else if(keyString.equals("Calibrate OK")){				
				// If nothing changed during calibration, Calibrate OK leaves at once without the
				// confirmation dialog.
				if(calibrateModified){
					((ManualDistanceActivity) context).showDialog(ManualDistanceActivity.CALIBRATION_COMFIRMATION_DIALOG);
				}else{
					((ManualDistanceActivity) context).dismissCalibration();
				}
			}else if(keyString.equals("Open Menu")){
				((ManualDistanceActivity) context).startMenu();
			}
		}
		
		if(action == MotionEvent.ACTION_MOVE){
			// the zoom box moves the selected point at a fifth of the finger speed for fine positioning
			if(pointerScrolling == true && scrollRect.contains(x, y)){
				if(mode == 0){
					// Each calibration move refreshes the temporary angles and marks both the
					// calibration and the activity's measurement as modified.
					calibrateSelectedPoint.x += (x - tempx) / 5.0f;
					calibrateSelectedPoint.y += (y - tempy) / 5.0f;
					tempx = x;
					tempy = y;
					renewTempCalibrationData();
					calibrateModified = true;
					((ManualDistanceActivity) context).modified = true;
				}else if(mode == 1){
					// Each measuring move recomputes the distance while keeping the length fixed.
					manualSelectedPoint.x += (x - tempx) / 5.0f;
					manualSelectedPoint.y += (y - tempy) / 5.0f;
					tempx = x;
					tempy = y;
					renewManualData();
					((ManualDistanceActivity) context).modified = true;
				}				
			}
			if(pointerMoving == true){				
				if(mode == 0){
					// A direct drag moves the grabbed point one-to-one with the finger.
					calibrateSelectedPoint.x += x - tempx;
					calibrateSelectedPoint.y += y - tempy;
					tempx = x;
					tempy = y;
					renewTempCalibrationData();
					calibrateModified = true;
					((ManualDistanceActivity) context).modified = true;
				}else if(mode == 1){
					manualSelectedPoint.x += x - tempx;
					manualSelectedPoint.y += y - tempy;
					tempx = x;
					tempy = y;
					renewManualData();
					((ManualDistanceActivity) context).modified = true;
				}				
			}
			if(lineMoving == true){
				if(mode == 0){
					// Both ends shift by the same delta, so the segment's pixel size and every
					// derived value stay the same, although the recompute still runs.
					calibratePoint_1.x += x - tempx;
					calibratePoint_1.y += y - tempy;
					calibratePoint_2.x += x - tempx;
					calibratePoint_2.y += y - tempy;
					tempx = x;
					tempy = y;
					renewTempCalibrationData();
					calibrateModified = true;
					((ManualDistanceActivity) context).modified = true;
				}else if(mode == 1){
					manualPoint_1.x += x - tempx;
					manualPoint_1.y += y - tempy;
					manualPoint_2.x += x - tempx;
					manualPoint_2.y += y - tempy;
					tempx = x;
					tempy = y;
					renewManualData();
					((ManualDistanceActivity) context).modified = true;
				}				
			}
		}
		
		if(action == MotionEvent.ACTION_UP){
			// All drag flags clear together, so the next gesture starts with no drag active.
			pointerScrolling = false;
			pointerMoving = false;
			lineMoving = false;
			lensMoving = false;			
		}
		
		// A redraw is requested after every event, including events that changed nothing.
		invalidate();		
		return true;
	}
	
	/**
	 * Returns the first matching key: the unit box and menu always respond. Unless the activity is
	 * selecting a unit, the camera buttons or zoom box come next, then the title, then the mode's
	 * boxes, end points and line, in that order. Anything else returns "Nothing". A point hit also
	 * sets the selected point as a side effect, and point 1 wins when both ends overlap.
	 */
	public String getPressKey(int x, int y){
		if(unitRect.contains(x, y)){
			return "Change Unit";
		}
		else if(menuRect.contains(x, y)){
			return "Open Menu";
		}
		
		if(!((ManualDistanceActivity) context).unitSelecting){
			if(((ManualDistanceActivity) context).cameraOn){
				if(captureRect.contains(x, y)){
					return "Camera Capture";
				}
				if(flashRect.contains(x, y)){
					return "Camera Flash";
				}
				if(focusRect.contains(x, y)){
					return "Camera Focus";
				}
			}else{
				// The zoom box counts only under the same conditions in which onDraw draws it.
				if(scrollRect.contains(x, y) && bit_screen != null && showPointZoom){
					return "Scroll Box";				
				}
			}
			
			if(titleRect.contains(x, y) && showTitle){
				return "Change Title";
			}
			if(mode == 0){
				// Value boxes and the OK button are tested before the points, so a point lying
				// under a box cannot be grabbed there.
				if(refDistanceRect.contains(x, y)){
					return "Change Calibrate Distance";
				}else if(refLengthRect.contains(x, y)){
					return "Change Calibrate Length";
				}else if(calibrateOkRect.contains(x, y)){
					return "Calibrate OK";
				}else if(isPointClicked(calibratePoint_1, x, y, pointDiameter / 2)){
					calibrateSelectedPoint = calibratePoint_1;
					return "Calibrate Point Clicked";
				}else if(isPointClicked(calibratePoint_2, x, y, pointDiameter / 2)){
					calibrateSelectedPoint = calibratePoint_2;
					return "Calibrate Point Clicked";
				}else if(isLineClicked(calibratePoint_1, calibratePoint_2, x, y)){
					return "Calibrate Line Clicked";
				}
			}
			else if(mode == 1){
				if(refDistanceRect.contains(x, y)){
					return "Change Manual Distance";
				}else if(refLengthRect.contains(x, y)){
					return "Change Manual Length";
				}else if(isPointClicked(manualPoint_1, x, y, pointDiameter / 2)){
					manualSelectedPoint = manualPoint_1;
					return "Manual Point Clicked";
			    }else if(isPointClicked(manualPoint_2, x, y, pointDiameter / 2)){
			    	manualSelectedPoint = manualPoint_2;
			    	return "Manual Point Clicked";
			    }else if(isLineClicked(manualPoint_1, manualPoint_2, x, y)){
			    	return "Manual Line Clicked";
			    }
			}
		}			
		
		return "Nothing";
	}
	
	/**
	 * Returns true when the touch lies strictly closer than the given radius to p. Callers pass
	 * pointDiameter / 2, so the hit area equals the drawn circle. Example: point (360, 480),
	 * radius 60, touch (400, 520) is 56.6 px away and counts as a hit.
	 */
	public boolean isPointClicked(PointF p, int x, int y, int diameter){
		float pLength = (float) Math.sqrt(Math.pow((p.x - x), 2) + Math.pow((p.y - y), 2));
		if(pLength < diameter){
			return true;
		}
		return false;		
	}
	
	public boolean isLineClicked(PointF p1, PointF p2, int x, int y){
		// Ends and touch are truncated to ints before any line maths.
		int ax = (int) p1.x, ay = (int) p1.y, bx = (int) p2.x, by = (int) p2.y, cx = x, cy = y;
		float a, b, c, normal_x, normal_y;
		
		// line a*x + b*y + c = 0 through both points, and the foot of the perpendicular from the touch point
		if(ax == bx){
			a = 1;
			b = 0;
			c = -ax;
			normal_x = ax;
			normal_y = cy;
		}else if(ay == by){
			a = 0;
			b = -1;
			c = ay;
			normal_x = cx;
			normal_y = ay;
		}else{
			// Otherwise y = a·x + c, with b = -1. The foot is where the perpendicular of slope
			// -1/a through the touch meets the line. Example: ends (0,0) and (100,100) give a = 1
			// and c = 0, and a touch at (60,40) has its foot at (50,50).
			a = (ay - by) * 1f / (ax - bx);
			b = -1;
			c = ay - ax * a;
			normal_x = (cy + 1.f / a * cx - c) / (1.f / a + a);
			normal_y = a * normal_x + c;			
		}
		
		double total_distance = Math.sqrt(Math.pow(normal_x - ax, 2) + Math.pow(normal_y - ay, 2)) + Math.sqrt(Math.pow(bx - normal_x, 2) + Math.pow(by - normal_y, 2));
		double point_distance = Math.sqrt(Math.pow(bx - ax, 2) + Math.pow(by - ay, 2));
		
		// A hit needs a distance under 30 px from the line, and foot-to-end distances summing to
		// the segment length within 9 px, which keeps the foot between the ends. In the example,
		// (60,40) is 14.1 px away with a sum of 141.4, equal to the segment, so it hits; (150,150)
		// sums to 282.8 and misses.
		return (Math.abs((a * cx + b * cy + c) / (float) Math.sqrt(Math.pow(a, 2) + Math.pow(b, 2))) < 30 && total_distance > point_distance - 9 && total_distance < point_distance + 9);
	}	
	
	/**
	 * Writes the value and unit centred on the segment's midpoint, rotated to the segment's slope
	 * and one margin above it in the rotated frame. atan keeps the angle between -90° and 90°, so
	 * the text is never upside down. Ends (0,0) and (100,100) give 45°, and equal x gives 90°.
	 */
	public void drawDimension(Canvas canvas, Paint usedPaint, PointF p1, PointF p2, float value){
		float x1 = p1.x, y1 = p1.y, x2 = p2.x, y2 = p2.y;
		float center_x = (x1 + x2) / 2, center_y = (y1 + y2) / 2;
		float rotateAngle;
		
		if(x1 == x2){
			rotateAngle = 90;
		}else if(y1 == y2){
			rotateAngle = 0;
		}else{
			float gradient = (y1 - y2) / (x1 - x2);
			rotateAngle = (float) (Math.atan(gradient) * 180 / Math.PI);
		}
		
		// The value is formatted with whatever digit limits the shared formatter last received.
		String dimensionText = numberFormat.format(value) + unit;
		Rect dimensionTextBounds = new Rect();
		
		usedPaint.getTextBounds(dimensionText, 0, dimensionText.length(), dimensionTextBounds);
		int dimensionTextWidth = dimensionTextBounds.width();
		int dimensionTextHeight = dimensionTextBounds.height();
		
		// save/restore confines the rotation to this text, so later drawing on the canvas is
		// unrotated.
		canvas.save();
		canvas.rotate(rotateAngle, center_x, center_y);
		canvas.drawText(dimensionText, center_x - dimensionTextWidth / 2, center_y - sideOffset, usedPaint);
		canvas.restore();		
	}
	
	/**
	 * Loads bitFileName from the Manual-Distance folder, reshapes it to match the screen, scales
	 * it into bit_screen and sets that as the view background. Any failure lands in the catch and
	 * leaves bit_screen null; this includes a missing or undecodable file, where decodeFile's null
	 * fails on getWidth.
	 */
	public void setBackground(){
		try{
			Matrix mat = new Matrix();
			mat.postRotate(90);
			
			File sdcard = Environment.getExternalStorageDirectory();
			File directory = new File(sdcard.getAbsolutePath(), "/Manual-Distance");			
			// mkdirs creates the folder when it is absent and does nothing when it exists.
			directory.mkdirs();
			File dest = new File(directory, bitFileName);
			
			bit_original = BitmapFactory.decodeFile(dest.getAbsolutePath());
			
			int bitWidth = bit_original.getWidth();
			int bitHeight = bit_original.getHeight();
			float bitRatio = bitWidth / (1.f * bitHeight);
			float screenRatio = screenHeight / (1.f * screenWidth);
			
			/*--- if the picture is landscape, crop it to the screen ratio and rotate it ---*/			
			if(bitRatio > 1){				
				// The crop is skipped when width/height already equals screenHeight/screenWidth,
				// tested by cross-multiplying the integers.
				if(screenWidth * bitWidth != screenHeight * bitHeight){					
					if(bitRatio < screenRatio){						
						bitHeight = (int)(bitWidth / screenRatio);
						bit_original = Bitmap.createBitmap(bit_original, 0, (bit_original.getHeight() - bitHeight) / 2, bitWidth, bitHeight);
					}					
					else{						
						// Photos wider than the screen ratio lose columns instead, keeping the
						// centred width of height × screenRatio.
						bitWidth = (int)(bitHeight * screenRatio);
						bit_original = Bitmap.createBitmap(bit_original, (bit_original.getWidth() - bitWidth) / 2, 0, bitWidth, bitHeight);
					}
				}
				
				bit_original = Bitmap.createBitmap(bit_original, 0, 0, bit_original.getWidth(), bit_original.getHeight(), mat, true);
			}			
			
			bit_screen = Bitmap.createScaledBitmap(bit_original, screenWidth, screenHeight, true);
			// In the 4000×3000 example this gives 2250 / 720 = 3.125.
			bitOriginalScreenRatio = bit_original.getWidth() / (1.f * bit_screen.getWidth());
			
			BitmapDrawable bit_background = new BitmapDrawable(res, bit_screen);
			setBackgroundDrawable(bit_background);
		}catch(Exception e){
			e.printStackTrace();
			// no photo is held, so none is zoomed into or saved
			bit_screen = null;
		}		
	}
	
	/**
	 * A fully transparent colour replaces the photo drawable.
	 */
	public void clearBackground(){
		setBackgroundColor(0x00ffffff);
	}
	
	/**
	 * Converts all four stored values into the new unit, then stores both lengths and the unit.
	 * Distances are not stored, because setCalibrationData and setManualData derive them from the
	 * lengths.
	 */
	public void setUnit(String newUnit){
		cal_length = convertUnit(unit, newUnit, cal_length);
		cal_distance = convertUnit(unit, newUnit, cal_distance);
		manual_length = convertUnit(unit, newUnit, manual_length);
		manual_distance = convertUnit(unit, newUnit, manual_distance);
		
		pref_editor.putFloat(ManualDistanceActivity.CAL_LENGTH_PREF, cal_length);
		pref_editor.putFloat(ManualDistanceActivity.MANUAL_LENGTH_PREF, manual_length);
		
		unit = newUnit;		
		pref_editor.putString(ManualDistanceActivity.UNIT_PREF, unit);
		pref_editor.commit();
		
		invalidate();
	}
	
	/**
	 * Converts through millimetres: fromUnit scales the value up to mm, and toUnit scales it back
	 * down. Unrecognised names, including "mm", leave the value in millimetres, so converting
	 * between two of them changes nothing; matching is exact and case-sensitive. Example: 2 ft
	 * gives 609.6 mm, which gives 0.6096 m.
	 */
	public float convertUnit(String fromUnit, String toUnit, float value){
		float mm_value = value;
		
		if(fromUnit.equals("cm")){
			mm_value = value * 10;
		}else if(fromUnit.equals("m")){
			mm_value = value * 1000;
		}else if(fromUnit.equals("yd")){
			mm_value = value * 914.4f;
		}else if(fromUnit.equals("ft")){
			mm_value = value * 304.8f;
		}else if(fromUnit.equals("in")){
			mm_value = value * 25.4f;
		}else if(fromUnit.equals("km")){
			mm_value = value * 1000000;
		}
		
		float new_value = mm_value;
		
		if(toUnit.equals("cm")){
			new_value = mm_value / 10;
		}else if(toUnit.equals("m")){
			new_value = mm_value / 1000;
		}else if(toUnit.equals("yd")){
			new_value = mm_value / 914.4f;
		}else if(toUnit.equals("ft")){
			new_value = mm_value / 304.8f;
		}else if(toUnit.equals("in")){
			new_value = mm_value / 25.4f;
		}else if(toUnit.equals("km")){
			new_value = mm_value / 1000000;
		}
		
		return new_value;
	}	
	
	/**
	 * Maps the preference to pixel sizes as fractions of the screen width and pushes them to the
	 * paints that exist. Normal at 720 px gives 51 for the reference values, 45 for the title and
	 * 37 for the unit box. An unknown value keeps the previous sizes.
	 */
	public void setTextSize(){
		if(textSize.equals("Small")){
			unitTextSize = screenWidth / 22;
			dimensionTextSize = screenWidth / 25;			
			angleResultTextSize = screenWidth / 23;			
			titleTextSize = screenWidth / 19;			
			refLengthTextSize = screenWidth / 18;
			refDistanceTextSize = screenWidth / 18;			
			labelTextSize = screenWidth / 23;
			VATextSize = screenWidth / 23;
		}else if(textSize.equals("Normal")){
			unitTextSize = screenWidth / 19;
			dimensionTextSize = screenWidth / 20;			
			angleResultTextSize = screenWidth / 18;			
			titleTextSize = screenWidth / 16;			
			refLengthTextSize = screenWidth / 14;
			refDistanceTextSize = screenWidth / 14;			
			labelTextSize = screenWidth / 20;
			VATextSize = screenWidth / 21;
		}else if(textSize.equals("Large")){
			unitTextSize = screenWidth / 16;
			dimensionTextSize = screenWidth / 16;			
			angleResultTextSize = screenWidth / 14;			
			titleTextSize = screenWidth / 14;			
			refLengthTextSize = screenWidth / 11;
			refDistanceTextSize = screenWidth / 11;			
			labelTextSize = screenWidth / 17;
			VATextSize = screenWidth / 19;
		}
		
		if(unitTextPaint != null){unitTextPaint.setTextSize(unitTextSize);}
		if(rlTextPaint != null){rlTextPaint.setTextSize(unitTextSize);}
		if(dimensionTextPaint != null){dimensionTextPaint.setTextSize(dimensionTextSize);}
		if(calDimensionTextPaint != null){calDimensionTextPaint.setTextSize(dimensionTextSize);}
		if(verticalityTextPaint != null){verticalityTextPaint.setTextSize(VATextSize);}
		if(titleTextPaint != null){titleTextPaint.setTextSize(titleTextSize);}
		if(calLengthTextPaint != null){calLengthTextPaint.setTextSize(refLengthTextSize);}
		if(calDistanceTextPaint != null){calDistanceTextPaint.setTextSize(refDistanceTextSize);}
		if(manualLengthTextPaint != null){manualLengthTextPaint.setTextSize(refLengthTextSize);}
		if(manualDistanceTextPaint != null){manualDistanceTextPaint.setTextSize(refDistanceTextSize);}
		if(labelTextPaint != null){labelTextPaint.setTextSize(labelTextSize);}
		if(VATextPaint != null){VATextPaint.setTextSize(VATextSize);}
	}
	
	public void setLineWidth(){
		// A non-numeric preference makes parseInt throw NumberFormatException out of this method.
		lineWidthValue = Integer.parseInt(lineWidth);
		if(linePaint != null){linePaint.setStrokeWidth(lineWidthValue);}
		if(blackLinePaint != null){blackLinePaint.setStrokeWidth(lineWidthValue);}
		if(thinLinePaint != null){thinLinePaint.setStrokeWidth(lineWidthValue / 2.0f);}
		if(calibrateLinePaint != null){calibrateLinePaint.setStrokeWidth(lineWidthValue);}
		if(calibrateSelectedLinePaint != null){calibrateSelectedLinePaint.setStrokeWidth(lineWidthValue);}
		if(manualSelectedLinePaint != null){manualSelectedLinePaint.setStrokeWidth(lineWidthValue);}		
	}	
	
	/**
	 * At 720 px, Very Small gives 60, Small 80, Normal 120 and Large 180. Any other value keeps
	 * the last diameter, which is 0 on the first call from the constructor.
	 */
	public void setPointSize(){
		if(pointSize.equals("Very Small")){
			pointDiameter = screenWidth / 12;
		}else if(pointSize.equals("Small")){
			pointDiameter = screenWidth / 9;
		}else if(pointSize.equals("Normal")){
			pointDiameter = screenWidth / 6;
		}else if(pointSize.equals("Large")){
			pointDiameter = screenWidth / 4;
		}
	}	
	
	public void startSensor(){
		// The accelerometer is registered at the fastest rate, and only while the camera is on;
		// the readings drive the verticality line.
		if(!onSensor && ((ManualDistanceActivity) context).cameraOn){
			SensorManager accelerateSensorM = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);		
			Sensor accelerateSensor = accelerateSensorM.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);		
			accelerateSensorM.registerListener(accelerateListener, accelerateSensor, SensorManager.SENSOR_DELAY_FASTEST);
			onSensor = true;
		}
	}
	
	public void stopSensor(){
		if(onSensor){			
			SensorManager accelerateSensorM = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);		
			Sensor accelerateSensor = accelerateSensorM.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);			
			accelerateSensorM.unregisterListener(accelerateListener, accelerateSensor);
			onSensor = false;
		}
	}
	
	/**
	 * Reapplies display preferences, which may have changed elsewhere, and redraws. The pref check
	 * covers views built by the two- or three-argument constructors, where pref stays null.
	 */
	public void renewData(){
		if(pref != null){
			showPointZoom = pref.getBoolean("ShowPointZoomPref", true);
			showTitle = pref.getBoolean("ShowTitlePref", true);
			textSize = pref.getString("TextSizePref", "Normal");
			lineWidth = pref.getString("LineWidthPref", "3");
			pointSize = pref.getString("PointSizePref", "Normal");		
			
			setTextSize();
			setLineWidth();
			setPointSize();
			
			invalidate();
		}
	}	
	
	/**
	 * Each reading is normalised to a unit vector, and its z component is turned into an angle.
	 * Example: gravity (0, 9.81, 0) gives z 0 and acos 90°, so acc_inclination is 90 and
	 * real_inclination is 0.
	 */
	private SensorEventListener accelerateListener = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}
		public void onSensorChanged(SensorEvent event) {
			accelerometerValues = event.values;
			
			// The array is cloned so that normalising does not alter the event's own values.
			float[] gravity = event.values.clone();
			
			float norm_Of_g = (float) Math.sqrt(gravity[0]*gravity[0] + gravity[1]*gravity[1] + gravity[2]*gravity[2]);

			gravity[0] = gravity[0] / norm_Of_g;
			gravity[1] = gravity[1] / norm_Of_g;
			gravity[2] = gravity[2] / norm_Of_g;

			// angle between the normalized gravity vector and the device's z axis
			acc_inclination = Math.round(Math.toDegrees(Math.acos(gravity[2])));
			
			real_inclination = 90 - acc_inclination;
			
			sensorUpdateCounter++;
			// The counter only ever grows by 1, so the modulo test passes on every reading and
			// each one redraws.
			if(sensorUpdateCounter % 1 == 0){
				invalidate();
			}
		}		   
	};
	
	/**
	 * Saves one measurement into Manual-Distance/<name>: each value goes into its own file as a
	 * Java-serialized object, then both bitmaps are written. Success clears the activity's
	 * modified flag, shows a toast and notifies the activity. Any exception shows the error toast
	 * instead and leaves the flag as it was.
	 */
	public void serializeCustomView(String name){
		try{
			File sdcard = Environment.getExternalStorageDirectory();

			File directory = new File(sdcard.getAbsolutePath(), "/Manual-Distance/" + name);
			directory.mkdirs();

			File unit_file = new File(directory, "unit.txt");
			File bitFileName_file = new File(directory, "bitFileName.txt");			
			File title_file = new File(directory, "title.txt");
			File manualPoint1_x_file = new File(directory, "manualPoint1_x.txt");
			File manualPoint1_y_file = new File(directory, "manualPoint1_y.txt");
			File manualPoint2_x_file = new File(directory, "manualPoint2_x.txt");
			File manualPoint2_y_file = new File(directory, "manualPoint2_y.txt");
			File manualLength_file = new File(directory, "manualLength.txt");
			File last_modified_file = new File(directory, "last_modified.txt");

			serializationProcess(unit_file, unit);
			// The stored image path is relative to the Manual-Distance folder that setBackground
			// reads from, so it points at the screen image saved below.
			serializationProcess(bitFileName_file, name + "/ScreenImage.jpg");			
			serializationProcess(title_file, title);			
			serializationProcess(manualPoint1_x_file, manualPoint_1.x);
			serializationProcess(manualPoint1_y_file, manualPoint_1.y);
			serializationProcess(manualPoint2_x_file, manualPoint_2.x);
			serializationProcess(manualPoint2_y_file, manualPoint_2.y);
			serializationProcess(manualLength_file, manual_length);
			// The save time is stored as a boxed Long in milliseconds.
			serializationProcess(last_modified_file, System.currentTimeMillis());			

			File screenImageFile = new File(directory, "ScreenImage.jpg");
			FileOutputStream screen_fout = new FileOutputStream(screenImageFile);
			// try/finally closes the stream even if compress throws. A null bit_screen throws here
			// and ends in the error toast, with the value files already written.
			try{
				// PNG is lossless, so the quality argument has no effect on the output.
				bit_screen.compress(Bitmap.CompressFormat.PNG, 100, screen_fout);
				screen_fout.flush();
			}finally{
				screen_fout.close();
			}

			File originalImageFile = new File(directory, "OriginalImage.jpg");
			FileOutputStream original_fout = new FileOutputStream(originalImageFile);
			try{
				bit_original.compress(Bitmap.CompressFormat.PNG, 100, original_fout);
				original_fout.flush();
			}finally{
				original_fout.close();
			}
			
			((ManualDistanceActivity) context).modified = false;
			Toast.makeText(context, context.getString(R.string.measurement_saved_string), Toast.LENGTH_SHORT).show();
			((ManualDistanceActivity) context).serializeSuccessful();
		}catch(Exception e){
			Toast.makeText(context, context.getString(R.string.saving_error_string), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	/**
	 * Restores a save written by serializeCustomView. If a numeric file is missing or unreadable,
	 * deserializationProcess returns null and the Float unboxing throws. The catch then shows the
	 * loading error toast, with any fields read before that point already replaced.
	 */
	public void deserializeCustomView(String name){
		try{
			File sdcard = Environment.getExternalStorageDirectory();

			File directory = new File(sdcard.getAbsolutePath(), "/Manual-Distance/" + name);
			directory.mkdirs();

			File unit_file = new File(directory, "unit.txt");
			File bitFileName_file = new File(directory, "bitFileName.txt");			
			File title_file = new File(directory, "title.txt");			
			File manualPoint1_x_file = new File(directory, "manualPoint1_x.txt");
			File manualPoint1_y_file = new File(directory, "manualPoint1_y.txt");
			File manualPoint2_x_file = new File(directory, "manualPoint2_x.txt");
			File manualPoint2_y_file = new File(directory, "manualPoint2_y.txt");
			File manualLength_file = new File(directory, "manualLength.txt");
			File last_modified_file = new File(directory, "last_modified.txt");

			bitFileName = (String) deserializationProcess(bitFileName_file);
			title = (String) deserializationProcess(title_file);
			// a save's folder is named by its title
			if(title == null){
				title = name;
			}
			manualPoint_1.x = (Float) deserializationProcess(manualPoint1_x_file);
			manualPoint_1.y = (Float) deserializationProcess(manualPoint1_y_file);
			manualPoint_2.x = (Float) deserializationProcess(manualPoint2_x_file);
			manualPoint_2.y = (Float) deserializationProcess(manualPoint2_y_file);
			manual_length = (Float) deserializationProcess(manualLength_file);
			// The distance is rebuilt from the restored length and points using the activity's
			// current angles.
			renewManualData();

			// The saved manual length is already in the saved unit, so only the calibration values
			// are converted from the current unit. Both lengths and the unit are then stored as
			// preferences.
			String newUnit = (String) deserializationProcess(unit_file);			
			cal_length = convertUnit(unit, newUnit, cal_length);
			cal_distance = convertUnit(unit, newUnit, cal_distance);
			pref_editor.putFloat(ManualDistanceActivity.CAL_LENGTH_PREF, cal_length);
			pref_editor.putFloat(ManualDistanceActivity.MANUAL_LENGTH_PREF, manual_length);
			unit = newUnit;	
			pref_editor.putString(ManualDistanceActivity.UNIT_PREF, unit);
			pref_editor.commit();

			File screenImageFile = new File(directory, "ScreenImage.jpg");
			// The screen image is rescaled to this screen, so a save made at another size still
			// fills the view. The ratio computed below then maps zoom coordinates into the
			// original.
			bit_screen = BitmapFactory.decodeFile(screenImageFile.getAbsolutePath());
			bit_screen = Bitmap.createScaledBitmap(bit_screen, screenWidth, screenHeight, true);

			File originalImageFile = new File(directory, "OriginalImage.jpg");
			bit_original = BitmapFactory.decodeFile(originalImageFile.getAbsolutePath());
			
			bitOriginalScreenRatio = bit_original.getWidth() / (1.f * bit_screen.getWidth());

			BitmapDrawable bit_background = new BitmapDrawable(res, bit_screen);
			setBackgroundDrawable(bit_background);
			((ManualDistanceActivity) context).deserializeSuccessful();
		}catch(Exception e){
			Toast.makeText(context, context.getString(R.string.loading_error_string), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Splits points into one coordinate list: number 1 takes x, 2 takes y, and any other value
	 * returns an empty list. The 5 is only an initial capacity.
	 */
	public ArrayList<Float> getSeparateListFromPointList(ArrayList<PointF> list, int number){ 
		ArrayList<Float> separateList = new ArrayList<Float>(5);		
		for(int i = 0; i < list.size(); i++){
			if(number == 1){
				separateList.add(list.get(i).x);
			}else if(number == 2){
				separateList.add(list.get(i).y);
			}			
		}				
		return separateList;
	}

	/**
	 * Pairs x and y values by index; lists of different sizes give an empty list.
	 */
	public ArrayList<PointF> combineArrayList(ArrayList<Float> list_x, ArrayList<Float> list_y){ 
		ArrayList<PointF> combineList = new ArrayList<PointF>(5);		
		if(list_x.size() != list_y.size()){
			return combineList;
		}else{
			for(int i = 0; i < list_x.size(); i++){
				combineList.add(new PointF(list_x.get(i), list_y.get(i)));
			}
			return combineList;
		}			
	}

	/**
	 * Writes one object as its own serialization stream. The finally closes the file even if
	 * writeObject throws, and the IOException still reaches the caller.
	 */
	public void serializationProcess(File dest, Object obj) throws IOException{
		FileOutputStream fileOutputStream = new FileOutputStream(dest);
		try{
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
			objectOutputStream.writeObject(obj);
			objectOutputStream.close();
		}finally{
			fileOutputStream.close();
		}
	}
	
	/**
	 * Returns null on any failure, including a missing file or an unreadable stream, so every
	 * caller has to handle null.
	 */
	public Object deserializationProcess(File src){
		Object o = null;
		try{
			FileInputStream fileInputStream = new FileInputStream(src);
			try{
				ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
				o = objectInputStream.readObject();
				objectInputStream.close();
			}finally{
				fileInputStream.close();
			}
		} catch (Exception e){
			o = null;
		}
		return o;
	}	
	
	/**
	 * This does not redraw; the new title appears on the next onDraw.
	 */
	public void setTitle(String newTitle){
		title = newTitle;
	}
	
	/**
	 * Keeps the points and distance, replaces the length, then recomputes the temporary angles; a
	 * larger length at the same distance gives wider angles.
	 */
	public void updateCalibrateRefLength(float newLength){
		cal_length = newLength;
		calibrateModified = true;
		renewTempCalibrationData();
	}	
	
	/**
	 * Keeps the points and length, replaces the distance, then recomputes the angles; a larger
	 * distance at the same length gives narrower angles.
	 */
	public void updateCalibrateRefDistance(float newDistance){
		cal_distance = newDistance;
		calibrateModified = true;
		renewTempCalibrationData();
	}
	
	/**
	 * Keeps the points and the committed angles and derives the distance from the new length.
	 * Neither of these two update methods redraws.
	 */
	public void updateManualRefLength(float newLength){		
		manual_length = newLength;
		manual_distance = calculateDistance(manual_length, manualPoint_1, manualPoint_2, ((ManualDistanceActivity) context).HVA, ((ManualDistanceActivity) context).VVA);
	}	
	
	/**
	 * Derives the length from the new distance, which is the inverse of the update above.
	 */
	public void updateManualRefDistance(float newDistance){
		manual_distance = newDistance;
		manual_length = calculateLength(manual_distance, manualPoint_1, manualPoint_2, ((ManualDistanceActivity) context).HVA, ((ManualDistanceActivity) context).VVA);
	}
	
	/**
	 * Loads the stored calibration ends and length, falling back to the constructor's default
	 * points and 0.75, and derives the distance from the activity's current HVA and VVA. Because
	 * calculateDistance inverts renewTempCalibrationData, recalibrating from this state reproduces
	 * the committed angle on the segment's longer axis.
	 */
	public void setCalibrationData(){
		calPoint1_x = pref.getFloat(ManualDistanceActivity.CALPOINT_1X_PREF, screenWidth / 2);
		calPoint1_y = pref.getFloat(ManualDistanceActivity.CALPOINT_1Y_PREF, screenHeight * 6 / 16);
		calPoint2_x = pref.getFloat(ManualDistanceActivity.CALPOINT_2X_PREF, screenWidth / 2);
		calPoint2_y = pref.getFloat(ManualDistanceActivity.CALPOINT_2Y_PREF, screenHeight * 11 / 16);
		
		calibratePoint_1.x = calPoint1_x;
		calibratePoint_1.y = calPoint1_y;
		calibratePoint_2.x = calPoint2_x;
		calibratePoint_2.y = calPoint2_y;
		
		cal_length = pref.getFloat(ManualDistanceActivity.CAL_LENGTH_PREF, 0.75f);
		cal_distance = calculateDistance(cal_length, calibratePoint_1, calibratePoint_2, ((ManualDistanceActivity) context).HVA, ((ManualDistanceActivity) context).VVA);
	}
	
	/**
	 * Same as setCalibrationData for the measuring segment, with 2.5 as the default length.
	 */
	public void setManualData(){
		manualPoint1_x = pref.getFloat(ManualDistanceActivity.MANUALPOINT_1X_PREF, screenWidth / 2);
		manualPoint1_y = pref.getFloat(ManualDistanceActivity.MANUALPOINT_1Y_PREF, screenHeight * 6 / 16);
		manualPoint2_x = pref.getFloat(ManualDistanceActivity.MANUALPOINT_2X_PREF, screenWidth / 2);
		manualPoint2_y = pref.getFloat(ManualDistanceActivity.MANUALPOINT_2Y_PREF, screenHeight * 11 / 16);
		
		manualPoint_1.x = manualPoint1_x;
		manualPoint_1.y = manualPoint1_y;
		manualPoint_2.x = manualPoint2_x;
		manualPoint_2.y = manualPoint2_y;
		
		manual_length = pref.getFloat(ManualDistanceActivity.MANUAL_LENGTH_PREF, 2.5f);	
		manual_distance = calculateDistance(manual_length, manualPoint_1, manualPoint_2, ((ManualDistanceActivity) context).HVA, ((ManualDistanceActivity) context).VVA);
	}
	
	/**
	 * Pinhole model: finds the real size that the whole screen spans along the segment's longer
	 * axis, then divides half of it by the tangent of half the matching angle. HVA pairs with
	 * vertical pixels and screenHeight, and VVA with horizontal pixels and screenWidth. Example:
	 * screenHeight 1280, a vertical 320 px segment of length 0.75 and HVA 60° give a span of 3.0,
	 * half 1.5, divided by tan 30° (0.577), which is 2.60.
	 */
	public float calculateDistance(float length, PointF p1, PointF p2, float usedHVA, float usedVVA){		
		float verticalPixel = Math.abs(p1.y - p2.y);
		float horizontalPixel = Math.abs(p1.x - p2.x);
		float linePixel = (float) Math.sqrt(Math.pow(verticalPixel, 2) + Math.pow(horizontalPixel, 2));
		
		float verticalLength = length * verticalPixel / linePixel;
		float horizontalLength = length * horizontalPixel / linePixel;		
		float distance;
		
		// A tie between the axes takes the vertical branch. If both points coincide, linePixel is
		// 0 and the float division yields NaN rather than throwing.
		if(verticalPixel >= horizontalPixel){
			distance = (screenHeight * verticalLength / verticalPixel / 2) / (float) Math.tan(Math.toRadians(usedHVA / 2));
		}else{
			distance = (screenWidth * horizontalLength / horizontalPixel / 2) / (float) Math.tan(Math.toRadians(usedVVA / 2));
		}
		
		return distance;
	}
	
	/**
	 * Inverts calculateDistance: it gets the full screen span from the distance, scales it to the
	 * segment's pixel span on the longer axis, then stretches that back along the diagonal. The
	 * calculateDistance example with distance 2.60 returns 0.75.
	 */
	public float calculateLength(float distance, PointF p1, PointF p2, float usedHVA, float usedVVA){
		float verticalPixel = Math.abs(p1.y - p2.y);
		float horizontalPixel = Math.abs(p1.x - p2.x);
		float linePixel = (float) Math.sqrt(Math.pow(verticalPixel, 2) + Math.pow(horizontalPixel, 2));
		
		float length;
		
		if(verticalPixel >= horizontalPixel){
			float screenTotalVerticalLength = (float) Math.tan(Math.toRadians(usedHVA / 2)) * distance * 2;
			float verticalLength = verticalPixel * screenTotalVerticalLength / screenHeight;			
			length = linePixel * verticalLength / verticalPixel;
		}else{
			float screenTotalHorizontalLength = (float) Math.tan(Math.toRadians(usedVVA / 2)) * distance * 2;
			float horizontalLength = horizontalPixel * screenTotalHorizontalLength / screenWidth;
			length = linePixel * horizontalLength / horizontalPixel;			
		}
		
		return length;
	}	
	
	/**
	 * Derives angles from the calibration segment. The full screen span on the longer axis comes
	 * from cal_length, and the angle is the one whose half-tangent equals half that span over
	 * cal_distance. The other angle follows from the screen's aspect. At 1280×720, a span of 3.0
	 * and a distance of 2.598 give tempHVA 60° and tempVVA about 36°. In both branches tempWHRatio
	 * ends up equal to screenHeight / screenWidth, 1.78 here.
	 */
	public void renewTempCalibrationData(){
		float verticalPixel = Math.abs(calibratePoint_1.y - calibratePoint_2.y);
		float horizontalPixel = Math.abs(calibratePoint_1.x - calibratePoint_2.x);
		float linePixel = (float) Math.sqrt(Math.pow(verticalPixel, 2) + Math.pow(horizontalPixel, 2));
		
		float verticalLength = cal_length * verticalPixel / linePixel;
		float horizontalLength = cal_length * horizontalPixel / linePixel;
		
		if(verticalPixel >= horizontalPixel){
			float screenTotalVerticalLength = screenHeight * verticalLength / verticalPixel;
			tempHVA = (float) (Math.toDegrees(Math.atan(screenTotalVerticalLength / 2 / cal_distance)) * 2);
			tempVVA = (float) (Math.toDegrees(Math.atan(Math.tan(Math.toRadians(tempHVA / 2)) * screenWidth / (1.f * screenHeight))) * 2);
			tempWHRatio = (float) (Math.tan(Math.toRadians(tempHVA / 2)) / Math.tan(Math.toRadians(tempVVA / 2)));
		}else{
			float screenTotalHorizontalLength = screenWidth * horizontalLength / horizontalPixel;
			tempVVA = (float) (Math.toDegrees(Math.atan(screenTotalHorizontalLength / 2 / cal_distance)) * 2);
			tempHVA = (float) (Math.toDegrees(Math.atan(Math.tan(Math.toRadians(tempVVA / 2)) * screenHeight / (1.f * screenWidth))) * 2);
			tempWHRatio = (float) (Math.tan(Math.toRadians(tempHVA / 2)) / Math.tan(Math.toRadians(tempVVA / 2)));
		}
	}
	
	/**
	 * Recomputes the distance, keeping the length fixed, from the committed angles; drags in
	 * measuring mode call this.
	 */
	public void renewManualData(){
		manual_distance = calculateDistance(manual_length, manualPoint_1, manualPoint_2, ((ManualDistanceActivity) context).HVA, ((ManualDistanceActivity) context).VVA);
	}
	
	/**
	 * Commits the temporary angles to the activity and stores them together with the calibration
	 * length and ends. The distance is not stored, because setCalibrationData recomputes it.
	 */
	public void finalizeCalibrationChanges(){
		((ManualDistanceActivity) context).HVA = tempHVA;
		((ManualDistanceActivity) context).VVA = tempVVA;
		pref_editor.putFloat(ManualDistanceActivity.HVA_PREF, tempHVA);
		pref_editor.putFloat(ManualDistanceActivity.VVA_PREF, tempVVA);
		pref_editor.putFloat(ManualDistanceActivity.CAL_LENGTH_PREF, cal_length);
		pref_editor.putFloat(ManualDistanceActivity.CALPOINT_1X_PREF, calibratePoint_1.x);
		pref_editor.putFloat(ManualDistanceActivity.CALPOINT_1Y_PREF, calibratePoint_1.y);
		pref_editor.putFloat(ManualDistanceActivity.CALPOINT_2X_PREF, calibratePoint_2.x);
		pref_editor.putFloat(ManualDistanceActivity.CALPOINT_2Y_PREF, calibratePoint_2.y);
		pref_editor.commit();
	}
	
	/**
	 * Stores the measuring length and ends; setManualData rebuilds the distance from them.
	 */
	public void finalizeManualChanges(){
		pref_editor.putFloat(ManualDistanceActivity.MANUAL_LENGTH_PREF, manual_length);
		pref_editor.putFloat(ManualDistanceActivity.MANUALPOINT_1X_PREF, manualPoint_1.x);
		pref_editor.putFloat(ManualDistanceActivity.MANUALPOINT_1Y_PREF, manualPoint_1.y);
		pref_editor.putFloat(ManualDistanceActivity.MANUALPOINT_2X_PREF, manualPoint_2.x);
		pref_editor.putFloat(ManualDistanceActivity.MANUALPOINT_2Y_PREF, manualPoint_2.y);		
		pref_editor.commit();
	}
}
