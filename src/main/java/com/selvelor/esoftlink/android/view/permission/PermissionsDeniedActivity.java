/*
 * One button sends the user to the system settings page of this package, then finishes this
 * screen, so it is not left below the settings page.
 */
package com.selvelor.esoftlink.android.view.permission;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.view.common.ESoftLinkActivity;

/**
 * Shown when a runtime permission (location, camera, storage) was refused: it explains why the
 * screen could not go on and opens the app's system settings, where it can be granted. The
 * screen that opened it has finished, so closing this one goes back a step, from where the user
 * can try again.
 */
public class PermissionsDeniedActivity extends ESoftLinkActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions_denied);
        configureToolbar(findViewById(R.id.topbar));

        findViewById(R.id.permissions_settings_button).setOnClickListener(v -> {
            // The package URI is built from getPackageName, so it points at this app's details
            // page whatever package name the build uses.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getPackageName(), null));
            // NEW_TASK makes the settings page open in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        });
    }
}
