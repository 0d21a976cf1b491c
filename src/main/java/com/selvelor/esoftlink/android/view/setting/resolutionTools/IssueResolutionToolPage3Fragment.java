/*
 * Runs a Wi-Fi diagnostic page within the resolution tool. EslWifiManager reports scans and Wi-Fi
 * loss through the callback methods, which fill the network list. The user picks a network;
 * depending on its security value and on whether it is the current connection, the page opens
 * another activity, starts EslWifiDiagnosticManager's diagnostic, tries a known configuration, or
 * switches to a password form. The root view holds three panels, wifilist_layout, password_layout
 * and result_layout, and most callbacks act only while the list panel is visible.
 * onDiagnosticFinished fills the result panel and sets diagnosticKo, which decides where
 * res_button leads; the scan receiver is registered in onResume and unregistered in onPause.
 */
package com.selvelor.esoftlink.android.view.setting.resolutionTools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.entity.WifiAp;
import com.selvelor.esoftlink.android.utils.DisplayUtils;
import com.selvelor.esoftlink.android.utils.FontUtils;
import com.selvelor.esoftlink.android.utils.TextUtils;
import com.selvelor.esoftlink.android.utils.WifiUtils;
import com.selvelor.esoftlink.android.utils.wifi.EslWifiCallback;
import com.selvelor.esoftlink.android.utils.wifi.EslWifiDiagnosticManager;
import com.selvelor.esoftlink.android.utils.wifi.EslWifiManager;
import com.selvelor.esoftlink.android.view.eligibility.WifiCommunityActivity;
import com.selvelor.esoftlink.android.view.eligibility.WifiWepActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.WifiListAdapter;
import com.github.ybq.android.spinkit.style.Circle;

import java.util.ArrayList;
import java.util.List;

public class IssueResolutionToolPage3Fragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, EslWifiCallback, EslWifiDiagnosticManager.EslDiagnosticCallBack {

    /* ************************************************************************ */
    /* ***************************** MEMBERS ************************************ */
    /* ************************************************************************ */

    private ListView wifiList;

    /**
     * Both managers are built in onCreate with this fragment as their callback, so they exist
     * before any view or click handler uses them.
     */
    private EslWifiManager eslWifiManager;
    private EslWifiDiagnosticManager eslWifiDiagnosticManager;
    /**
     * Obtained in onResume from the application context; it serves the current-connection check
     * and is passed to every diagnostic or connection call.
     */
    private WifiManager mWifiManager;
    /**
     * Network the user last tapped. initWifiDiagnostic resets it to null, and while it is null the
     * choose and test buttons do nothing.
     */
    private WifiAp selectedWifiAp;
    /**
     * Root of the inflated layout, kept so callbacks can find the three panels and their children.
     */
    private View currentView;
    private TextView diagResults;
    private TextView diagExplaination;
    private Button selectWifiButton;
    private Button testButton;
    /**
     * Set by onDiagnosticFinished. It is false until a diagnostic has run, so res_button leads to
     * page 3 before then.
     */
    private boolean diagnosticKo = false;
    /**
     * Non-null while a no-internet dialog is open, which stops a second one from being stacked on
     * it.
     */
    private AlertDialog noInternetDialog = null;

    /* ************************************************************************ */
    /* ***************************** LIFE CYCLE ********************************* */
    /* ************************************************************************ */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eslWifiManager = new EslWifiManager(requireContext(), this);
        eslWifiDiagnosticManager = new EslWifiDiagnosticManager(requireActivity(), this);
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
        View result = pInflater.inflate(R.layout.fragment_home_issue_resolution_tool_page3, pContainer, false);
        initView(result);
        return result;
    }

    private void initView(View pRoot) {
        TextView title = pRoot.findViewById(R.id.title);
        title.setTypeface(FontUtils.getInstance().getGothamRoundedBold());
        wifiList = pRoot.findViewById(R.id.wifi_list);
        wifiList.setOnItemClickListener(this);
        // Starts with an empty adapter; scan results later replace its contents through refresh.
        wifiList.setAdapter(new WifiListAdapter(new ArrayList<>(), getContext()));
        TextView emptyElement = pRoot.findViewById(R.id.emptyElement);
        emptyElement.setTypeface(FontUtils.getInstance().getGothamRoundedBold());
        wifiList.setEmptyView(emptyElement);
        // The list and its empty view both start hidden while the spinner shows; a scan result
        // reveals the list.
        wifiList.setVisibility(View.INVISIBLE);
        wifiList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        emptyElement.setVisibility(View.INVISIBLE);

        TextView message = pRoot.findViewById(R.id.wifi_select_message);
        message.setTypeface(FontUtils.getInstance().getGothamRoundedBook());

        message = pRoot.findViewById(R.id.password_message);
        message.setTypeface(FontUtils.getInstance().getGothamRoundedBook());

        selectWifiButton = pRoot.findViewById(R.id.wifi_choose);
        selectWifiButton.setTypeface(FontUtils.getInstance().getGothamRoundedBold());
        // Stays disabled until a network is tapped or a scan reports a connected one.
        selectWifiButton.setEnabled(false);
        selectWifiButton.setOnClickListener(this);

        testButton = pRoot.findViewById(R.id.launch_test_button);
        testButton.setTypeface(FontUtils.getInstance().getGothamRoundedBold());
        testButton.setOnClickListener(this);

        pRoot.findViewById(R.id.back).setOnClickListener(this);
        pRoot.findViewById(R.id.res_button).setOnClickListener(this);

        ProgressBar bar = pRoot.findViewById(R.id.loading_spinner);
        bar.setIndeterminateDrawable(new Circle());


        currentView = pRoot;

        diagResults = pRoot.findViewById(R.id.result_detail);
        diagExplaination = currentView.findViewById(R.id.result_explain_detail);
        // The result panel stays hidden until a diagnostic finishes.
        currentView.findViewById(R.id.result_layout).setVisibility(View.GONE);
        diagResults.setTypeface(FontUtils.getInstance().getGothamRoundedBook());
        diagExplaination.setTypeface(FontUtils.getInstance().getGothamRoundedBook());
        TextView tv = currentView.findViewById(R.id.result_explain_title);
        tv.setTypeface(FontUtils.getInstance().getGothamRoundedMedium());
        tv = currentView.findViewById(R.id.result_title);
        tv.setTypeface(FontUtils.getInstance().getGothamRoundedMedium());

    }

    private void initWifiDiagnostic() {
        // Only the list panel is reset, so resuming while the password form or the results are
        // shown keeps that screen.
        if (isWifiLayoutVisible()) {
            currentView.findViewById(R.id.spinkit_layout).setVisibility(View.VISIBLE);
            currentView.findViewById(R.id.wifi_list).setVisibility(View.INVISIBLE);
            currentView.findViewById(R.id.password_layout).setVisibility(View.GONE);
            currentView.findViewById(R.id.result_layout).setVisibility(View.GONE);
            ((WifiListAdapter) wifiList.getAdapter()).setSelectedItem(null);
            wifiList.setItemChecked(ListView.INVALID_POSITION, true);
            // The selection is cleared in the adapter and in selectedWifiAp, and choose is
            // disabled, so the user must pick a network again after each resume.
            selectWifiButton.setEnabled(false);
            selectedWifiAp = null;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // An IllegalArgumentException from unregistering is ignored, as when onResume skipped
        // registration because the activity was finishing.
        try {
            eslWifiManager.unRegisterReceiver();
        } catch (IllegalArgumentException e) {
            // ignore
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            mWifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // With Wi-Fi unavailable, a dialog offers to turn it on. The list is still reset and
            // the receiver registered, so scans arrive once Wi-Fi is back.
            if (!WifiUtils.checkWifiState(getActivity())) {
                showNoInternetDialog();
            }
            initWifiDiagnostic();
            eslWifiManager.registerReceiver();
        }
    }

    public boolean onBackPressed() {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()){
            DisplayUtils.hideKeyboard(activity);
        }

        // Returns false when the press only closed the password form: the password is cleared and
        // the list is shown again. Returning true lets the caller go back, including from the
        // result panel.
        if (currentView != null && currentView.findViewById(R.id.password_layout) != null
                && currentView.findViewById(R.id.password_layout).getVisibility() == View.VISIBLE) {
            currentView.findViewById(R.id.password_layout).setVisibility(View.GONE);
            ((EditText) currentView.findViewById(R.id.password_edit)).setText("");
            currentView.findViewById(R.id.wifilist_layout).setVisibility(View.VISIBLE);
            return false;
        }
        return true;
    }
    /* ************************************************************************ */
    /* ****************************** EVENTS ************************************ */
    /* ************************************************************************ */
    @Override
    public void onClick(View pView) {

        IssueResolutionToolActivity activity = (IssueResolutionToolActivity) getActivity();

        switch (pView.getId()) {
            case R.id.back:
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()){
                    activity.onBackPressed();
                }
                break;

            case R.id.wifi_choose:
                // The checks run in order: WEP and open networks go to their own activities.
                // Otherwise, because WifiInfo.getSSID returns a UTF-8 name wrapped in double
                // quotes, quotes are added before comparing, and a match means the phone is
                // already on that network, so the diagnostic starts at once.
                if (selectedWifiAp != null) {
                    // security 3 is WEP, 0 is an open (community) network
                    if (selectedWifiAp.getSecurity() == 3) {
                        startActivity(new Intent(getActivity(), WifiWepActivity.class));
                    } else if (selectedWifiAp.getSecurity() == 0) {
                        startActivity(new Intent(getActivity(), WifiCommunityActivity.class));
                    } else if (mWifiManager.getConnectionInfo().getSSID().equals("\"" + selectedWifiAp.getSSID() + "\"")){
                        //launch check
                        eslWifiDiagnosticManager.launchDiagnosticOfNetwork(selectedWifiAp, mWifiManager);
                    } else if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                        // The password form opens, with the chosen network's name, only when the
                        // attempt with a stored configuration reports false.
                        if(!eslWifiDiagnosticManager.tryConnectionForKnownNetwork(selectedWifiAp, mWifiManager)){
                        currentView.findViewById(R.id.wifilist_layout).setVisibility(View.GONE);
                        currentView.findViewById(R.id.password_layout).setVisibility(View.VISIBLE);
                        ((TextView)currentView.findViewById(R.id.wifi_name)).setText(selectedWifiAp.getSSID());
                        }
                    }
                }
                break;
            case R.id.launch_test_button:
                if (selectedWifiAp != null) {
                    String password = ((EditText) currentView.findViewById(R.id.password_edit)).getText().toString();
                    // Accepts 1 to 64 characters; an empty password or one of 65 characters shows
                    // a toast, and nothing is tried.
                    if (TextUtils.isNullOrEmpty(password) || password.length() > 64) {
                        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                            Toast.makeText(activity, R.string.password_validator_invalid_format, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        eslWifiDiagnosticManager.tryConnection(selectedWifiAp, mWifiManager, password);
                    }
                }
                break;
            case R.id.res_button:
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    // A failed diagnostic ends the activity; a passing one, or no diagnostic yet,
                    // moves on to page 3.
                    if (diagnosticKo) {
                        activity.finish();
                    } else {
                        activity.gotoPage(3);
                    }
                }
                break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> pParent, View pView, int pPosition, long pId) {
        ((WifiListAdapter) wifiList.getAdapter()).setSelectedItem(pPosition);
        ((WifiListAdapter) wifiList.getAdapter()).notifyDataSetChanged();
        // The tapped item becomes the chosen network; the adapter is redrawn first so it can mark
        // that row.
        selectedWifiAp = (WifiAp) pParent.getItemAtPosition(pPosition);
        selectWifiButton.setEnabled(true);
    }

    /* ************************************************************************ */
    /* ******************************* LISTENERS ********************************* */
    /* ************************************************************************ */

    @Override
    public void onWifiDisabled() {
        // Wi-Fi loss is handled only on the list panel, where both buttons are disabled.
        if (isWifiLayoutVisible()) {
            testButton.setEnabled(false);
            selectWifiButton.setEnabled(false);
            // During a connection attempt only the buttons change; otherwise the list is emptied,
            // the spinner shown and the dialog offered.
            if (!eslWifiDiagnosticManager.isTryingConnection()) {
                ((WifiListAdapter) wifiList.getAdapter()).refresh(new ArrayList<>());
                showWifiRefreshView();
                showNoInternetDialog();
            }
        }
    }

    @Override
    public void onWifiApScanned(List<WifiAp> pWifiList) {
        // Scans are ignored off the list panel and while a connection attempt runs, so the list
        // does not change under a pending connection.
        if (isWifiLayoutVisible() && !eslWifiDiagnosticManager.isTryingConnection()) {
            // refresh returns the index of the currently connected network in the new list, or
            // null when that network is not there.
            Integer currentlyConnectedIndex = ((WifiListAdapter) wifiList.getAdapter()).refresh(pWifiList);

            if (currentlyConnectedIndex != null) {
                wifiList.setItemChecked(currentlyConnectedIndex, true);
                wifiList.smoothScrollToPosition(currentlyConnectedIndex);
            }
            // Example: if refresh returns 2, row 2 is checked and scrolled into view, and choose
            // is enabled; with null, choose stays disabled until a tap. Either way, the test
            // button is enabled again after onWifiDisabled turned it off.
            selectWifiButton.setEnabled( currentlyConnectedIndex != null);
            testButton.setEnabled( true);
            wifiList.setVisibility(View.VISIBLE);
            currentView.findViewById(R.id.spinkit_layout).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onWifiApScanStarted() {
        if (isWifiLayoutVisible()) {
            showWifiRefreshView();
        }
    }

    private void showWifiRefreshView() {
        // Skipped during a connection attempt, so the list stays as it was.
        if (!eslWifiDiagnosticManager.isTryingConnection()) {
            currentView.findViewById(R.id.spinkit_layout).setVisibility(View.VISIBLE);
            currentView.findViewById(R.id.wifi_list).setVisibility(View.INVISIBLE);
            currentView.findViewById(R.id.emptyElement).setVisibility(View.INVISIBLE);
        }
    }

    private boolean isWifiLayoutVisible() {
        // True only while the network list panel, and not the password form or the results, is
        // shown; it gates the scan and Wi-Fi callbacks.
        return currentView.findViewById(R.id.wifilist_layout).getVisibility() == View.VISIBLE;
    }


    @Override
    public void onDiagnosticFinished(String wifiName, boolean connectionOK, boolean isRouterOK, boolean isInternetOK, boolean isEsoftlinkserverOK, boolean isPlugServerOK, boolean isLinkyOK) {
        // Switches to the result panel, whichever panel was shown before.
        currentView.findViewById(R.id.result_layout).setVisibility(View.VISIBLE);
        currentView.findViewById(R.id.wifilist_layout).setVisibility(View.GONE);
        currentView.findViewById(R.id.password_layout).setVisibility(View.GONE);
        // The template receives eight values: a fixed OK, the network name, then one label for
        // each check in parameter order.
        diagResults.setText(getString(R.string.wifi_network_test_result_text,
                getOkKoLabel(true),
                wifiName,
                getOkKoLabel(connectionOK),
                getOkKoLabel(isRouterOK),
                getOkKoLabel(isInternetOK),
                getOkKoLabel(isEsoftlinkserverOK),
                getOkKoLabel(isPlugServerOK),
                getOkKoLabel(isLinkyOK)));
        // An internet failure gets its own message and takes precedence. Otherwise any false check
        // gives the general failure message, and all true gives the success message. Example:
        // internet OK but isLinkyOK false sets diagnosticKo and shows the general failure text.
        if(!isInternetOK){
            diagnosticKo = true;
            diagExplaination.setText(R.string.resolution_tool_step2_koresult_internet_message);
        } else {
            if(!connectionOK || !isRouterOK || !isEsoftlinkserverOK || !isPlugServerOK || !isLinkyOK){
                diagnosticKo = true;
                diagExplaination.setText(R.string.resolution_tool_step2_koresult_message);
            } else {
                diagnosticKo = false;
                diagExplaination.setText(R.string.resolution_tool_step2_okresult_message);
            }
        }

    }

    /* ************************************************************************ */
    /* ************************* PRIVATE METHODS ******************************** */
    /* ************************************************************************ */
    private void showNoInternetDialog() {
        // Shows at most one dialog at a time, and none once the fragment is detached from its
        // activity.
        if (noInternetDialog == null && getActivity() != null) {
            noInternetDialog = WifiUtils.showNoInternetDialog(getActivity(), (dialogInterface, i) -> {
                if (dialogInterface != null) {
                    dialogInterface.dismiss();
                }
                // Clearing the field lets a later Wi-Fi loss show the dialog again; Wi-Fi is then
                // switched on.
                noInternetDialog = null;
                WifiUtils.turnOnWifi(getActivity());
            });
        }
    }

    private String getOkKoLabel(boolean value){
        // Fixed OK and KO labels, not string resources, so they read the same in every language.
        return value?"OK":"KO";
    }
}
