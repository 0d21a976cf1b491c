/*
 * Stand-in for the Atome key, a device: the Bluetooth LE peripheral plugged on a Linky meter that
 * the app pairs and gives its Wi-Fi network to. It advertises as "Atome-XXXX", serves the GATT
 * service 0000ff10 with the characteristics of its variant (OLD: ff11-ff14; NEW: adds the PRM ff16
 * and CID ff17; V3: adds the version ff22, its own Wi-Fi scan ff18-ff21, the diagnostic ff31 and the
 * OTA reboot ff30), answers reads, takes writes and notifies the states the app waits for:
 * - ff16 / ff17: the meter's PRM and the key's CID, sealed (FactorySeal) so that only the server reads them;
 * - ff12 / ff13: the SSID and passphrase, sealed by the server (new process and V3) or plain text
 *   ending "?" (one write) or 14-character chunks ending \u0001, the last \0 (old process);
 * - ff11 states (first byte): 0x28 / 0x29 SSID / passphrase received, 0x1E / 0x1F join attempts, then
 *   0x0C box joined, 0x0F NTP, 0x11 server sync, 0x13 server, 0x15 TIC read (paired); or 0x01 network
 *   not found, 0x02 passphrase refused;
 * - ff18 1 / 2 starts / stops its Wi-Fi scan, ff20 notifies 60 started and 61 done, ff21 gives the
 *   count of networks, each ff19 read the next 20-byte packet: (index << 1 | part), then 19 bytes of
 *   the 38-byte record (SSID 32 NUL-padded, RSSI, max rate, BSS type, security bits, features, channel);
 * - ff22: software version (4 bytes little-endian), hardware version, OTA chunk size, OTA-mode flag.
 * - ff30 "1" (V3): the key notifies 0x32 on ff11 and reboots into OTA mode (the link drops).
 * - OTA (V3): ff23 takes the new version (4 bytes LE) and the bits of the parts it changes (0 api, 1
 *   app, 2 wifi, 3 ext, 4 dct); ff24 starts a part (version, part, size, size sealed); ff25 takes its
 *   chunks; ff27 its MD5, checked on the part opened (FactorySeal); ff28 "abort" drops the part. ff29
 *   notifies [flags, count (2 bytes BE)]: 0x01 go on with count chunks received (0 after ff23: fetch
 *   the parts), 0x10 MD5 wrong, 0x40 a part or version not announced; ff26 reads [1 while a part is
 *   under way, count, part]. Once every announced part is checked, the key runs the new version.
 * What it hears is only stored and acted on as the device does; the app decodes what it sends.
 *
 * The Android Bluetooth stack is the host's: link(gatt, appCallback) gives the callback that puts
 * this key behind a BluetoothGatt (reads, writes, descriptor writes, MTU and RSSI go through it), and
 * a Radio hands the link drops of the key to the host. onOnline is told when the key reaches the
 * server over the Wi-Fi it joined.
 */
package com.selvelor.esoftlink.stubs.atome;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class AtomeKey {

    public enum Variant { OLD, NEW, V3 }

    /** The host's side of the radio link. */
    public interface Radio {
        /** The key drops the link (unplugged, rebooting). */
        void drop(AtomeKey key, BluetoothGatt gatt);

        /** The link is down, whichever side closed it. */
        void dropped(AtomeKey key);
    }

    /** A Wi-Fi network in the key's reach; security is the ff19 bit (0x02 WPA, 0x04 WPA2, 0x10 open...). */
    public static final class Network {
        final String ssid;
        final String passphrase;
        final int rssi;
        final int security;
        final int channel;

        public Network(String ssid, String passphrase, int rssi, int security, int channel) {
            this.ssid = ssid;
            this.passphrase = passphrase;
            this.rssi = rssi;
            this.security = security;
            this.channel = channel;
        }
    }

    public static final UUID SERVICE = uuid(0xff10);
    public static final UUID ERL_NOTIFICATION = uuid(0xff11);
    public static final UUID SSID = uuid(0xff12);
    public static final UUID PASSWORD = uuid(0xff13);
    public static final UUID ERL_READ = uuid(0xff14);
    public static final UUID PRM = uuid(0xff16);
    public static final UUID CID = uuid(0xff17);
    public static final UUID SCAN_WIFI = uuid(0xff18);
    public static final UUID SCAN_RESULTS = uuid(0xff19);
    public static final UUID SCAN_NOTIFICATION = uuid(0xff20);
    public static final UUID SCAN_RESULTS_INDEX = uuid(0xff21);
    public static final UUID VERSION = uuid(0xff22);
    public static final UUID REBOOT_OTA = uuid(0xff30);
    public static final UUID OTA_VERSION_INFO = uuid(0xff23);
    public static final UUID OTA_START = uuid(0xff24);
    public static final UUID OTA_CHUNK = uuid(0xff25);
    public static final UUID OTA_READY = uuid(0xff26);
    public static final UUID OTA_MD5 = uuid(0xff27);
    public static final UUID OTA_ABORT = uuid(0xff28);
    public static final UUID OTA_NOTIFY = uuid(0xff29);
    public static final UUID DIAGNOSTIC = uuid(0xff31);
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int MAX_MTU = 517;
    /** Delay between two steps of the key's work (joining the Wi-Fi, scanning). */
    private static final long STEP_MS = 1000;

    private final String name;
    private final String address;
    private final Variant variant;
    private final String cid;
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final List<Network> reach = new ArrayList<>();
    private final Set<UUID> subscribed = new HashSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream ssidIn = new ByteArrayOutputStream();
    private final ByteArrayOutputStream passwordIn = new ByteArrayOutputStream();

    private String meterPrm;
    private int rssi = -60;
    private int softwareVersion = 1060001;
    private Radio radio;
    private Runnable onOnline;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean powered = true;
    private boolean otaMode;
    private boolean online;
    private String ssid;
    private String password;
    private List<Network> scanned = new ArrayList<>();
    private int nextScanPacket;
    private byte[] diagnostic = new byte[0];
    private final ByteArrayOutputStream otaIn = new ByteArrayOutputStream();
    private final Set<Integer> otaChecked = new HashSet<>();
    private int otaVersion;
    private int otaParts;
    private int otaPart = -1;
    private int otaSize;
    private int otaChunks;
    private boolean garbleNextChunk;

    /**
     * @param name "Atome-" and 4 characters of [0-9A-Z]
     * @param cid the key's own identifier (its serial number), read sealed on ff17
     */
    public AtomeKey(String name, String address, Variant variant, String cid) {
        this.name = name;
        this.address = address;
        this.variant = variant;
        this.cid = cid;
        add(ERL_NOTIFICATION, BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ);
        add(SSID, BluetoothGattCharacteristic.PROPERTY_WRITE);
        add(PASSWORD, BluetoothGattCharacteristic.PROPERTY_WRITE);
        add(ERL_READ, BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE);
        if (variant != Variant.OLD) {
            add(PRM, BluetoothGattCharacteristic.PROPERTY_READ);
            add(CID, BluetoothGattCharacteristic.PROPERTY_READ);
        }
        if (variant == Variant.V3) {
            add(VERSION, BluetoothGattCharacteristic.PROPERTY_READ);
            add(SCAN_WIFI, BluetoothGattCharacteristic.PROPERTY_WRITE);
            add(SCAN_RESULTS, BluetoothGattCharacteristic.PROPERTY_READ);
            add(SCAN_NOTIFICATION, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            add(SCAN_RESULTS_INDEX, BluetoothGattCharacteristic.PROPERTY_READ);
            add(REBOOT_OTA, BluetoothGattCharacteristic.PROPERTY_WRITE);
            add(DIAGNOSTIC, BluetoothGattCharacteristic.PROPERTY_READ);
            for (UUID written : new UUID[] {OTA_VERSION_INFO, OTA_START, OTA_CHUNK, OTA_MD5, OTA_ABORT}) {
                add(written, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
            }
            add(OTA_READY, BluetoothGattCharacteristic.PROPERTY_READ);
            add(OTA_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        }
    }

    /** Plugs the key on a meter, whose PRM (delivery point) it reads from the meter's TIC. */
    public AtomeKey plugInto(String meterPrm) {
        this.meterPrm = meterPrm;
        return this;
    }

    /** Puts a Wi-Fi network within the key's reach. */
    public AtomeKey near(Network network) {
        reach.add(network);
        return this;
    }

    public AtomeKey onOnline(Runnable onOnline) {
        this.onOnline = onOnline;
        return this;
    }

    public void setRadio(Radio radio) {
        this.radio = radio;
    }

    /** The signal strength the phone measures (dBm). */
    public synchronized void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public synchronized int rssi() {
        return rssi;
    }

    public String name() {
        return name;
    }

    public String address() {
        return address;
    }

    public String cid() {
        return cid;
    }

    public BluetoothGattService service() {
        return service;
    }

    /** Powered and not linked: it advertises. */
    public synchronized boolean isAdvertising() {
        return powered && gatt == null;
    }

    public synchronized boolean isPowered() {
        return powered;
    }

    public synchronized boolean isOnline() {
        return online;
    }

    public synchronized boolean isInOtaMode() {
        return otaMode;
    }

    public synchronized int softwareVersion() {
        return softwareVersion;
    }

    /** Radio noise: the next OTA chunk arrives with a byte changed. */
    public synchronized void garbleNextChunk() {
        garbleNextChunk = true;
    }

    /** Pulled out of the meter: the link drops, the key no longer advertises. */
    public void unplug() {
        synchronized (this) {
            powered = false;
        }
        dropLink();
    }

    /** Puts the key behind gatt: the returned callback stands between the phone's stack and app. */
    public synchronized BluetoothGattCallback link(BluetoothGatt gatt, BluetoothGattCallback app) {
        this.gatt = gatt;
        this.app = app;
        subscribed.clear();
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    unlink(g);
                    if (radio != null) radio.dropped(AtomeKey.this);
                }
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                c.setValue(read(c.getUuid()));
                app.onCharacteristicRead(g, c, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                write(c.getUuid(), c.getValue());
                app.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                subscribe(d.getCharacteristic().getUuid(), !Arrays.equals(d.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE));
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                app.onMtuChanged(g, Math.min(mtu, MAX_MTU), status);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt g, int ignored, int status) {
                app.onReadRemoteRssi(g, rssi(), status);
            }
        };
    }

    private synchronized void unlink(BluetoothGatt g) {
        if (gatt == g) {
            gatt = null;
            app = null;
            subscribed.clear();
        }
    }

    private void dropLink() {
        BluetoothGatt linked;
        synchronized (this) {
            linked = gatt;
        }
        if (radio != null && linked != null) {
            radio.drop(this, linked);
        }
    }

    // ----- GATT table -----

    synchronized byte[] read(UUID uuid) {
        if (PRM.equals(uuid)) return FactorySeal.seal((meterPrm == null ? "" : meterPrm).getBytes(StandardCharsets.US_ASCII));
        if (CID.equals(uuid)) return FactorySeal.seal(cid.getBytes(StandardCharsets.US_ASCII));
        if (VERSION.equals(uuid)) {
            int sw = softwareVersion;
            return new byte[] {(byte) sw, (byte) (sw >> 8), (byte) (sw >> 16), (byte) (sw >> 24), 3, (byte) 200, (byte) (otaMode ? 1 : 0)};
        }
        if (SCAN_RESULTS_INDEX.equals(uuid)) return new byte[] {(byte) scanned.size()};
        if (SCAN_RESULTS.equals(uuid)) return nextScanPacket();
        if (DIAGNOSTIC.equals(uuid)) return diagnostic.clone();
        if (ERL_NOTIFICATION.equals(uuid)) return new byte[] {(byte) (online ? 0x15 : 0)};
        if (OTA_READY.equals(uuid)) return new byte[] {(byte) (otaPart < 0 ? 0 : 1), (byte) (otaChunks >> 8), (byte) otaChunks, (byte) Math.max(otaPart, 0)};
        return new byte[0];
    }

    synchronized void write(UUID uuid, byte[] value) {
        if (value == null) return;
        if (SSID.equals(uuid) || PASSWORD.equals(uuid)) {
            boolean isSsid = SSID.equals(uuid);
            ByteArrayOutputStream in = isSsid ? ssidIn : passwordIn;
            in.write(value, 0, value.length);
            String text = complete(in.toByteArray());
            if (text != null) {
                in.reset();
                if (isSsid) ssid = text;
                else password = text;
                notifyState(isSsid ? 0x28 : 0x29, 0);
                if (ssid != null && password != null) join();
            }
        } else if (SCAN_WIFI.equals(uuid) && value.length > 0) {
            if (value[0] == 1) scan();
            else if (value[0] == 2) handler.removeCallbacksAndMessages(SCAN_WIFI);
        } else if (REBOOT_OTA.equals(uuid) && variant == Variant.V3 && value.length > 0 && value[0] == '1') {
            otaMode = true;
            notifyState(0x32, 0);
            handler.post(this::dropLink);
        } else if (variant == Variant.V3) {
            ota(uuid, value);
        }
    }

    /** The OTA transfer's writes (ff23, ff24, ff25, ff27, ff28). */
    private void ota(UUID uuid, byte[] value) {
        if (OTA_VERSION_INFO.equals(uuid) && value.length >= 5) {
            otaVersion = littleEndian(value, 0);
            otaParts = value[4] & 0xFF;
            otaChecked.clear();
            otaPart = -1;
            notifyOta(0x01, 0);
        } else if (OTA_START.equals(uuid) && value.length >= 13) {
            int part = value[4] & 0xFF;
            otaIn.reset();
            otaChunks = 0;
            boolean announced = littleEndian(value, 0) == otaVersion && (otaParts & (1 << part)) != 0;
            otaPart = announced ? part : -1;
            otaSize = littleEndian(value, 5);
            notifyOta(announced ? 0x01 : 0x40, 0);
        } else if (OTA_CHUNK.equals(uuid) && otaPart >= 0) {
            otaIn.write(value, 0, value.length);
            if (garbleNextChunk) {
                garbleNextChunk = false;
                byte[] received = otaIn.toByteArray();
                received[received.length - 1] ^= 0x5A;
                otaIn.reset();
                otaIn.write(received, 0, received.length);
            }
            notifyOta(0x01, ++otaChunks);
        } else if (OTA_MD5.equals(uuid) && otaPart >= 0) {
            byte[] image = FactorySeal.open(otaIn.toByteArray());
            boolean checked = false;
            try {
                checked = image != null && image.length == otaSize && Arrays.equals(MessageDigest.getInstance("MD5").digest(image), value);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
            if (!checked) {
                otaIn.reset();
                otaChunks = 0;
                notifyOta(0x10, 0);
                return;
            }
            otaChecked.add(otaPart);
            otaPart = -1;
            int done = 0;
            for (int part : otaChecked) done |= 1 << part;
            if (done == otaParts) softwareVersion = otaVersion;
            notifyOta(0x01, otaChunks);
        } else if (OTA_ABORT.equals(uuid)) {
            otaPart = -1;
            otaIn.reset();
            otaChunks = 0;
        }
    }

    private void notifyOta(int flags, int count) {
        notify(OTA_NOTIFY, new byte[] {(byte) flags, (byte) (count >> 8), (byte) count}, 0);
    }

    private static int littleEndian(byte[] value, int from) {
        return (value[from] & 0xFF) | (value[from + 1] & 0xFF) << 8 | (value[from + 2] & 0xFF) << 16 | (value[from + 3] & 0xFF) << 24;
    }

    private synchronized void subscribe(UUID uuid, boolean enabled) {
        if (enabled) subscribed.add(uuid);
        else subscribed.remove(uuid);
    }

    /** The text a credential write completes, or null while more is to come. */
    private String complete(byte[] in) {
        if (variant == Variant.OLD) {
            if (in.length == 0) return null;
            byte last = in[in.length - 1];
            if (last != '?' && last != 0) return null;
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < in.length - 1; i++) {
                // the 14-character chunks each end with \u0001
                if (in[i] != 1) text.append((char) (in[i] & 0xFF));
            }
            return text.toString();
        }
        if (in.length == 0 || in.length < 1 + 16 * (in[0] & 0xFF)) return null;
        byte[] plain = FactorySeal.open(in);
        return plain == null ? "" : new String(plain, StandardCharsets.UTF_8);
    }

    // ----- the key's work -----

    /** Tries the network it was given: in reach with that passphrase, it goes on to the server. */
    private void join() {
        Network network = null;
        for (Network n : reach) {
            if (n.ssid.equals(ssid)) network = n;
        }
        String tried = ssid;
        boolean accepted = network != null && (network.security == 0x10 || network.passphrase.equals(password));
        ssid = null;
        password = null;
        notifyState(0x1E, 1);
        if (!accepted) {
            notifyState(0x1F, 2);
            int failure = network == null ? 0x01 : 0x02;
            diagnostic = (tried + "|" + failure).getBytes(StandardCharsets.UTF_8);
            notifyState(failure, 3);
            return;
        }
        notifyState(0x0C, 2);
        notifyState(0x0F, 3);
        notifyState(0x11, 4);
        notifyState(0x13, 5);
        handler.postDelayed(() -> {
            synchronized (this) {
                online = true;
            }
            if (onOnline != null) onOnline.run();
        }, 6 * STEP_MS);
        notifyState(0x15, 7);
    }

    private void scan() {
        notify(SCAN_NOTIFICATION, new byte[] {60}, 0);
        handler.postAtTime(() -> {
            synchronized (this) {
                scanned = new ArrayList<>(reach);
                nextScanPacket = 0;
            }
            notify(SCAN_NOTIFICATION, new byte[] {61}, 0);
        }, SCAN_WIFI, android.os.SystemClock.uptimeMillis() + 2 * STEP_MS);
    }

    private byte[] nextScanPacket() {
        if (scanned.isEmpty()) return new byte[20];
        int packet = nextScanPacket++ % (2 * scanned.size());
        int index = packet / 2;
        int part = packet % 2;
        Network n = scanned.get(index);
        byte[] record = new byte[38];
        byte[] ssidBytes = n.ssid.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(ssidBytes, 0, record, 0, Math.min(32, ssidBytes.length));
        record[32] = (byte) n.rssi;
        record[33] = (byte) 150;
        record[34] = 0;
        record[35] = (byte) n.security;
        record[36] = 0x01;
        record[37] = (byte) n.channel;
        byte[] out = new byte[20];
        out[0] = (byte) (index << 1 | part);
        System.arraycopy(record, part * 19, out, 1, 19);
        return out;
    }

    private void notifyState(int state, int steps) {
        notify(ERL_NOTIFICATION, new byte[] {(byte) state}, steps * STEP_MS);
    }

    private void notify(UUID uuid, byte[] value, long delayMs) {
        handler.postDelayed(() -> {
            BluetoothGatt g;
            BluetoothGattCallback callback;
            synchronized (this) {
                if (!subscribed.contains(uuid)) return;
                g = gatt;
                callback = app;
            }
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            characteristic.setValue(value);
            callback.onCharacteristicChanged(g, characteristic);
        }, delayMs);
    }

    private void add(UUID uuid, int properties) {
        int permissions = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, permissions);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
            // a read of a characteristic without a value is never answered
            characteristic.setValue(new byte[0]);
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
    }

    private static UUID uuid(int shortUuid) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortUuid));
    }
}
