/*
 * Runs a camera preview for a scanning screen, and a subclass supplies the camera source through
 * initCameraSource. onResume checks the CAMERA permission and either requests it or calls
 * initScanner. initScanner releases any earlier source, builds a new one, registers the surface
 * callback, and starts the camera at once if the preview surface is already valid. The callback
 * starts the camera on surfaceCreated and stops it on surfaceDestroyed, and cameraRunning keeps
 * start and stop from being applied twice. onPause only switches the flash off, onDestroyView
 * stops and releases the source, and the flash button toggles torch mode on the current source.
 */
package com.selvelor.esoftlink.android.utils.viewUtils.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.Crashlytics;

@SuppressWarnings("all")
public abstract class EslCameraScanFragment extends Fragment {

    protected TextView topTextView;
    protected TextView bottomTextView;


    private ImageView flashButton;
    /**
     * True between a successful cameraSource.start and the next stop; startScanner skips starting
     * while it is set, and stopScanner only stops when it is set.
     */
    private boolean cameraRunning = false;

    private SurfaceView surfacePreviewScanner;
    private CameraSource cameraSource;

    /**
     * Request code passed to requestPermissions and checked again in onRequestPermissionsResult to
     * recognise the answer to this request.
     */
    private static final int REQUEST_CAMERA = 6542;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_esl_camera_scan, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        topTextView = view.findViewById(R.id.top_text);
        bottomTextView = view.findViewById(R.id.bottom_text);
        surfacePreviewScanner = view.findViewById(R.id.cameraPreview);
        flashButton = view.findViewById(R.id.flash);
        // The flash button is only shown and wired when the device reports a camera flash;
        // otherwise it is hidden and never gets a listener.
        if (requireContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            flashButton.setVisibility(View.VISIBLE);
            flashButton.setOnClickListener(v -> {
                Context context = getContext();
                if (cameraSource != null && context != null) {
                    // The mode string is compared with torch ignoring case: when torch is on,
                    // turnOffFlash switches it off and sets the off icon; any other mode,
                    // including null, turns torch on and sets the on icon.
                    if (Camera.Parameters.FLASH_MODE_TORCH.equalsIgnoreCase(cameraSource.getFlashMode())) {
                        turnOffFlash();
                    } else {
                        cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        flashButton.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_flash_on));
                    }
                }
            });
        } else {
            flashButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The permission is checked again on every resume because it can be revoked while the
        // fragment is in the background; when it is already granted, the scanner is rebuilt
        // through initScanner.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        } else {
            initScanner();
        }
    }

    @Override
    public void onPause() {
        // Only the torch is cleared here; the camera itself is stopped by surfaceDestroyed or by
        // releaseAndCleanup.
        turnOffFlash();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        try {
            // Failures during release are logged so that super.onDestroyView still runs.
            releaseAndCleanup();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The scanner starts only when the first result is a grant and the code is REQUEST_CAMERA;
        // an empty result array, a denial or another code finishes the host activity when one is
        // attached.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && requestCode == REQUEST_CAMERA) {
            initScanner();
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Called on each initScanner, so it may run again on every resume; the previous source is
     * stopped and released before it is replaced.
     */
    protected abstract CameraSource initCameraSource();

    protected void setTopText(String text) {
        if (topTextView != null) {
            topTextView.setText(text);
        }
    }

    protected void setBottomTextViewText(@NonNull String text) {
        if (bottomTextView != null) {
            bottomTextView.setText(text);
        }
    }

    /**
     * Switch flash off if the flash exists
     */
    protected void turnOffFlash() {
        Context context = getContext();
        // Does nothing until a source exists, the view has been bound and the fragment is
        // attached; the feature check is the same one that decides whether the button is shown.
        if (cameraSource != null && flashButton != null && context != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            flashButton.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_flash_off));
        }
    }

    protected void startScanner(Context context, CameraSource cameraSource, SurfaceView surfacePreviewScanner) {
        try {
            // Starts only with permission granted, the camera not already running, and both source
            // and preview present; an exception from start is logged and leaves cameraRunning
            // false.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && !cameraRunning && cameraSource != null && surfacePreviewScanner != null) {
                cameraSource.start(surfacePreviewScanner.getHolder());
                cameraRunning = true;
            }
        } catch (Exception e) {
            Crashlytics.logException(e);

        }
    }

    /**
     * Added to the preview holder in initScanner and removed again in stopScanner, so the camera
     * follows the surface lifecycle only between those two calls.
     */
    private SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            startScanner(requireContext(), cameraSource, surfacePreviewScanner);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            stopScanner();
        }
    };

    protected void stopScanner() {
        // Stop and cleanup in the proper order
        try {
            // The callback is removed first, so a surface created after this stop does not restart
            // the camera until initScanner registers the callback again.
            if (surfacePreviewScanner != null && surfaceHolderCallback != null) {
                surfacePreviewScanner.getHolder().removeCallback(surfaceHolderCallback);
            }

            // cameraRunning is reset only after stop returns; if stop throws, the flag stays true
            // and the exception is logged.
            if (cameraRunning && cameraSource != null) {
                cameraSource.stop();
                cameraRunning = false;
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    protected void initScanner() {
        // A source from an earlier resume is stopped and released here before the subclass is
        // asked for a new one.
        releaseAndCleanup();
        cameraSource = initCameraSource();

        surfacePreviewScanner.setVisibility(View.VISIBLE);
        if (surfacePreviewScanner != null && surfaceHolderCallback != null) {
            // The camera starts from surfaceCreated; if the surface already exists, it is started
            // here because the callback may not fire until it is recreated.
            surfacePreviewScanner.getHolder().addCallback(surfaceHolderCallback);
            if (surfacePreviewScanner.getHolder().getSurface() != null
                    && surfacePreviewScanner.getHolder().getSurface().isValid()) {
                startScanner(requireContext(), cameraSource, surfacePreviewScanner);
            }
        }

    }

    /**
     * Release camera resources safely
     */
    private void releaseAndCleanup() {
        try {
            stopScanner();

            // Nulling the field after release makes startScanner and turnOffFlash skip the old
            // source until initScanner assigns a new one.
            if (cameraSource != null) {
                cameraSource.release();
                cameraSource = null;
            }

        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }
}
