/*
 * Shows the housing step of the installation wizard as a house icon and an apartment icon, and
 * writes the choice into the hosting WizardActivity as the string "House" or "Apartment". Setup
 * runs after the view exists. It loads both drawables and two SRC_ATOP colour filters, then tints
 * the icons from the EXTRA_PROBE_HOUSING_TYPE intent extra, and picks House when that extra is
 * absent. A click on either icon background goes through onClick, which stores the choice and
 * calls selectType to re-tint. redrawIcons then pushes the tinted drawables back into their
 * ImageViews. Every later click uses the fields set in initFields, so initFields must run before
 * any click arrives.
 */
package com.selvelor.esoftlink.android.view.installation.wizard;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.selvelor.esoftlink.android.R;

public class HousingTypeFragment extends WizardFragment implements View.OnClickListener {

    private ImageView imageHouse;
    private ImageView imageApartment;

    /**
     * The drawables are kept as fields so the filters set on them last between clicks and
     * redrawIcons can hand them to the ImageViews again.
     */
    private Drawable houseIcon;
    private Drawable apartmentIcon;

    /**
     * These are the selected (lighNavy) and unselected (gray) tints. SRC_ATOP paints the colour
     * only over the icon's opaque pixels, so the icon keeps its shape.
     */
    private PorterDuffColorFilter lighNavyFilter;
    private PorterDuffColorFilter grayFilter;
    private int lighNavy;
    private int gray;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_installation_housingtype, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The fields are set here rather than in onCreateView, so they stay null until the view
        // has been created.
        initFields(view);
    }

    protected void initFields(final View view)
    {
        ImageView back = view.findViewById(R.id.back);
        // When wizardOrigin is NON_TDE_INSTALLATION, the back arrow is made invisible, not gone,
        // so it keeps its layout space and is given no click listener.
        if(wizardOrigin == WizardActivity.WizardOrigin.NON_TDE_INSTALLATION){
            back.setVisibility(View.INVISIBLE);
        }else{
            back.setVisibility(View.VISIBLE);
            back.setOnClickListener(view1 -> getActivity().onBackPressed());
        }

        imageHouse = view.findViewById(R.id.housingtype_house);
        imageApartment = view.findViewById(R.id.housingtype_apartment);

        houseIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_house, null);
        apartmentIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_apartment, null);

        Button btnNext = view.findViewById(R.id.housingtype_button_next);
        configureNextAction(btnNext);

        lighNavy = ResourcesCompat.getColor(getResources(), R.color.icon_selected_survey, null);
        gray = ResourcesCompat.getColor(getResources(), R.color.icon_unselected_survey, null);

        lighNavyFilter = new PorterDuffColorFilter(lighNavy, PorterDuff.Mode.SRC_ATOP);
        grayFilter = new PorterDuffColorFilter(gray, PorterDuff.Mode.SRC_ATOP);

        view.findViewById(R.id.housingtype_house_background).setOnClickListener(this);
        view.findViewById(R.id.housingtype_apartment_background).setOnClickListener(this);

        String housingType = getActivity().getIntent().getStringExtra("EXTRA_PROBE_HOUSING_TYPE");

        // With no extra, House is both shown as selected and written to the activity, so the
        // wizard holds a value even if the user never taps.
        if(housingType == null){
            ((WizardActivity) getActivity()).setHousingType("House");
            houseIcon.setColorFilter(lighNavyFilter);
            apartmentIcon.setColorFilter(grayFilter);
        }
        else{
            String type = ((WizardActivity) getActivity()).getIntent().getStringExtra("EXTRA_PROBE_HOUSING_TYPE");
            // Only "House" and "Apartment" are matched. Any other value sets no filter here and
            // writes nothing to the activity.
            switch (type){
                case "House":
                    houseIcon.setColorFilter(lighNavyFilter);
                    apartmentIcon.setColorFilter(grayFilter);
                    break;
                case "Apartment":
                    houseIcon.setColorFilter(grayFilter);
                    apartmentIcon.setColorFilter(lighNavyFilter);
                    break;
                default:
                    break;
            }
        }
        // This is needed after tinting so the ImageViews show the filtered drawables.
        redrawIcons();
    }

    @Override
    int getPositionProgressStep()
    {
        return 1;
    }

    @Override
    int getResourceProgressStep()
    {
        return R.drawable.progress_bar_2_step1;
    }

    @Override
    public void onClick(View view)
    {
        WizardActivity activity = (WizardActivity) getActivity();
        // Clicks come from the background views, not the ImageViews. The background id decides
        // both the string stored on the activity and which icon id selectType highlights.
        switch (view.getId()) {
            case R.id.housingtype_house_background:
                activity.setHousingType("House");
                selectType(R.id.housingtype_house);
                break;
            case R.id.housingtype_apartment_background:
                activity.setHousingType("Apartment");
                selectType(R.id.housingtype_apartment);
                break;
        }
    }

    private void selectType(int id){
        // Both icons are reset to gray first so only one ends up highlighted. An id matching
        // neither case leaves both gray and skips the redraw.
        houseIcon.setColorFilter(grayFilter);
        apartmentIcon.setColorFilter(grayFilter);

        switch (id){
            case R.id.housingtype_house:
                houseIcon.setColorFilter(lighNavyFilter);
                redrawIcons();
                break;
            case R.id.housingtype_apartment:
                apartmentIcon.setColorFilter(lighNavyFilter);
                redrawIcons();
                break;
        }
    }

    private void redrawIcons(){
        imageHouse.setImageDrawable(houseIcon);
        imageApartment.setImageDrawable(apartmentIcon);
    }
}
