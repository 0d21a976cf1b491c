/*
 * Home screen for a home seller account. On every resume it switches the active credentials back
 * to the home seller's own token and clears the ERL-paired flag. It then shows a continue button
 * only while a valid user bypass token is stored. Tapping continue swaps in the bypass credentials
 * on a background task, asks the probe service for the ERL state, and routes to the home screen,
 * to pairing, or back to this menu. Back and the disconnect button both log out.
 */
package com.selvelor.esoftlink.android.view.home_seller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.constant.Constants;
import com.selvelor.esoftlink.android.data.ProbeWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.utils.EslWebServiceTask;
import com.selvelor.esoftlink.android.utils.ApplicationUtils;
import com.selvelor.esoftlink.android.utils.Router;
import com.selvelor.esoftlink.android.view.common.ESoftLinkActivity;
import com.selvelor.esoftlink.android.view.home_seller.eligibility.HomeSellerUserEligibilityActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.PairingStepsInfoActivity;

/**
 * @apiNote Serves as home activity for home seller user.
 */
public class HomeSellerMenuActivity extends ESoftLinkActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_seller_menu);
        initView();
    }

    @Override
    protected void onResume() {
        // Restore the home seller auth token
        HomeSellerUtils.resetHomeSellerAuthTokenIfPossible(this);

        // Cleared on each return here, so the flag only becomes true again when
        // redirectToUserBypassScreen finds the ERL connected.
        HomeSellerUtils.setErlPaired(this, false);

        super.onResume();
        // Re-evaluated on every resume because the stored bypass token may have changed while
        // another screen was in front.
        updateContinueButtonState();
    }

    /**
     * Back never simply closes this screen: it logs the user out, and the disconnect button reuses
     * this path.
     */
    @Override
    public void onBackPressed() {
        // Log out the user
        new ApplicationUtils.LogOutAsyncTask(this).execute();
    }

    private void initView() {
        findViewById(R.id.hs_register_new_user).setOnClickListener(button -> startActivity(HomeSellerUserEligibilityActivity.newIntent(this)));
        final View buttonVideo = findViewById(R.id.hs_register_video);
        buttonVideo.setOnClickListener(button -> startActivity(YoutubeVideoPlayerActivity.newIntent(this, "e5-ZBBCIVuU")));

        findViewById(R.id.hs_disconnect).setOnClickListener(button -> onBackPressed());
        updateContinueButtonState();
    }

    /**
     * Called from both initView and onResume. Without a valid bypass token the button is hidden
     * with GONE and its listener is removed, so it takes no layout space and a stale click cannot
     * start the redirect.
     */
    private void updateContinueButtonState() {
        final Button continueButton = findViewById(R.id.hs_continue_demonstration);
        if (HomeSellerUtils.hasValidUserBypassToken(this)) {
            continueButton.setVisibility(View.VISIBLE);
            continueButton.setOnClickListener(button -> redirectToUserBypassScreen());
        } else {
            continueButton.setVisibility(View.GONE);
            continueButton.setOnClickListener(null);
        }
    }

    private void redirectToUserBypassScreen() {
        showProgressDialog();

        // The credential swap and the ERL state request run off the main thread, and UI work is
        // posted back with runOnUiThread.
        EslWebServiceTask.execute(() -> {
            // From here on the active token, subscription id and user id are the bypass user's, so
            // the probe request is made as that user.
            HomeSellerUtils.setUserBypassAuthTokenIfPossible(this);

            final ProbeWebServiceClientAdapter probeWebServiceClientAdapter = new ProbeWebServiceClientAdapter(this);
            final int erlState = probeWebServiceClientAdapter.getErlState();
            dismissProgressDialog();

            if (erlState == Constants.ERL_STATE_UNKNOWN) {
                // Restore the home seller token and refresh the continue button
                HomeSellerUtils.resetHomeSellerAuthTokenIfPossible(this);
                runOnUiThread(this::updateContinueButtonState);
            } else if (erlState == Constants.ERL_STATE_CONNECTED) {
                // Paired erl
                HomeSellerUtils.setErlPaired(this, true);
                runOnUiThread(() -> Router.gotoHome(this));
            } else {
                // Otherwise start the pairing steps
                startActivity(new Intent(this, PairingStepsInfoActivity.class));
            }
        });
    }

}
