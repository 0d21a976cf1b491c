/*
 * A headless fragment that checks one runtime permission at a time, asks the system for it, and
 * reports the outcome to its host activity through PermissionCallback. The host must implement
 * PermissionCallback, or attaching throws. checkPermission answers immediately with the current
 * grant state; when forced, the real answer arrives later in onRequestPermissionsResult, which
 * maps each known request code to granted or denied.
 */
package com.selvelor.esoftlink.android.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.selvelor.esoftlink.android.R;

public class PermissionHelperFragmentUtils extends Fragment {

    public static final String TAG = "CheckPermissionFragment";
    /**
     * The codes only need to be distinct, since every listed code is handled identically in
     * onRequestPermissionsResult.
     */
    public static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 9;
    public static final int MY_PERMISSIONS_REQUEST_ACCESS_NETWORK_STATE = 7;
    public static final int MY_PERMISSIONS_REQUEST_ACCESS_WIFI_STATE = 2;
    public static final int MY_PERMISSIONS_REQUEST_CHANGE_WIFI_STATE = 3;
    public static final int MY_PERMISSIONS_REQUEST_BLUETOOTH = 5;
    public static final int MY_PERMISSIONS_REQUEST_BLUETOOTH_ADMIN = 6;
    public static final int MY_PERMISSIONS_REQUEST_CHANGE_NETWORK_STATE = 10;
    public static final int MY_PERMISSIONS_REQUEST_INTERNET = 8;
    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 11;
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 12;
    public static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 13;
    /**
     * Set in onAttach and cleared in onDetach, so results go to whichever activity is attached.
     */
    private PermissionCallback mCallback;

    /**
     * Holds the last explanation dialog so a new one can close it first.
     */
    AlertDialog mAlertDialog = null;

    public static PermissionHelperFragmentUtils newInstance() {
        PermissionHelperFragmentUtils theFragment = new PermissionHelperFragmentUtils();
        return theFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The retained instance survives configuration changes, keeping mAlertDialog across
        // rotation while onDetach and onAttach swap the callback.
        setRetainInstance(true);

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails at attach time rather than later, when a result arrives and mCallback is used.
        if (context instanceof PermissionCallback) {
            mCallback = (PermissionCallback) context;
        } else {
            // Throw an exception
            throw new IllegalArgumentException("activity must extend " +
                    "BaseActivity and implement PermissionHelper.requestPermissions");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;

    }

    /**
     * Needs an attached activity for the context. Returns true only if already granted; otherwise
     * it returns false, and with force it starts a request whose result comes through
     * PermissionCallback, not this return value.
     */
    public boolean checkPermission(String permissionCode, boolean force) {
        if (ContextCompat.checkSelfPermission(getActivity(),
                permissionCode) != PackageManager.PERMISSION_GRANTED) {
            if (force) {
                requestPermission(permissionCode, force);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Request the permission with <it>permissionCode</it> for Code and AlertDialog text
     */
    private void requestPermission(final String permissionCode, final boolean force) {
        // If a rationale is due and force is false, it shows an explanation dialog; its OK button
        // calls checkPermission with force true, which comes back here and goes straight to the
        // system request.
        final Activity activity = getActivity();
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                permissionCode) && !force) {
            // Stays empty for a permission not listed below, leaving a dialog with only a title.
            String alertAndroidPermissionMessage = "";
            switch (permissionCode) {
                case Manifest.permission.BLUETOOTH_ADMIN:
                case Manifest.permission.BLUETOOTH:
                    alertAndroidPermissionMessage = activity.getString(R.string.access_ble_explaination);
                    break;
                case Manifest.permission.INTERNET:
                    alertAndroidPermissionMessage = activity.getString(R.string.access_internet_explaination);
                    break;
                case Manifest.permission.CHANGE_NETWORK_STATE:
                case Manifest.permission.ACCESS_NETWORK_STATE:
                    alertAndroidPermissionMessage = activity.getString(R.string.access_network_explaination);
                    break;
                case Manifest.permission.ACCESS_FINE_LOCATION:
                    alertAndroidPermissionMessage = activity.getString(R.string.access_location_explaination);
                    break;
                case Manifest.permission.READ_PHONE_STATE:
                    alertAndroidPermissionMessage = activity.getString(R.string.read_phone_state_explaination);
                    break;
                case Manifest.permission.CHANGE_WIFI_STATE:
                case Manifest.permission.ACCESS_WIFI_STATE:
                    alertAndroidPermissionMessage = activity.getString(R.string.access_wifi_explaination);
                    break;
                case Manifest.permission.CAMERA:
                    alertAndroidPermissionMessage = activity.getString(R.string.access_camera_explaination);
                    break;
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    alertAndroidPermissionMessage = activity.getString(R.string.access_storage_explaination);
                    break;

            }


            // Keeps one explanation dialog visible by closing the previous one before the
            // reference is replaced.
            if (mAlertDialog != null && mAlertDialog.isShowing()) {
                mAlertDialog.dismiss();
            }
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.alert_information_title));
            builder.setMessage(alertAndroidPermissionMessage);

            builder.setPositiveButton(activity.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    checkPermission(permissionCode, true);
                    dialog.dismiss();
                }
            });
            mAlertDialog = builder.create();
            mAlertDialog.show();
        } else {
            // The fragment's requestPermissions routes the answer to this fragment's
            // onRequestPermissionsResult; a permission missing from this switch keeps code 0,
            // which lands in the default case, so no callback fires.
            int requestCode = 0;
            switch (permissionCode) {
                case Manifest.permission.BLUETOOTH_ADMIN:
                    requestCode = MY_PERMISSIONS_REQUEST_BLUETOOTH_ADMIN;
                    break;
                case Manifest.permission.BLUETOOTH:
                    requestCode = MY_PERMISSIONS_REQUEST_BLUETOOTH;
                    break;
                case Manifest.permission.CHANGE_NETWORK_STATE:
                    requestCode = MY_PERMISSIONS_REQUEST_CHANGE_NETWORK_STATE;
                    break;
                case Manifest.permission.INTERNET:
                    requestCode = MY_PERMISSIONS_REQUEST_INTERNET;
                    break;
                case Manifest.permission.ACCESS_NETWORK_STATE:
                    requestCode = MY_PERMISSIONS_REQUEST_ACCESS_NETWORK_STATE;
                    break;
                case Manifest.permission.ACCESS_FINE_LOCATION:
                    requestCode = MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION;
                    break;
                case Manifest.permission.ACCESS_WIFI_STATE:
                    requestCode = MY_PERMISSIONS_REQUEST_ACCESS_WIFI_STATE;
                    break;
                case Manifest.permission.CHANGE_WIFI_STATE:
                    requestCode = MY_PERMISSIONS_REQUEST_CHANGE_WIFI_STATE;
                    break;
                case Manifest.permission.READ_PHONE_STATE:
                    requestCode = MY_PERMISSIONS_REQUEST_READ_PHONE_STATE;
                    break;
                case Manifest.permission.CAMERA:
                    requestCode = MY_PERMISSIONS_REQUEST_CAMERA;
                    break;
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    requestCode = MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE;
                    break;
            }
            // Request a single permission
            requestPermissions(new String[]{permissionCode}, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only both arrays being null counts as cancelled here; a cancelled request with empty
        // arrays is caught by the length check below and reported as denied.
        if (permissions == null && grantResults == null) {
            // interaction was cancelled
            mCallback.onPermissionDenied();
        } else {
            switch (requestCode) {
                case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
                case MY_PERMISSIONS_REQUEST_ACCESS_NETWORK_STATE:
                case MY_PERMISSIONS_REQUEST_ACCESS_WIFI_STATE:
                case MY_PERMISSIONS_REQUEST_CHANGE_WIFI_STATE:
                case MY_PERMISSIONS_REQUEST_BLUETOOTH_ADMIN:
                case MY_PERMISSIONS_REQUEST_BLUETOOTH:
                case MY_PERMISSIONS_REQUEST_CHANGE_NETWORK_STATE:
                case MY_PERMISSIONS_REQUEST_INTERNET:
                case MY_PERMISSIONS_REQUEST_CAMERA:
                case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                case MY_PERMISSIONS_REQUEST_READ_PHONE_STATE:
                    // Only the first result is read, because each request asks for a single
                    // permission.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        mCallback.onPermissionGranted();
                    } else {
                        mCallback.onPermissionDenied();
                    }
                    break;

                default:
                    // nothing to do here
            }
        }
    }

    /**
     * Implemented by the host activity; at most one of the two methods is called per result.
     */
    public interface PermissionCallback {

        void onPermissionGranted();

        void onPermissionDenied();
    }
}
