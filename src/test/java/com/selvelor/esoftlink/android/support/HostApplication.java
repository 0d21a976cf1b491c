/*
 * Runs Firebase's and AndroidX Startup's init providers first, then the app's own startup.
 */
package com.selvelor.esoftlink.android.support;

import androidx.startup.InitializationProvider;

import com.google.firebase.provider.FirebaseInitProvider;
import com.selvelor.esoftlink.android.ESoftLinkApplication;

import org.robolectric.Robolectric;

/**
 * The manifest's Application as Android starts it: Android creates the manifest's content providers
 * (Firebase's and AndroidX Startup's) before Application.onCreate; Robolectric does not, so the host
 * does it here.
 */
public class HostApplication extends ESoftLinkApplication {

    @Override
    public void onCreate() {
        // The authority is the package name plus the provider's suffix.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, getPackageName() + ".firebaseinitprovider");
        Robolectric.setupContentProvider(InitializationProvider.class, getPackageName() + ".androidx-startup");
        // Comes last, so the app's onCreate finds both libraries already set up.
        super.onCreate();
    }
}
