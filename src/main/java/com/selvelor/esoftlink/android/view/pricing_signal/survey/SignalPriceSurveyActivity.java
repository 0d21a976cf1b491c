package com.selvelor.esoftlink.android.view.pricing_signal.survey;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.lifecycle.MutableLiveData;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.SubscriptionWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.utils.EslWebServiceTask;
import com.selvelor.esoftlink.android.entity.PricePeriod;
import com.selvelor.esoftlink.android.entity.SignalPrice;
import com.selvelor.esoftlink.android.entity.base.Code;
import com.selvelor.esoftlink.android.harmony.util.DateUtils;
import com.selvelor.esoftlink.android.utils.PercentUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.PriceUtils;
import com.selvelor.esoftlink.android.view.common.ESoftLinkActivity;
import com.selvelor.esoftlink.android.view.common.ESoftLinkToolbar;
import com.selvelor.esoftlink.android.view.pricing_signal.SignalPriceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for user answer on pricing signal survey
 */
public class SignalPriceSurveyActivity extends ESoftLinkActivity implements SurveyItemView.SurveyItemSelectedListener {

    /**
     * Extra key that is used by client activities to set signal price id linked to this survey
     */
    public final static String EXTRA_KEY_SIGNAL_PRICE_ID = "EXTRA_KEY_SIGNAL_PRICE_ID";

    /**
     * Stays -1 when the intent carries no id; onCreate treats -1 as "not found" and shows a dialog
     * that closes the activity on OK.
     */
    private int signalPriceId = -1;

    private Button sendButton;
    private SwitchCompat surveySwitch;
    private LinearLayout listItemContainer;
    private List<SurveyItemView> surveyItemViewList;

    private ProgressDialog progressDialog;
    private Dialog informationDialog;
    private MutableLiveData<Integer> surveySendResultStatusCodeLiveData = new MutableLiveData<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signal_price_survey);

        configureToolbar((ESoftLinkToolbar) findViewById(R.id.topbar));

        //Reset already answered survey id
        PreferencesUtils.getInstance().setSignalPriceSurveyId(this, null);
        sendButton = findViewById(R.id.sp_survey_send);
        surveySwitch = findViewById(R.id.sp_survey_switch);
        listItemContainer = findViewById(R.id.sp_survey_list_container);

        //Retrieve signal price id from extras and check if data is not null
        signalPriceId = getIntent().getIntExtra(EXTRA_KEY_SIGNAL_PRICE_ID, -1);
        // Execution continues after this dialog, so the lookup below still runs with -1;
        // informationDialog being non-null stops the second dialog from stacking on top.
        if (signalPriceId == -1) {
            String emptyPriceIdErrorMessage = getString(R.string.signal_price_survey_message_not_found_error);
            showInformationDialog(emptyPriceIdErrorMessage, true);
        }

        //Build main view
        SignalPrice signalPrice = SignalPriceManager.getSignalPrice(this, signalPriceId);
        // Kept outside the signalPrice check so that a missing signal price and a missing normal
        // price period both reach the same not-found dialog below.
        PricePeriod pricePeriod = null;
        if (signalPrice != null) {
            pricePeriod = PriceUtils.getNormalPriceForDateAndTime(this, signalPrice.startDate);
            if (pricePeriod != null) {
                configureView(pricePeriod, signalPrice);
            }
        }

        //Check if data is not null
        if (pricePeriod == null) {
            String emptyErrorMessage = getString(R.string.signal_price_survey_message_not_found_error);
            showInformationDialog(emptyErrorMessage, true);
        }
    }

    @Override
    protected void onPause() {
        // A ProgressDialog still showing when the window goes away would leak, so it is dropped
        // here. A send result arriving later still finishes or shows its dialog, because
        // hideDialog accepts null.
        hideDialog(progressDialog);
        progressDialog = null;

        super.onPause();
    }

    /**
     * Configure view parts
     *
     * @param pricePeriod The normal price period
     * @param signalPrice The signal price
     */
    private void configureView(PricePeriod pricePeriod, SignalPrice signalPrice) {
        TextView introTitleTextView = findViewById(R.id.sp_survey_title);
        buildTitleIntroView(introTitleTextView, pricePeriod, signalPrice);

        // Must be assigned before the switch listener and updateSendButtonState run, since both
        // read the list; while it is null, the send button stays disabled with the switch on.
        surveyItemViewList = initSurveyList();

        if (surveySwitch != null) {
            surveySwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                if (listItemContainer != null) {
                    // INVISIBLE rather than GONE keeps the list's space in the layout. Selections
                    // are kept and ignored at send time while the switch is off.
                    listItemContainer.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
                }
                updateSendButtonState();
            });
        }

        updateSendButtonState();

        sendButton.setOnClickListener(view -> {
            onSendButtonClicked(surveyItemViewList);
        });

        // Observed with this activity as lifecycle owner, so a result posted while stopped is
        // delivered on the next start. Null is skipped because LiveData can hold null.
        surveySendResultStatusCodeLiveData.observe(this, (statusCode) -> {
            if (statusCode != null) {
                onSurveySentResultReceived(statusCode);
            }
        });
    }

    /**
     * Build title intro view
     *
     * @param titleView   The view
     * @param pricePeriod The normal price period
     * @param signalPrice The signal price
     */
    private void buildTitleIntroView(TextView titleView, PricePeriod pricePeriod, SignalPrice signalPrice) {
        // Get percentage difference between normal price cost and signal price
        float signalPriceValue = signalPrice.price;
        // With no pricing or cost the percentage shows as 0. Otherwise the sign is dropped, and
        // the low or high wording gives the direction.
        float percentageValue = (pricePeriod.getPricing() != null && pricePeriod.getPricing().getCost() != null)
                ? PercentUtils.getComparisonPercentage(signalPriceValue, pricePeriod.getPricing().getCost().floatValue())
                : 0.0F;
        String percentageString = String.valueOf(Math.abs(percentageValue));

        // Get low / high resource id
        int lowHighStringResId = (signalPrice.type == 0) ? R.string.signal_price_survey_intro_low : R.string.signal_price_survey_intro_high;

        String startHourString = DateUtils.formatTimeToString(signalPrice.startDate, DateUtils.TimeFormatType.DAY);
        String startTimeString = DateUtils.formatTimeToString(signalPrice.startDate, DateUtils.TimeFormatType.H24);
        String endTimeString = DateUtils.formatTimeToString(signalPrice.endDate, DateUtils.TimeFormatType.H24);
        String endHourString = DateUtils.formatTimeToString(signalPrice.endDate, DateUtils.TimeFormatType.DAY);
        // Compares day of year only, so the same day of year in different years counts as the same
        // day. When the days match, the end day name is repeated in the text.
        String toText = (signalPrice.startDate.getDayOfYear() == signalPrice.endDate.getDayOfYear())
                ? getResources().getString(R.string.signal_price_survey_intro_to_day, endHourString, endTimeString)
                : getResources().getString(R.string.signal_price_survey_intro_to, endTimeString);

        // Argument order must match the placeholders in both the low and high format strings:
        // percentage, price, start day, start time, end text.
        String finalText = getResources().getString(lowHighStringResId,
                percentageString,
                String.valueOf(signalPrice.price),
                startHourString,
                startTimeString, toText);

        titleView.setText(finalText);
    }

    /**
     * Init survey item list
     *
     * @return The survey item view list
     */
    private List<SurveyItemView> initSurveyList() {
        List<SurveyItemView> surveyItemViewList = new ArrayList<>();
        LinearLayout scrollViewContainer = findViewById(R.id.sp_survey_scroll_view_container);

        // One LABEL row for each entry in the string array, followed by exactly one FORM row whose
        // typed text becomes its label.
        String[] itemLabelArrayList = getResources().getStringArray(R.array.signal_price_survey_item);
        for (String itemLabel : itemLabelArrayList) {
            SurveyItemView surveyItemView = new SurveyItemView(this);
            surveyItemView.configure(itemLabel, SurveyItemView.SurveyType.LABEL, this);

            surveyItemViewList.add(surveyItemView);
            scrollViewContainer.addView(surveyItemView);
        }

        // Add last item device other
        SurveyItemView surveyItemView = new SurveyItemView(this);
        surveyItemView.configure(getString(R.string.signal_price_survey_device_other), SurveyItemView.SurveyType.FORM, this);

        surveyItemViewList.add(surveyItemView);
        scrollViewContainer.addView(surveyItemView);

        return surveyItemViewList;
    }

    /**
     * Handle action on send button
     *
     * @param surveyItemViewList The survey item view list
     */
    private void onSendButtonClicked(List<SurveyItemView> surveyItemViewList) {
        List<String> deviceItemList = new ArrayList<>();
        // With the switch off, the device list is sent empty even if rows are selected.
        if (surveySwitch.isChecked()) {
            for (SurveyItemView surveyItemView : surveyItemViewList) {
                if (surveyItemView.isSurveyItemSelected()) {
                    deviceItemList.add(surveyItemView.getLabel());
                }
            }
        }

        // Only one progress dialog at a time. Repeated taps before a result still start a new
        // request on each tap.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(SignalPriceSurveyActivity.this, getString(R.string.webservice_send_progress_message), getString(R.string.signal_price_survey_send_wait_message));
        }

        // The switch state is read again when the task runs, not when the list was built; the
        // device labels are sent as one comma-joined string. Example: "Oven,Heater".
        EslWebServiceTask.executeTask(surveySendResultStatusCodeLiveData, () -> new SubscriptionWebServiceClientAdapter(getApplicationContext()).sendSignalPriceSurvey(signalPriceId, surveySwitch.isChecked(), TextUtils.join(",", deviceItemList)));
    }

    /**
     * Update send button according to switch button, and selected item list status
     */
    private void updateSendButtonState() {
        // Also called from row callbacks that can fire before these views are bound.
        if (surveySwitch == null || sendButton == null) {
            return;
        }

        if (surveySwitch.isChecked()) {
            boolean atLeastOneSelectedItem = false;
            if (surveyItemViewList != null) {
                atLeastOneSelectedItem = isAtLeastOneSurveyItemSelected(surveyItemViewList);
            }
            sendButton.setEnabled(atLeastOneSelectedItem);
        } else {
            //If survey switch is off, user can submit survey
            sendButton.setEnabled(true);
        }
    }

    /**
     * Check if there is at least one item list selected
     *
     * @param surveyItemViewList The list to check
     * @return true if at least one item is selected
     */
    private boolean isAtLeastOneSurveyItemSelected(List<SurveyItemView> surveyItemViewList) {
        boolean atLeastOneSelectedItem = false;
        for (SurveyItemView surveyItemView : surveyItemViewList) {
            if (surveyItemView.isSurveyItemSelected()) {
                atLeastOneSelectedItem = true;
                break;
            }
        }

        return atLeastOneSelectedItem;
    }

    @Override
    public void onSelectedStateChange(boolean isSelected) {
        updateSendButtonState();
    }

    /**
     * Method called when backend return result from survey creation
     *
     * @param statusCode The http status code
     */
    private void onSurveySentResultReceived(int statusCode) {
        String errorMessage;

        hideDialog(progressDialog);
        progressDialog = null;

        boolean isSurveyAlreadyAnswered = false;
        // Both 201 and 200 count as success. Every other code, including a conflict, shows the
        // "already answered" text, but only a conflict closes the activity on OK.
        if (statusCode == Code.CREATED.statusCode || statusCode == Code.SUCCESS.statusCode) {
            // Close activity on success
            finish();
        } else {
            if (statusCode == Code.CONFLICT.statusCode) {
                isSurveyAlreadyAnswered = true;
            }

            errorMessage = getString(R.string.signal_price_survey_message_already_answer_error);
            showInformationDialog(errorMessage, isSurveyAlreadyAnswered);
        }
    }

    /**
     * Show information dialog with given error message, and a finish on ok button
     *
     * @param errorMessage The error message
     * @param finishOnOk   If activity need to finished on dialog ok button clicked event
     */
    private void showInformationDialog(String errorMessage, boolean finishOnOk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so OK is the only way out. It clears informationDialog so that a later
        // call can show a new dialog.
        builder.setMessage(errorMessage).setTitle(R.string.alert_information_title).setCancelable(false).setPositiveButton(R.string.button_ok, (dialog, id) -> {
            informationDialog = null;
            if (finishOnOk) {
                finish();
            }
        });

        // While a dialog is up, further calls are ignored, including their message and finish
        // flag.
        if (informationDialog == null) {
            informationDialog = builder.create();
            informationDialog.show();
        }
    }

    /**
     * Hide dialog if not null and activity is not finishing or destroyed
     *
     * @param dialog The dialog to hide
     */
    private void hideDialog(Dialog dialog) {
        // Dismissing once the activity is finishing or destroyed can throw because the window is
        // gone, so that case is skipped.
        if (dialog != null && !isFinishing() && !isDestroyed()) {
            dialog.dismiss();
        }
    }
}
