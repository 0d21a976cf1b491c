/*
 * Wizard page that offers four building types as icons and stores the chosen one in the
 * WizardActivity as one of the strings Standing, House, TwoFloorsHouse or Building. Tapping one of
 * four background views runs onClick, which sets the string and calls selectType. selectType tints
 * every icon gray, tints the chosen one with the selected color and reassigns the drawables
 * through redrawIcons. initFields runs from onCreateView, so drawables, filters and listeners
 * exist before the view is returned. It preselects a type from the EXTRA_PROBE_BUILDING_TYPE
 * intent extra, or Standing when that extra is absent.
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

import androidx.core.content.res.ResourcesCompat;

import com.selvelor.esoftlink.android.R;

public class BuildingTypeFragment extends WizardFragment implements View.OnClickListener {

    /**
     * Each icon drawable is kept so that its color filter can be changed and the drawable set back
     * on the matching ImageView.
     */
    private Drawable streetLevelIcon;
    private ImageView imageStreetlevel;
    private Drawable oneFloorIcon;
    private ImageView imageOnefloor;
    private Drawable twoIcon;
    private ImageView imageTwo;
    private Drawable twoOrMoreIcon;
    private ImageView imageTwoormore;

    /**
     * Selected and unselected colors, each wrapped once in a SRC_ATOP filter that paints the
     * icon's visible pixels in that color while keeping its transparency.
     */
    private int lighNavy;
    private PorterDuffColorFilter lighNavyFilter;
    private int gray;
    private PorterDuffColorFilter grayFilter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_installation_buildingtype, container, false);
        initFields(view);
        return view;
    }

    protected void initFields(View view) {
        imageStreetlevel = view.findViewById(R.id.buildingtype_streetlevel);
        imageOnefloor = view.findViewById(R.id.buildingtype_onefloor);
        imageTwo = view.findViewById(R.id.buildingtype_two);
        imageTwoormore = view.findViewById(R.id.buildingtype_twoormore);

        streetLevelIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_street_level, null);
        oneFloorIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_one_floor, null);
        twoIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_two, null);
        twoOrMoreIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_twoormore, null);

        Button nextPageButton = view.findViewById(R.id.buildingtype_button_next);

        lighNavy = ResourcesCompat.getColor(getResources(), R.color.icon_selected_survey, null);
        gray = ResourcesCompat.getColor(getResources(), R.color.icon_unselected_survey, null);

        lighNavyFilter = new PorterDuffColorFilter(lighNavy, PorterDuff.Mode.SRC_ATOP);
        grayFilter = new PorterDuffColorFilter(gray, PorterDuff.Mode.SRC_ATOP);

        ImageView backActionImageView = view.findViewById(R.id.back);
        backActionImageView.setOnClickListener(v -> getActivity().onBackPressed());

        configureNextAction(nextPageButton);

        // The four background views, not the icons, receive the clicks, and onClick switches on
        // their ids.
        view.findViewById(R.id.housingtype_buildingtype_background).setOnClickListener(this);
        view.findViewById(R.id.housingtype_buildingtype_background2).setOnClickListener(this);
        view.findViewById(R.id.housingtype_buildingtype_background3).setOnClickListener(this);
        view.findViewById(R.id.housingtype_buildingtype_background4).setOnClickListener(this);

        // With no extra, Standing is both stored and highlighted. With an extra, only the matching
        // icon is highlighted and setBuildingType is not called here.
        if (getActivity().getIntent().getStringExtra("EXTRA_PROBE_BUILDING_TYPE") == null) {
            ((WizardActivity)getActivity()).setBuildingType("Standing");
            selectType(R.id.buildingtype_streetlevel);
        } else {
            String type = ((WizardActivity)getActivity()).getIntent().getStringExtra("EXTRA_PROBE_BUILDING_TYPE");
            switch (type) {
                case "House":
                    selectType(R.id.buildingtype_onefloor);
                    break;
                case "TwoFloorsHouse":
                    selectType(R.id.buildingtype_two);
                    break;
                case "Building":
                    selectType(R.id.buildingtype_twoormore);
                    break;
                case "Standing":
                    selectType(R.id.buildingtype_streetlevel);
                    break;
                // An unrecognised value highlights nothing, so this page has not yet set a filter
                // on any icon.
                default:
                    break;
            }
        }
        // Puts the drawables on the ImageViews even when the switch above selected nothing.
        redrawIcons();
    }

    @Override
    public void onClick(View view) {
        WizardActivity activity = (WizardActivity) getActivity();
        switch (view.getId()) {
            // Each case pairs the stored string with its icon id. These strings match the ones
            // read back from the intent above, so changing one means changing both.
            case R.id.housingtype_buildingtype_background:
                activity.setBuildingType("Standing");
                selectType(R.id.buildingtype_streetlevel);
                break;
            case R.id.housingtype_buildingtype_background2:
                activity.setBuildingType("House");
                selectType(R.id.buildingtype_onefloor);
                break;
            case R.id.housingtype_buildingtype_background3:
                activity.setBuildingType("TwoFloorsHouse");
                selectType(R.id.buildingtype_two);
                break;
            case R.id.housingtype_buildingtype_background4:
                activity.setBuildingType("Building");
                selectType(R.id.buildingtype_twoormore);
                break;
        }
    }

    /**
     * Takes any of the four icon ids. Resetting all icons to gray first leaves at most one
     * highlighted, and an id outside the four leaves all of them gray.
     */
    private void selectType(int buildingtypeStreetlevel) {
        streetLevelIcon.setColorFilter(grayFilter);
        oneFloorIcon.setColorFilter(grayFilter);
        twoIcon.setColorFilter(grayFilter);
        twoOrMoreIcon.setColorFilter(grayFilter);

        switch (buildingtypeStreetlevel) {
            case R.id.buildingtype_twoormore:
                twoOrMoreIcon.setColorFilter(lighNavyFilter);
                break;
            case R.id.buildingtype_two:
                twoIcon.setColorFilter(lighNavyFilter);
                break;
            case R.id.buildingtype_onefloor:
                oneFloorIcon.setColorFilter(lighNavyFilter);
                break;
            case R.id.buildingtype_streetlevel:
                streetLevelIcon.setColorFilter(lighNavyFilter);
                break;
        }
        redrawIcons();
    }

    /**
     * Reassigning each drawable makes the ImageViews show the filters that were just set.
     */
    private void redrawIcons() {
        imageStreetlevel.setImageDrawable(streetLevelIcon);
        imageOnefloor.setImageDrawable(oneFloorIcon);
        imageTwo.setImageDrawable(twoIcon);
        imageTwoormore.setImageDrawable(twoOrMoreIcon);
    }

    @Override
    int getPositionProgressStep() {
        // Second position in the progress indicator, shown with the step2 bar.
        return 2;
    }

    @Override
    int getResourceProgressStep() {
        return R.drawable.progress_bar_2_step2;
    }
}
