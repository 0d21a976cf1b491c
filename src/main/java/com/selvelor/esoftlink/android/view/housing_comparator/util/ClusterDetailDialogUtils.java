/*
 * Builds and fills the two popups of the housing comparator. configureClusterDetailDialog creates
 * the cluster popup, wires its close and update-information buttons, and fills it through
 * updateDialogContent, which callers run again when the detail or an error arrives. That content
 * has three states: error, loading, or the detail lines. configureClimaticAreaMapDialog builds a
 * second popup that shows the cluster popup again when it is dismissed, so callers hide the
 * cluster popup before opening the map.
 */
package com.selvelor.esoftlink.android.view.housing_comparator.util;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.housing_comparator.ClusterDetail;
import com.selvelor.esoftlink.android.view.installation.wizard.WizardActivity;

/**
 * Popups of the housing comparator: the detail of the cluster the user is compared with, and the
 * map of the climatic areas opened from it.
 */
public final class ClusterDetailDialogUtils {

    /**
     * The housing questionnaire opened from the cluster popup returns under this request code;
     * HousingComparatorActivity reloads the comparison when it ends with RESULT_OK.
     */
    private static final int REQUEST_CODE_UPDATE_HOUSING_INFORMATION = 468;

    /**
     * Holds static helpers only; the private constructor prevents instances.
     */
    private ClusterDetailDialogUtils() {
    }

    /**
     * Builds the cluster popup without showing it. A null detail shows the loading state until
     * updateDialogContent gives the detail or the error.
     *
     * @param onClimaticAreaClicked called by the climatic area line
     */
    public static Dialog configureClusterDetailDialog(Activity activity, boolean isErrorDetected, ClusterDetail clusterDetail,
                                                      View.OnClickListener onClimaticAreaClicked) {
        final Dialog dialog = new Dialog(activity);
        // The title feature must be requested before setContentView, or the dialog rejects the
        // request.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_hc_cluster_detail);

        dialog.findViewById(R.id.close_img).setOnClickListener(v -> dialog.dismiss());
        // The popup is closed before the questionnaire opens, and the result goes to the activity
        // passed in, not to the dialog.
        dialog.findViewById(R.id.hc_cluster_update_information).setOnClickListener(v -> {
            dialog.dismiss();
            activity.startActivityForResult(
                    WizardActivity.newIntent(activity, WizardActivity.WizardOrigin.HOUSING_COMPARATOR),
                    REQUEST_CODE_UPDATE_HOUSING_INFORMATION);
        });

        // Fills the new dialog with the same logic used for later updates, so the first display
        // and each refresh show the same states.
        updateDialogContent(dialog, activity, isErrorDetected, clusterDetail, onClimaticAreaClicked);
        return dialog;
    }

    /**
     * Shows the error, the loading state (no detail yet) or the detail of the cluster.
     */
    public static void updateDialogContent(Dialog dialog, Activity activity, boolean isErrorDetected, ClusterDetail clusterDetail,
                                           View.OnClickListener onClimaticAreaClicked) {
        // A missing dialog or activity makes the update a no-op, such as for a late response after
        // the popup was never built.
        if (dialog == null || activity == null) {
            return;
        }
        // Error wins over everything: an error with a detail shows only the error, no error and a
        // null detail shows loading, and no error with a detail shows the lines.
        boolean showDetail = !isErrorDetected && clusterDetail != null;
        dialog.findViewById(R.id.hc_cluster_error).setVisibility(isErrorDetected ? View.VISIBLE : View.GONE);
        dialog.findViewById(R.id.hc_cluster_loading).setVisibility(!isErrorDetected && clusterDetail == null ? View.VISIBLE : View.GONE);
        dialog.findViewById(R.id.hc_cluster_detail_layout).setVisibility(showDetail ? View.VISIBLE : View.GONE);

        // Without a detail, the lines keep whatever text they had and are only hidden.
        if (!showDetail) {
            return;
        }

        setLine(dialog, R.id.hc_cluster_size, activity.getString(R.string.hc_cluster_size, clusterDetail.clusterSize));
        setLine(dialog, R.id.hc_cluster_house_type, activity.getString(R.string.hc_cluster_house_type, getHouseTypeLabel(activity, clusterDetail.houseType)));
        setLine(dialog, R.id.hc_cluster_area, activity.getString(R.string.hc_cluster_area, valueOrUnknown(activity, clusterDetail.area)));
        setLine(dialog, R.id.hc_cluster_inhabitants, activity.getString(R.string.hc_cluster_inhabitants, valueOrUnknown(activity, clusterDetail.inhabitants)));
        // The postal code is numeric, so 0 or a negative value stands for unknown: 75001 is shown
        // as is, 0 shows the unknown label.
        setLine(dialog, R.id.hc_cluster_postal_code, activity.getString(R.string.hc_cluster_postal_code,
                clusterDetail.postalCode > 0 ? String.valueOf(clusterDetail.postalCode) : activity.getString(R.string.hc_cluster_unknown_value)));
        setLine(dialog, R.id.hc_cluster_heating_type, activity.getString(R.string.hc_cluster_heating_type, getHeaterTypeLabel(activity, clusterDetail.heatingType)));

        TextView climaticArea = dialog.findViewById(R.id.hc_cluster_climatic_area);
        climaticArea.setText(activity.getString(R.string.hc_cluster_climatic_area, valueOrUnknown(activity, clusterDetail.climaticArea)));
        // The listener is set again on each update, so the newest callback passed in is the one
        // the line uses.
        climaticArea.setOnClickListener(onClimaticAreaClicked);
    }

    /**
     * Builds the climatic areas popup without showing it. Closing it shows the cluster popup
     * again, which was only hidden.
     */
    public static Dialog configureClimaticAreaMapDialog(Activity activity, Dialog clusterDetailDialog) {
        // Built the same way as the cluster popup, with the title request again before the
        // content.
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_hc_climatic_area_map);

        dialog.findViewById(R.id.close_img).setOnClickListener(v -> dialog.dismiss());
        // The dismiss listener runs for the close button and for any other dismissal, such as back
        // or a tap outside; the cluster popup is not shown again while the activity is finishing.
        dialog.setOnDismissListener(d -> {
            if (clusterDetailDialog != null && !activity.isFinishing()) {
                clusterDetailDialog.show();
            }
        });
        return dialog;
    }

    private static void setLine(Dialog dialog, int viewId, String text) {
        ((TextView) dialog.findViewById(viewId)).setText(text);
    }

    /**
     * Both a null and an empty string give the unknown label.
     */
    private static String valueOrUnknown(Activity activity, String value) {
        return TextUtils.isEmpty(value) ? activity.getString(R.string.hc_cluster_unknown_value) : value;
    }

    /**
     * Null gives the unknown label; Apartment and any other value give the apartment label.
     */
    private static String getHouseTypeLabel(Activity activity, ClusterDetail.HouseType houseType) {
        if (houseType == null) {
            return activity.getString(R.string.hc_cluster_unknown_value);
        }
        switch (houseType) {
            case House:
                return activity.getString(R.string.hc_cluster_house_type_house);
            case Apartment:
            default:
                return activity.getString(R.string.hc_cluster_house_type_apartment);
        }
    }

    /**
     * Null gives the unknown label; Other and any value not listed give the other label.
     */
    private static String getHeaterTypeLabel(Activity activity, ClusterDetail.HeaterType heaterType) {
        if (heaterType == null) {
            return activity.getString(R.string.hc_cluster_unknown_value);
        }
        switch (heaterType) {
            case Electric:
                return activity.getString(R.string.hc_cluster_heating_type_electric);
            case Collective:
                return activity.getString(R.string.hc_cluster_heating_type_collective);
            case Gaz:
                return activity.getString(R.string.hc_cluster_heating_type_gaz);
            case Other:
            default:
                return activity.getString(R.string.hc_cluster_heating_type_other);
        }
    }
}
