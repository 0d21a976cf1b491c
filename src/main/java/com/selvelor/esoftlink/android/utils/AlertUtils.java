/*
 * Provides an eagerly created singleton plus a nested adapter that maps alert groups to their
 * display title and icon. An AlertPrefTypeAdapter is built with one AlertGroup, and getTitle and
 * getIcon switch on that group to look up a string or drawable through the Context passed in. The
 * adapter is independent of the singleton instance and can be constructed directly.
 */
package com.selvelor.esoftlink.android.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.selvelor.esoftlink.android.R;

public class AlertUtils {
    /**
     * The instance is created at class load. The private constructor leaves getInstance as the
     * only way to reach it.
     */
    private static AlertUtils instance = new AlertUtils();

    private AlertUtils(){}

    public static AlertUtils getInstance(){
        return instance;
    }

    public static class AlertPrefTypeAdapter{

        /**
         * A null group makes both switches throw NullPointerException, because Java throws when
         * switching on a null enum.
         */
        private AlertGroup group;

        public enum AlertGroup{
            CONSUMPTION,
            PREVENTION,
            SECURITY,
            PLANNING,
            OPERATION,
            ENVIRONMENTAL_IMPACT
        }

        public AlertPrefTypeAdapter(AlertGroup alertGroup) {
            this.group = alertGroup;
        }

        public AlertGroup getGroup() {
            return group;
        }

        /**
         * Returns an empty string for a group with no case here, for example a constant later
         * added to AlertGroup without a matching branch.
         */
        public String getTitle(Context context){
            String name = "";
            switch (group){
                case CONSUMPTION:
                    name = context.getResources().getString(R.string.manage_alert_consumption_title);
                    break;
                case PREVENTION:
                    name = context.getResources().getString(R.string.manage_alert_prevention_title);
                    break;
                case SECURITY:
                    name = context.getResources().getString(R.string.manage_alert_security_title);
                    break;
                case PLANNING:
                    name = context.getResources().getString(R.string.manage_alert_planning_title);
                    break;
                case OPERATION:
                    name = context.getResources().getString(R.string.manage_alert_operation_title);
                    break;
                case ENVIRONMENTAL_IMPACT:
                    // Environmental impact reuses the tab title string rather than a manage_alert
                    // title.
                    name = context.getResources().getString(R.string.environmental_impact_tab_title);
                    break;
            }
            return name;
        }

        public Drawable getIcon(Context context){
            // Stays null, and is returned as null, for a group with no case below.
            Drawable icon = null;
            switch (group){
                case CONSUMPTION:
                    icon= context.getResources().getDrawable(R.drawable.ic_alert_consumption);
                    break;
                case PREVENTION:
                    icon= context.getResources().getDrawable(R.drawable.ic_alert_prevention);
                    break;
                case SECURITY:
                    icon= context.getResources().getDrawable(R.drawable.ic_network_security_alert);
                    break;
                case PLANNING:
                    icon= context.getResources().getDrawable(R.drawable.ic_alert_planning);
                    break;
                case OPERATION:
                    icon= context.getResources().getDrawable(R.drawable.ic_alert_operation);
                    break;
                case ENVIRONMENTAL_IMPACT:
                    icon= context.getResources().getDrawable(R.drawable.ic_alert_env_impact);
                    break;
            }
            return icon;
        }
    }
}
