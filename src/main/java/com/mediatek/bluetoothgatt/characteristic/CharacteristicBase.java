/*
 * Base for a GATT characteristic value whose length, UUID and bytes come from subclasses.
 * updateGattCharacteristic copies getValue into the attached BluetoothGattCharacteristic and does
 * nothing when none is attached.
 */
package com.mediatek.bluetoothgatt.characteristic;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * Base of a GATT characteristic value that can keep an attached BluetoothGattCharacteristic in
 * step with it.
 */
public abstract class CharacteristicBase {
    private BluetoothGattCharacteristic mCharacteristic;

    /**
     * Attach a Bluetooth GATT characteristic, or none with null.
     *
     * @param characteristic a Bluetooth GATT characteristic
     */
    public void setCharacteristic(BluetoothGattCharacteristic characteristic) {
        mCharacteristic = characteristic;
    }

    /**
     * Write the current value into the attached characteristic, when one is set.
     */
    public void updateGattCharacteristic() {
        if (mCharacteristic != null) {
            mCharacteristic.setValue(getValue());
        }
    }

    /**
     * @return true when size bytes from offset fit in length
     */
    protected boolean setValueRangeCheck(int length, int offset, int size) {
        // For example, length 4 with offset 2 and size 2 passes, while offset 3 and size 2 fails.
        return offset + size <= length;
    }

    public abstract int length();

    public abstract UUID getUuid();

    public abstract byte[] getValue();

    public abstract boolean setValue(byte[] value);
}
