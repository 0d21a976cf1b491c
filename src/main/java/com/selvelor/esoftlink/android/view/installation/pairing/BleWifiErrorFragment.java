/*
 * Shows a Wi-Fi pairing error screen built from the host activity's intent, which supplies the
 * error name under "BLEError" and a device address. Retry and back both call the host's
 * onBackPressed; contact opens the contact settings screen; help opens the FAQ with category 5
 * expanded. Help is disabled on click and re-enabled in onResume to block repeated taps.
 */
package com.selvelor.esoftlink.android.view.installation.pairing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.harmony.view.HarmonyFragment;
import com.selvelor.esoftlink.android.utils.EligibilityUtils;
import com.selvelor.esoftlink.android.utils.FontUtils;
import com.selvelor.esoftlink.android.view.setting.SettingsContactActivity;
import com.selvelor.esoftlink.android.view.setting.SettingsFaqActivity;

public class BleWifiErrorFragment extends HarmonyFragment implements View.OnClickListener {

    private String deviceAddress = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_blewifierror, container, false);

        // Read from the host activity's intent; it is null when the extra is absent.
        deviceAddress = getActivity().getIntent().getStringExtra("device_address");

        initFields(view);

        return view;
    }

    protected void initFields(View view) {
        TextView title = view.findViewById(R.id.blewifierror_title);
        TextView content = view.findViewById(R.id.blewifierror_content);
        TextView contact = view.findViewById(R.id.bleerror_contact);
        TextView errorName = view.findViewById(R.id.blewifierror_errorname);
        Button button = view.findViewById(R.id.blewifierror_retry);
        FontUtils fonts = FontUtils.getInstance();

        // fonts
        title.setTypeface(fonts.getGothamRoundedBold());
        content.setTypeface(fonts.getGothamRoundedBook());
        contact.setTypeface(fonts.getGothamRoundedBook());
        button.setTypeface(fonts.getGothamRoundedBold());

        // Html.fromHtml renders the markup held in the string resource, so the contact message can
        // carry formatting.
        contact.setText(Html.fromHtml(getString(R.string.cnx_error_contact_message)));
        // A missing extra gives null, which the TextView shows as empty text.
        errorName.setText(getActivity().getIntent().getStringExtra("BLEError"));

        // click listeners
        button.setOnClickListener(this);
        view.findViewById(R.id.bleerror_contact).setOnClickListener(this);
        view.findViewById(R.id.back).setOnClickListener(this);
        view.findViewById(R.id.help).setOnClickListener(this);

        // Replaces the default content message for users allowed to install without eligibility.
        if (EligibilityUtils.isUserAllowToInstallWithoutEligibility(getContext())){
            content.setText(R.string.no_eligibility_wifi_issue_message);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // enable button help
        getView().findViewById(R.id.help).setEnabled(true);
    }

    @Override
    public void onClick(View v) {

        Activity currentActivity = this.getActivity();
        switch (v.getId()) {
            case R.id.blewifierror_retry: {
                // Retry has the same effect as back: both hand control to the host activity's
                // onBackPressed.
                currentActivity.onBackPressed();
                break;
            }
            case R.id.bleerror_contact: {
                Intent intent = new Intent(getActivity(), SettingsContactActivity.class);
                getActivity().startActivity(intent);
                break;
            }
            case R.id.back:
                currentActivity.onBackPressed();
                break;
            case R.id.help:
                // disable button help to avoid several click events
                v.setEnabled(false);
                Intent intent = new Intent(currentActivity, SettingsFaqActivity.class);
                // Open the Faq page with category 5 expanded
                int[] expandedCategoryIds = new int[]{5};
                intent.putExtra("EXPANDED_CATEGORY_IDS", expandedCategoryIds);
                currentActivity.startActivity(intent);
                break;
            default:
                break;
        }
    }
}
