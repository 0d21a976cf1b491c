/*
 * Row view for one geocoded address proposal, with a checkbox. configure fills three text lines
 * from the address and hides lines that have no text. It also keeps the address so that
 * toFormAddress can turn it into a FormAddress. A tap on the row is reported to the hosting
 * context when that context implements IAddressProposal. The caller sets and reads the checkbox
 * state.
 */
package com.selvelor.esoftlink.android.view.account.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.account.AccountRegistrationSuccessBody;
import com.selvelor.esoftlink.android.view.account.non_tde.FormAddress;
import com.selvelor.esoftlink.android.view.common.EslView;

public class FormAddressProposalItem extends EslView {

    // Properties
    private TextView address1Tv;
    private TextView address2Tv;
    private TextView zipCodeCityTv;
    private CheckBox itemCheckbox;
    private AccountRegistrationSuccessBody.GeoCodeAddress geoCodeAddress;

    // Constructors
    public FormAddressProposalItem(Context context) {
        super(context);
    }

    public FormAddressProposalItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FormAddressProposalItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Methods
    @Override
    protected void init(Context context, AttributeSet attrs) {
        // Inflated into this view itself, so the child views are looked up on the inflated layout.
        View view = LayoutInflater.from(context).inflate(R.layout.view_form_address_proposal, this);
        address1Tv = view.findViewById(R.id.proposal_address1);
        address2Tv = view.findViewById(R.id.proposal_address2);
        zipCodeCityTv = view.findViewById(R.id.proposal_zipcode_city);
        itemCheckbox = view.findViewById(R.id.proposal_check);

        view.setOnClickListener(view1 -> {
            // When the context does not implement IAddressProposal, the tap is ignored.
            if (getContext() instanceof IAddressProposal) {
                ((IAddressProposal) getContext()).onAddressProposalClicked(FormAddressProposalItem.this);
            }
        });
    }

    public void configure(AccountRegistrationSuccessBody.GeoCodeAddress geoCodeAddress) {
        this.geoCodeAddress = geoCodeAddress;
        setTextToTextView(address1Tv, geoCodeAddress.address);
        setTextToTextView(address2Tv, geoCodeAddress.address2);
        // Zip code and city are shown on one line, for example "1000" and "Brussels" become "1000
        // Brussels". If either one is empty, the whole line is hidden.
        if (!TextUtils.isEmpty(geoCodeAddress.zipcode) && !TextUtils.isEmpty(geoCodeAddress.city)) {
            setTextToTextView(zipCodeCityTv, geoCodeAddress.zipcode + " " + geoCodeAddress.city);
        }

        else {
            setTextToTextView(zipCodeCityTv, null);
        }
    }

    public void setChecked(boolean isChecked) {
        if (itemCheckbox != null) {
            itemCheckbox.setChecked(isChecked);
        }
    }

    /**
     * Returns false when the checkbox has not been set up.
     */
    public boolean isChecked() {
        if (itemCheckbox != null) {
            return itemCheckbox.isChecked();
        }
        return false;
    }

    private void setTextToTextView(TextView textView, String text) {
        // The check uses address1Tv for every text view; all of them are looked up together in
        // init. Once a view is hidden it is not made visible again here, so a later configure with
        // text leaves it GONE.
        if (address1Tv != null) {
            if (!TextUtils.isEmpty(text)) {
                textView.setText(text);
            } else {
                textView.setVisibility(GONE);
            }
        }
    }

    /**
     * configure must have been called first, because geoCodeAddress is only set there.
     */
    public FormAddress toFormAddress() {
        return new FormAddress(
                geoCodeAddress.address,
                geoCodeAddress.address2,
                geoCodeAddress.zipcode,
                geoCodeAddress.city
        );
    }
}
