/*
 * Drives the pairing check with an Atome over Bluetooth LE, reacting to the GATT broadcasts that
 * the superclass hands to its receivedGattAction methods. Once services are discovered it locates
 * the PRM, CID, read and optional version characteristics. It then reads CID, raises the MTU and
 * reads PRM, and reads the version if that characteristic exists, keeping each received value in a
 * field. When every needed value is present, a background task sends PRM and CID to the web
 * service and maps the answers to status codes, leading to the connected screen on 0 or to an
 * error screen otherwise. A 90-second timer started with the CID read opens the support screen
 * unless the activity is paused first.
 */
package com.selvelor.esoftlink.android.view.installation.pairing;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.constant.Constants;
import com.selvelor.esoftlink.android.data.SubscriptionWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.base.OtaWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.worker.AtomeNotificationReporterWorker;
import com.selvelor.esoftlink.android.harmony.view.ConnectionActivity;
import com.selvelor.esoftlink.android.service.ble.BluetoothLeService;
import com.selvelor.esoftlink.android.utils.BleUtils;
import com.selvelor.esoftlink.android.utils.ErrorUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.TextUtils;
import com.selvelor.esoftlink.android.view.download.DataDownloadActivity;
import com.selvelor.esoftlink.android.view.installation.InstallationViewModel;
import com.selvelor.esoftlink.android.view.installation.pairing.pairingError.BleInstallationErrorFailingMeterActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.pairingError.BleInstallationErrorWrongAccountActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.pairingError.BleInstallationErrorWrongPdlActivity;
import com.selvelor.esoftlink.android.view.installation.pairing.pairingError.BleInstallationErrorWrongSettingMeterActivity;
import com.selvelor.esoftlink.android.view.ota.data.AtomeVersion;
import com.selvelor.esoftlink.android.view.setting.SettingsFaqActivity;
import com.github.ybq.android.spinkit.style.Circle;
import com.tactfactory.esoftlink.android.view.pairing.CustomExceptionHandler;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * This class is used to manages the connecting atome process.
 *
 * @see BluetoothLeService
 */
public class BleBtConnectionActivity extends ConnectionActivity implements View.OnClickListener, ErrorUtils.CloseErrorDialogAction {

	/**
	 * Delay in milliseconds (90 seconds) before the timer set in launchCidReading opens the CID
	 * error screen with case -1.
	 */
	private static final long   TRY_CONNECTION_TIMEOUT = 90_000;

	/**
	 * Raw CID bytes from the last non-empty read of the CID characteristic; null until then.
	 */
	private byte[]						cid;
	private BluetoothGattCharacteristic CIDcharacteristic;

	/**
	 * Raw PRM bytes, likewise set only from a non-empty PRM read.
	 */
	private byte[] prm;
	private BluetoothGattCharacteristic PRMcharacteristic;

	private BluetoothGattCharacteristic ReadVersionCharacteristic;

	/**
	 * Non-null once a decryption has started, which stops receivedGattActionDataAvailable from
	 * starting a second one; reset in onStart.
	 */
	private DecryptPrmAndCidTask		decryptTask;

	/**
	 * Main-thread handler holding the pending timeout; replaced on each launchCidReading and
	 * cleared in onPause.
	 */
	private Handler                     tryConnectionHandler;
	private String deviceName;

	/**
	 * Set by onBackPressed so that the disconnect broadcast which follows finishes the screen
	 * instead of reconnecting.
	 */
	private boolean onBackPressed = false;

	/**
	 * The characteristic who's used to read datas from Atome
	 */
	private BluetoothGattCharacteristic readCharacteristic = null;

	/**
	 * This method is used to call the method "getSupportedGattServices" from
	 * {@link #mBluetoothLeService} who can return a list of the BLE services of
	 * the connected device.
	 *
	 * @return true if the prm and cid characteristics are found
	 */
	public boolean getPrmAndCidCharacteristicService() {
		if (mBluetoothLeService != null) {

			List<BluetoothGattService> gattServices = mBluetoothLeService.getSupportedGattServices();

			// Scans every characteristic of every service; a later match for the same UUID
			// overwrites an earlier one.
			for (BluetoothGattService gattService : gattServices)
				for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
					if ("0000ff16-0000-1000-8000-00805f9b34fb".equals(gattCharacteristic.getUuid().toString()))
						PRMcharacteristic = gattCharacteristic;
					else if ("0000ff17-0000-1000-8000-00805f9b34fb".equals(gattCharacteristic.getUuid().toString()))
						CIDcharacteristic = gattCharacteristic;
					else if ("0000ff14-0000-1000-8000-00805f9b34fb".equals(gattCharacteristic.getUuid().toString()))
						readCharacteristic = gattCharacteristic;
					else if (Constants.OtaCharacteristic.ERL_READ_VERSION.getCharacteristic().equals(gattCharacteristic.getUuid().toString())) {

						// Finding the version characteristic marks the Atome as V3 in the shared
						// view model, and its presence later makes decryption wait for the version
						// read.
						InstallationViewModel.INSTANCE.setAtomeV3();
						ReadVersionCharacteristic = gattCharacteristic;

					}
				}

			// Only PRM and CID are required; a device without the read or version characteristics
			// still returns true.
			return CIDcharacteristic != null && PRMcharacteristic != null;

		}
		// Without a bound service nothing is scanned, and the caller treats this like a device
		// lacking the characteristics.
		return false;
	}

	/**
	 * Launch the reading process of PRM characteristic once the MTU has been changed; the read
	 * value is then broadcasted as available data.
	 */
	@Override
	protected void receivedGattActionMtuOverridden(Intent intent) {
		super.receivedGattActionMtuOverridden(intent);
		mBluetoothLeService.readCharacteristic(PRMcharacteristic);
	}

	public void launchPrmReading() {
		// Requests an MTU of 259 instead of reading PRM directly; the PRM read itself happens in
		// receivedGattActionMtuOverridden once the change is reported.
		mBluetoothLeService.requestMtu(259);
	}

	public void launchAtomeVersionReading() {

		// Does nothing on devices without the version characteristic; for those, the decryption
		// condition does not wait for a version.
		if (ReadVersionCharacteristic != null) {
			mBluetoothLeService.readCharacteristic(ReadVersionCharacteristic);

		}

	}

	/**
	 * Launch the reading process of CID characteristic; the read value is then broadcasted as
	 * available data. An error screen is shown if the pairing is not done before the timeout.
	 */
	public void launchCidReading() {

		mBluetoothLeService.readCharacteristic(CIDcharacteristic);

		if (tryConnectionHandler != null) {
			// Drops any earlier timer, so repeated CID reads keep only one pending timeout and
			// restart the 90 seconds.
			tryConnectionHandler.removeCallbacksAndMessages(null);
		}

		tryConnectionHandler = new Handler(Looper.getMainLooper());
		// The -1 reaches the support screen as EXTRA_ERROR_CASE, which sets a timeout apart from
		// the CID codes 112 to 115.
		Runnable runnable = () -> displayInstallationCidError(-1);

		tryConnectionHandler.postDelayed(runnable, TRY_CONNECTION_TIMEOUT);
	}

	/**
	 * Launch the CID and PRM characteristics reading and writing process.
	 */
	@Override protected void receivedGattActionServicesDiscovered(Intent intent) {

		// Runs only on the first discovery while connected; once either characteristic is stored,
		// later discovery broadcasts are ignored.
		if (CIDcharacteristic == null
				&& PRMcharacteristic == null
				&& mBluetoothLeService != null
				&& isBluetoothAtomeConnected()) {

			if (getPrmAndCidCharacteristicService()) {

				// Records whether the PRM/CID process applies; false means the device lacks those
				// characteristics and pairing goes straight to BleBtConnectedActivity.
				PreferencesUtils.getInstance().setIsNewInstallationProcessPairedAtomeInfo(getApplicationContext(), true);
				launchCidReading();

			} else {
				PreferencesUtils.getInstance().setIsNewInstallationProcessPairedAtomeInfo(getApplicationContext(), false);
				gotoNextOldStep();
			}

		}

	}

	/**
	 * This method call the superclass to display the received data according to their UUID and send it
	 * to a specific webservice call according to the UUID of the data.
	 *
	 * @param intent Carries the UUID of the read characteristic and its value.
	 */
	@Override protected void receivedGattActionDataAvailable(Intent intent) {
		super.receivedGattActionDataAvailable(intent);

		/* Check the uuid value. That can be the uuid for prm, cid or the Atome version. */
		String uuid = intent.getStringExtra("com.selvelor.esoftlink.bluetooth.le.EXTRA_DATA_CHARACTERISTIC_UUID");

		if (!TextUtils.isNullOrEmpty(uuid)) {
			if ("0000ff16-0000-1000-8000-00805f9b34fb".equals(uuid)
					|| "0000ff17-0000-1000-8000-00805f9b34fb".equals(uuid)
					|| Constants.OtaCharacteristic.ERL_READ_VERSION.getCharacteristic().equals(uuid)) {

				byte[] data = intent.getByteArrayExtra("com.selvelor.esoftlink.bluetooth.le.EXTRA_DATA_BYTE");

				if (data != null && data.length != 0) {

					// CID arrives first because launchCidReading starts the chain; storing it
					// triggers the MTU request that leads to the PRM read.
					if ("0000ff17-0000-1000-8000-00805f9b34fb".equals(uuid)) {
						cid = data;
						launchPrmReading();
					} else if ("0000ff16-0000-1000-8000-00805f9b34fb".equals(uuid)) {
						prm = data;

						// A PRM read leads to a version read only on devices that expose that
						// characteristic.
						if (ReadVersionCharacteristic != null) {
							launchAtomeVersionReading();
						}

					} else {
						// The only other UUID accepted by the outer check is the version
						// characteristic.
						InstallationViewModel.INSTANCE.setCurrentAtomeVersion(AtomeVersion.build(data));
					}

					// Decryption starts once, when PRM and CID both hold bytes and, if a version
					// characteristic exists, a version has been stored; without that
					// characteristic it starts right after the PRM read.
					if (prm != null && prm.length > 0
							&& (cid != null && cid.length > 0)
							&& (ReadVersionCharacteristic == null || InstallationViewModel.INSTANCE.getCurrentAtomeVersion() != null)
							&& decryptTask == null) {

						decryptTask = new DecryptPrmAndCidTask(this, prm, cid);
						decryptTask.execute();
					}
				} else {
					// Empty or missing data only sends a notification; this branch starts no new
					// read.
					if ("0000ff16-0000-1000-8000-00805f9b34fb".equals(uuid))
						AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.ERROR_CODE_BLE_INVALID_PRM_SENT_BY_ATOME);
					if ("0000ff17-0000-1000-8000-00805f9b34fb".equals(uuid))
						AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.ERROR_CODE_BLE_INVALID_CID_SENT_BY_ATOME);
				}

			} else if (cid == null) {
				launchCidReading();
			} else if (prm == null) {
				launchPrmReading();
			}

		}

	}

	/**
	 * This method is used to launch the reconnecting process of {@link BluetoothLeService} after the
	 * device disconnected from ATOME.
	 */
	@Override protected void receivedGattActionDisconnected(Intent intent) {
		super.receivedGattActionDisconnected(intent);
		// A disconnect not caused by the back action triggers a reconnect to the same address.
		if (!onBackPressed) {
			mBluetoothLeService.connect(deviceAddress); // try to reconnect
		} else {
			onBackPressed = false;
			finish();
		}
	}

	@Override protected void receivedGattActionConnected(Intent intent) {
		super.receivedGattActionConnected(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_installation_blebt_connection);
		// Installs a process-wide default handler for uncaught exceptions on every thread, not
		// only for this screen.
		Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this, BleBtConnectionActivity.class));

		// Load data from the starter intent
		Intent _intent = this.getIntent();
		// deviceAddress is a superclass field; both extras are passed on to each following screen.
		deviceAddress = _intent.getStringExtra("device_address");
		deviceName = _intent.getStringExtra("device_name");

		initFields();
	}

	@Override
	public void onBackPressed() {
		// Must be set before disconnect so the disconnect broadcast finishes the screen instead of
		// reconnecting.
		onBackPressed = true;
		if (mBluetoothLeService != null) {
			mBluetoothLeService.disconnect();
		}
		finish();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Reset the decrypting task
		decryptTask = null;

		// Re-enables the help button that onClick disables when it opens the FAQ, so it works
		// again after returning.
		this.findViewById(R.id.help).setEnabled(true);
	}

	@Override
	public void onPause() {
		// Cancels the pending timeout so it cannot fire after this screen is left; starting the
		// next screen also pauses this one.
		if (tryConnectionHandler != null)
			tryConnectionHandler.removeCallbacksAndMessages(null);
		super.onPause();
	}

	protected void initFields() {

		TextView _tv = findViewById(R.id.bleconnection_title2);
		// Fills the subtitle's format placeholder with the device name taken from the starting
		// intent.
		_tv.setText(String.format(getString(R.string.atome_blebt_atome_connection_subtitle), this.deviceName));

		findViewById(R.id.help).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		ProgressBar progressBar = findViewById(R.id.endless_spinner);
		progressBar.setIndeterminateDrawable(new Circle());
	}

	@Override
	public void onClick(View view) {
		Intent next = null;

		switch (view.getId()) {
			case R.id.help:
				// Disabled so repeated taps cannot open the FAQ twice; onStart enables it again.
				view.setEnabled(false);
				next = new Intent(this, SettingsFaqActivity.class);
				next.putExtra("EXPANDED_CATEGORY_IDS", new int[]{5});
				break;
			case R.id.back:
				onBackPressed();
				break;
		}

		if (next != null)
			startActivity(next);

	}

	/**
	 * Called by the superclass; moves to the data download screen and closes this one.
	 */
	@Override protected void launchConnectedERL() {
		Intent next = new Intent(this, DataDownloadActivity.class);
		startActivity(next);
		finish();
	}

	@Override
	public void onDialogClosed() {
		if (mBluetoothLeService != null) {
			mBluetoothLeService.disconnect();
		}
		finish();
	}

	/**
	 * This inner class sends the PRM and CID read from the Atome to the web service
	 * for decryption and maps the answers to a status code.
	 */
	private static class DecryptPrmAndCidTask extends AsyncTask<Void, Void, Integer> {

		/**
		 * Held weakly so the task does not keep a closed activity in memory; both phases check it
		 * before use.
		 */
		private WeakReference<BleBtConnectionActivity>  activityReference;
		private SubscriptionWebServiceClientAdapter     adapter;
		private OtaWebServiceClientAdapter              otaWebServiceClientAdapter;
		private byte[]                                  prm;
		private byte[]                                  cid;

		/**
		 * Buffer passed to decryptPrm; whatever it holds afterwards goes to the PRM error screen,
		 * as EXTRA_SUBSCRIPTION for status 3.
		 */
		private StringBuilder prmReferenceToUseErrorCase;

		DecryptPrmAndCidTask(BleBtConnectionActivity activity, byte[] prm, byte[] cid) {
			this.activityReference = new WeakReference<>(activity);
			this.adapter = new SubscriptionWebServiceClientAdapter(this.activityReference.get());
			this.otaWebServiceClientAdapter = new OtaWebServiceClientAdapter(this.activityReference.get());
			this.prm = prm;
			this.cid = cid;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			final Activity activity = this.activityReference.get();

			// Skips all work if the activity is gone or closing; onPostExecute then returns early
			// on the same check.
			if (this.activityReference.get() == null || activity == null || activity.isFinishing() || activity.isDestroyed())
				return null;

			this.prmReferenceToUseErrorCase = new StringBuilder("");

			// When offline the task returns null, which onPostExecute turns into the
			// no-server-response dialog.
			if (this.adapter.isOnline()) {

				InstallationViewModel.INSTANCE.verifyUpdateNeededIfAtomeV3(this.otaWebServiceClientAdapter);

				// Status codes up to 111 are PRM errors, codes above are CID errors
				int prmDecryption = this.adapter.decryptPrm(BleUtils.byteArrayToHex(this.prm), this.prmReferenceToUseErrorCase);
				// Only 0 and 7 let the CID check run; other codes end here mapped to 1–4, 6, 7 or
				// 10, all at most 111, so they take the PRM error path. For example, 9 returns 6,
				// 10 returns 7, and 5 returns 10.
				switch (prmDecryption) {
					case 0:
					case 7:
						break;
					case 1:
						return 1;
					case 2:
						return 2;
					case 3:
						return 3;
					case 4:
						return 4;
					case 6:
					case 9:
						return 6;
					case 10:
						return 7;
					default:
						return 10;
				}

				int cidDecryption = this.adapter.decryptCid(BleUtils.byteArrayToHex(this.cid));
				// Only 1 and 5 count as success (0); other codes map to 112–115, above 111, so
				// they take the CID error path. For example, 3 becomes 113.
				switch (cidDecryption) {
					case 1:
					case 5:
						return 0;
					case 2:
						return 112;
					case 3:
						return 113;
					case 4:
						return 114;
					default:
						return 115;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer statusCode) {
			super.onPostExecute(statusCode);

			final BleBtConnectionActivity activity = this.activityReference.get();
			if (activity == null || activity.isFinishing() || activity.isDestroyed())
				return;

			if (statusCode != null) {
				if (statusCode != 0) {
					// The threshold 111 splits the two code ranges produced by doInBackground.
					if (statusCode <= 111)
						this.activityReference.get().displayInstallationPrmError(statusCode, this.prmReferenceToUseErrorCase.toString());
					else
						this.activityReference.get().displayInstallationCidError(statusCode);
				}
				else {

					// Passes the read characteristic found during discovery, which is still null
					// if the device did not expose it.
					this.activityReference.get().notifyAtomePrmCidOk(this.activityReference.get().readCharacteristic);

					// jump to the next step
					Intent next = new Intent(this.activityReference.get(), BleBtConnectedActivity.class);
					next.putExtra("device_address", this.activityReference.get().deviceAddress);
					next.putExtra("device_name", this.activityReference.get().deviceName);
					this.activityReference.get().startActivity(next);
					this.activityReference.get().finish();

				}
			}
			else {
				// error message
				ErrorUtils.showErrorDialogWithAction(this.activityReference.get(), R.string.no_server_response);
			}
		}
	}

	private void displayInstallationPrmError(Integer statusCode, String email) {
		Intent next;
		// Each listed case sends a notification and picks an error screen; 1 and 3 share the same
		// notification but open different screens. Any other code (6, 7 or 10 from the task) opens
		// the support screen with the code and device extras, and sends no notification.
		switch (statusCode) {
			case 1:
				AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.ERROR_CODE_BLE_WRONG_PRM);
				next = new Intent(this, BleInstallationErrorWrongPdlActivity.class);
				break;
			case 2:
				AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.ERROR_CODE_BLE_WRONG_PRM_FORMAT);
				next = new Intent(this, BleInstallationErrorWrongSettingMeterActivity.class);
				break;
			case 3:
				AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.ERROR_CODE_BLE_WRONG_PRM);
				next = new Intent(this, BleInstallationErrorWrongAccountActivity.class);
				if (email != null) {
					next.putExtra("EXTRA_SUBSCRIPTION", email);
				}
				break;
			case 4:
				AtomeNotificationReporterWorker.sendAtomeNotification(Constants.AtomeNotification.ERROR_CODE_BLE_INVALID_PRM_SENT_BY_ATOME);
				next = new Intent(this, BleInstallationErrorFailingMeterActivity.class);
				break;
			default:
				next = new Intent(this, ErlMuteSupportActivity.class);
				next.putExtra("EXTRA_ERROR_CASE", statusCode);
				next.putExtra("device_address", this.deviceAddress);
				next.putExtra("device_name", this.deviceName);
				break;
		}

		// Drops the link before leaving, since pairing has failed.
		mBluetoothLeService.disconnect();
		startActivity(next);
		finish();
	}

	private void displayInstallationCidError(int statusCode) {
		// show the support screen with the error case
		Intent next;

		// Used both for the CID codes 112–115 and for the -1 timeout.
		mBluetoothLeService.disconnect();

		next = new Intent(this, ErlMuteSupportActivity.class);
		next.putExtra("device_address", this.deviceAddress);
		next.putExtra("device_name", this.deviceName);
		next.putExtra("EXTRA_ERROR_CASE", statusCode);
		startActivity(next);
		finish();
	}

	private void gotoNextOldStep() {
		// Path for devices without the PRM/CID characteristics: it goes straight to the connected
		// screen and skips the server check.
		Intent next = new Intent(this, BleBtConnectedActivity.class);
		next.putExtra("device_address", this.deviceAddress);
		next.putExtra("device_name", this.deviceName);
		startActivity(next);
		finish();
	}
}
