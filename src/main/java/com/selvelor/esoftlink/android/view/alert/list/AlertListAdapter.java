/*
 * Binds a list of Notification objects to rows of R.layout.alert_list_item. getView fills in the
 * title, body, date and time, colours the tariff word in signal-price titles, and picks the row
 * icon. The icon is chosen from the notification type and from which string resources the title
 * contains, then handed to AlertTypeIcon through a type setter, setReadAlert and refreshView, in
 * that order. The adapter keeps the same list it gives ArrayAdapter, so refreshAlerts and
 * markAllAlertsAsRead change that shared list in place and then call notifyDataSetChanged to
 * redraw rows.
 */
package com.selvelor.esoftlink.android.view.alert.list;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.entity.Notification;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;

import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * This class is used to map information from an alert to a view for the user.
 */

public class AlertListAdapter extends ArrayAdapter<Notification> {
   /**
    * Joda formatters are immutable, so one static instance per pattern serves every row; the date
    * reads as day/month/year and the time as 24-hour hours and minutes.
    */
   private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormat.forPattern("dd/MM/YYYY");
   private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormat.forPattern("HH:mm");
   /**
    * Same list object passed to the superclass constructor, kept so it can be cleared, refilled
    * and scanned here.
    */
   private List<Notification> alerts;

   AlertListAdapter(Context context, int resourceId, List<Notification> alerts) {
      super(context, resourceId, alerts);
      this.alerts = alerts;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      Notification item = getItem(position);
      // Row views are recycled; a new one is inflated only when none is offered, and it is not
      // attached to parent because the list attaches it itself.
      if (convertView == null) {
         convertView = LayoutInflater.from(getContext())
                                     .inflate(R.layout.alert_list_item, parent, false);
      }
      // When getItem gives null, the view is returned with whatever content it was inflated or
      // last bound with.
      if (item != null) {
         TextView titleTv = convertView.findViewById(R.id.alert_title_tv);
         // Plain text is set on every bind, so a recycled row drops any colour span left from an
         // earlier signal-price item.
         titleTv.setText(item.getTitle() != null ? item.getTitle() : "");

         TextView bodyTv = convertView.findViewById(R.id.alert_txt_tv);
         bodyTv.setText(item.getBody());

         // Change text colors for signal price alerts
         if (isSignalPriceNotification(item)) {
            // Must run after setText because it reads the text back from the view and replaces it
            // with a styled copy.
            updateTextViewForSignalPrice(titleTv);
         }

         TextView alertDateTv = convertView.findViewById(R.id.alert_date_tv);
         TextView alertTimeTv = convertView.findViewById(R.id.alert_time_tv);

         // Types listed in AlertListFragment.NOTIF_NEW_FUNC show no date or time.
         if (AlertListFragment.NOTIF_NEW_FUNC.contains(item.getType())) {
            alertDateTv.setVisibility(View.GONE);
            alertTimeTv.setVisibility(View.GONE);
         } else {
            alertDateTv.setText(DATE_FORMATTER.print(item.getCreationDate()));
            alertTimeTv.setText(TIME_FORMATTER.print(item.getCreationDate()));

            // Visibility is set back explicitly because a recycled row may have been hidden for a
            // new-functionality item.
            alertDateTv.setVisibility(View.VISIBLE);
            alertTimeTv.setVisibility(View.VISIBLE);
         }

         // Switch read/not read
         AlertTypeIcon alertIcon = convertView.findViewById(R.id.alert_icon);
         switchReadAlertIcon(alertIcon, item.isRead(), item.getType(), item.getTitle());
      }

      return convertView;
   }

   /**
    * Applies the first matching rule: a NOTIF_NEW_FUNC type, then a title containing the
    * warning-cutoff string, then either overheated min or max string, then the connection-lost
    * string; any other title, and a null or empty one, gets the information type. Example: a title
    * containing both the cutoff and connection-lost strings gets the cutoff icon.
    */
   private void switchReadAlertIcon(final AlertTypeIcon alertIcon, boolean isRead, int type,
         String title) {
      if (AlertListFragment.NOTIF_NEW_FUNC.contains(type)) {
         alertIcon.setNewFunctionalityAlertType();
      } else if (title != null && !title.isEmpty()) {
         if (title.contains(getContext().getString(R.string.alert_warning_cutoff_title))) {
            alertIcon.setWarningCutoffAlert();
         } else if (title.contains(getContext().getString(
               R.string.manage_alert_prevention_overheated_custom_min_title)) || title.contains(
               getContext().getString(
                     R.string.manage_alert_prevention_overheated_custom_max_title))) {
            alertIcon.setConsumptionPeakAlertType();
         } else if (title.contains(getContext().getString(
               R.string.manage_alert_operation_atome_connection_lost_title))) {
            alertIcon.setConnectionLossAlertType();
         } else {
            alertIcon.setInformationAlertType();
         }
      } else {
         alertIcon.setInformationAlertType();
      }

      // Comes after the type setter because refreshView draws from both the type and the read
      // flag, and neither setter redraws on its own.
      alertIcon.setReadAlert(isRead);
      alertIcon.refreshView();
   }

   /**
    * Refills the shared list in place instead of swapping the reference, so the superclass sees
    * the new items; notifyDataSetChanged then makes the list rebind its rows.
    */
   void refreshAlerts(List<Notification> alerts) {
      this.alerts.clear();
      this.alerts.addAll(alerts);
      notifyDataSetChanged();
   }

   /**
    * Marks every alert as read, except those of type 102.
    */
   void markAllAlertsAsRead() {
      // These four preference flags are set even when the alert list is null or empty.
      PreferencesUtils.getInstance().setHasReadNewNotifEnvImpact(getContext(), true);
      PreferencesUtils.getInstance().setHasReadHomeComparatorNotif(getContext(), true);
      PreferencesUtils.getInstance().setHasReadExpertModeNotif(getContext(), true);
      PreferencesUtils.getInstance().setHasReadNewNotifDecomposition(getContext(), true);

      if (alerts != null) {
         for (Notification alert : alerts) {
            if (alert.getType().intValue() != 102) {
               alert.setIsRead(true);
            }
         }
      }
      // Rebinds the rows so their icons switch to the read variants.
      notifyDataSetChanged();
   }

   /**
    * True only for a non-null title that contains the low-tariff or the high-tariff string
    * resource.
    */
   private boolean isSignalPriceNotification(Notification item) {
      return item.getTitle() != null && (item.getTitle()
                                             .contains(
                                                   getContext().getString(
                                                         R.string.signal_price_tariff_low))
                                             || item.getTitle()
                                                    .contains(
                                                          getContext().getString(
                                                                R.string.signal_price_tariff_high)));
   }

   /**
    * Used internally to signal price alerts in a specific color.
    *
    * @param textView
    *       TextView which values to override with SpannableString
    */
   private void updateTextViewForSignalPrice(TextView textView) {
      // Despite its name, holds the current text of the view; empty text leaves the view
      // untouched.
      String color = textView.getText().toString();
      Context context = getContext();

      if (!TextUtils.isEmpty(color)) {
         String substring = context.getString(R.string.signal_price_tariff_low);
         int tariffColor = ResourcesCompat.getColor(context.getResources(),
               R.color.signal_price_tariff_low, null);
         // Starts with the low tariff and switches to high when the high string is present, so
         // text holding both is coloured as high.
         if (color.contains(context.getString(R.string.signal_price_tariff_high))) {
            substring = context.getString(R.string.signal_price_tariff_high);
            tariffColor = ResourcesCompat.getColor(context.getResources(),
                  R.color.signal_price_tariff_high, null);
         }

         // Only the first occurrence is coloured. Example: the chosen string found at index 6 with
         // 4 characters gives a span over indexes 6 to 10, end excluded; if it is not found, the
         // text stays plain.
         int beginIndex = color.indexOf(substring);
         if (beginIndex >= 0) {
            int endIndex = beginIndex + substring.length();

            Spannable spannable = new SpannableString(color);
            // INCLUSIVE_EXCLUSIVE lets text inserted at the span start take the colour, while text
            // added at its end does not.
            spannable.setSpan(new ForegroundColorSpan(tariffColor), beginIndex, endIndex,
                  Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            textView.setText(spannable);
         }
      }
   }
}
