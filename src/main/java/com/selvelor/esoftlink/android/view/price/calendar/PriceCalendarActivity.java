/*
 * Shows the price calendar screen: inflates its layout, reports one analytics event, then hands
 * the layout's top bar to the inherited toolbar setup.
 */
package com.selvelor.esoftlink.android.view.price.calendar;

import android.os.Bundle;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.AnalyticsUtil;
import com.selvelor.esoftlink.android.view.common.ESoftLinkActivity;
import com.selvelor.esoftlink.android.view.common.ESoftLinkToolbar;

public class PriceCalendarActivity extends ESoftLinkActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home_price_calendar);

        // Runs in every onCreate, so recreating the activity, for example on rotation, sends the
        // event again.
        AnalyticsUtil.sendEvent("Mode_standard/Calendrier", "tarif");

        ESoftLinkToolbar mToolbar = (ESoftLinkToolbar) findViewById(R.id.topbar);
        this.configureToolbar(mToolbar);
    }
}
