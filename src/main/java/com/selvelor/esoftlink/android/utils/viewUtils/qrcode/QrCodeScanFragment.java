/*
 * Provides the camera scan screen for QR codes on top of EslCameraScanFragment and sets its hint
 * texts. It builds the camera source from the activity-scoped QrCodeViewModel and stops the
 * scanner once that ViewModel publishes a non-empty password.
 */
package com.selvelor.esoftlink.android.utils.viewUtils.qrcode;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.viewUtils.camera.CameraSource;
import com.selvelor.esoftlink.android.utils.viewUtils.camera.EslCameraScanFragment;

public class QrCodeScanFragment extends EslCameraScanFragment {

    private QrCodeViewModel qrCodeViewModel;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTopText(getString(R.string.qr_code_scan_indication));
        setBottomTextViewText(getString(R.string.qr_code_scan_warning));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Activity scope makes this the same ViewModel the host activity set up.
        qrCodeViewModel = new ViewModelProvider(requireActivity()).get(QrCodeViewModel.class);
        qrCodeViewModel.observePasswordDecodedLiveData().observe(getViewLifecycleOwner(),
                retrievedPassword -> {
                    if(!TextUtils.isEmpty(retrievedPassword))
                        stopScanner();
                });
    }

    @Override
    protected CameraSource initCameraSource() {
        return qrCodeViewModel.initScanner(requireContext());
    }
}
