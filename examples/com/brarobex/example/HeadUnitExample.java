/*
 * Runs each head-unit part once under Robolectric, in a fixed order, and prints what each call
 * returns. The three parts that talk to MetaLogoServer and RearDisplayServer run inside a
 * try-with-resources block, so both servers are open for those parts and closed before Bluetooth,
 * contacts and the GATT value run. Results that arrive asynchronously come through main-looper
 * callbacks. That is why idle() follows each step that posts work; without it the listeners would
 * not have fired before the printout reads their results.
 */
package com.brarobex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;

import com.brarobex.backcar.BackCar;
import com.brarobex.bluetooth.AvrcpControllerProfile;
import com.brarobex.bluetooth.AvrcpCtPlayerUtility;
import com.brarobex.bluetooth.BluetoothContactsData;
import com.brarobex.bluetooth.BluetoothContactsProvider;
import com.brarobex.bluetooth.LocalBluetoothManager;
import com.brarobex.bluetooth.LocalBluetoothProfileManager;
import com.brarobex.logo.AtcLogo;
import com.brarobex.metazone.AtcMetazone;
import com.brarobex.reardisplay.RearDisplaySettings;
import com.brarobex.stubs.BluetoothHost;
import com.brarobex.stubs.MetaLogoServer;
import com.brarobex.stubs.RearDisplayServer;
import com.brarobex.stubs.ShadowLocalSocket;
import com.brarobex.stubs.SimulatedPhone;
import com.mediatek.bluetoothgatt.characteristic.SensorLocation;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK's start: does the host's part (the stand-ins from stubs/) and calls each part once, as an
 * app on the head unit would, printing what came back. Run it with: mvn -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class HeadUnitExample {
    /**
     * Runs every task already queued on the main looper, so broadcasts and posted callbacks from
     * earlier steps reach their listeners before the next step reads results.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Path socketDir = ShadowLocalSocket.socketDir();
        // Both servers share the socket directory from ShadowLocalSocket. The three calls inside
        // the block run while both are open, and the block closes them afterwards even if one of
        // those steps throws.
        try (MetaLogoServer storage = new MetaLogoServer(socketDir);
                RearDisplayServer rearDisplay = new RearDisplayServer(socketDir)) {
            backCar();
            storage();
            rearDisplay();
        }
        // These parts need neither server, so they run after the servers are closed.
        bluetooth(app);
        contacts(app);
        sensorLocation();
    }

    private static void backCar() {
        // The listener is set before init and start so that the ready signal raised by start is
        // printed; arg2 is ignored.
        BackCar.setOnSignalListener((what, arg1, arg2) ->
                System.out.println("BackCar signal: " + what + " on port " + arg1));
        System.out.println("BackCar init: " + BackCar.init());
        // The value given to config comes back as arg1 of the START event and of each signal, as
        // BackCarTest shows with config(2), so here the signal prints port 1.
        BackCar.config(1);
        // A surface must be set before start: BackCarTest shows that start returns -1 and queues
        // an ERROR event when no surface was set.
        Surface surface = new Surface(new SurfaceTexture(0));
        BackCar.setVideoSurface(surface);
        BackCar.start();
        // Each getEvent call takes the next queued event; after start these are START, then
        // RUNNING, and after stop the next is STOP, matching BackCarTest.
        System.out.println("BackCar event: " + BackCar.getEvent().what);
        System.out.println("BackCar event: " + BackCar.getEvent().what);
        BackCar.stop();
        System.out.println("BackCar event after stop: " + BackCar.getEvent().what);
        // Deinit returns BackCar to its uninitialised state; BackCarTest calls it in setUp so that
        // each run begins with a fresh init.
        BackCar.Deinit();
        surface.release();
    }

    private static void storage() {
        AtcMetazone metazone = new AtcMetazone();
        // readval reports the stored value through this one-element array and returns a status, so
        // value[0] is read only after the call.
        int[] value = new int[1];
        System.out.println("AtcMetazone writeval(7, 1234): " + metazone.writeval(7, 1234));
        // Slot 7 was just written with 1234, so a successful read leaves 1234 in value[0].
        System.out.println("AtcMetazone readval(7): " + metazone.readval(7, value) + ", value " + value[0]);

        AtcLogo logo = new AtcLogo();
        // The bytes are written from offset 0 for their full length, and read has the same length,
        // so the printed array can be compared with bootLogo.
        byte[] bootLogo = {0x42, 0x4D, 0x10, 0x20, 0x30};
        byte[] read = new byte[bootLogo.length];
        System.out.println("AtcLogo writelogo: " + logo.writelogo(bootLogo, 0, bootLogo.length));
        System.out.println("AtcLogo readlogo: " + logo.readlogo(read, 0, read.length) + ", " + Arrays.toString(read));
    }

    private static void rearDisplay() throws InterruptedException {
        // Copy-on-write, because the switch listener may add codes from another thread while the
        // loops below check the list's size.
        List<Integer> codes = new CopyOnWriteArrayList<Integer>();
        RearDisplaySettings settings = new RearDisplaySettings(0).getInstance();
        // The listener is set before init and setState so that no reported switch code is missed.
        settings.setOnSwitchChangeListener(codes::add);
        settings.init();
        settings.setState(true);
        // Waits for the first code, polling up to 1500 times at 10 ms each (about 15 seconds) and
        // draining the main looper each time, because the reply to setState arrives
        // asynchronously.
        for (int i = 0; i < 1500 && codes.isEmpty(); i++) {
            idle();
            Thread.sleep(10);
        }
        // getState brings a second code, so the next loop waits until the list holds two entries.
        settings.getState();
        for (int i = 0; i < 1500 && codes.size() < 2; i++) {
            idle();
            Thread.sleep(10);
        }
        // Prints the code for setState(true) followed by the one for getState; if a loop timed
        // out, fewer codes appear.
        System.out.println("RearDisplaySettings enable, then getState: " + codes);
        settings.close();
    }

    private static void bluetooth(Application app) {
        // Track durations are in milliseconds: the first, 215000, is 3 min 35 s.
        SimulatedPhone phone = new SimulatedPhone("00:1A:7D:DA:71:13",
                new SimulatedPhone.Track("Night Drive", "The Wheels", "Highway", 215000),
                new SimulatedPhone.Track("Tunnel", "The Wheels", "Highway", 187000));
        // The host is installed before LocalBluetoothManager is built, because the adapter wrapper
        // and its profile proxies are taken from the default adapter at construction.
        BluetoothHost.install(app, phone);
        LocalBluetoothProfileManager profiles = LocalBluetoothManager.getInstance(app).getProfileManager();
        // Profile proxies become ready through main-looper callbacks, so isProfileReady is
        // meaningful only after this idle.
        idle();
        System.out.println("Bluetooth profiles ready: A2DP sink " + profiles.getA2dpSinkProfile().isProfileReady()
                + ", AVRCP controller " + profiles.getAvrcpCtProfile().isProfileReady());

        AvrcpControllerProfile avrcp = profiles.getAvrcpCtProfile();
        // regPlayerUtility comes before connect, here and in AudioOutputTest's setUp.
        avrcp.regPlayerUtility();
        avrcp.regMetaCallback(new AvrcpControllerProfile.MetadataCallback() {
            public void onMetadataChanged(String title, String album, String artist) {
                System.out.println("Bluetooth metadata: " + title + " / " + artist + " / " + album);
            }

            public void onPlayStatusChanged(byte status, int duration, int position) {
                System.out.println("Bluetooth play status: " + status + ", " + position + " of " + duration + " ms");
            }
        });
        // connect returns before the state changes. The connection-state broadcast is delivered
        // during the following idle, which is why getConnectionStatus is read after it.
        avrcp.connect(phone.getDevice());
        idle();
        System.out.println("Bluetooth AVRCP connection: " + avrcp.getConnectionStatus(phone.getDevice()));
        System.out.println("Bluetooth CMD_NEXT");
        // Any metadata or play-status change caused by CMD_NEXT reaches the callback during the
        // final idle.
        avrcp.sendAvrcpCommand(phone.getDevice(), AvrcpCtPlayerUtility.CMD_NEXT);
        idle();
    }

    private static void contacts(Application app) {
        // Registers the provider under AUTOHORITY so that the resolver calls below reach it.
        Robolectric.setupContentProvider(BluetoothContactsProvider.class, BluetoothContactsData.AUTOHORITY);
        ContentValues values = new ContentValues();
        values.put(BluetoothContactsData.CONTACTS_ID, 1);
        values.put(BluetoothContactsData.DISPLAY_NAME, "Ann Driver");
        values.put(BluetoothContactsData.MIME_TYPE, BluetoothContactsData.MIME_PHONE_NUMBER);
        values.put(BluetoothContactsData.DATA1, "5550100");
        values.put(BluetoothContactsData.DATA2, BluetoothContactsData.PHONE_MOBILE);
        // insert returns CONTENT_URI with the new row's ID appended; in a fresh table the first
        // row gets ID 1, because ID is left for SQLite to assign.
        System.out.println("Contacts insert: " + app.getContentResolver().insert(BluetoothContactsData.CONTENT_URI, values));
        // A null projection, selection and sort order return every column of every row in storage
        // order.
        try (Cursor cursor = app.getContentResolver().query(BluetoothContactsData.CONTENT_URI, null, null, null, null)) {
            while (cursor.moveToNext()) {
                System.out.println("Contacts row: " + cursor.getString(cursor.getColumnIndexOrThrow(BluetoothContactsData.DISPLAY_NAME))
                        + ", " + cursor.getString(cursor.getColumnIndexOrThrow(BluetoothContactsData.DATA1)));
            }
        }
    }

    private static void sensorLocation() {
        SensorLocation location = new SensorLocation();
        // getValue returns the value's bytes as the CharacteristicBase contract defines them.
        location.setSensorLocation(SensorLocation.LEFT_CRANK);
        System.out.println("SensorLocation " + location.getSensorLocation() + ": " + Arrays.toString(location.getValue()));
    }
}
