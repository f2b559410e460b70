/*
 * Checks SensorLocation: its fixed UUID, encoding a location as a single byte, and reading the
 * first byte of a longer value as unsigned. It also checks that out-of-range or empty input is
 * refused without changing the held value, and that sets write through to an attached
 * BluetoothGattCharacteristic.
 */
package com.mediatek.bluetoothgatt.characteristic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SensorLocationTest {

    @Test
    public void buildsReadsAndKeepsTheCharacteristicInStep() {
        assertEquals(UUID.fromString("00002a5d-0000-1000-8000-00805f9b34fb"), SensorLocation.GATT_UUID);

        SensorLocation fromInt = new SensorLocation(SensorLocation.CHEST);
        assertArrayEquals(new byte[] {14}, fromInt.getValue());

        // (byte) 200 is stored as the signed byte -56, yet 200 is expected back, so the byte is
        // read unsigned and the second byte is ignored.
        SensorLocation fromBytes = new SensorLocation(new byte[] {(byte) 200, 1});
        assertEquals(200, fromBytes.getSensorLocation());
        // 256 does not fit in one byte, so the set returns false and 200 is kept; an empty array
        // is refused in the same way.
        assertFalse(fromBytes.setSensorLocation(256));
        assertEquals(200, fromBytes.getSensorLocation());
        assertFalse(fromBytes.setValue(new byte[0]));
        assertEquals(200, fromBytes.getSensorLocation());

        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                SensorLocation.GATT_UUID, BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        // The constructor writes HIP's byte into the characteristic at once, and later sets update
        // it as well.
        SensorLocation attached = new SensorLocation(SensorLocation.HIP, characteristic);
        assertArrayEquals(new byte[] {3}, characteristic.getValue());
        assertTrue(attached.setSensorLocation(SensorLocation.REAR_HUB));
        assertArrayEquals(new byte[] {13}, characteristic.getValue());
    }
}
