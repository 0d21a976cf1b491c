/*
 * Talks to the backend for over-the-air firmware updates. It asks whether newer firmware exists
 * for given hardware and software versions, forces a BLE OTA on the current subscription, and
 * downloads firmware parts to app-private files, checking each against an MD5 checksum. User and
 * subscription ids are read from PreferencesUtils on each call. One helper builds the
 * version-check request, and both executeQuery and getOtaInformation use it. The inherited item
 * operations return fixed values.
 */
package com.selvelor.esoftlink.android.data.base;

import android.content.Context;

import com.selvelor.esoftlink.android.ESoftLinkApplication;
import com.selvelor.esoftlink.android.data.RestClient;
import com.selvelor.esoftlink.android.data.WebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.account.SimpleApiStatus;
import com.selvelor.esoftlink.android.data.api.HttpClientBuilderFactory;
import com.selvelor.esoftlink.android.entity.OtaApiStatus;
import com.selvelor.esoftlink.android.entity.base.Code;
import com.selvelor.esoftlink.android.utils.Crashlytics;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.view.ota.data.HexUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class OtaWebServiceClientAdapter extends WebServiceClientAdapter<OtaApiStatus> {

    /**
     * Sent as "providerId" in every version-check body; no method passes any other value.
     */
    private static final int DEFAULT_PROVIDER_ID = 1;

    /**
     * Chunk size for copying the download stream to disk; checksum() uses its own 1024-byte
     * buffer, not this constant.
     */
    private static final int BUFFER_SIZE = 1024;
    /**
     * Counts all attempts per part, not retries after the first: attempts run with retry 0 through
     * 4, so a part is downloaded at most five times.
     */
    private static final int MAX_RETRY_TO_DOWNLOAD_PARTS = 5;

    public OtaWebServiceClientAdapter(Context context) {
        super(context);
    }

    /**
     * Force a BLE OTA for the current subscription
     * @return informations about this request
     */
    public SimpleApiStatus forceBleOta() {
        // Builds probe/<userId>/<subscriptionId>/setting/force-ble-ota from stored preferences and
        // sends a GET with no body; executeQuery turns the response into the returned status.
        return executeQuery(() -> {
            Integer userId = PreferencesUtils.getInstance().getUserId(context);
            String subscriptionId = PreferencesUtils.getInstance().getSubscriptionId(context);
            String query = String.format("probe/%s/%s/setting/force-ble-ota", userId, subscriptionId);
            return invokeRequest(RestClient.Verb.GET, query, null);
        });
    }

    /**
     * Check if an other version of Atome is available
     * @param hwVersion the current hardware version
     * @param swVersion the software version of the installed firmware
     * @return informations about this request
     */
    public SimpleApiStatus checkNewAtomeVersionAvailable(final int hwVersion, final int swVersion) {
        // Sends the same request as getOtaInformation, but the raw response goes to executeQuery
        // instead of being mapped to OtaApiStatus.
        return executeQuery(() -> performOtaInformationVersion(hwVersion, swVersion));
    }

    /**
     * Retrieve the OTA information for the given versions
     * @param hwVersion the current hardware version
     * @param swVersion the software version of the installed firmware
     * @return informations about this request
     */
    public OtaApiStatus getOtaInformation(final int hwVersion, final int swVersion) {

        String jsonResponse = performOtaInformationVersion(hwVersion, swVersion);

        OtaApiStatus otaApiStatus = new OtaApiStatus();
        // statusCode is read only after the request has run, so this line must stay after
        // performOtaInformationVersion.
        otaApiStatus.apiStatusCode = Code.fromStatusCode(statusCode);

        try {
            Gson gson = new GsonBuilder().create();
            // The request outcome picks the Gson target: a successful reply becomes
            // OtaApiStatus.Ota, anything else is read as OtaApiStatus.Error, and the other field
            // is set to null.
            if (isValidRequest()) {
                otaApiStatus.successBody = gson.fromJson(jsonResponse, OtaApiStatus.Ota.class);
                otaApiStatus.errorBody = null;
            } else {
                otaApiStatus.successBody = null;
                otaApiStatus.errorBody = gson.fromJson(jsonResponse, OtaApiStatus.Error.class);
            }
        } catch (Exception e) {
            // A reply that Gson cannot map is only logged; the caller still gets the status with
            // its code set.
            Crashlytics.logException(e);
        }

        return otaApiStatus;
    }

    /**
     * These generic adapter operations are not used for OTA and return fixed values: null JSON,
     * false from extract and 0 from the counts and requests.
     */
    @Override
    public JSONObject itemToJson(OtaApiStatus otaApiStatus) {
        return null;
    }

    @Override
    public JSONObject itemIdToJson(OtaApiStatus otaApiStatus) {
        return null;
    }

    @Override
    public boolean extract(JSONObject jsonObject, OtaApiStatus otaApiStatus) {
        return false;
    }

    @Override
    public int extractItems(JSONObject jsonRoot, String jsonArray, List<OtaApiStatus> data) throws JSONException {
        return 0;
    }

    @Override
    public int extractItems(JSONObject jsonRoot, String jsonArray, List<OtaApiStatus> data, int nbtMaxValue) throws JSONException {
        return 0;
    }

    @Override
    public int get(OtaApiStatus otaApiStatus) {
        return 0;
    }

    @Override
    public int getAll(List<OtaApiStatus> otaApiStatuses) {
        return 0;
    }

    @Override
    public int delete(OtaApiStatus otaApiStatus) {
        return 0;
    }

    public boolean downloadOtaFilePart(final String filePartUrl, final String filePartName, final String checksum) {
        // retry MAX_RETRY_TO_DOWNLOAD_PARTS time to download this part if it failed
        int retry = 0;
        // Each pass makes a fresh request. A checksum mismatch or any exception (network, file or
        // a missing body) costs one attempt, and the loop tries again.
        while(retry < MAX_RETRY_TO_DOWNLOAD_PARTS){
            try {
                OkHttpClient client = HttpClientBuilderFactory.INSTANCE.getClient();
                // The stored auth token goes into the Cookie header as is; with no token the
                // header is sent empty.
                String authToken = PreferencesUtils.getInstance().getAuthToken(ESoftLinkApplication.getAppContext());
                Request request = new Request.Builder()
                        .header("Cookie", authToken != null ? authToken : "")
                        .url(filePartUrl)
                        .build();
                Response response = client.newCall(request).execute();

                // The earlier copy of the part is removed first, so a failed attempt leaves no
                // stale bytes behind. MODE_PRIVATE keeps the file in the app's own storage.
                context.deleteFile(filePartName);
                FileOutputStream fos = context.openFileOutput(filePartName, Context.MODE_PRIVATE);
                BufferedOutputStream outBuff = new BufferedOutputStream(fos);
                InputStream in = response.body().byteStream();

                BufferedInputStream inBuff = new BufferedInputStream(in);
                int dataSize;
                byte[] buffer = new byte[BUFFER_SIZE];
                while ((dataSize = inBuff.read(buffer)) > -1) {
                    outBuff.write(buffer, 0, dataSize);
                }
                inBuff.close();
                outBuff.flush();
                outBuff.close();
                response.close();
                // The expected checksum is compared, ignoring case, with the MD5 of the file just
                // written, so it must use the same per-byte format. On a mismatch the file stays
                // until the next attempt deletes and rewrites it.
                if(checksum.equalsIgnoreCase(checksum(filePartName))) {
                    return true;
                }
                else {
                    retry++;
                }
            }
            catch (Exception e) {
                Crashlytics.logException(e);
                retry++;
            }
        }
        // Reached only after five failed attempts.
        return false;
    }

    /**
     * Helper method for creating a single md5 checksum
     */
    private String checksum(String fileName) throws IOException, NoSuchAlgorithmException {
        // Reads the whole private file in 1024-byte blocks into the MD5 digest. Try-with-resources
        // closes the stream even if a read fails, and IO or algorithm errors go to the caller,
        // which counts them as a failed attempt.
        MessageDigest md = MessageDigest.getInstance("MD5");

        try (InputStream is = context.openFileInput(fileName)) {
            byte[] buffer = new byte[1024];
            int size;
            while ((size = is.read(buffer)) != -1) {
                md.update(buffer, 0, size);
            }
        }

        StringBuilder builder = new StringBuilder();
        // Each of the 16 digest bytes is appended through HexUtils.Format.Uint8.format; the result
        // is the string downloadOtaFilePart compares with the expected checksum.
        for (byte b : md.digest()) {
            builder.append(String.format(HexUtils.Format.Uint8.format, b));
        }
        return builder.toString();
    }

    /**
     * Helper method for calling ota query to the backend
     */
    private String performOtaInformationVersion(int hwVersion, int swVersion) {
        // The body carries providerId, hwVersion and swVersion. A failure in put is only logged,
        // and the request is still sent with whatever fields were added.
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("providerId", DEFAULT_PROVIDER_ID);
            jsonRequest.put("hwVersion", hwVersion);
            jsonRequest.put("swVersion", swVersion);
        } catch (JSONException e) {
            Crashlytics.logException(e);
        }

        Integer userId = PreferencesUtils.getInstance().getUserId(context);
        String subscriptionId = PreferencesUtils.getInstance().getSubscriptionId(context);
        // The path is subscription/<userId>/<subscriptionId>/BLEAtomeVersion, sent by POST with
        // the JSON body.
        String query = String.format("subscription/%s/%s/BLEAtomeVersion", userId, subscriptionId);
        return invokeRequest(RestClient.Verb.POST, query, jsonRequest);
    }
}
