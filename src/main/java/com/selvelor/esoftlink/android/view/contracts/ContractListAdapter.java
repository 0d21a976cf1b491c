/*
 * Fills each list row with one contract's reference, probe address and a colored status label and
 * icon. The status is chosen from the subscription's pairing flag, its connection state and the
 * last eligibility result that ApplicationUtils returns for it. The static block turns on
 * vector-drawable loading from resources when the class loads, before any row sets an icon. Every
 * getView call inflates a new row instead of reusing convertView.
 */
package com.selvelor.esoftlink.android.view.contracts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.res.ResourcesCompat;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.constant.Constants;
import com.selvelor.esoftlink.android.entity.Subscription;
import com.selvelor.esoftlink.android.utils.ApplicationUtils;

import java.util.List;

public class ContractListAdapter extends ArrayAdapter<Subscription> {

    /**
     * Set once in the constructor and used for the inflater, strings, colors and drawables of
     * every row.
     */
    Context context;

    static {
        // Runs once, when the class is first loaded, so the vector status icons can be loaded
        // through ResourcesCompat on platform versions without native vector support.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * The resource id goes to ArrayAdapter, but getView always inflates contract_list_item itself,
     * so the row layout does not depend on this argument.
     */
    public ContractListAdapter(Context context, int resource, List<Subscription> objects) {
        super(context, resource, objects);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Subscription subscription = getItem(position);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each row is inflated and filled anew, so a recycled row never shows another contract. A
        // null item returns the recycled row, or null.
        if (subscription != null) {
            convertView = inflater.inflate(R.layout.contract_list_item, parent, false);

            ((TextView) convertView.findViewById(R.id.contract_ref)).setText(context.getString(R.string.client_reference, subscription.getReference()));
            ((TextView) convertView.findViewById(R.id.contract_address)).setText(subscription.getProbe().getAddress());

            TextView statusText = ((TextView) convertView.findViewById(R.id.contract_status_tv));
            ImageView statusIcon = (ImageView)convertView.findViewById(R.id.contract_status_icon);
            ((ImageView) convertView.findViewById(R.id.next_icon)).setImageResource(R.drawable.ic_find_right_holo_light);
            // The result may be null; null fails both "ATOME05" comparisons below, so an unpaired
            // subscription without a result falls to the last branch.
            String mState = ApplicationUtils.getLastEligibilityResult(getContext(),subscription);
            // Status order matters: a paired device in the connected state is "connected", a
            // paired device in any other state is "installed", and only unpaired subscriptions
            // fall through to the eligibility checks.
            if (subscription.getErlState() != null && subscription.isErlPaired() != null && subscription.getErlState() == Constants.ERL_STATE_CONNECTED && subscription.isErlPaired()) {
                statusText.setText(context.getString(R.string.manage_contract_connected));
                statusText.setTextColor(ResourcesCompat.getColor(context.getResources(),R.color.leaf,null));
                statusIcon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(),R.drawable.ic_contract_connected,null));
            } else if (subscription.getErlState() != null && subscription.isErlPaired() != null && subscription.getErlState()!= Constants.ERL_STATE_CONNECTED && subscription.isErlPaired()) {
                statusText.setText(context.getString(R.string.manage_contract_installed));
                statusText.setTextColor(ResourcesCompat.getColor(context.getResources(),R.color.dark_green,null));
                statusIcon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(),R.drawable.ic_contract_installed,null));
            } else if (subscription.isErlPaired() != null && mState != null &&
                    mState.equals("ATOME05") && !subscription.isErlPaired()) {
                // Only a pairing flag that is present and false, together with the "ATOME05"
                // result, gives the eligible status.
                statusText.setText(context.getString(R.string.manage_contract_eligible));
                statusText.setTextColor(ResourcesCompat.getColor(context.getResources(),R.color.dark_sky_blue_light,null));
                statusIcon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(),R.drawable.ic_contract_eligible,null));
            } else if(mState != null && mState.equals("ATOME05")) {
                // Reached when the result is "ATOME05" but the pairing flag is null, or the device
                // is paired with a null state. INVISIBLE hides the status but keeps its space in
                // the row; because the row is freshly inflated, no other branch has to undo this.
                statusText.setVisibility(View.INVISIBLE);
                statusIcon.setVisibility(View.INVISIBLE);
            } else{
                // Catches every remaining case, for example an unpaired subscription whose result
                // is null or is not "ATOME05".
                statusText.setText(context.getString(R.string.manage_contract_no_atome));
                statusText.setTextColor(ResourcesCompat.getColor(context.getResources(),R.color.brownish_grey_strong,null));
                statusIcon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(),R.drawable.ic_contract_no_atome,null));
            }
        }

        // For a non-null item this is the newly inflated row; for a null item it is whatever view
        // was passed in.
        return convertView;
    }
}
