/*
 * Shows the floor-level step of the installation wizard with three icons (ground, last and other).
 * It records the choice on WizardActivity as a level string: "0" for ground, "999" for the last
 * icon and "998" for the other icon. Unlike HousingTypeFragment, setup runs inside onCreateView,
 * so the fields are ready before the view is returned. initFields loads the three drawables and
 * the selected and unselected SRC_ATOP filters, tints from the EXTRA_PROBE_LEVEL intent extra
 * (ground when absent) and redraws. Later clicks on the three background views reach onClick,
 * which calls selectType to re-tint and then stores the level.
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

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.selvelor.esoftlink.android.R;

public class LevelFloorFragment extends WizardFragment implements View.OnClickListener
{
    private ImageView imageGround;
    private ImageView imageLast;
    private ImageView imageOther;

    private PorterDuffColorFilter lighNavyFilter;
    private PorterDuffColorFilter grayFilter;

    /**
     * The drawables are kept so their filters last between clicks. redrawIcons assigns them to the
     * ImageViews again after each change.
     */
    private Drawable groundIcon, lastIcon, otherIcon;
    private int lighNavy, gray;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_installation_levelfloor, container, false);
        initFields(view);
        return view;
    }

    protected void initFields(final View view)
    {
         imageGround = view.findViewById(R.id.levelfloor_ground);
         imageLast = view.findViewById(R.id.levelfloor_last);
         imageOther = view.findViewById(R.id.levelfloor_other);

        groundIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_ground, null);
        lastIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_last, null);
        otherIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_other_level, null);

        Button btnNext = view.findViewById(R.id.levelfloor_button_next);
        configureNextAction(btnNext);

        lighNavy = ResourcesCompat.getColor(getResources(), R.color.icon_selected_survey, null);
        gray = ResourcesCompat.getColor(getResources(), R.color.icon_unselected_survey, null);

        lighNavyFilter = new PorterDuffColorFilter(lighNavy, PorterDuff.Mode.SRC_ATOP);
        grayFilter = new PorterDuffColorFilter(gray, PorterDuff.Mode.SRC_ATOP);

        // This resource is replaced by groundIcon when redrawIcons runs at the end of initFields.
        imageGround.setImageResource(R.drawable.empty_selected);

        ((ImageView) view.findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        // The top background is paired in onClick with the last icon and the level "999".
        view.findViewById(R.id.levelfloor_ground_background).setOnClickListener(this);
        view.findViewById(R.id.levelfloor_other_background).setOnClickListener(this);
        view.findViewById(R.id.levelfloor_top_background).setOnClickListener(this);

        String levelFloor = getActivity().getIntent().getStringExtra("EXTRA_PROBE_LEVEL");

        // With no extra, "0" is written to the activity and ground is highlighted, so a level
        // exists even without a tap.
        if(levelFloor == null){
            ((WizardActivity) getActivity()).setLevel("0");
            groundIcon.setColorFilter(lighNavyFilter);
            lastIcon.setColorFilter(grayFilter);
            otherIcon.setColorFilter(grayFilter);
        }
        else{
            String level = ((WizardActivity) getActivity()).getIntent().getStringExtra("EXTRA_PROBE_LEVEL");
            // Only "0", "999" and "998" are matched. Any other value sets no filter here and
            // writes nothing to the activity, so the redraw below shows the icons with whatever
            // filter the drawables already carry.
            switch (level) {
                case "0" :
                    groundIcon.setColorFilter(lighNavyFilter);
                    lastIcon.setColorFilter(grayFilter);
                    otherIcon.setColorFilter(grayFilter);
                    break;
                case "999" :
                    groundIcon.setColorFilter(grayFilter);
                    lastIcon.setColorFilter(lighNavyFilter);
                    otherIcon.setColorFilter(grayFilter);
                    break;
                case "998":
                    groundIcon.setColorFilter(grayFilter);
                    lastIcon.setColorFilter(grayFilter);
                    otherIcon.setColorFilter(lighNavyFilter);
                    break;
            }
        }
        // The redraw makes the ImageViews show the tinted drawables instead of the placeholder set
        // above.
        redrawIcons();
    }


    @Override
    int getPositionProgressStep()
    {
        return 2;
    }

    @Override
    int getResourceProgressStep()
    {
        return R.drawable.progress_bar_2_step2;
    }

    @Override
    public void onClick(View view) {
        WizardActivity activity = (WizardActivity) getActivity();
        // Each background id picks both the icon to highlight and the level string. For example, a
        // tap on levelfloor_top_background highlights lastIcon and stores "999".
        switch (view.getId()) {
            case R.id.levelfloor_ground_background:
                selectType(R.id.levelfloor_ground);
                activity.setLevel("0");
                break;
            case R.id.levelfloor_other_background:
                selectType(R.id.levelfloor_other);
                activity.setLevel("998");
                break;
            case R.id.levelfloor_top_background:
                selectType(R.id.levelfloor_last);
                activity.setLevel("999");
                break;
        }
    }

    private void selectType(int id){
        // All three icons are reset to gray first so only the matched icon ends up highlighted. An
        // unmatched id leaves all three gray without a redraw.
        groundIcon.setColorFilter(grayFilter);
        lastIcon.setColorFilter(grayFilter);
        otherIcon.setColorFilter(grayFilter);

        switch (id){
            case R.id.levelfloor_ground:
                groundIcon.setColorFilter(lighNavyFilter);
                redrawIcons();
                break;
            case R.id.levelfloor_last:
                lastIcon.setColorFilter(lighNavyFilter);
                redrawIcons();
                break;
            case R.id.levelfloor_other:
                otherIcon.setColorFilter(lighNavyFilter);
                redrawIcons();
                break;
        }


    }

    /**
     * Handing the drawables to the ImageViews again makes them show the filters just set on them.
     */
    private void redrawIcons(){
        imageGround.setImageDrawable(groundIcon);
        imageLast.setImageDrawable(lastIcon);
        imageOther.setImageDrawable(otherIcon);
    }
}
