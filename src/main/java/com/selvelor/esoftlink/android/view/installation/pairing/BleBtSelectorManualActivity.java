/*
 * Manual pairing screen where the user picks the device to connect to from the inherited scan
 * list, with the strongest-signal device preselected. onCreate builds a runnable that, every 3 s
 * until RSSI readings exist, marks the loudest device as the selection without connecting;
 * performOnResume restarts that poll after the parent's resume logic. Tapping a row replaces the
 * selection, and only the next button starts a connection, using whatever device is selected at
 * that moment. The screen also offers help, a guide for identifying the key, and back.
 */
package com.selvelor.esoftlink.android.view.installation.pairing;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.viewUtils.NestedListView;
import com.selvelor.esoftlink.android.view.setting.SettingsFaqActivity;
import com.github.ybq.android.spinkit.style.Circle;

import java.util.Map;

public class BleBtSelectorManualActivity extends BleBtSelectorActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ProgressBar progressBar;
    private ImageView helpIV;
    private Animation animation;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installation_blebtselector_manual);


        // Unlike the automatic screen, this poll does not depend on the error timer handler and
        // never connects by itself; it only highlights a device.
        waitingToDefineDefaultAtomeRunnable = () -> {
            if (mLeDeviceListAdapter == null) {
                return;
            }


            if (mLeDeviceListAdapter.getDevicesRssi().size() > 0) {

                //find strongest signal from already known devices.
                Map.Entry<BluetoothDevice, Integer> strongestRssi = null;
                // The largest RSSI wins, e.g. -48 over -71; on a tie the first entry in the map's
                // iteration order stays.
                for (Map.Entry<BluetoothDevice, Integer> rssi : mLeDeviceListAdapter.getDevicesRssi().entrySet()) {
                    if (strongestRssi == null || strongestRssi.getValue() < rssi.getValue()) {
                        strongestRssi = rssi;
                    }
                }

                if (strongestRssi != null) {
                    bleDevice = strongestRssi.getKey();
                }

                // Moves the adapter's highlighted row to the chosen device, and the refresh
                // redraws the list so the highlight shows.
                mLeDeviceListAdapter.setSelectedPositionByDevice(bleDevice);
                mLeDeviceListAdapter.notifyDataSetChanged();

            } else {
                // No readings yet, so check again in 3 s.
                waitingToDefineDefaultAtomeHandler.postDelayed(waitingToDefineDefaultAtomeRunnable, 3000);
            }
        };
    }

    @Override
    protected void performOnResume() {
        super.performOnResume();
        // Clearing before posting leaves just one pending poll even if resume runs repeatedly.
        waitingToDefineDefaultAtomeHandler.removeCallbacks(waitingToDefineDefaultAtomeRunnable);
        waitingToDefineDefaultAtomeHandler.postDelayed(waitingToDefineDefaultAtomeRunnable, 3000);
        // Re-enables the help icon that onClick disables.
        findViewById(R.id.help).setEnabled(true);
    }

    @Override
    protected void initFields() {
        progressBar = findViewById(R.id.endless_spinner);
        Circle ball = new Circle();
        progressBar.setIndeterminateDrawable(ball);

        NestedListView listview = findViewById(R.id.blebtselector_list);
        // Row taps go to onItemClick, which changes the selection.
        listview.setOnItemClickListener(this);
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


        handler = new Handler();
        // The runnable reads the animation field only when it fires 12 s later, by which time the
        // lines below have assigned it.
        waitingRunnable = () -> helpIV.startAnimation(animation);
        handler.postDelayed(waitingRunnable, 12000); //12s

        // Opacity goes from 1 to 0 over 1 s, reversed and repeated forever, giving a 2 s blink.
        animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(1000);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);

        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.link2).setOnClickListener(this);
        findViewById(R.id.blebtselector_manual_next_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.help:
                // Disabled against double taps; performOnResume enables it again.
                view.setEnabled(false);
                Intent faqIntent = new Intent(this, SettingsFaqActivity.class);
                faqIntent.putExtra("EXPANDED_CATEGORY_IDS", new int[]{5});
                startActivity(faqIntent);
                break;
            case R.id.blebtselector_manual_next_button:
                // With no selection the tap does nothing; otherwise it connects to the device
                // currently selected, which came either from the poll or from a row tap.
                if (bleDevice != null) {
                    bleConnection(bleDevice.getName(), bleDevice.getAddress());
                }
                break;
            case R.id.link2:
                Intent intent = BleBtHowToIdentifyAtomeKeyActivity.newIntent(this, false);
                startActivity(intent);
                break;
            case R.id.back:
                onBackPressed();
                break;

        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The position indexes the adapter's device list, so row order must match that list. A
        // later poll run, which performOnResume schedules again, replaces this choice with the
        // strongest device.
        bleDevice = mLeDeviceListAdapter.getmLeDevices().get(position);
        mLeDeviceListAdapter.setSelectedPositionByDevice(bleDevice);
        mLeDeviceListAdapter.notifyDataSetChanged();
    }

}
