/*
 * Shows a usage breakdown as a pie chart with a text panel that describes either the largest slice
 * or the selected slice. The view model is scoped to the host activity, built through
 * DecompositionViewModelFactory, observed with the view's lifecycle and refreshed on every resume.
 * Each delivered decomposition rebuilds PieData, feeds the pie, shows the largest slice by default
 * and sets the header controls from updatedByUser. It also opens a deferred period-validation
 * request and toggles the recalculation notice. Slice callbacks switch the text panel, and both
 * spinners switch the pie between prices and consumptions. Static helpers map a period type to a
 * label string or a color resource.
 */
package com.selvelor.esoftlink.android.view.decomposition;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.decomposition.UsageDecompositionPeriod;
import com.selvelor.esoftlink.android.data.decomposition.UsagesDecomposition;
import com.selvelor.esoftlink.android.harmony.util.DateUtils;
import com.selvelor.esoftlink.android.utils.ConversionUtils;
import com.selvelor.esoftlink.android.utils.FontUtils;
import com.selvelor.esoftlink.android.view.decomposition.utils.DecompositionViewModelFactory;
import com.selvelor.esoftlink.android.view.decomposition.widgets.DecompositionPieView;
import com.selvelor.esoftlink.android.view.decomposition.widgets.PieData;
import com.selvelor.esoftlink.android.view.decomposition.widgets.PieSlice;
import com.selvelor.esoftlink.android.view.home.HomeActivity;

import org.joda.time.DateTime;

public class DecompositionFragment extends Fragment implements DecompositionPieView.DecompositionPieViewListener {

    /**
     * Spinner positions; any other position leaves the pie's display mode unchanged.
     */
    private static final int POSITION_EUROS = 0;
    private static final int POSITION_CONSUMPTION = 1;

    /**
     * Replaced on every data load; onSliceUnSelected and showUnselectedStatus read the largest
     * slice and date from it, so they always show the latest load.
     */
    private PieData data = new PieData();

    private UsagesDecompositionViewModel usagesDecompositionViewModel;

    private Button verificationPeriod;
    private TextView descriptionDescriptionTv;
    private TextView descriptionTitleTv;
    private ImageView descriptionTitleIcon;
    private DecompositionPieView decompositionPieView;
    private Spinner spinnerFull;
    private Spinner spinnerSmall;
    private TextView descriptionRecalculationTv;

    /**
     * Set when the validator is requested before any data exists, and cleared after it is used
     * once in updateDecompositionWidget.
     */
    private boolean shouldShowValidationPopupOnDataLoaded = false;

    public DecompositionFragment() {
        // Required empty public constructor
    }

    public static DecompositionFragment newInstance() {
        return new DecompositionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_decomposition, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        spinnerFull = view.findViewById(R.id.decomposition_spinner_full);
        spinnerSmall = view.findViewById(R.id.decomposition_spinner_small);
        verificationPeriod = view.findViewById(R.id.decomposition_validator);

        // The same listener serves both spinners, so either spinner switches the pie between
        // prices and consumptions in the same way.
        AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                refreshDrawnData(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        spinnerFull.setOnItemSelectedListener(listener);
        spinnerSmall.setOnItemSelectedListener(listener);

        descriptionRecalculationTv = view.findViewById(R.id.decomposition_period_recalculation);
        descriptionTitleTv = view.findViewById(R.id.decomposition_title);
        descriptionTitleIcon = view.findViewById(R.id.decomposition_icon);
        descriptionDescriptionTv = view.findViewById(R.id.decomposition_description);
        // Lets a long description scroll inside its TextView.
        descriptionDescriptionTv.setMovementMethod(new ScrollingMovementMethod());

        decompositionPieView = view.findViewById(R.id.decomposition_pie);
        // Registers this fragment for slice selection and deselection callbacks from the pie.
        decompositionPieView.setPieSliceListener(this);

        verificationPeriod.setOnClickListener((v) -> showPeriodValidatorDialog());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Using requireActivity() as the owner means the fragment shares this view model with
        // anything else in the same activity that asks for it.
        usagesDecompositionViewModel = new ViewModelProvider(requireActivity(), DecompositionViewModelFactory.getFactory()).get(UsagesDecompositionViewModel.class);

        // Observing with the view lifecycle owner removes the observer when the fragment's view is
        // destroyed, so no update reaches views that no longer exist.
        usagesDecompositionViewModel.observeUsagesDecomposition().observe(getViewLifecycleOwner(), (usagesDecomposition) -> updateDecompositionWidget(usagesDecomposition));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requests fresh data on every resume; the observer redraws the widget when the data
        // arrives.
        usagesDecompositionViewModel.refreshUsagesDecomposition(getContext());
    }

    @Override
    public void onSliceSelected(PieSlice slice) {
        showSelectedStatus(slice);
    }

    @Override
    public void onSliceUnSelected(PieSlice slice) {
        // The deselected slice is ignored, and the panel goes back to the largest slice of the
        // current data. If that slice is null, showUnselectedStatus changes nothing.
        showUnselectedStatus(data.biggestConsumptionPieSlice);
    }

    public void showPeriodValidatorDialog() {
        // Before onActivityCreated the view model is null and the request is dropped.
        if (usagesDecompositionViewModel != null) {
            UsagesDecomposition usagesDecomposition = usagesDecompositionViewModel.observeUsagesDecomposition().getValue();

            // Without data the dialog is deferred to the next data load; once the user has
            // already updated the periods, there is nothing to validate.
            if (usagesDecomposition == null) {
                // The flag is read the next time updateDecompositionWidget receives non-empty
                // periods.
                shouldShowValidationPopupOnDataLoaded = true;
            } else if (!usagesDecomposition.updatedByUser) {
                PeriodValidatorDialogFragment.showPeriodValidatorDialog(getChildFragmentManager());
            }
        }
    }

    /**
     * true shows the validator button and the small spinner; false shows only the full spinner.
     * hideHeader runs first so that only the chosen controls stay visible. Before the views are
     * bound, nothing happens.
     */
    private void updateView(boolean isVisible){
        if(verificationPeriod!=null && spinnerFull!=null && spinnerSmall!=null) {
            hideHeader();
            if (isVisible) {
                verificationPeriod.setVisibility(View.VISIBLE);
                spinnerSmall.setVisibility(View.VISIBLE);
            } else {
                spinnerFull.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideHeader(){
        if(verificationPeriod!=null && spinnerFull!=null && spinnerSmall!=null) {
            verificationPeriod.setVisibility(View.GONE);
            spinnerFull.setVisibility(View.GONE);
            spinnerSmall.setVisibility(View.GONE);
        }
    }

    private void updateDecompositionWidget(UsagesDecomposition usagesDecomposition) {
        // If the decomposition is null or has no periods, only this reset happens; the pie, header
        // and notices are left as they are.
        data = new PieData();

        if (usagesDecomposition != null && usagesDecomposition.periods != null && !usagesDecomposition.periods.isEmpty()) {
            decompositionPieView.setVisibility(View.VISIBLE);

            for (UsageDecompositionPeriod item : usagesDecomposition.periods) {
                data.add(item);
            }

            // The pie receives the data only after every period has been added.
            decompositionPieView.setData(data);

            // Default value shown
            showUnselectedStatus(data.biggestConsumptionPieSlice);

            // Show the validator and small spinner until the periods were updated by the user
            updateView(!usagesDecomposition.updatedByUser);

            // The deferred request goes through HomeActivity rather than opening the dialog here,
            // and the flag is cleared even when the host is another activity.
            if (shouldShowValidationPopupOnDataLoaded) {
                shouldShowValidationPopupOnDataLoaded = false;
                FragmentActivity activity = getActivity();
                if (activity instanceof HomeActivity) {
                    ((HomeActivity) activity).displayUsagesDecompositionPeriodValidator(true);
                }
            }

            // Set again on every load, so the notice follows the latest decomposition.
            if (usagesDecomposition.needToBeRecalculate) {
                descriptionRecalculationTv.setVisibility(View.VISIBLE);
            } else {
                descriptionRecalculationTv.setVisibility(View.GONE);
            }
        }
    }

    private void showUnselectedStatus(PieSlice slice) {
        Context context = getContext();
        if (slice != null && context != null) {
            descriptionTitleIcon.setVisibility(View.GONE);
            // Uses the date that PieData holds for the current load.
            descriptionTitleTv.setText(getString(R.string.decomposition_period_biggest_consumption_title, data.date));
            descriptionTitleTv.setTextColor(getResources().getColor(R.color.brownish_grey));

            SpannableString firstPart = new SpannableString(getString(R.string.decomposition_period_biggest_consumption_message));
            // The "x" at index 1 is replaced by the icon through the ImageSpan over [1, 2). For
            // example, a morning slice gives " x " followed by the morning label, and it is shown
            // as a space, the icon, a space and the label.
            SpannableString secondPartType = new SpannableString(" x " + DecompositionFragment.getDisplayableType(context, slice.type));

            Drawable iconDrawable = loadSliceDrawable(slice);
            // ImageSpan draws the drawable inside its bounds, so without setBounds the icon would
            // have zero size.
            iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());
            ImageSpan imageSpan = new ImageSpan(iconDrawable, ImageSpan.ALIGN_BOTTOM);
            secondPartType.setSpan(imageSpan, 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The color and bold spans cover the whole part, including the icon position.
            secondPartType.setSpan(new ForegroundColorSpan(slice.color), 0, secondPartType.length(), 0);
            secondPartType.setSpan(new StyleSpan(Typeface.BOLD), 0, secondPartType.length(), 0);
            SpannableString secondPart = new SpannableString(" " + getString(R.string.decomposition_period_consumption_detail) + " ");
            SpannableString thirdPart = buildSliceValueSpannable(ConversionUtils.formatPriceToString(getContext(), (float) slice.price), slice.color);

            // Removes any transformation method set on the view so the spanned text is shown
            // exactly as built.
            descriptionDescriptionTv.setTransformationMethod(null);
            descriptionDescriptionTv.setText(TextUtils.concat(firstPart, secondPartType, secondPart, thirdPart));
        }
    }

    private void showSelectedStatus(PieSlice slice) {
        Context context = getContext();

        if (slice != null && context != null) {
            descriptionTitleIcon.setVisibility(View.VISIBLE);
            descriptionTitleIcon.setImageDrawable(loadSliceDrawable(slice));
            descriptionTitleTv.setText(getDisplayableType(context, slice.type));
            descriptionTitleTv.setTextColor(slice.color);

            // Start date plus start and end times, in 24-hour format, fill the placeholders of
            // decomposition_period_message.
            String startDateString = DateUtils.formatDateToString(slice.startTime);
            String startTimeString = DateUtils.formatTimeToString(new DateTime(slice.startTime), DateUtils.TimeFormatType.H24);
            String endTimeString = DateUtils.formatTimeToString(new DateTime(slice.endTime), DateUtils.TimeFormatType.H24);

            SpannableString firstPart = new SpannableString(getString(R.string.decomposition_period_message, startDateString, startTimeString, endTimeString));
            SpannableString secondPart = buildSliceValueSpannable(ConversionUtils.formatPriceToString(getContext(), (float) slice.price), slice.color);
            SpannableString thirdPart = new SpannableString(" " + getString(R.string.decomposition_period_consumption_detail) + " ");
            SpannableString fourthPart = buildSliceValueSpannable(ConversionUtils.formatConsumptionToString(context, (float) slice.consumption), slice.color);

            descriptionDescriptionTv.setTransformationMethod(null);
            descriptionDescriptionTv.setText(TextUtils.concat(firstPart, secondPart, thirdPart, fourthPart));
        }
    }

    private Drawable loadSliceDrawable(PieSlice slice) {
        // Wraps the icon so DrawableCompat tinting works across API levels, then tints it with the
        // slice color. Both the title icon and the inline ImageSpan use this.
        Drawable drawable = DrawableCompat.wrap(AppCompatResources.getDrawable(getContext(), slice.drawableId));
        DrawableCompat.setTint(drawable, slice.color);
        return drawable;
    }

    private void refreshDrawnData(int position) {
        // Position 0 shows prices and position 1 shows consumptions.
        if (position == POSITION_EUROS) {
            decompositionPieView.showPrices();
        } else if (position == POSITION_CONSUMPTION) {
            decompositionPieView.showConsumptions();
        }
    }

    /**
     * Colors the whole string. On API 28 and later it also applies the custom font, because the
     * TypefaceSpan constructor that takes a Typeface only exists from that level; older versions
     * fall back to bold.
     */
    public static SpannableString buildSliceValueSpannable(String string, final int color) {
        SpannableString spannableString = new SpannableString(string);

        spannableString.setSpan(new ForegroundColorSpan(color), 0, spannableString.length(), 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            spannableString.setSpan(
                    new TypefaceSpan(FontUtils.getInstance().getMuseoSansRoundedNineHundred()),
                    0,
                    spannableString.length(),
                    0
            );
        } else {
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableString.length(), 0);
        }

        return spannableString;
    }

    /**
     * A null type or any type not listed gives the night label.
     */
    public static String getDisplayableType(Context context, UsageDecompositionPeriod.PeriodType type) {
        int resourceId = R.string.decomposition_period_night;
        if (type != null) {
            switch (type) {
                case breakfast:
                    resourceId = R.string.decomposition_period_breakfast;
                    break;
                case diner:
                    resourceId = R.string.decomposition_period_serving_dome;
                    break;
                case lunch:
                    resourceId = R.string.decomposition_period_fork_knife;
                    break;
                case evening:
                    resourceId = R.string.decomposition_period_tv_wireless;
                    break;
                case morning:
                    resourceId = R.string.decomposition_period_morning;
                    break;
                case afternoon:
                    resourceId = R.string.decomposition_period_sun;
                    break;
                default:
                    resourceId = R.string.decomposition_period_night;
            }
        }

        return context.getString(resourceId);
    }

    /**
     * Returns the color resource ID itself, without resolving it through the context. A null type
     * or any type not listed gives the night color.
     */
    public static int getColorForType(Context context, UsageDecompositionPeriod.PeriodType type) {
        int resourceId = R.color.decomposition_night;
        if (type != null) {
            switch (type) {
                case breakfast:
                    resourceId = R.color.decomposition_breakfast;
                    break;
                case diner:
                    resourceId = R.color.decomposition_diner;
                    break;
                case lunch:
                    resourceId = R.color.decomposition_lunch;
                    break;
                case evening:
                    resourceId = R.color.decomposition_evening;
                    break;
                case morning:
                    resourceId = R.color.decomposition_morning;
                    break;
                case afternoon:
                    resourceId = R.color.decomposition_afternoon;
                    break;
                default:
                    resourceId = R.color.decomposition_night;
            }
        }

        return resourceId;
    }

}
