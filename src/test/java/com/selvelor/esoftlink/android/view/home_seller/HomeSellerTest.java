package com.selvelor.esoftlink.android.view.home_seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.support.AppFlow;
import com.selvelor.esoftlink.android.support.AppTestRunner;
import com.selvelor.esoftlink.android.view.DefaultActivity;
import com.selvelor.esoftlink.android.view.authenticate.SignInTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Home-seller mode: the seller's menu, the demo video, the customer's Wi-Fi check and registration. */
@RunWith(AppTestRunner.class)
public class HomeSellerTest {

    @Before
    public void server() throws Exception {
        AppFlow.freshServer();
    }

    @Test
    public void sellerLandsOnTheSellerMenuAndOpeningTheAppAgainKeepsHimThere() {
        Activity menu = SignInTest.signIn("seller@example.com", "Seller-2026");
        assertEquals(HomeSellerMenuActivity.class, menu.getClass());
        // no customer registered yet: nothing to continue
        assertEquals(View.GONE, menu.findViewById(R.id.hs_continue_demonstration).getVisibility());

        Activity again = AppFlow.launch(DefaultActivity.class, new Intent(Intent.ACTION_MAIN));
        assertEquals(HomeSellerMenuActivity.class, again.getClass());
    }
}
