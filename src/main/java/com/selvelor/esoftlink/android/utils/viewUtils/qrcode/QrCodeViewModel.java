/*
 * Builds a barcode camera pipeline that scans only the centre of each frame and pulls a Wi-Fi
 * password from the code nearest the image centre. Each detection batch goes through
 * performQrCodeDetection and decodePassword, and only non-empty results reach
 * passwordDecodedLiveData. An optional SSID set by the host activity is stripped from the front of
 * plain-text codes.
 */
package com.selvelor.esoftlink.android.utils.viewUtils.qrcode;

import android.app.Application;
import android.content.Context;
import android.hardware.Camera;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.selvelor.esoftlink.android.utils.viewUtils.camera.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QrCodeViewModel extends AndroidViewModel {

    private static final String FORMAT_WIFI_STANDARD = "WIFI:";
    private static final String FORMAT_WIFI_KEY = "WiFi key:";
    /**
     * Captures what lies between "P:" and the next unescaped ";", allowing backslash escapes of \
     * ; , and :. Example: WIFI:S:Home;T:WPA;P:abc\;d;; yields abc\;d with the backslash kept.
     */
    private static final String WIFI_FORMAT_PASSWORD_REGEX = "(?<=P:)((?:\\\\[\\\\;,:])|(?:[^;]))+(?<!\\\\;)(?=;)";

    private final MutableLiveData<String> passwordDecodedLiveData = new MutableLiveData<>();
    /**
     * Null until setSsid is called; decodePassword reads it on the detector callback.
     */
    private String ssid;

    public QrCodeViewModel(Application application){
        super(application);
    }

    /**
     * Returns null when the barcode detector is not operational. Otherwise the detector is wrapped
     * in QrCodeBoxDetector, so only the central box of each frame is scanned.
     */
    public CameraSource initScanner(Context context){
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context)
                .setBarcodeFormats(Barcode.QR_CODE | Barcode.CODABAR | Barcode.CODE_128)
                .build();

        CameraSource qrCodeScanner = null;

        if (barcodeDetector.isOperational()) {
            QrCodeBoxDetector qrCodeBoxDetector = new QrCodeBoxDetector(barcodeDetector);
            qrCodeBoxDetector.setProcessor(new Detector.Processor<Barcode>() {
                @Override
                public void release() {
                }

                @Override
                public void receiveDetections(Detector.Detections<Barcode> detections) {
                    String extractedPassword = performQrCodeDetection(detections);
                    // Dropping empty results means a frame with no usable code never replaces a
                    // password that was already posted.
                    if(!TextUtils.isEmpty(extractedPassword))
                        passwordDecodedLiveData.postValue(extractedPassword);
                }
            });

            qrCodeScanner = new CameraSource.Builder(context, qrCodeBoxDetector)
                    .setRequestedPreviewSize(context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels)
                    .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                    .setRequestedFps(15.0f)
                    .build();
        }

        return qrCodeScanner;
    }

    /**
     * Uses the same nearest-to-centre distance as the serial scanner to pick one barcode and
     * returns its decoded password, or null when nothing is detected.
     */
    private String performQrCodeDetection(Detector.Detections<Barcode> detections){
        String passwordDecoded = null;

        if(detections != null) {
            SparseArray<Barcode> detectedItems = detections.getDetectedItems();
            if(detectedItems.size() > 0) {
                Frame.Metadata metadata = detections.getFrameMetadata();

                int winningId = -1;
                double smallestDistance = Double.MAX_VALUE;

                for(int i = 0; i < detectedItems.size(); i++){
                    int itemKey = detectedItems.keyAt(i);

                    Barcode item = detectedItems.get(itemKey);

                    float horizontalDistance = Math.abs((metadata.getWidth() / 2) - item.getBoundingBox().centerX());
                    float verticalDistance = Math.abs((metadata.getHeight() / 2) - item.getBoundingBox().centerY());
                    double hypotenuseSquare = horizontalDistance * horizontalDistance + verticalDistance * verticalDistance;
                    double distance = Math.sqrt(hypotenuseSquare);

                    if (distance < smallestDistance) {
                        winningId = itemKey;
                        smallestDistance = distance;
                    }
                }

                if(winningId != -1){
                    Barcode qrCode = detectedItems.get(winningId);

                    passwordDecoded = decodePassword(qrCode);
                }
            }
        }

        return passwordDecoded;
    }

    /**
     * Tries sources in order: the parsed Wi-Fi password field, then the trimmed displayValue as a
     * WIFI: string, a "WiFi key:" string or plain text. A parsed password that is non-null but
     * empty is returned as it is, so the display value is never read.
     */
    private String decodePassword(Barcode qrCode){
        String decodedPassword = null;

        if(qrCode.wifi != null && qrCode.wifi.password != null){
            decodedPassword = qrCode.wifi.password;
        }

        else if(!TextUtils.isEmpty(qrCode.displayValue)){
            String rawPasswordData = qrCode.displayValue.trim();

            if(rawPasswordData.startsWith(FORMAT_WIFI_STANDARD)){
                Pattern passwordPattern = Pattern.compile(WIFI_FORMAT_PASSWORD_REGEX);
                Matcher matcher = passwordPattern.matcher(rawPasswordData);

                if(matcher.find()){
                    decodedPassword = matcher.group();
                }
            }

            else if(rawPasswordData.startsWith(FORMAT_WIFI_KEY)){
                // The rest is not trimmed again, so "WiFi key: abc" yields " abc".
                decodedPassword = rawPasswordData.substring(FORMAT_WIFI_KEY.length());
            }

            else{
                // Example: with ssid Home, the text Home1234 yields 1234; text that doesn't start
                // with the SSID is returned whole.
                decodedPassword = ssid != null && rawPasswordData.startsWith(ssid) ?
                        rawPasswordData.substring(ssid.length()) : rawPasswordData;
            }
        }

        return decodedPassword;
    }

    /**
     * Package-private; QrCodeScanActivity sets it from its launch extra.
     */
    void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public LiveData<String> observePasswordDecodedLiveData() {
        return passwordDecodedLiveData;
    }
}
