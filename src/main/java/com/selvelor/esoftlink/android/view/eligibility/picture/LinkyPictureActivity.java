/*
 * Runs a camera screen where the user frames a subject inside a mask, takes a picture, sees it
 * cropped and then sends it for the eligibility flow. onCreate wires the views and posts
 * startCamera after 100 ms; startCamera attaches a new SurfaceView whose holder callbacks open the
 * camera (surfaceCreated), configure and start the preview (surfaceChanged) and release it
 * (surfaceDestroyed). The capture button calls takePicture, and the JPEG callback hands the bytes
 * to SavePictureFileTask, which rotates, saves and crops them off the UI thread before the crop is
 * shown and the Wi-Fi level is checked. The check-Wi-Fi button compresses the crop to a new file
 * and sends it, and onPictureSent either clears the stored path or retries before routing to the
 * Wi-Fi check screen. The static mCamera, croppedPicture, retryCount and the processing flag are
 * the state these steps share.
 */
package com.selvelor.esoftlink.android.view.eligibility.picture;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.worker.eligibility.EligibilityPhaseWorker;
import com.selvelor.esoftlink.android.harmony.util.ImageUtils;
import com.selvelor.esoftlink.android.utils.EligibilityUtils;
import com.selvelor.esoftlink.android.utils.PermissionHelperFragmentUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.Router;
import com.selvelor.esoftlink.android.view.eligibility.CheckMeterTipsActivity;
import com.selvelor.esoftlink.android.view.permission.PermissionsDeniedActivity;
import com.github.ybq.android.spinkit.style.Circle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Linky picture for eligibility
 */
public class LinkyPictureActivity extends AppCompatActivity implements View.OnClickListener, SurfaceHolder.Callback,
        EligibilityUtils.PictureSentListener, PermissionHelperFragmentUtils.PermissionCallback {

  /**
   * Max retry for picture sending
   */
  private static final int MAX_RETRY_FOR_PICTURE_SENDING = 2;

  /**
   * Logs
   **/
  private static final String TAG = "MeterPicture";
  /**
   * Camera retry link.
   */
  TextView retry;
  /**
   * Check your wifi level.
   */
  Button checkWifi;
  /**
   * Disabled from the moment a capture starts until the retry link re-enables it.
   */
  Button capture;
  /**
   * Shows the cropped result in place of the live preview.
   */
  ImageView surfacePreViewPictureTakenCrop;
  /**
   * Surface
   */
  SurfaceView surfacePreView;
  /**
   * Holder of the current preview surface; this activity registers itself on it, so the surface
   * callbacks drive opening, configuring and releasing the camera.
   */
  SurfaceHolder surfaceHolder;
  /**
   * Static, so one camera handle is shared by every instance of this activity; set in
   * surfaceCreated and set back to null in surfaceDestroyed or when opening fails.
   */
  static Camera mCamera;
  /**
   * Last crop produced by SavePictureFileTask; sendPictureToBackend compresses this bitmap, so it
   * must be set before the check-Wi-Fi button is used.
   */
  Bitmap croppedPicture;
  ProgressBar progressBar;
  /**
   * Posted from onCreate with a 100 ms delay rather than run inline.
   */
  private final Runnable mLoadCamera = new Runnable() {
    @Override
    public void run() {
      startCamera();
    }
  };
  /**
   * Picture name retrieve
   */
  String nameOfPictureTaken = "";
  /**
   * Number of retry
   */
  private int retryCount = 0;
  /**
   * Error status for checkWifiLevel retrieve
   */
  private EligibilityUtils.WifiStatus checkWifiLevelErrorCase;
  /**
   * All three are passed to takePicture; the raw and shutter callbacks do nothing, and only
   * jpegCallback acts on the image.
   */
  Camera.PictureCallback rawCallback;
  Camera.ShutterCallback shutterCallback;
  Camera.PictureCallback jpegCallback;
  /**
   * Used in this class only to post mLoadCamera.
   */
  private Handler mHandler = new Handler();
  /**
   * Screen view layout
   **/
  LinearLayout previewContainer;
  /**
   * Shown until the camera opens; title and message are restyled when switching between preview
   * and result modes.
   */
  RelativeLayout initView;
  TextView title;
  TextView message;

  /**
   * Boolean allowing us to know if we enable or disable the button capture.
   */
  private boolean tryingToCompressPicture = false;
  /**
   * Permission helper
   */
  private PermissionHelperFragmentUtils mPermissionHelperFrag;

  /**
   * Whether the camera preview is running
   */
  private boolean mPreviewRunning = false;

  /**
   * Rotating image
   */
  public static Bitmap rotateImage(Bitmap source, float angle) {
    // Applies the rotation to the whole source as a new bitmap with filtering on; at 90 or 270
    // degrees the sides swap, so a 4000x3000 source becomes 3000x4000.
    Matrix matrix = new Matrix();
    matrix.postRotate(angle);
    return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
            matrix, true);
  }

  /**
   * Sets up views and listeners, defines the capture callbacks, schedules the first camera start
   * and makes sure the permission fragment that onResume relies on exists.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_eligibility_linkypicture);

    initView = (RelativeLayout) findViewById(R.id.waiting_init_layout);
    previewContainer = (LinearLayout) findViewById(R.id.preview_picture_layout);
    // The init view keeps its own spinner visible until surfaceCreated calls displayPreview.
    displayInitView();

    retry = (TextView) findViewById(R.id.retry_link);
    retry.setOnClickListener(this);

    checkWifi = (Button) findViewById(R.id.btn_checkWifi);
    capture = (Button) findViewById(R.id.btn_takepicture);
    checkWifi.setOnClickListener(this);
    capture.setOnClickListener(this);
    capture.setEnabled(true);

    //Progress bar
    Circle circle = new Circle();
    progressBar = (ProgressBar) findViewById(R.id.endless_spinner);
    progressBar.setIndeterminateDrawable(circle);
    // The capture spinner stays hidden until SavePictureFileTask's onPreExecute shows it.
    progressBar.setVisibility(View.INVISIBLE);

    rawCallback = new Camera.PictureCallback() {
      @Override
      public void onPictureTaken(byte[] data, Camera camera) {

      }
    };
    shutterCallback = new Camera.ShutterCallback() {
      @Override
      public void onShutter() {

      }
    };

    jpegCallback = new Camera.PictureCallback() {
      @Override
      public void onPictureTaken(final byte[] data, final Camera camera) {

        final File directory = ImageUtils.getApplicationPictureFolder(LinkyPictureActivity.this);
        // Each capture gets a distinct full-size file name from the current time in milliseconds;
        // the task writes the rotated image to this path and reads it back for cropping.
        final File imageFile = new File(directory, String.format("full_linky_%d.jpg", System.currentTimeMillis()));

        nameOfPictureTaken = imageFile.getAbsolutePath();
        SavePictureFileTask savePictureFileTask = new SavePictureFileTask(LinkyPictureActivity.this,
                data,
                nameOfPictureTaken,
                mCamera,
                progressBar);
        // Decoding, rotating and cropping run off the UI thread; the camera held in mCamera at
        // this moment is passed along.
        savePictureFileTask.execute();
      }
    };

    title = (TextView) findViewById(R.id.linkypicture_title);
    message = (TextView) findViewById(R.id.linkypicture_message);

    //Get pictures setting view
    surfacePreViewPictureTakenCrop = (ImageView) findViewById(R.id.preview_taken);
    //Bitmap mask
    cameraMask = (ImageView) findViewById(R.id.camera_mask);

    findViewById(R.id.back).setOnClickListener(this);

    mHandler.postDelayed(mLoadCamera, 100);

    // Looks the fragment up by tag first, so a recreated activity reuses the existing one instead
    // of adding a second.
    mPermissionHelperFrag = (PermissionHelperFragmentUtils) getSupportFragmentManager().findFragmentByTag("CheckPermissionFragment");
    if (mPermissionHelperFrag == null) {
      mPermissionHelperFrag = PermissionHelperFragmentUtils.newInstance();
      getSupportFragmentManager().beginTransaction().add(mPermissionHelperFrag, "CheckPermissionFragment").commit();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Keeps capture disabled after a resume while a picture from an earlier capture is still
    // flagged as processing.
    if (tryingToCompressPicture) {
      capture.setEnabled(false);
    }
    // Without either the camera or the storage permission, the screen is replaced by
    // PermissionsDeniedActivity and finished.
    if (!mPermissionHelperFrag.checkPermission(Manifest.permission.CAMERA, false) ||
            !mPermissionHelperFrag.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, false)) {
      final Intent intent = new Intent(this, PermissionsDeniedActivity.class);
      startActivity(intent);
      finish();
    }
  }

  public void displayInitView() {
    initView.setVisibility(RelativeLayout.VISIBLE);
    ProgressBar mProgressBar = (ProgressBar) findViewById(R.id.endless_spinner2);
    mProgressBar.setVisibility(View.VISIBLE);
  }

  /**
   * Switches to live preview mode and shows the mask. It reads surfacePreView, so it must run
   * after startCamera has created it, which is why the retry link calls startCamera first.
   */
  public void displayPreview() {
    initView.setVisibility(RelativeLayout.GONE);
    retry.setVisibility(View.INVISIBLE);
    checkWifi.setVisibility(View.INVISIBLE);
    capture.setVisibility(View.VISIBLE);
    surfacePreViewPictureTakenCrop.setVisibility(View.GONE);
    surfacePreView.setVisibility(View.VISIBLE);

    //Mask
    cameraMask.setVisibility(View.VISIBLE);

    title.setVisibility(View.GONE);
    message.setTextColor(getResources().getColor(R.color.white));
    message.setText(R.string.eligibility_picture_information);
  }

  /**
   * Switches to result mode and keeps the bitmap in croppedPicture for sendPictureToBackend.
   */
  public void displayCroppedPicture(final Bitmap croppedBitmap) {
    retry.setVisibility(View.VISIBLE);
    checkWifi.setVisibility(View.VISIBLE);
    capture.setVisibility(View.GONE);
    surfacePreViewPictureTakenCrop.setVisibility(View.VISIBLE);
    surfacePreView.setVisibility(View.GONE);

    //Mask
    title.setVisibility(View.VISIBLE);
    cameraMask.setVisibility(View.GONE);

    //Message color
    message.setTextColor(getResources().getColor(R.color.brownish_grey));
    message.setText(R.string.eligibility_wifi_level_test);

    surfacePreViewPictureTakenCrop.setImageBitmap(croppedBitmap);
    this.croppedPicture = croppedBitmap;
  }

  /**
   * Any exception here, including a null mCamera after a failed open, shows the blocking error
   * dialog.
   */
  private void captureImage() {
    try {
      mCamera.takePicture(shutterCallback, rawCallback, jpegCallback);
    } catch (Exception e) {
      Log.e(TAG, "An error occurred while capturing image: " + e.getMessage());
      displayCameraErrorDialog();
    }
  }

  /**
   * Each call builds a fresh SurfaceView and replaces whatever the container held; the camera
   * itself is opened later in surfaceCreated, not here.
   */
  private void startCamera() {
    surfacePreView = new SurfaceView(getApplicationContext());
    surfaceHolder = surfacePreView.getHolder();
    try {
      surfaceHolder.addCallback(this);
      // This surface type is set automatically on API 11 and later; the call only matters on older
      // versions.
      surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    } catch (Exception e) {
      Log.e(TAG, "An error occurred while starting camera: " + e.getMessage());
      displayCameraErrorDialog();
    }

    if (previewContainer != null && surfacePreView != null) {
      previewContainer.removeAllViews();
      previewContainer.addView(surfacePreView);
    }
  }

  /**
   * Stops a running preview first, then applies orientation, focus, flash and focus area settings
   * and restarts the preview on the given holder.
   */
  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    try {
      if (mPreviewRunning) {
        mCamera.stopPreview();
      }
    } catch (Exception e) {
      Log.e(TAG, "An error occurred while stopping preview: " + e.getMessage());
      displayCameraErrorDialog();
    }
    Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(0, info);

    final Rect cameraFocusRect = new Rect();
    //Get size
    Display display = getWindowManager().getDefaultDisplay();
    int maxWidth = surfacePreView.getWidth();
    int maxHeight = surfacePreView.getHeight();
    final int left = (int) (maxWidth * 0.2);
    final int top = (int) (maxHeight * 0.25);
    // right and bottom hold the 80% and 75% marks minus the left and top offsets. For a 1080x1920
    // surface: left 216, top 480, right 864-216=648, bottom 1440-480=960.
    final int right = (int) (maxWidth * 0.8) - left;
    final int bottom = (int) (maxHeight * 0.75) - top;

    // Camera.Area coordinates run from -1000 to 1000; here each value is shifted by -1000, so the
    // example above gives (-784, -520, -352, -40), with the maximum weight of 1000.
    cameraFocusRect.set(left - 1000, top - 1000, right - 1000, bottom - 1000);

    List<Camera.Area> meteringRectangle = new ArrayList<Camera.Area>();
    meteringRectangle.add(new Camera.Area(cameraFocusRect, 1000));

    try {
      Camera.Parameters parameters = mCamera.getParameters();
      // The "portrait" orientation parameter is set for every orientation except landscape.
      if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
        parameters.set("orientation", "portrait");
      }
      List<String> focusModes = parameters.getSupportedFocusModes();
      // Continuous-picture focus and auto flash are set only when the device lists them, and focus
      // areas only when it supports at least one.
      if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
      }
      List<String> flashModes = parameters.getSupportedFlashModes();
      if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
      }
      if (parameters.getMaxNumFocusAreas() > 0) {
        parameters.setFocusAreas(meteringRectangle);
      }
      mCamera.setDisplayOrientation(getCorrectCameraOrientation(info, mCamera));
      mCamera.setParameters(parameters);
      mCamera.setPreviewDisplay(holder);
      mCamera.startPreview();

      // Lets the next surfaceChanged stop this preview before reconfiguring.
      mPreviewRunning = true;
    } catch (Exception e) {
      Log.e(TAG, "An error occurred in surfaceChanged: " + e.getMessage());
      displayCameraErrorDialog();
      if (mCamera != null) {
        mCamera.release();
      }
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    try {
      // Camera.open() with no argument opens the first back-facing camera and throws if it is
      // missing or busy; on failure the handle is released, nulled and the dialog shown.
      mCamera = Camera.open();
      mCamera.setPreviewDisplay(holder);
      // Preview mode and the Wi-Fi button are enabled only after the camera opened.
      displayPreview();
      checkWifi.setEnabled(true);
    } catch (Exception e) {
      Log.e(TAG, "An error occurred in surfaceCreated: " + e.getMessage());
      if (mCamera != null) {
        mCamera.release();
      }
      mCamera = null;
      displayCameraErrorDialog();
    }
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    try {
      if (mCamera != null) {
        // Preview is stopped before release, and the flag reset so a later surfaceChanged won't
        // stop a released camera.
        mCamera.stopPreview();
        mPreviewRunning = false;
        mCamera.release();
        mCamera = null;
      }
    } catch (Exception e) {
      Log.e(TAG, "An error occurred while destroying activity: " + e.getMessage());
    }
  }

  @Override
  protected void onDestroy() {
    try {
      // Detaches the preview view and drops the reference before the activity is destroyed.
      if (previewContainer != null && surfacePreView != null) {
        previewContainer.removeView(surfacePreView);
        surfacePreView = null;
      }
    } catch (Exception e) {
      Log.e(TAG, "An error occurred while destroying activity: " + e.getMessage());
    }
    super.onDestroy();
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.btn_takepicture:
        // Each button reports its eligibility phase before acting; capture is disabled so a second
        // tap can't start another takePicture.
        EligibilityUtils.sendEligibilityPhase(EligibilityPhaseWorker.ELIGIBILITY_PHASE.EL_STEP06);
        capture.setEnabled(false);
        captureImage();
        break;
      case R.id.btn_checkWifi:
        EligibilityUtils.sendEligibilityPhase(EligibilityPhaseWorker.ELIGIBILITY_PHASE.EL_STEP07);
        // onPictureSent re-enables this button after a failed send.
        checkWifi.setEnabled(false);
        sendPictureToBackend();
        break;
      case R.id.retry_link:
        // Clears the processing flag and returns to preview mode on a fresh surface.
        tryingToCompressPicture = false;
        capture.setEnabled(true);
        startCamera();
        displayPreview();
        break;
      case R.id.back:
        onBackPressed();
        break;
    }
  }

  /**
   * Compresses croppedPicture to a new timestamped JPEG at quality 70, stores its path in
   * preferences and sends it together with the stored user and subscription ids; this activity is
   * passed along as the PictureSentListener.
   */
  private void sendPictureToBackend() {
    final int userId = PreferencesUtils.getInstance().getUserId(getApplicationContext());
    final String subscriptionId = PreferencesUtils.getInstance().getSubscriptionId(getApplicationContext());

    //Save picture in application picture folder
    File imageFile = null;
    try {
      final File directory = ImageUtils.getApplicationPictureFolder(LinkyPictureActivity.this);
      imageFile = new File(directory, String.format("linky_%d.jpg", System.currentTimeMillis()));

      FileOutputStream out = new FileOutputStream(imageFile);
      croppedPicture.compress(Bitmap.CompressFormat.JPEG, 70, out);
      out.flush();
      out.close();

      //Save picture path in preference in case of worker
      PreferencesUtils.getInstance().setEligibilityPathOfPicture(getApplicationContext(), imageFile.getPath());
      EligibilityUtils.sendEligibilityMeterPicture(this, imageFile, userId, subscriptionId, true);

    } catch (IOException e) {
      // A failed write only logs; nothing is sent.
      Log.e(TAG, "An error occurred in sendPictureToBackend: " + e.getMessage());
    }
  }

  @Override
  public void onBackPressed() {
    // Back always leads to CheckMeterTipsActivity and finishes this screen.
    final Intent checkMeterTipsIntent = new Intent(LinkyPictureActivity.this, CheckMeterTipsActivity.class);
    startActivity(checkMeterTipsIntent);
    finish();
  }

  /**
   * Combines the display rotation with the sensor orientation. Back camera at 90 with rotation 0
   * gives (90-0+360)%360=90; with rotation 90 it gives 0. A front camera at 270 with rotation 0
   * gives (360-270)%360=90, the extra subtraction compensating for its mirrored image.
   */
  public int getCorrectCameraOrientation(Camera.CameraInfo info, Camera camera) {

    int rotation = getWindowManager().getDefaultDisplay().getRotation();
    int degrees = 0;
    switch (rotation) {
      case Surface.ROTATION_0:
        degrees = 0;
        break;
      case Surface.ROTATION_90:
        degrees = 90;
        break;
      case Surface.ROTATION_180:
        degrees = 180;
        break;
      case Surface.ROTATION_270:
        degrees = 270;
        break;
    }
    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
      return (360 - ((info.orientation + degrees) % 360)) % 360;
    } else { // back-facing
      return (info.orientation - degrees + 360) % 360;
    }
  }

  /**
   * Zero means success; any other value is a failure, and null does nothing.
   */
  @Override
  public void onPictureSent(Integer integer) {
    if (integer != null) {
      if (integer == 0) {
        //Set empty path, so worker doesn't run
        PreferencesUtils.getInstance().setEligibilityPathOfPicture(getApplicationContext(), null);
        //Remove temp linky files
        ImageUtils.deleteLinkyPictureFiles(this);
      } else {
        checkWifi.setEnabled(true);
        // Trace: first failure moves retryCount 0 to 1 and resends, the second moves it to 2 and
        // resends, and the third falls through to routing, so at most three sends are made.
        if (retryCount < MAX_RETRY_FOR_PICTURE_SENDING) {
          retryCount++;
          sendPictureToBackend();
          return;
        }
      }
      // Routes to the Wi-Fi check screen with the status stored by checkWifiLevel after the crop.
      if (integer == 0 || retryCount >= MAX_RETRY_FOR_PICTURE_SENDING) {
        Router.gotToEligibilityCheckWifi(this, checkWifiLevelErrorCase);
      }
    }

  }

  /**
   * Asynctask saving picture
   */
  private static class SavePictureFileTask extends AsyncTask<Void, Void, Bitmap> {
    /**
     * Holds the activity through a WeakReference so the task doesn't keep it reachable; each step
     * checks that it is still present, not finishing and not destroyed.
     */
    private WeakReference<LinkyPictureActivity> activityWeakReference;
    private byte[] data;
    private String nameOfPictureTaken;
    private Camera camera;
    ProgressBar progressBar;

    SavePictureFileTask(LinkyPictureActivity context, byte[] data, String nameOfPictureTaken, Camera camera, ProgressBar progressBar) {
      activityWeakReference = new WeakReference<LinkyPictureActivity>(context);
      this.data = data;
      this.nameOfPictureTaken = nameOfPictureTaken;
      this.camera = camera;
      this.progressBar = progressBar;
    }

    @Override
    protected void onPreExecute() {
      progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
      // Marks the activity as processing, decodes the JPEG bytes, rotates them by the
      // display-derived orientation of camera id 0, writes the result at quality 100 to
      // nameOfPictureTaken, then decodes that file again for cropping.
      if (activityWeakReference.get() != null && !activityWeakReference.get().isFinishing() && !activityWeakReference.get().isDestroyed()) {
        try {
          activityWeakReference.get().tryingToCompressPicture = true;

          Bitmap mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

          Camera.CameraInfo info = new Camera.CameraInfo();
          Camera.getCameraInfo(0, info);

          Bitmap bm = rotateImage(mBitmap, activityWeakReference.get().getCorrectCameraOrientation(info, camera));

          FileOutputStream fos = new FileOutputStream(nameOfPictureTaken);
          final boolean compress = bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
          fos.close();
          if (compress) {
            final Bitmap mBitmapCreated = BitmapFactory.decodeFile(nameOfPictureTaken);
            final int width = mBitmapCreated.getWidth();
            final int height = mBitmapCreated.getHeight();
            // Keeps the centre 60% of the width and 50% of the height; for a 3000x4000 image: x
            // 600, y 1000, width 2400-600=1800, height 3000-1000=2000.
            final int left = (int) (width * 0.2);
            final int top = (int) (height * 0.25);
            final int right = (int) (width * 0.8) - left;
            final int bottom = (int) (height * 0.75) - top;
            return Bitmap.createBitmap(mBitmapCreated, left, top, right, bottom);
          }
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
          Log.e(TAG, "File error: " + e.getMessage());
        }

      }
      return null;
    }

    @Override
    protected void onPostExecute(final Bitmap bitmap) {
      if (activityWeakReference.get() != null && !activityWeakReference.get().isFinishing() && !activityWeakReference.get().isDestroyed()) {
        if (bitmap != null) {
          // On success the spinner is hidden and the Wi-Fi status is stored before the crop is
          // shown.
          progressBar.setVisibility(View.INVISIBLE);

          activityWeakReference.get().checkWifiLevel();
          activityWeakReference.get().displayCroppedPicture(bitmap);
        } else {
          activityWeakReference.get().displayCameraErrorDialog();
        }

      }
    }
  }

  @Override
  public void onPointerCaptureChanged(boolean hasCapture) {

  }

  @Override
  public void onPermissionGranted() {

  }

  @Override
  public void onPermissionDenied() {

  }

  /**
   * Stores the Wi-Fi status that onPictureSent later passes to the router.
   */
  public void checkWifiLevel() {
    checkWifiLevelErrorCase = EligibilityUtils.verifyEligibilityWifiLevelAndSaveStatus(this);
  }

  /**
   * Overlay shown over the live preview and hidden in result mode.
   */
  ImageView cameraMask;

  /**
   * The dialog can't be cancelled; its only button dismisses it and finishes the activity.
   */
  public void displayCameraErrorDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setCancelable(false);
    builder.setMessage(this.getString(R.string.camera_error));
    builder.setTitle(R.string.alert_information_title);
    builder.setPositiveButton(this.getString(android.R.string.yes), (dialog, which) -> {
      dialog.dismiss();
      finish();
    });
    builder.show();
  }
}
