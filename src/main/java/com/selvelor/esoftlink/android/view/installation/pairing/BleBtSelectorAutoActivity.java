/*
 * Automatic pairing screen that waits for devices to appear in the inherited scan list and
 * connects to the one with the strongest signal without asking the user. onCreate attaches a
 * headless permission fragment and builds a polling runnable, which reruns every 3 s until signal
 * readings exist. performOnResume first checks fine location permission, then calls the parent's
 * resume logic and restarts that poll. When a GATT connection is reported, the pending error timer
 * is cancelled and the user is routed to the confirmation screen for the chosen device. A help
 * icon starts blinking after 12 s and opens the FAQ.
 */
package com.selvelor.esoftlink.android.view.installation.pairing;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.PermissionHelperFragmentUtils;
import com.selvelor.esoftlink.android.utils.Router;
import com.selvelor.esoftlink.android.utils.viewUtils.NestedListView;
import com.selvelor.esoftlink.android.view.permission.PermissionsDeniedActivity;
import com.selvelor.esoftlink.android.view.setting.SettingsFaqActivity;
import com.github.ybq.android.spinkit.style.Circle;

import java.util.Map;

public class BleBtSelectorAutoActivity extends BleBtSelectorActivity implements View.OnClickListener, PermissionHelperFragmentUtils.PermissionCallback {

    private ProgressBar progressBar;
    private ImageView helpIV;
    private Animation animation;

    private PermissionHelperFragmentUtils mPermissionHelperFrag;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installation_blebtselector_auto);
        changeLedColor = false;

        // The fragment is looked up by tag first because the fragment manager restores attached
        // fragments after a recreation such as a rotation, so adding unconditionally would leave
        // two instances; a new one is added only when none is found.
        mPermissionHelperFrag = (PermissionHelperFragmentUtils) getSupportFragmentManager().findFragmentByTag("CheckPermissionFragment");
        if (mPermissionHelperFrag == null) {
            mPermissionHelperFrag = PermissionHelperFragmentUtils.newInstance();
            getSupportFragmentManager().beginTransaction().add(mPermissionHelperFrag, "CheckPermissionFragment").commit();
        }

        // Polls until it can connect: it stops silently once the adapter is gone, and reposts
        // itself every 3 s while there are no RSSI readings yet or no error timer handler exists.
        waitingToDefineDefaultAtomeRunnable = () -> {
            if (mLeDeviceListAdapter == null) {
                return;
            }

            if (waitingToBleConnectionBeforeErrorHandler != null && mLeDeviceListAdapter.getDevicesRssi().size() > 0) {

                //find strongest signal from already known devices.
                Map.Entry<BluetoothDevice, Integer> strongestRssi = null;
                // Keeps the entry with the largest RSSI value; RSSI is negative dBm, so -55 beats
                // -80. The strict comparison keeps the first entry seen when two values tie.
                for (Map.Entry<BluetoothDevice, Integer> rssi : mLeDeviceListAdapter.getDevicesRssi().entrySet()) {
                    if (strongestRssi == null || strongestRssi.getValue() < rssi.getValue()) {
                        strongestRssi = rssi;
                    }
                }

                if (strongestRssi != null) {
                    bleDevice = strongestRssi.getKey();
                }

                if (bleDevice != null) {
                    // Starts the connection with the chosen device's name and address; the
                    // runnable does not repost itself on this path, so polling ends here.
                    bleConnection(bleDevice.getName(), bleDevice.getAddress());
                }
            } else {
                waitingToDefineDefaultAtomeHandler.postDelayed(waitingToDefineDefaultAtomeRunnable, 3000);
            }
        };
    }

    @Override
    protected void performOnResume() {
        // Nothing resumes until fine location permission is held; onPermissionGranted calls back
        // into this method, so the resume work runs once the grant arrives.
        if (mPermissionHelperFrag.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, true)) {
            super.performOnResume();
            proceedOnResume();
        }
    }

    public void proceedOnResume() {
        // Removing before posting leaves at most one pending copy of the poll, even when resume
        // runs several times.
        waitingToDefineDefaultAtomeHandler.removeCallbacks(waitingToDefineDefaultAtomeRunnable);
        waitingToDefineDefaultAtomeHandler.postDelayed(waitingToDefineDefaultAtomeRunnable, 3000);

        // Re-enables the help icon that onClick disables, so the FAQ can be opened again after
        // returning from it.
        findViewById(R.id.help).setEnabled(true);
    }

    @Override
    protected void receivedGattActionConnected(Intent intent) {
        //stop waiting and instantly go to the confirm atome screen.
        if (waitingToBleConnectionBeforeErrorHandler != null) {
            // Clears everything queued on the error timer so the timeout cannot fire after the
            // connection succeeded.
            waitingToBleConnectionBeforeErrorHandler.removeCallbacksAndMessages(null);
        }
        if (bleDevice != null) {
            Router.gotoConfirmAtomeBtPaired(this, bleDevice.getAddress(), bleDevice.getName());
        } else {
            // Without a chosen device there is nothing to confirm, so the permission check and
            // polling start over.
            performOnResume();
        }
    }

    @Override
    protected void initFields() {
        progressBar = findViewById(R.id.endless_spinner);
        Circle ball = new Circle();
        progressBar.setIndeterminateDrawable(ball);


        TextView title = findViewById(R.id.bleselector_title);
        TextView title2 = findViewById(R.id.bleselector_title2);
        NestedListView listview = findViewById(R.id.blebtselector_list);
        //take care of screen sizes
        switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                listview.setMaximumListItemsViewable(3);
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                listview.setMaximumListItemsViewable(5);
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                listview.setMaximumListItemsViewable(7);
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                listview.setMaximumListItemsViewable(9);
                break;
            default:
                listview.setMaximumListItemsViewable(3);
                break;
        }

        helpIV = findViewById(R.id.help);
        helpIV.setOnClickListener(this);

        // Fades the help icon from opaque to transparent in 1 s and back again, forever, so one
        // full blink takes 2 s.
        animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(1000);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);

        handler = new Handler();
        waitingRunnable = new Runnable() {
            @Override
            public void run() {
                helpIV.startAnimation(animation);
            }
        };
        // The blink begins only after the user has stayed on the screen for 12 s; handler and
        // waitingRunnable are inherited fields.
        handler.postDelayed(waitingRunnable, 12000); //12s
        findViewById(R.id.back).setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.help:
                // Disabled so repeated taps cannot open several FAQ screens; proceedOnResume
                // enables it again.
                view.setEnabled(false);
                Intent intent = new Intent(this, SettingsFaqActivity.class);
                intent.putExtra("EXPANDED_CATEGORY_IDS", new int[]{5});
                startActivity(intent);
                break;
        }

    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onPermissionGranted() {
        // Retries the resume path now that the permission check will pass.
        performOnResume();
    }

    @Override
    public void onPermissionDenied() {
        // Shows the explanation screen and finishes this one, so back from there does not return
        // here.
        startActivity(new Intent(this, PermissionsDeniedActivity.class));
        finish();
    }
}
