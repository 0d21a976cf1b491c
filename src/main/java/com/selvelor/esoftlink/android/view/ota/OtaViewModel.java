/*
 * Runs an over-the-air firmware update of a BLE device. The flow first collects the device's OTA
 * GATT characteristics, reads its software version, and asks a web service whether a newer
 * firmware exists. It then downloads the binary parts and writes them to the device chunk by
 * chunk. Device replies arrive as ready-to-receive reads and notification bytes, and these drive
 * the next write. Outcomes and progress go out through three LiveData objects. Two main-looper
 * handlers share the same connection state: one retries a silent device, the other paces
 * reconnection attempts. The isAllowToContinueOta flag gates every device reply.
 */
package com.selvelor.esoftlink.android.view.ota;

import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.selvelor.esoftlink.android.constant.Constants.OtaCharacteristic;
import com.selvelor.esoftlink.android.data.base.OtaWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.utils.EslWebServiceTask;
import com.selvelor.esoftlink.android.entity.OtaApiStatus;
import com.selvelor.esoftlink.android.service.ble.BluetoothLeService;
import com.selvelor.esoftlink.android.utils.BleUtils;
import com.selvelor.esoftlink.android.view.ota.data.AtomeVersion;
import com.selvelor.esoftlink.android.view.ota.data.BleOtaCharacteristics;
import com.selvelor.esoftlink.android.view.ota.data.HexUtils;
import com.selvelor.esoftlink.android.view.ota.data.OtaProgress;
import com.selvelor.esoftlink.android.view.ota.data.OtaUpload;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class OtaViewModel extends AndroidViewModel {
    private static final String TAG = OtaViewModel.class.getSimpleName();
    /**
     * A device reply is awaited for 10 s after each write or read; past five consecutive expiries
     * the transfer is aborted.
     */
    private static final int TIMEOUT_DELAY_MS = 10 * 1000;
    private static final int TIMEOUT_COUNTER_MAX = 5;
    private static final int RECONNECTION_DELAY_MS = 5 * 1000;
    /**
     * The longer delay gives a rebooting device time to come back before each reconnection prompt.
     */
    private static final int RECONNECTION_DELAY_REBOOT_MS = 15 * 1000;
    private static final int RECONNECTION_COUNTER_MAX = 10;

    private final OtaWebServiceClientAdapter otaWebServiceClientAdapter;
    private BluetoothLeService bluetoothLeService;

    private String bleDeviceAddress;

    private BleOtaCharacteristics bleOtaWifiCharacteristics;

    private final Handler timeOutHandler;
    private final AtomicInteger timeOutCounter;
    /**
     * Each expiry re-reads the ready-to-receive characteristic. readBinReadyToReceiveTransfer
     * re-arms without resetting the counter, so expiries accumulate: runs one to five retry, and
     * the sixth aborts with ABORT_FAILED. Any successful write or accepted notification resets the
     * count to zero. Nothing happens once the transfer is stopped or OTA is disabled.
     */
    private final Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            // Checked on each run, because a runnable that was already posted can still fire after
            // the flow stopped.
            if (isAllowToContinueOta.get() && !isOtaDisabled()) {
                int counter = timeOutCounter.incrementAndGet();
                if (counter <= TIMEOUT_COUNTER_MAX) {
                    readBinReadyToReceiveTransfer();
                } else {
                    abortOtaTransfer(false);
                    if (otaStatusLiveData != null) {
                        otaStatusLiveData.postValue(OtaStatus.ABORT_FAILED);
                    }
                }
            }
        }
    };

    private int reconnectionDelayToApply = RECONNECTION_DELAY_MS;
    private final Handler reconnectionHandler;
    private final AtomicInteger reconnectionCounter;
    /**
     * The runnable reposts itself while the counter is at most 10, posting RETRY_CONNECTION so the
     * observer can attempt a reconnection. The eleventh run aborts instead. With the 5 s delay,
     * that first run comes about 55 s after launch; with the reboot delay, about 165 s.
     */
    private final Runnable reconnectionRunnable = new Runnable() {
        @Override
        public void run() {
            int counter = reconnectionCounter.incrementAndGet();
            if (counter <= RECONNECTION_COUNTER_MAX) {
                // The retry is only announced when a service and address exist to reconnect with,
                // but the loop keeps counting either way.
                if (bluetoothLeService != null && bleDeviceAddress != null) {
                    otaStatusLiveData.postValue(OtaStatus.RETRY_CONNECTION);
                }
                reconnectionHandler.postDelayed(reconnectionRunnable, reconnectionDelayToApply);
            } else {
                abortOtaTransfer(false);
                if (otaStatusLiveData != null) {
                    otaStatusLiveData.postValue(OtaStatus.ABORT_FAILED);
                }
            }
        }
    };

    private final MutableLiveData<ServiceState> otaServiceReadyLiveData = new MutableLiveData<>();
    private final MutableLiveData<OtaStatus> otaStatusLiveData = new MutableLiveData<>();
    private final MutableLiveData<OtaProgress> otaUploadProgressLiveData = new MutableLiveData<>();

    /**
     * Holds the state of the whole update: parts, chunk cursor and MD5 flag. It is created once
     * the server offers a newer version, and most flow methods dereference it.
     */
    private OtaUpload currentOtaUpload = null;

    /**
     * Gates device replies: onSwVersionReceived, startBinUpload and restartOta set it, and
     * terminal errors and disableOta clear it.
     */
    private AtomicBoolean isAllowToContinueOta;
    private AtomicBoolean isOtaDisabled;
    private AtomicBoolean isConnectedToAtome;

    /**
     * READY needs every OTA characteristic to be found; BLE_ERROR means the service list was null
     * or empty; MISSING_CHARACTERISTICS covers the rest.
     */
    public enum ServiceState {READY, BLE_ERROR, MISSING_CHARACTERISTICS}

    /**
     * Status values are grouped by phase: version check, download, upload, MD5 verification, then
     * terminal outcomes and the reconnection prompt.
     */
    public enum OtaStatus {
        FETCHING_VERSIONS,
        FETCHING_VERSION_ERROR,
        VERSIONS_FETCHED,

        DOWNLOADING_PARTS,
        DOWNLOADING_PARTS_ERROR,
        PART_DOWNLOADED,

        UPLOADING_PARTS,
        UPLOADING_PARTS_ERROR,

        VERIFYING_MD5,
        MD5_ERROR,

        FINISH_SUCCESS,

        ABORT_FAILED,
        ABORT_UP_TO_DATE,

        FLASH_OR_BAD_VERSION_ERROR,

        GENERIC_ERROR,

        RETRY_CONNECTION,

        NONE
    }

    /**
     * Both handlers run on the main looper, so their runnables execute on the UI thread.
     */
    public OtaViewModel(Application application) {
        super(application);
        this.otaWebServiceClientAdapter = new OtaWebServiceClientAdapter(application);
        timeOutHandler = new Handler(Looper.getMainLooper());
        timeOutCounter = new AtomicInteger();

        reconnectionHandler = new Handler(Looper.getMainLooper());
        reconnectionCounter = new AtomicInteger();

        isAllowToContinueOta = new AtomicBoolean(false);
        isOtaDisabled = new AtomicBoolean(false);
        isConnectedToAtome = new AtomicBoolean(false);
    }

    //<editor-fold desc="      ---===|| Initialisation ||===---">
    public void clear() {
        // Only the service reference is dropped. Commands that check it become no-ops afterwards,
        // while timers, flags and upload state are left as they are.
        this.bluetoothLeService = null;
    }

    /**
     * Must run before any read or send method, since several of them dereference the
     * characteristics loaded here. The reconnection delay goes back to the normal 5 s, undoing a
     * previous reboot-mode delay.
     */
    public void configure(BluetoothLeService bluetoothLeService, String bleDeviceAddress, boolean isConnectedToAtome) {
        this.bluetoothLeService = bluetoothLeService;
        this.bleDeviceAddress = bleDeviceAddress;
        this.isConnectedToAtome.set(isConnectedToAtome);
        this.reconnectionDelayToApply = RECONNECTION_DELAY_MS;
        // The discovery result is handed to EslWebServiceTask along with otaServiceReadyLiveData,
        // which observers watch to learn when the service is ready.
        EslWebServiceTask.executeTask(otaServiceReadyLiveData, () -> {
            bleOtaWifiCharacteristics = loadGattServices(bluetoothLeService.getSupportedGattServices());
            if (bleOtaWifiCharacteristics == null) {
                return ServiceState.BLE_ERROR;
            } else {
                return bleOtaWifiCharacteristics.areAllCharacteristicRegistered() ? ServiceState.READY : ServiceState.MISSING_CHARACTERISTICS;
            }
        });
    }

    /**
     * Rebuilds the characteristic map into a temporary object without storing it, so this only
     * tests the current GATT state.
     */
    public boolean isGattLoaded() {
        boolean isLoaded = false;
        if (bluetoothLeService != null) {
            BleOtaCharacteristics otaCharacteristics = loadGattServices(bluetoothLeService.getSupportedGattServices());
            // When the service list is null or empty, loadGattServices returns null and the
            // result stays false.
            isLoaded = otaCharacteristics != null && otaCharacteristics.areAllCharacteristicRegistered();
        }

        return isLoaded;
    }

    public boolean isConfigured() {
        // True once configure's task has stored a result, even when that result lacks
        // characteristics.
        return bleOtaWifiCharacteristics != null;
    }

    /**
     * Stops both timer loops and blocks further device replies; no abort command is written to the
     * device.
     */
    public void disableOta() {
        isOtaDisabled.set(true);
        isAllowToContinueOta.set(false);
        timeOutHandler.removeCallbacksAndMessages(null);
        reconnectionHandler.removeCallbacksAndMessages(null);
    }

    public boolean isOtaDisabled() {
        return this.isOtaDisabled.get();
    }

    public void enableOtaNotification() {
        //Set OTA characteristic notification
        if (bluetoothLeService != null && bleOtaWifiCharacteristics.getGattCharacteristic(OtaCharacteristic.ERL_OTA_NOTIFY) != null) {
            bluetoothLeService.setCharacteristicNotification(
                    bleOtaWifiCharacteristics.getGattCharacteristic(OtaCharacteristic.ERL_OTA_NOTIFY), true
            );

            // The pause separates the descriptor write from the MTU request; the code requests a
            // 259-byte MTU on Lollipop and later.
            BleUtils.sleep();
            if (bluetoothLeService != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                bluetoothLeService.requestMtu(259);
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="      ---===|| Flow Command ||===---">
    public void readSoftwareVersion() {
        if (bluetoothLeService != null) {
            otaStatusLiveData.postValue(OtaStatus.FETCHING_VERSIONS);

            BluetoothGattCharacteristic characteristic = bleOtaWifiCharacteristics.getGattCharacteristic(OtaCharacteristic.ERL_READ_VERSION);
            bluetoothLeService.readCharacteristic(characteristic);
        }
    }

    /**
     * No success reset here, so repeated calls from the timeout runnable keep adding to the expiry
     * count.
     */
    public void readBinReadyToReceiveTransfer() {
        if (bluetoothLeService != null) {
            BleUtils.sleep();
            BluetoothGattCharacteristic characteristic = bleOtaWifiCharacteristics.getGattCharacteristic(OtaCharacteristic.ERL_OTA_READY_TO_RECEIVED);
            bluetoothLeService.readCharacteristic(characteristic);

            registerTimeOutChecker(false);
        }
    }

    /**
     * Device version, hardware version and chunk size come from the read buffer. The server lookup
     * runs as a task. If the server's version is not newer, for example server 12 against device
     * 12, the result is ABORT_UP_TO_DATE. With server 13, an upload is built with the device's
     * chunk size and the flow continues.
     */
    public void onSwVersionReceived(byte[] buffer) {
        AtomeVersion atomeVersion = AtomeVersion.build(buffer);;

        int swVersion = atomeVersion.getSwVersion();
        int hwVersion = atomeVersion.getHwVersion();
        int chunkSize = atomeVersion.getOtaChunkSize();

        EslWebServiceTask.executeTask(otaStatusLiveData, () -> {
            OtaApiStatus otaInformation = otaWebServiceClientAdapter.getOtaInformation(hwVersion, swVersion);
            if (otaInformation != null && otaInformation.successBody != null) {
                if (otaInformation.successBody.version <= swVersion) {
                    return OtaStatus.ABORT_UP_TO_DATE;
                }

                currentOtaUpload = new OtaUpload(getApplication(), otaInformation.successBody, chunkSize);
                isAllowToContinueOta.set(true);

                // Tells the device which version and parts are coming before any download starts;
                // this also arms the reply timeout with a fresh count.
                sendNewErlVersionInfo(otaInformation.successBody.version, otaInformation.successBody.contents);
                return OtaStatus.VERSIONS_FETCHED;
            } else {
                return OtaStatus.FETCHING_VERSION_ERROR;
            }
        });
    }

    /**
     * The loop stops at the first failed download, marking only that part FAILED; parts fetched
     * before it stay WAITING.
     */
    public void downloadOtaParts() {
        otaStatusLiveData.postValue(OtaStatus.DOWNLOADING_PARTS);
        EslWebServiceTask.executeTask(otaStatusLiveData, () -> {
            //Download all contents
            for (OtaApiStatus.OtaContent content : currentOtaUpload.getAllBinaryToUpload()) {
                // The local file name is the URL's last path segment, so ".../fw/app.bin" gives
                // "app.bin". A URL without "/" is used whole, because lastIndexOf returns -1 and
                // +1 gives 0.
                content.localPath = content.url.substring(content.url.lastIndexOf("/") + 1);
                boolean isDownloadSuccess = otaWebServiceClientAdapter.downloadOtaFilePart(content.url, content.localPath, content.hashEnc);
                if (!isDownloadSuccess) {
                    currentOtaUpload.updateBinaryStatus(content.part, OtaUpload.PartStatus.FAILED);
                    return OtaStatus.DOWNLOADING_PARTS_ERROR;
                }
                currentOtaUpload.updateBinaryStatus(content.part, OtaUpload.PartStatus.WAITING);
            }

            //Calculate the number of part to upload
            int numPartTotal = OtaUtils.computeNumberOfPartsOfFullOta(
                    currentOtaUpload.getOtaChunkSize(),
                    currentOtaUpload.getAllBinaryToUpload()
            );
            // The total is computed only after every part downloaded, so progress uses the full
            // count across all binaries.
            currentOtaUpload.setTotalNumberOfPart(numPartTotal);

            return OtaStatus.PART_DOWNLOADED;
        });
    }

    /**
     * Clears all upload state and downloads everything again; without an upload this does nothing.
     */
    public void resetUpload() {
        if (currentOtaUpload != null) {
            timeOutCounter.set(0);
            currentOtaUpload.clear();
            downloadOtaParts();
        }
    }

    /**
     * Restarts only the current part: its status goes back to WAITING and the MD5 step is re-armed
     * so it runs again after the last chunk.
     */
    public void resetBinaryUpload() {
        if (currentOtaUpload != null && currentOtaUpload.getCurrentOtaPart()!= null) {
            timeOutCounter.set(0);
            currentOtaUpload.updateCurrentOtaPartStatus(OtaUpload.PartStatus.WAITING);
            currentOtaUpload.setHasCheckMd5(false);
            startBinUpload(currentOtaUpload.getCurrentOtaPart());
        }
    }

    /**
     * Re-enables replies and clears the expiry count before polling the device again.
     */
    public void restartOta() {
        isAllowToContinueOta.set(true);
        timeOutCounter.set(0);
        readBinReadyToReceiveTransfer();
    }

    /**
     * A null next part means every binary is done, which is the only place FINISH_SUCCESS is
     * posted.
     */
    public void uploadNextBinaries() {
        if (currentOtaUpload != null) {
            OtaApiStatus.OtaPart otaPart = currentOtaUpload.getNextBinaryToUpload();
            if (otaPart == null) {
                otaStatusLiveData.postValue(OtaStatus.FINISH_SUCCESS);
            } else {
                startBinUpload(otaPart);
            }
        } else {
            otaStatusLiveData.postValue(OtaStatus.UPLOADING_PARTS_ERROR);
        }
    }

    /**
     * Runs as a task whose return value UPLOADING_PARTS is what gets reported. The start write
     * inside it arms the reply timeout.
     */
    public void startBinUpload(OtaApiStatus.OtaPart otaPart) {
        EslWebServiceTask.executeTask(otaStatusLiveData, () -> {
            isAllowToContinueOta.set(true);
            currentOtaUpload.initBinaryUpload(otaPart);
            sendOtaBinStartTransfer(currentOtaUpload.getSoftwareVersion(), currentOtaUpload.getCurrentOtaContent());
            return OtaStatus.UPLOADING_PARTS;
        });
    }

    /**
     * The reply carries a status byte, a two-byte chunk number and a firmware part byte, and it
     * must hold at least 4 bytes. The two-byte field is decoded with the extra flag false, unlike
     * the one-byte fields.
     */
    public void onOtaReadyToReceive(byte[] value) {
        int otaStatus = HexUtils.bytesAsInt(Arrays.copyOfRange(value, 0, 1));
        int nb_part = HexUtils.bytesAsInt(Arrays.copyOfRange(value, 1, 3), false);
        int firmwarePart = HexUtils.bytesAsInt(Arrays.copyOfRange(value, 3, 4));

        // Fields are decoded before this gate, so a short buffer fails even when the reply would
        // be ignored.
        if (!isAllowToContinueOta.get()) {
            return;
        }

        OtaApiStatus.OtaPart otaPart = OtaUtils.getOtaPartFromFirmwarePart(firmwarePart);
        // An upload that exists but is not ready means the parts are not downloaded yet, so the
        // download is started.
        if (currentOtaUpload == null || currentOtaUpload.isReadyToUpload()) {
            if (currentOtaUpload != null && otaPart != null) {
                // Status 1 acknowledges a chunk and moves on. Status 0 with chunk 0 marks the
                // binary for restart and re-sends the version info. Status 0 with another chunk
                // only re-arms the timeout and keeps the expiry count. Any other status aborts
                // with ABORT_FAILED.
                if (otaStatus == 1) {
                    computeNextChunkToSend(nb_part);
                } else if (otaStatus == 0) {
                    if (nb_part == 0) {
                        currentOtaUpload.needToRestartBinaryUpload();
                        sendNewErlVersionInfo(currentOtaUpload.getSoftwareVersion(), currentOtaUpload.getAllBinaryToUpload());
                    } else {
                        registerTimeOutChecker(false);
                    }
                } else {
                    abortOtaTransfer(true);
                }
            } else {
                // Reached when no upload exists or the firmware part byte maps to no known part.
                abortOtaTransfer(true);
            }
        } else {
            downloadOtaParts();
        }
    }

    /**
     * Only the first byte and the two-byte chunk number are read.
     */
    public void onOtaNotificationReceived(byte[] value){
        if(!isAllowToContinueOta.get()){
            return;
        }


        int notify = HexUtils.bytesAsInt(Arrays.copyOfRange(value, 0, 1));
        int chunk_number  = HexUtils.bytesAsInt(Arrays.copyOfRange(value, 1, 3), false);

        // The byte is rendered as eight binary digits with the most significant bit first. "bit7"
        // is therefore the lowest bit, 0x01; bit6 is 0x02, bit3 is 0x10 and bit1 is 0x40. For
        // example, 0x10 gives "00010000", which sets bit3.
        String notifyBits = String.format("%8s", Integer.toBinaryString(notify & 0xFF)).replace(' ', '0');

        int bit7 = (notifyBits.toCharArray()[7]=='1') ? 1 : 0 ;
        int bit6 = (notifyBits.toCharArray()[6]=='1') ? 1 : 0 ;
        int bit5 = notifyBits.toCharArray()[5];
        int bit4 = notifyBits.toCharArray()[4];
        int bit3 = (notifyBits.toCharArray()[3]=='1') ? 1 : 0 ;
        int bit2 = notifyBits.toCharArray()[2];
        int bit1 = (notifyBits.toCharArray()[1]=='1') ? 1 : 0;

        // Any notification that passes the gate counts as a reply, so the pending timeout is
        // cancelled and the expiry count reset.
        unRegisterTimeOutChecker(true);
        // Bits are tested in this order, so 0x03 is handled as a chunk acknowledgement and bit6 is
        // ignored.
        if (bit7 == 1) {
            // A chunk acknowledgement can still trigger a download, a restart of the current
            // binary, or the next chunk.
            if (!currentOtaUpload.isReadyToUpload()) {
                downloadOtaParts();
            } else if (currentOtaUpload.isNeededToRestartBinaryUpload()) {
                resetBinaryUpload();
            } else {
                computeNextChunkToSend(chunk_number);
            }
        } else if (bit6 == 1) {
            currentOtaUpload.updateCurrentOtaPartStatus(OtaUpload.PartStatus.UPLOADED);
            uploadNextBinaries();
        } else if (bit3 == 1) {
            isAllowToContinueOta.set(false);
            otaStatusLiveData.postValue(OtaStatus.MD5_ERROR);
        } else if (bit1 == 1) {
            isAllowToContinueOta.set(false);
            otaStatusLiveData.postValue(OtaStatus.FLASH_OR_BAD_VERSION_ERROR);
        }
        else {
            if (!currentOtaUpload.isReadyToUpload()) {
                isAllowToContinueOta.set(false);
                otaStatusLiveData.postValue(OtaStatus.UPLOADING_PARTS_ERROR);
            } else {
                isAllowToContinueOta.set(false);
                otaStatusLiveData.postValue(OtaStatus.GENERIC_ERROR);
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="      ---===|| Observable ||===---">
    public LiveData<ServiceState> observeOtaServiceReady() {
        return otaServiceReadyLiveData;
    }

    public LiveData<OtaStatus> observeOtaStatus() {
        return otaStatusLiveData;
    }

    public LiveData<OtaProgress> observeOtaUploadProgress() {
        return otaUploadProgressLiveData;
    }
    //</editor-fold>

    //<editor-fold desc="      ---===|| Accessor ||===---">
    public OtaStatus getCurrentOtaStatus() {
        // postValue delivers on the main thread later, so a status just posted from another thread
        // may not be visible yet.
        return otaStatusLiveData.getValue();
    }

    /**
     * Arming always cancels the previous pending timeout first, so at most one is queued. Passing
     * true also resets the expiry count.
     */
    public void registerTimeOutChecker(boolean isOperationSuccessful) {
        unRegisterTimeOutChecker(isOperationSuccessful);
        timeOutHandler.postDelayed(timeOutRunnable, TIMEOUT_DELAY_MS);
    }

    public void unRegisterTimeOutChecker(boolean isOperationSuccessful) {
        if (isOperationSuccessful) {
            timeOutCounter.set(0);
        }
        timeOutHandler.removeCallbacks(timeOutRunnable);
        // Clears every message on this handler, which only ever receives the timeout runnable.
        timeOutHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Counts timeout expiries since the last reset, so it reports how many expected replies are
     * missing.
     */
    public int numberOfMissingAck() {
        return timeOutCounter.get();
    }
    //</editor-fold>

    //<editor-fold desc="      ---===|| Connection Handling ||===---">
    public void registerConnectionAutoHandler() {
        launchReconnectionAutoHandler(RECONNECTION_DELAY_MS);
    }

    /**
     * The new service and address are stored so the reconnection runnable can announce retries;
     * the 15 s delay stays in force until configure or another launch changes it.
     */
    public void registerRebootConnectionAutoHandler(BluetoothLeService bluetoothLeService, String bleDeviceAddress) {
        this.bluetoothLeService = bluetoothLeService;
        this.bleDeviceAddress = bleDeviceAddress;

        launchReconnectionAutoHandler(RECONNECTION_DELAY_REBOOT_MS);
    }

    /**
     * Any running reconnection loop is cancelled and its counter reset before the new one starts.
     * The device is marked disconnected at the same moment.
     */
    private void launchReconnectionAutoHandler(int reconnectionDelayToApply) {
        unRegisterConnectionAutoHandler();
        setIsConnectedToAtome(false);
        this.reconnectionDelayToApply = reconnectionDelayToApply;
        reconnectionHandler.postDelayed(reconnectionRunnable, reconnectionDelayToApply);
    }

    public void unRegisterConnectionAutoHandler() {
        reconnectionCounter.set(0);
        reconnectionHandler.removeCallbacks(reconnectionRunnable);
        reconnectionHandler.removeCallbacksAndMessages(null);
    }

    public boolean isConnectedToAtome() {
        return isConnectedToAtome != null && isConnectedToAtome.get();
    }

    public void setIsConnectedToAtome(boolean isConnectedToAtome) {
        if(this.isConnectedToAtome != null) {
            this.isConnectedToAtome.set(isConnectedToAtome);
        }
    }

    public boolean isMaxNumberOfReconnectionReached() {
        // Becomes true after the tenth run, one run before the loop aborts.
        return reconnectionCounter == null || reconnectionCounter.get() >= RECONNECTION_COUNTER_MAX;
    }
    //</editor-fold>

    //<editor-fold desc="      ---===|| Utils ||===---">
    public void abortOtaTransfer(boolean isReasonNegativeAck) {
        if(bluetoothLeService != null && bleOtaWifiCharacteristics != null) {
            final BluetoothGattCharacteristic characteristic = bleOtaWifiCharacteristics.getGattCharacteristic(OtaCharacteristic.ERL_OTA_ABORT_TRANSFER);
            // The abort command is the string "abort" written without response.
            characteristic.setValue("abort");
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            bluetoothLeService.writeCharacteristic(characteristic);

            if (isReasonNegativeAck) {
                otaStatusLiveData.postValue(OtaStatus.ABORT_FAILED);
            }
        }
    }

    /**
     * The chunk reported by the device is converted with -1 before it updates the sent cursor.
     * Once every chunk is sent, the first acknowledgement triggers the MD5 write and sets the
     * flag. The next acknowledgement clears the flag, marks the part UPLOADED and moves to the
     * next binary.
     */
    private void computeNextChunkToSend(int nb_part_last_sent){
        final int nb_part_imp = currentOtaUpload.incrementAnfGetCurrentChunkParSent(nb_part_last_sent - 1);

        if (currentOtaUpload.allPartSent()) {
            if (!currentOtaUpload.isHasCheckMd5()) {
                currentOtaUpload.setHasCheckMd5(true);
                sendMd5(currentOtaUpload.getMd5());
            } else {
                currentOtaUpload.setHasCheckMd5(false);
                currentOtaUpload.updateCurrentOtaPartStatus(OtaUpload.PartStatus.UPLOADED);
                uploadNextBinaries();
            }
        } else {
            // Otherwise the chunk number returned by the cursor update is sent next.
            sendChuck(nb_part_imp);
        }
    }
    //</editor-fold>

    //<editor-fold desc="      ---===|| Utils ||===---">
    private BleOtaCharacteristics loadGattServices(List<BluetoothGattService> gattServices) {
        // Null or empty lists return null, which callers read as BLE_ERROR or as not loaded.
        if (gattServices == null || gattServices.isEmpty()) {
            return null;
        }

        BleOtaCharacteristics bleOtaCharacteristics = new BleOtaCharacteristics();

        // Every characteristic of every service is offered by its UUID string;
        // BleOtaCharacteristics decides which ones count.
        for ( BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                String uuid = gattCharacteristic.getUuid().toString();
                bleOtaCharacteristics.registerCharacteristic(uuid, gattCharacteristic);
            }
        }

        return bleOtaCharacteristics;
    }
    //</editor-fold>

    //<editor-fold desc="      ---===|| BLE Command ||===---">
    /**
     * Sends the new software version followed by a uint8 flag telling
     * which firmware parts are impacted by the update.
     */
    private void sendNewErlVersionInfo(int swVersion, List<OtaApiStatus.OtaContent> otaContents) {
        if (bluetoothLeService != null && bleOtaWifiCharacteristics!= null) {
            // Part types are collapsed into booleans, so duplicate parts set the same flag once;
            // any unlisted part type sets isOthers.
            boolean isOthers = false, isApp = false, isExt = false, isWif = false, isDct = false;
            for (OtaApiStatus.OtaContent content : otaContents) {
                switch (content.part) {
                    case app_fw:
                        isApp = true;
                        break;
                    case ext_fw:
                        isExt = true;
                        break;
                    case dct_fw:
                        isDct = true;
                        break;
                    case wif_fw:
                        isWif = true;
                        break;
                    default:
                        isOthers = true;
                        break;
                }
            }

            int flag = HexUtils.impactedFirmwarePart(isOthers, isApp, isWif, isExt, isDct);
            String flagChar = HexUtils.intToHex(HexUtils.Format.Uint8, flag);
            String swVersionHex = HexUtils.intToHex(HexUtils.Format.Uint32, swVersion);

            // The payload is the version in Uint32 format followed by the flag in Uint8 format,
            // concatenated as hex and then converted to bytes.
            byte[] payload = HexUtils.hexToByteArray(swVersionHex + flagChar);
            final BluetoothGattCharacteristic characteristic = bleOtaWifiCharacteristics.getGattCharacteristic(OtaCharacteristic.ERL_NEW_VERSION_INFO);
            characteristic.setValue(payload);
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            bluetoothLeService.writeCharacteristic(characteristic);

            registerTimeOutChecker(true);
        }
    }

    private void sendOtaBinStartTransfer(int swVersion, OtaApiStatus.OtaContent content) {
        if (bluetoothLeService != null && bleOtaWifiCharacteristics!= null) {
            // The flag is the device's firmware-part code for this content, the same code
            // onOtaReadyToReceive maps back to a part.
            int flag = OtaUtils.getFirmwarePartFromOtaPart(content.part);

            String flagChar = HexUtils.intToHex(HexUtils.Format.Uint8, flag);
            String swVersionHex = HexUtils.intToHex(HexUtils.Format.Uint32, swVersion);

            String bin_size = HexUtils.intToHex(HexUtils.Format.Uint32, content.bytes);
            String bin_esize = HexUtils.intToHex(HexUtils.Format.Uint32, content.bytesEnc);

            // Version, part flag, plain size and encrypted size are sent in that order, each
            // encoded in its named hex format.
            byte[] payload = HexUtils.hexToByteArray(swVersionHex + flagChar + bin_size + bin_esize);
            final BluetoothGattCharacteristic ota_next_transfer_char = bleOtaWifiCharacteristics.getGattCharacteristic(OtaCharacteristic.ERL_OTA_BIN_TRANSFER_START);
            ota_next_transfer_char.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            ota_next_transfer_char.setValue(payload);
            bluetoothLeService.writeCharacteristic(ota_next_transfer_char);

            registerTimeOutChecker(true);
        }
    }

    private void sendChuck(int nb_part) {
        if (bluetoothLeService != null && bleOtaWifiCharacteristics != null) {
            if (currentOtaUpload != null) {
                final BluetoothGattCharacteristic characteristic = bleOtaWifiCharacteristics.getGattCharacteristic(OtaCharacteristic.ERL_OTA_TRANSFER_CHUNK);
                // Writes the chunk for the given number, then publishes progress: chunks sent
                // against the full total, plus the position within the current binary and the
                // binary's index among all binaries.
                byte[] partToUpload = currentOtaUpload.getPartToUpload(nb_part);
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                characteristic.setValue(partToUpload);
                bluetoothLeService.writeCharacteristic(characteristic);

                otaUploadProgressLiveData.postValue(new OtaProgress(
                        currentOtaUpload.getNumberOfPartSent(nb_part),
                        currentOtaUpload.getTotalNumberOfPart(),
                        nb_part,
                        currentOtaUpload.getCurrentNumberOfPartForBinary(),
                        currentOtaUpload.getCurrentOtaContent().part,
                        currentOtaUpload.getOtaPartIndex(),
                        currentOtaUpload.getAllBinaryToUpload().size()
                ));

                // Each chunk write arms a fresh timeout with a reset count, so the limit applies
                // per chunk rather than to the whole upload.
                registerTimeOutChecker(true);
            }
        }
    }

    private void sendMd5(String md5) {
        if (bluetoothLeService != null && bleOtaWifiCharacteristics != null) {
            final BluetoothGattCharacteristic characteristic = bleOtaWifiCharacteristics.getGattCharacteristic(OtaCharacteristic.ERL_OTA_ENCRYPTED_MD5);
            // The digest arrives as a hex string and is written as its raw bytes.
            characteristic.setValue(HexUtils.hexToByteArray(md5));
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            bluetoothLeService.writeCharacteristic(characteristic);

            registerTimeOutChecker(true);
        }
    }
    //</editor-fold>
}
