/*
 * Builds a camera pipeline that feeds each frame to both a barcode detector and a text recognizer,
 * and turns what either finds into a 14-digit serial number validated by two check digits. Results
 * are published through serialNumberDetectedLiveData. The same stream also carries the
 * SN_TIMEOUT_ERROR marker when the 20-second timer armed by registerTimeOutChecker fires.
 * postSerialNumber sends a serial to the subscription web service and publishes the status on a
 * separate stream. getMeterType, getMatricule and saveMeterType read fixed digit positions of a
 * serial.
 */
package com.selvelor.esoftlink.android.utils.viewUtils.ocr;

import android.app.Application;
import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.selvelor.esoftlink.android.constant.Constants;
import com.selvelor.esoftlink.android.data.SubscriptionWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.account.SimpleApiStatus;
import com.selvelor.esoftlink.android.data.utils.EslWebServiceTask;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.viewUtils.camera.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.MultiDetector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SerialNumberScanViewModel extends AndroidViewModel {
    private static final int TIMEOUT_DELAY_MS = 20000;

    /**
     * Substring bounds, end exclusive: the meter type is characters 4 and 5 of the serial and the
     * matricule is characters 9 to 11.
     */
    private static final int INDEX_START_MATRICULE = 9;
    private static final int INDEX_END_MATRICULE = 12;
    private static final int INDEX_START_METER_TYPE = 4;
    private static final int INDEX_END_METER_TYPE = 6;

    /**
     * Posts the timeout marker into the same stream as detected serials, so observers tell them
     * apart by comparing with SN_TIMEOUT_ERROR.
     */
    private final Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            serialNumberDetectedLiveData.postValue(SN_TIMEOUT_ERROR);
        }
    };
    /**
     * Holds a validated serial, null when a detection fails the check, or SN_TIMEOUT_ERROR.
     */
    private final MutableLiveData<String> serialNumberDetectedLiveData = new MutableLiveData<>();
    private final MutableLiveData<SimpleApiStatus> serialNumberPostResultLiveData = new MutableLiveData<>();
    private final Handler timeOutHandler;
    public static final String SN_WS_ERROR = "serialNumberWSError";
    public static final String SN_TIMEOUT_ERROR = "serialNumberTimeOut";

    public SerialNumberScanViewModel(Application application){
        super(application);
        timeOutHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns null, with no processors attached, when either detector is not operational, so
     * callers must check before starting the camera. Otherwise the MultiDetector hands each frame
     * to both detectors, and each one posts its results on its own, so one frame can produce
     * several posts.
     */
    public CameraSource initScanner(Context context){
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context)
                .setBarcodeFormats(0)
                .build();
        TextRecognizer textRecognizer = new TextRecognizer.Builder(context).build();

        CameraSource result = null;

        if (barcodeDetector.isOperational() && textRecognizer.isOperational()) {
            barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
                @Override
                public void release() {
                }

                @Override
                public void receiveDetections(Detector.Detections<Barcode> detections) {
                    performQrCodeDetection(detections);
                }
            });

            textRecognizer.setProcessor(new Detector.Processor<TextBlock>() {
                @Override
                public void release() {
                }

                @Override
                public void receiveDetections(Detector.Detections<TextBlock> detections) {
                    performOrDetectionDetection(detections);
                }
            });

            MultiDetector multiDetector = new MultiDetector.Builder()
                    .add(barcodeDetector)
                    .add(textRecognizer)
                    .build();

            result = new CameraSource.Builder(context, multiDetector)
                    .setRequestedPreviewSize(context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels)
                    .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                    .setRequestedFps(15.0f)
                    .build();
        }

        return result;
    }

    /**
     * Picks the barcode whose centre is nearest the frame centre and posts the serial parsed from
     * its displayValue, or null when the check fails; an empty detection set posts nothing.
     */
    private void performQrCodeDetection(Detector.Detections<Barcode> detections){
        if(detections != null) {
            SparseArray<Barcode> detectedItems = detections.getDetectedItems();
            if(detectedItems.size() > 0) {
                Frame.Metadata metadata = detections.getFrameMetadata();

                double smallestDistance = Double.MAX_VALUE;
                int winningId = -1;
                // We get the value from the QR code which center is the nearest to the middle of the image
                for (int i = 0; i < detectedItems.size(); i++) {
                    int itemKey = detectedItems.keyAt(i);

                    Barcode item = detectedItems.get(itemKey);

                    // Example: a 640x480 frame has its centre at (320, 240); a box centred at
                    // (300, 250) gives offsets 20 and 10 and a distance of sqrt(500), about 22.4.
                    float horizontalDistance = Math.abs((metadata.getWidth() / 2) - item.getBoundingBox().centerX());
                    float verticalDistance = Math.abs((metadata.getHeight() / 2) - item.getBoundingBox().centerY());
                    double hypotenuseSquare = horizontalDistance * horizontalDistance + verticalDistance * verticalDistance;
                    double distance = Math.sqrt(hypotenuseSquare);

                    if (distance < smallestDistance) {
                        winningId = itemKey;
                        smallestDistance = distance;
                    }
                }

                if (winningId != -1) {
                    String extractedSerialNumber = detectSerialNumber(detectedItems.get(winningId).displayValue);

                    serialNumberDetectedLiveData.postValue(extractedSerialNumber);
                }
            }
        }
    }

    /**
     * Each text block is parsed on its own and each one posts, null when it holds no valid serial,
     * so observers must skip nulls.
     */
    private void performOrDetectionDetection(Detector.Detections<TextBlock> detections){
        if(detections != null) {
            SparseArray<TextBlock> detectedItems = detections.getDetectedItems();

            for(int i = 0; i < detectedItems.size(); i++){
                TextBlock textBlock = detectedItems.valueAt(i);
                if(textBlock != null && textBlock.getValue() != null){
                    String extractedSerialNumber = detectSerialNumber(textBlock.getValue());
                    serialNumberDetectedLiveData.postValue(extractedSerialNumber);
                }
            }
        }
    }

    /**
     * Checks only the first run of 14 digits in the input with whitespace removed; a longer run
     * gives its first 14 digits. Returns that run if its last two digits equal the check values
     * computed from the first twelve, otherwise null.
     */
    private String detectSerialNumber(String input){
        String extractedSerialNumber = null;
        // First we remove all blank character
        input = input.replaceAll("\\s", "");

        // Removing whitespace first lets a serial printed in spaced groups match as one run.
        Pattern pattern = Pattern.compile("[0-9]{14}");
        Matcher matcher = pattern.matcher(input);
        // If we have a match
        if(matcher.find()){
            // We need to isolate the last two digit of SN, to check with control number
            String serialNumber = matcher.group();
            int firstTrailingDigits = Character.getNumericValue(serialNumber.charAt(12));
            int secondTrailingDigits = Character.getNumericValue(serialNumber.charAt(13));

            int leftWeightSum = 0;
            int rightWeightSum = 0;
            // We cumulate the digits with left weight and right weight
            for(int i = 0; i < 12; i++){
                int digit = Character.getNumericValue(serialNumber.charAt(i));
                leftWeightSum += digit;
                // the most right digit (i = 11) has a weight of one and the most left digit (i = 0) has a weight of 12
                rightWeightSum += digit * (12 - i);
            }

            // Example: for 123456789012 the digit sum is 48 and the weighted sum is 304; 48 % 11 =
            // 4 and 304 % 11 = 7, so 12345678901247 is accepted.
            leftWeightSum %= 11;
            rightWeightSum %= 11;
            // When cumulating sums are 10 we replace them by 0
            leftWeightSum = leftWeightSum == 10 ? 0 : leftWeightSum;
            // A remainder of 10 can't equal a single digit, so both sums map 10 to 0 before the
            // comparison.
            rightWeightSum = rightWeightSum == 10 ? 0 : rightWeightSum;
            // We compare the computed sum with trailing digit of the SN. If they match we definitely have a SN
            if(firstTrailingDigits == leftWeightSum && secondTrailingDigits == rightWeightSum){
                extractedSerialNumber = serialNumber;
            }
        }

        return extractedSerialNumber;
    }

    /**
     * Each call queues another run, so calling it twice without unRegisterTimeOutChecker posts the
     * marker twice.
     */
    public void registerTimeOutChecker(){
        timeOutHandler.postDelayed(timeOutRunnable, TIMEOUT_DELAY_MS);
    }

    public void unRegisterTimeOutChecker(){
        timeOutHandler.removeCallbacks(timeOutRunnable);
        // Also clears any other callbacks and messages on this handler; the handler is private, so
        // only this class's timeout posts are affected.
        timeOutHandler.removeCallbacksAndMessages(null);
    }

    /**
     * postValue lets the returned SimpleApiStatus be published from whatever thread runs the
     * EslWebServiceTask.
     */
    public void postSerialNumber(String serialNumber){
        EslWebServiceTask.execute(() -> {
            SubscriptionWebServiceClientAdapter subscriptionWebServiceClientAdapter = new SubscriptionWebServiceClientAdapter(getApplication());
            SimpleApiStatus postStatusResult = subscriptionWebServiceClientAdapter.sendEligibilitySerialNumber(serialNumber);
            serialNumberPostResultLiveData.postValue(postStatusResult);
        });
    }

    /**
     * Example: gives "56" for 12345678901247, or an empty string when the serial is shorter than 6
     * characters; a null serial throws.
     */
    public String getMeterType(String serialNumber){
        String result = "";

        if(serialNumber.length() >= INDEX_END_METER_TYPE)
            result = serialNumber.substring(INDEX_START_METER_TYPE, INDEX_END_METER_TYPE);

        return result;
    }

    /**
     * Example: gives "012" for 12345678901247, or an empty string when the serial is shorter than
     * 12 characters.
     */
    public String getMatricule(String serialNumber){
        String result = "";

        if(serialNumber.length() >= INDEX_END_MATRICULE)
            result = serialNumber.substring(INDEX_START_MATRICULE, INDEX_END_MATRICULE);

        return result;
    }

    /**
     * Stores 1 for a type in MONOPHASE_METERS, 2 for one in TRIPHASE_METERS and 0 for one in
     * neither. The monophase set is checked first, so a type in both sets stores 1.
     */
    public void saveMeterType(Context context, String serialNumber){
        String meterType = getMeterType(serialNumber);
        int meterIntegerType = 0;

        if(Constants.MONOPHASE_METERS.contains(meterType))
            meterIntegerType = 1;

        else if(Constants.TRIPHASE_METERS.contains(meterType))
            meterIntegerType = 2;

        PreferencesUtils.getInstance().setMeterType(context, meterIntegerType);
    }

    public LiveData<String> observeSerialNumberDetection(){
        return serialNumberDetectedLiveData;
    }

    public LiveData<SimpleApiStatus> observeSerialNumberPostResult(){
        return serialNumberPostResultLiveData;
    }
}
