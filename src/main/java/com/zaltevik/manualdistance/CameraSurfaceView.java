package com.zaltevik.manualdistance;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Live camera preview tied to ManualDistanceActivity: every callback casts the context to that
 * activity and reads or writes its fields, so a view built on any other context throws
 * ClassCastException on first use.
 */
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	private Context context;
	private SurfaceHolder mHolder;
	private Camera mCamera;
	
	// screen parameter
	private int screenWidth = 0;
	private int screenHeight = 0;
	
	/**
	 * The screen size is captured once here and used by all size choosers, so a later rotation is
	 * not reflected in their ratios.
	 */
	public CameraSurfaceView(Context c) {
		super(c);
		context = c;
		
	    // find the size of display
        Display display = ((ManualDistanceActivity) context).getWindowManager().getDefaultDisplay(); 
		screenWidth = display.getWidth();
	    screenHeight = display.getHeight();
	    
		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		mHolder = getHolder();
		// Push buffers are needed for camera preview on old Android releases; newer releases
		// ignore the call.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mHolder.addCallback(this);
	}

	public CameraSurfaceView(Context context, AttributeSet attrs) {
    	super(context, attrs);
    }

	public CameraSurfaceView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    }
    
	// Surface creation
	public void surfaceCreated(SurfaceHolder holder) {
		// When a captured image is already ready the camera stays closed and nothing below runs.
		boolean imageReady = ((ManualDistanceActivity) context).imageReady;	
		
		try {
			if(!imageReady) {
				// The Surface has been created, acquire the camera and tell it where
				// to draw.
				mCamera = Camera.open();
				mCamera.setPreviewDisplay(holder);
				
				Camera.Parameters parameters = mCamera.getParameters();

				// Check what orientation the screen is in and set up camera accordingly
				if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
					parameters.set("orientation", "portrait");
					mCamera.setDisplayOrientation(90);
				} else {
					parameters.set("orientation", "landscape");  
					mCamera.setDisplayOrientation(0);
				}
				
				((ManualDistanceActivity) context).pictureSizeList = parameters.getSupportedPictureSizes();
				((ManualDistanceActivity) context).previewSizeList = parameters.getSupportedPreviewSizes();
				// Must run after pictureSizeList is stored, because it reads and replaces that
				// list, and getBestPictureSize below then picks from the filtered list.
				filterSupportedPictureSize();
				
				// Defaults are only worked out when count is 1; otherwise whatever sizes and
				// angles the activity already holds are applied unchanged.
				if(((ManualDistanceActivity) context).count == 1) {
					if(((ManualDistanceActivity) context).defaultVVA == 0.0f || ((ManualDistanceActivity) context).defaultHVA == 0.0f) {
						// record the default view angle
						((ManualDistanceActivity) context).defaultVVA = parameters.getVerticalViewAngle();
						((ManualDistanceActivity) context).defaultHVA = parameters.getHorizontalViewAngle();
				   		((ManualDistanceActivity) context).recordDefaultViewAngle();
					}
					
					if((((ManualDistanceActivity) context).HVA == 0.0f) || (((ManualDistanceActivity) context).VVA == 0.0f)) {
			            // read specified view angles for image folder
			    		((ManualDistanceActivity) context).setViewAngle();
			    		// The fallback angles of 62.1 and 48.2 degrees are not recorded, unlike
			    		// angles read by setViewAngle. Being nonzero, they are not re-read for the
			    		// life of the activity.
			    		if(((ManualDistanceActivity) context).HVA <= 0.0f || ((ManualDistanceActivity) context).VVA <= 0.0f) {
			    			// fall back to fixed view angles
			    			((ManualDistanceActivity) context).HVA = 62.1f;
			    			((ManualDistanceActivity) context).VVA = 48.2f;
			    		} else {
							((ManualDistanceActivity) context).recordViewAngle();
			    		}
					}

					// A zero width or height means no size has been chosen yet; once chosen, it is
					// stored through recordUsedPictureSize and reused.
					if(((ManualDistanceActivity) context).pictureSizeWidth == 0 || ((ManualDistanceActivity) context).pictureSizeHeight == 0) {
				    	// store the picture size
						Camera.Size bestPictureSize = getBestPictureSize();
						((ManualDistanceActivity) context).pictureSizeWidth = bestPictureSize.width;
						((ManualDistanceActivity) context).pictureSizeHeight = bestPictureSize.height;
						((ManualDistanceActivity) context).recordUsedPictureSize();
					}
					
					if(((ManualDistanceActivity) context).previewSizeWidth == 0 || ((ManualDistanceActivity) context).previewSizeHeight == 0) {
						Camera.Size bestPreviewSize = getBestPreviewSize();
						((ManualDistanceActivity) context).previewSizeWidth = bestPreviewSize.width;
						((ManualDistanceActivity) context).previewSizeHeight = bestPreviewSize.height;
						((ManualDistanceActivity) context).recordUsedPreviewSize();
					}
				}
				
				// apply these camera settings to parameters
				parameters.setPictureSize(((ManualDistanceActivity) context).pictureSizeWidth, ((ManualDistanceActivity) context).pictureSizeHeight);
		        parameters.setPreviewSize(((ManualDistanceActivity) context).previewSizeWidth, ((ManualDistanceActivity) context).previewSizeHeight);
		        // An unsupported size or parameter throws here and lands in the catch below, which
		        // releases the camera.
		        mCamera.setParameters(parameters);
				
				// do something after initialization
		        ((ManualDistanceActivity) context).cameraSurfaceBuildComplete();
				
				// Display the preview image
	    		mCamera.startPreview(); 
	    		((ManualDistanceActivity) context).cameraOn = true;
				((ManualDistanceActivity) context).redrawLiveButton();
				((ManualDistanceActivity) context).startVerticalitySensor();
			}
		} catch (Exception e) {
			// Releasing on failure keeps the device from staying locked after a half-finished
			// open.
			if (mCamera != null) {
		   		mCamera.release();
		   		mCamera = null;
		   		e.printStackTrace();
			}
			
			// pop-up message
			Toast.makeText(context, context.getString(R.string.fail_to_connect_to_camera), Toast.LENGTH_LONG).show();    
		    Toast.makeText(context, context.getString(R.string.fail_to_connect_to_camera), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Preview is stopped before release, and release frees the device for other apps; all three
	 * state updates are skipped when the camera is already closed.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		if(mCamera != null) {
			// Surface will be destroyed when we return, so stop the preview.
			// Because the CameraDevice object is not a shared resource, it's very
			// important to release it when the activity is paused.
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
			((ManualDistanceActivity) context).cameraOn = false;
			((ManualDistanceActivity) context).redrawLiveButton();
			((ManualDistanceActivity) context).stopVerticalitySensor();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// we don't need to do anything here
	}
	
	/**
	 * No-op when the camera is already open. Reuses the stored sizes without recomputing them, and
	 * failures are silent here, unlike surfaceCreated.
	 */
	public void startCamera() {
		// initial the camera surface
		if (mCamera == null) {
			try {
				mCamera = Camera.open();
				mCamera.setPreviewDisplay(mHolder);
				
				Camera.Parameters parameters = mCamera.getParameters();
				
				// apply these camera settings to parameters
				parameters.setPictureSize(((ManualDistanceActivity) context).pictureSizeWidth, ((ManualDistanceActivity) context).pictureSizeHeight);
		        parameters.setPreviewSize(((ManualDistanceActivity) context).previewSizeWidth, ((ManualDistanceActivity) context).previewSizeHeight);
				
				// Check what orientation the screen is in and set up camera accordingly
				if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
					parameters.set("orientation", "portrait");
					mCamera.setDisplayOrientation(90);
				} else {
					parameters.set("orientation", "landscape");  
					mCamera.setDisplayOrientation(0);
				}
				
				mCamera.setParameters(parameters);	
			
				// Display the preview image
	    		mCamera.startPreview(); 
	    		((ManualDistanceActivity) context).cameraOn = true;
				((ManualDistanceActivity) context).redrawLiveButton();
	    		((ManualDistanceActivity) context).startVerticalitySensor();
	    		((ManualDistanceActivity) context).clearViewsBackground();
			} catch (Exception e) {
			    if (mCamera != null) {
			    	mCamera.release();
			    	mCamera = null;
			    	e.printStackTrace();
			    }
			}
		}
	}
	
	/**
	 * Safe to call repeatedly; only the first call after opening changes state.
	 */
	public void stopCamera() {
		// stop the camera preview
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
			((ManualDistanceActivity) context).cameraOn = false;
			((ManualDistanceActivity) context).redrawLiveButton();
			((ManualDistanceActivity) context).stopVerticalitySensor();
			((ManualDistanceActivity) context).setViewsBackground();
		}
	}
	
    // switch the flash light on as a torch
    public void onFlashLight() {
    	// Preview is stopped and restarted around the flash change. On failure cameraFlashOn keeps
    	// its old value and a toast is shown.
    	if (mCamera != null) {
			try {
				mCamera.stopPreview();
				Camera.Parameters parameters = mCamera.getParameters();
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				mCamera.setParameters(parameters);
				mCamera.startPreview(); 
				((ManualDistanceActivity) context).cameraFlashOn = true;
			} catch (Exception e) {
				mCamera.startPreview();
				Toast.makeText(context, context.getString(R.string.fail_to_switch_on_flash_light), Toast.LENGTH_SHORT).show();
			}
    	}
    }
    
    // switch the flash light off
    public void offFlashLight() {
    	if (mCamera != null) {
    		try {
    			mCamera.stopPreview();
    			Camera.Parameters parameters = mCamera.getParameters();
    			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    			mCamera.setParameters(parameters);
    			mCamera.startPreview(); 
    			((ManualDistanceActivity) context).cameraFlashOn = false;
    		} catch (Exception e) {
    			mCamera.startPreview();
    		}
    	}
    }
    
    // the function that will be triggered when user click the take photo button
    public void takePicture() {
    	SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean cameraAutoFocus = mySharedPreferences.getBoolean("CameraAutoFocusPref", true);
    	if (mCamera != null) {
    		// Focus first only when the device has autofocus and CameraAutoFocusPref (default
    		// true) is on; otherwise capture at once.
    		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS) && cameraAutoFocus) {
	    		// Set the auto focus listener
    			try {
		            mCamera.autoFocus(new Camera.AutoFocusCallback() {
		                // The picture is taken whether or not focusing succeeded, so a failed
		                // focus still produces a photo.
		                public void onAutoFocus(boolean success, Camera camera) {
		                	mCamera.takePicture(shutterCallback, rawCallback, jpegCallback);     		
		                }
		            });
    			} catch(Exception e) { 
			    	e.printStackTrace();
			    	// If autoFocus itself throws, capture without focusing.
			    	mCamera.takePicture(shutterCallback, rawCallback, jpegCallback);  
	            }
    		} else {
    			mCamera.takePicture(shutterCallback, rawCallback, jpegCallback);   
    		}
    	}
    }  
    
    // focus the camera without taking a picture
    public void autoFocus() {
    	try {
	    	if (mCamera != null) {
	    		// A null callback focuses without reporting the result.
	    		mCamera.autoFocus(null);
	    	}
    	} catch(Exception e) { 
		} 
	}
    
	// shutter callback, does nothing
	Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		public void onShutter() {
		}
	};
	
	// raw picture callback, does nothing
	Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] _data, Camera _camera) {
		}
	};
	
	// save the jpeg picture to the external storage
    Camera.PictureCallback jpegCallback= new Camera.PictureCallback() {
		// Always writes Manual-Distance/TempImage.jpg, overwriting the previous capture. If the
		// directory cannot be made, the stream open throws and the catch branch runs.
		public void onPictureTaken(byte[] _data, Camera _camera) {
			File sdcard = Environment.getExternalStorageDirectory();
			File dir = new File(sdcard.getAbsolutePath() + "/Manual-Distance");
			dir.mkdirs();
			File file = new File(dir,"TempImage.jpg");
		    try {
				FileOutputStream filecon = new FileOutputStream(file);
				try {
					filecon.write(_data);
					filecon.flush();
				} finally {
					filecon.close();
				}
			    ((ManualDistanceActivity) context).imageReady = true;
			    ((ManualDistanceActivity) context).modified = true;
			    ((ManualDistanceActivity) context).noSdCard = false;
			    // Runs after the flags are set, so the redraw inside stopCamera sees imageReady
			    // already true.
			    stopCamera();
		    } catch (Exception e) {
		    	// imageReady is set in both branches; noSdCard is what tells a failed write apart.
		    	e.printStackTrace();
		    	((ManualDistanceActivity) context).imageReady = true;
		    	((ManualDistanceActivity) context).cameraOn = false; 
		    	((ManualDistanceActivity) context).noSdCard = true;
		    	((ManualDistanceActivity) context).redrawLiveButton();
		    	// the camera is released so that Live can open it again
		    	stopCamera();
		    }
		}
	};
	
	// Estimate the best preview size according to current screen size
	// Rule 1.  if there are preview sizes with the same ratio as the screen:
	//				first filter out the preview size with resolution lower than screen resolution
	//				next use the resolution as 2nd principle and use smaller resolution with high priority
	// Rule 2.  if there are no preview sizes with the same ratio as the screen:
	//				first filter out the preview size with resolution not above 80% of screen resolution
	//				next use the ratio difference between preview ratio & screen ratio as 2nd principle with smaller absolute difference has higher priority
	public Camera.Size getBestPreviewSize() {
		List<Camera.Size> pSizes = ((ManualDistanceActivity) context).previewSizeList;
		// find the screen ratio and resolution
		float screenRatio = 1.0f * screenHeight / screenWidth;
		float screenRes =  screenHeight * screenWidth;
		
		// create some buffer
		ArrayList<Float>  ratioDifferenceList = new ArrayList<Float>(5);
		ArrayList<Float>  resolutionList = new ArrayList<Float>(5);
		ArrayList<Integer> sameRatioPreviewSizeList = new ArrayList<Integer>(5); 
		
		// find same ratio size item and right resolution item
		for (int i = 0; i < pSizes.size(); i++) {
			float previewRatio = 1.0f * pSizes.get(i).width / pSizes.get(i).height; 
			float ratioDifference = Math.abs(previewRatio - screenRatio);
			ratioDifferenceList.add(ratioDifference);
			float ratioResolution = pSizes.get(i).width * pSizes.get(i).height;
			resolutionList.add(ratioResolution);
			// Exact ratio test by cross-multiplying integers: 480*800 == 800*480 matches an
			// 800x480 preview on a 480x800 screen.
			if((screenWidth * pSizes.get(i).width == screenHeight * pSizes.get(i).height) && ratioResolution >= screenRes){	
				sameRatioPreviewSizeList.add(i);
			}
		}
			
		int usefulItem = 0;
		
		Camera.Size usedPreviewSize = null;
		// Only deal with useful items
		if(sameRatioPreviewSizeList.size() > 0) {
			int smallestResItem = sameRatioPreviewSizeList.get(0);
			float smallestResolution = resolutionList.get(smallestResItem);  
			for (int j = 1; j < sameRatioPreviewSizeList.size(); j++) {
				usefulItem = sameRatioPreviewSizeList.get(j);
				float currentResolution = resolutionList.get(usefulItem);
				if (currentResolution < smallestResolution) {
					smallestResItem = usefulItem;
					smallestResolution = currentResolution;
				}
			}
			usedPreviewSize = pSizes.get(smallestResItem);
		} else {
			// Item 0 is the starting candidate and is never checked against the 80% limit, so it
			// is returned when no later item passes. An empty size list throws here.
			int smallestRatioDiffItem = 0;
			float smallestRatioDiff = ratioDifferenceList.get(smallestRatioDiffItem); 
			for (int j = 1; j < pSizes.size(); j++) {
				// only consider preview sizes larger than 80% of screen resolution
				if(resolutionList.get(j) > 0.80f * screenRes){
					float currentRatioDiff = ratioDifferenceList.get(j);
					if (currentRatioDiff < smallestRatioDiff) {
						smallestRatioDiffItem = j;
						smallestRatioDiff = currentRatioDiff;
					}
				}
			}
			usedPreviewSize = pSizes.get(smallestRatioDiffItem);
		}
		
		return usedPreviewSize;
	}
	
	/**
	 * Three tiers, tried in order. First, sizes with the largest size's ratio, at least screen
	 * pixels and at most 40% of the largest; the biggest of these wins. Second, screen-ratio sizes
	 * up to 70% of the largest. Third, the closest ratio, as in getBestPreviewSize.
	 */
	public Camera.Size getBestPictureSize() {
		List<Camera.Size> pSizes = ((ManualDistanceActivity) context).pictureSizeList;
		// find the screen ratio and resolution
		float screenRatio = 1.0f * screenHeight / screenWidth;
		float screenRes =  screenHeight * screenWidth;
		float maxRes = 0.0f;
		float defaultWidth = 0.0f;
		float defaultHeight = 0.0f;
		
		// find the maximum picture resolution size
		for (int i = 0; i < pSizes.size(); i++) {
			int width = pSizes.get(i).width;
			int height = pSizes.get(i).height;
			float resolution = width * height;
			// Strict comparison keeps the first of several sizes with equal pixel count.
			if(resolution > maxRes) {
				maxRes =  resolution;
				defaultWidth = width;
				defaultHeight = height;
			}
		}
		
		// create some buffer
		ArrayList<Float>  ratioDifferenceList = new ArrayList<Float>(5);
		ArrayList<Float>  resolutionList = new ArrayList<Float>(5);
		ArrayList<Integer> sameRatioPictureSizeList = new ArrayList<Integer>(5);
		ArrayList<Integer> rightResolutionPictureSizeList = new ArrayList<Integer>(5);
		for (int i = 0; i < pSizes.size(); i++) {
			float pictureRatio = 1.0f * pSizes.get(i).width / pSizes.get(i).height; 
			float ratioDifference = Math.abs(pictureRatio - screenRatio);
			ratioDifferenceList.add(ratioDifference);
			// Picture Resolution
			float ratioResolution = pSizes.get(i).width * pSizes.get(i).height;
			resolutionList.add(ratioResolution);
			
			// find the same ratio as the max resolution size, filter out camera size with higher pixels
			if(pSizes.get(i).width * defaultHeight == pSizes.get(i).height * defaultWidth  && ratioResolution >= screenRes && ratioResolution <= (int) (0.4 * maxRes)){
				sameRatioPictureSizeList.add(i);
			} else if(screenWidth * pSizes.get(i).width == screenHeight * pSizes.get(i).height  && ratioResolution >= screenRes && ratioResolution <= (int) (0.7 * maxRes)){
				rightResolutionPictureSizeList.add(i);
			}
		}
			
		int usefulItem = 0;
		
		// Only deal with useful items
		if(sameRatioPictureSizeList.size() > 0) {
			int largestResItem = sameRatioPictureSizeList.get(0);
			float largestResolution = resolutionList.get(largestResItem);  
			for (int j = 1; j < sameRatioPictureSizeList.size(); j++) {
				usefulItem = sameRatioPictureSizeList.get(j);
				float currentResolution = resolutionList.get(usefulItem);
				if (currentResolution > largestResolution) {
					largestResItem = usefulItem;
					largestResolution = currentResolution;
				}
			}
			return pSizes.get(largestResItem);
		} else if(rightResolutionPictureSizeList.size() > 0) {
			int largestResItem = rightResolutionPictureSizeList.get(0);
			float largestResolution = resolutionList.get(largestResItem);  
			for (int j = 1; j < rightResolutionPictureSizeList.size(); j++) {
				usefulItem = rightResolutionPictureSizeList.get(j);
				float currentResolution = resolutionList.get(usefulItem);
				if (currentResolution > largestResolution) {
					largestResItem = usefulItem;
					largestResolution = currentResolution;
				}
			}
			return pSizes.get(largestResItem);
		} else {
			int smallestRatioDiffItem = 0;
			float smallestRatioDiff = ratioDifferenceList.get(smallestRatioDiffItem); 
			for (int j = 1; j < pSizes.size(); j++) {
				// only consider picture sizes larger than 80% of screen resolution
				if(resolutionList.get(j) > 0.80f * screenRes){
					float currentRatioDiff = ratioDifferenceList.get(j);
					if (currentRatioDiff < smallestRatioDiff) {
						smallestRatioDiffItem = j;
						smallestRatioDiff = currentRatioDiff;
					}
				}
			}
			return pSizes.get(smallestRatioDiffItem);
		}
	}
	
	// filter the pictureSize
	// keep only the picture sizes that have the ratio of the max resolution size,
	// the ratio of the screen, or a ratio between those two
	public void filterSupportedPictureSize() {
		// The largest size always survives the filter, so a non-empty input gives a non-empty
		// result, and running the filter again returns the same list.
		List<Camera.Size> pSizes = ((ManualDistanceActivity) context).pictureSizeList;
		ArrayList<Camera.Size> localSizes = new ArrayList<Camera.Size>(5);

		float screenRatio = 1.0f * screenHeight / screenWidth;
		float screenRes =  screenHeight * screenWidth;
		float defaultPictureRatio  = 0.0f;
		float maxRes = 0.0f;
		float width =  0.0f;
		float height =  0.0f;
		float defaultWidth = 0.0f;
		float defaultHeight = 0.0f;
		
		// find the default max picture resolution size
		for (int i = 0; i < pSizes.size(); i++) {
			 width = pSizes.get(i).width;
			 height = pSizes.get(i).height;
			float resolution = width * height;
			if(resolution > maxRes) {
				maxRes =  resolution;
				defaultWidth = width;
				defaultHeight = height;
				defaultPictureRatio =  1.0f * width / height;
			}
		}
		
		// filter the picture sizes by their ratio
		for (int i = 0; i < pSizes.size(); i++) {
			width = pSizes.get(i).width;
			height = pSizes.get(i).height;
			float pictureRatio = 1.0f * width / height; 
			
			// for ratio equal to default ratio, just accept them
			if(width * defaultHeight == height * defaultWidth) {
				localSizes.add(pSizes.get(i));
				continue;
			}
			
			// for ratio diff with default ratio, accept them if they have the same ratio as screen
			if(screenWidth * pSizes.get(i).width == screenHeight * pSizes.get(i).height) {
				localSizes.add(pSizes.get(i));
				continue;
			}
			
			// Keeps ratios strictly between the two. With a 4:3 largest size (1.333) and an
			// 800/480 screen (1.667), a 3:2 size (1.5) is kept and 16:9 (1.778) is dropped.
			if(screenRatio > defaultPictureRatio) {
				if(pictureRatio > defaultPictureRatio && pictureRatio < screenRatio) {
					localSizes.add(pSizes.get(i));
				}
			} else {
				if(pictureRatio < defaultPictureRatio && pictureRatio > screenRatio) {
					localSizes.add(pSizes.get(i));
				}
			}
			
		}

		((ManualDistanceActivity) context).pictureSizeList = localSizes;
	}

}
