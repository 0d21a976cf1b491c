/*
 * Holds process-wide installation and update state as an enum singleton shared by the pairing,
 * Wi-Fi, download and update screens. Screens flag an update run with startOta and endOta, store
 * what they learn about the paired device with setAtomeV3 and setCurrentAtomeVersion, then call
 * verifyUpdateNeededIfAtomeV3 off the UI thread, which sets otaNeeded from the server's answer.
 * Values stay in memory only, so a new process starts with every flag false and no version.
 */
package com.selvelor.esoftlink.android.view.installation;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.selvelor.esoftlink.android.data.account.SimpleApiStatus;
import com.selvelor.esoftlink.android.data.base.OtaWebServiceClientAdapter;
import com.selvelor.esoftlink.android.entity.base.Code;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.view.ota.data.AtomeVersion;

/**
 * Process-wide state of the Atome installation shared by the pairing, Wi-Fi, download and OTA
 * screens: whether the pairing flow runs for an update (OTA) rather than an installation, whether
 * the paired Atome is a V3 and which firmware it runs, and whether the server has a newer one.
 * The fields are written from background tasks and read on the UI thread.
 */
public enum InstallationViewModel {

    /**
     * The single enum constant is the one instance, created once per process.
     */
    INSTANCE;

    /**
     * The pairing screens are run to update the Atome, not to install it.
     */
    private volatile boolean otaRequested = false;

    /**
     * The server offers a firmware newer than the one read from the Atome.
     */
    private volatile boolean otaNeeded = false;

    /**
     * Set when the Atome exposes the version characteristic, which only V3 keys have.
     */
    private volatile boolean atomeV3 = false;

    /**
     * Version read from the device; null until a screen stores it, and the update check needs it.
     */
    private volatile AtomeVersion currentAtomeVersion = null;

    // -- OTA --

    public boolean isOtaRequested() {
        return otaRequested;
    }

    public void startOta() {
        // Raised when the pairing screens start an update; it stays raised until endOta, whichever
        // screen ends the run.
        otaRequested = true;
    }

    public void endOta() {
        otaRequested = false;
    }

    public boolean isOtaNeeded() {
        return otaNeeded;
    }

    /**
     * Asks the server whether a newer firmware exists for the Atome's versions. Only a V3 whose
     * version was read can be updated over BLE; otherwise no update is needed. Makes a network
     * call, so it runs off the UI thread.
     */
    public void verifyUpdateNeededIfAtomeV3(OtaWebServiceClientAdapter otaWebServiceClientAdapter) {
        // The field is read once into a local, so the null check and the two getters see the same
        // version even if another thread replaces it meanwhile.
        AtomeVersion version = currentAtomeVersion;
        if (!atomeV3 || version == null || otaWebServiceClientAdapter == null) {
            // Without a V3 flag, a version or a client, the previous answer is cleared rather than
            // kept.
            otaNeeded = false;
            return;
        }
        SimpleApiStatus status = otaWebServiceClientAdapter.checkNewAtomeVersionAvailable(version.getHwVersion(), version.getSwVersion());
        // Any status other than success, or no status at all, counts as no update.
        otaNeeded = status != null && status.apiStatusCode == Code.SUCCESS;
    }

    // -- ATOME --

    public boolean isAtomeV3() {
        return atomeV3;
    }

    public void setAtomeV3() {
        // There is no way to clear the flag, so it stays true for the rest of the process.
        atomeV3 = true;
    }

    public AtomeVersion getCurrentAtomeVersion() {
        return currentAtomeVersion;
    }

    public void setCurrentAtomeVersion(AtomeVersion currentAtomeVersion) {
        this.currentAtomeVersion = currentAtomeVersion;
    }

    // -- PROCESS --

    /**
     * The pairing is not part of the installation steps: the home seller installs the Atome from
     * its own menu, so its screens go back there instead of to the installation steps.
     */
    public boolean isNotStandardProcess(Context context) {
        // Reads a stored preference on each call, so a change there is seen at once.
        return PreferencesUtils.getInstance().isHomeSeller(context);
    }

    /**
     * An update is not an installation: the installation step strip of the screen is hidden while
     * an OTA is requested.
     */
    public void handleStepViewIfOtaRequested(Activity activity, View progressSteps) {
        // This only hides the strip; it never makes it visible again, so without an update the
        // layout's own visibility stays.
        if (progressSteps != null && otaRequested) {
            progressSteps.setVisibility(View.GONE);
        }
    }
}
