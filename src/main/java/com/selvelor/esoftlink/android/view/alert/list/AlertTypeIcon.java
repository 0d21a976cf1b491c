/*
 * Image view that draws one of several alert icons, each in a read and an unread variant. The type
 * is held in six boolean flags: each public type setter sets its own flag and clears the other
 * five, and setReadAlert stores the read state. Neither kind of call changes the image;
 * refreshView maps the flags to a drawable and must be called afterwards.
 */
package com.selvelor.esoftlink.android.view.alert.list;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.selvelor.esoftlink.android.R;

/**
 * This class is used to display the right icon for alert list items that reflect an information
 * about functionality for the app.
 */

public class AlertTypeIcon extends AppCompatImageView {

    /**
     * After any type setter exactly one of the six type flags is true; after construction at most
     * one is.
     */
    private boolean mIsConsumptionPeakAlert;
    private boolean mIsConsumptionTrackingAlert;

    private boolean mIsWarningCutoffAlert;
    private boolean mIsConnectionLossAlert;
    private boolean mIsInformationAlert;
    private boolean mIsNewFunctionalityAlert;

    /**
     * Chooses between the read and not-read variant of the drawable in refreshView.
     */
    private boolean mIsRead;

    /**
     * Leaves every type flag false, so refreshView sets no image until a type setter has been
     * called.
     */
    public AlertTypeIcon(Context context) {
        super(context, null);

        mIsConsumptionPeakAlert = false;
        mIsConsumptionTrackingAlert = false;
        mIsWarningCutoffAlert = false;
        mIsConnectionLossAlert = false;

        mIsRead = false;
    }

    /**
     * The constructor used when the view is inflated from XML; it starts as a consumption-tracking
     * icon, so refreshView without a setter shows the tracking drawable.
     */
    public AlertTypeIcon(Context context, AttributeSet attrs) {
        super(context, attrs);

        mIsConsumptionPeakAlert = false;
        mIsConsumptionTrackingAlert = true;

        mIsRead = false;
    }

    /**
     * Starts with no type flag true, as the single-argument constructor does.
     */
    public AlertTypeIcon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mIsConsumptionPeakAlert = false;
        mIsConsumptionTrackingAlert = false;

        mIsRead = false;
    }

    /**
     * Sets the alert type to "simple information"
     */
    public void setInformationAlertType() {
        mIsConsumptionPeakAlert = false;
        mIsConsumptionTrackingAlert = false;

        mIsWarningCutoffAlert = false;
        mIsConnectionLossAlert = false;

        mIsNewFunctionalityAlert = false;

        // Information alerts reuse the consumption-tracking drawables in refreshView.
        mIsInformationAlert = true;
    }

    /**
     * Sets the alert type to "consumption peak"
     */
    public void setConsumptionPeakAlertType() {
        mIsConsumptionPeakAlert = true;
        mIsConsumptionTrackingAlert = false;
        mIsWarningCutoffAlert = false;
        mIsConnectionLossAlert = false;

        mIsInformationAlert = false;
        mIsNewFunctionalityAlert = false;
    }

    /**
     * Sets the alert type to "consumption tracking"
     */
    public void setConsumptionTrackingAlertType() {
        mIsConsumptionPeakAlert = false;
        mIsConsumptionTrackingAlert = true;
        mIsWarningCutoffAlert = false;
        mIsConnectionLossAlert = false;

        mIsInformationAlert = false;
        mIsNewFunctionalityAlert = false;
    }

    /**
     * Sets the alert type to "Warning cutoff"
     */
    public void setWarningCutoffAlert() {
        mIsConsumptionPeakAlert = false;
        mIsConsumptionTrackingAlert = false;
        mIsWarningCutoffAlert = true;
        mIsConnectionLossAlert = false;

        mIsInformationAlert = false;
        mIsNewFunctionalityAlert = false;
    }

    /**
     * Sets the alert type to "Connection loss"
     */
    public void setConnectionLossAlertType() {
        mIsConsumptionPeakAlert = false;
        mIsConsumptionTrackingAlert = false;
        mIsWarningCutoffAlert = false;
        mIsConnectionLossAlert = true;

        mIsInformationAlert = false;
        mIsNewFunctionalityAlert = false;
    }

    /**
     * Sets the alert type to "New functionality"
     */
    public void setNewFunctionalityAlertType() {
        mIsConsumptionPeakAlert = false;
        mIsConsumptionTrackingAlert = false;
        mIsWarningCutoffAlert = false;
        mIsConnectionLossAlert = false;

        mIsInformationAlert = false;
        mIsNewFunctionalityAlert = true;
    }

    /**
     * Sets the read status of the current alert.
     *
     * @param isRead
     *       True if the alert has been read, or False otherwise.
     */
    public void setReadAlert(boolean isRead) {
        // Only stored; the drawable changes on the next refreshView.
        mIsRead = isRead;
    }

    /**
     * Refresh the view if needed
     */
    public void refreshView() {
        // The first true flag in this order picks the drawable; when none is true the current
        // image is kept.
        if (mIsConnectionLossAlert) {
            setImageResource(mIsRead ? R.drawable.ic_alert_connection_loss_read
                    : R.drawable.ic_alert_connection_loss_notread);
        } else if (mIsConsumptionPeakAlert) {
            setImageResource(mIsRead ? R.drawable.ic_alert_consumption_peak_read
                    : R.drawable.ic_alert_consumption_peak_notread);
        } else if (mIsConsumptionTrackingAlert) {
            setImageResource(mIsRead ? R.drawable.ic_alert_consumption_tracking_read
                    : R.drawable.ic_alert_consumption_tracking_notread);
        } else if (mIsWarningCutoffAlert) {
            setImageResource(mIsRead ? R.drawable.ic_alert_power_failure_read
                    : R.drawable.ic_alert_power_failure_notread);
        } else if (mIsInformationAlert) {
            // Same drawables as consumption tracking, so both types look alike in the list.
            setImageResource(mIsRead ? R.drawable.ic_alert_consumption_tracking_read
                    : R.drawable.ic_alert_consumption_tracking_notread);
        } else if (mIsNewFunctionalityAlert) {
            setImageResource(mIsRead ? R.drawable.ic_alert_new_functionality
                    : R.drawable.ic_alert_new_functionality_not_read);
        }
    }
}
