/*
 * Robolectric runner that installs the keystore replacement from AndroidKeyStoreStandIn while
 * JUnit builds the runner, before any test of the class runs. The app code under test can
 * therefore open the Android Keystore.
 */
package com.selvelor.esoftlink.android.support;

import com.selvelor.esoftlink.stubs.keystore.AndroidKeyStoreStandIn;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/** Robolectric with the device parts it lacks (the Android Keystore), installed before the app starts. */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        AndroidKeyStoreStandIn.install();
    }
}
