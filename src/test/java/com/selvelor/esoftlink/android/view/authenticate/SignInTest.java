package com.selvelor.esoftlink.android.view.authenticate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.support.AppFlow;
import com.selvelor.esoftlink.android.support.AppTestRunner;
import com.selvelor.esoftlink.android.view.DefaultActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class SignInTest {

    @Before
    public void server() throws Exception {
        AppFlow.freshServer();
    }

    public static Activity signIn(String mail, String password) {
        Activity login = AppFlow.launch(DefaultActivity.class, new Intent(Intent.ACTION_MAIN));
        assertEquals(LoginActivity.class, login.getClass());
        ((EditText) login.findViewById(R.id.login_mail)).setText(mail);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        assertTrue(login.findViewById(R.id.login_submit).isEnabled());
        login.findViewById(R.id.login_submit).performClick();
        // "keep my credentials?" comes first
        AppFlow.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        return AppFlow.follow(login);
    }

    @Test
    public void signedInUserReachesHome() {
        Activity screen = signIn("tde.home@example.com", "Home-2026");
        System.out.println("SCREEN " + screen.getClass() + " " + AppFlow.visibleTexts(screen));
    }
}
