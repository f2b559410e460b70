package com.mediatek.bluetoothgatt.characteristic;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * Characteristic of SensorLocation.
 */
public class SensorLocation extends CharacteristicBase {
    /* Field Name - Sensor Location */
    private byte[] mSensorLocation = new byte[1];
    public static final UUID GATT_UUID = UUID.fromString(FormatUtils.uuid16ToUuid128("2A5D"));

    /**
     * Codes for the one-byte field. setSensorLocation does not check values against this list.
     */
    public static final int OTHER = 0;
    public static final int TOP_OF_SHOE = 1;
    public static final int IN_SHOE = 2;
    public static final int HIP = 3;
    public static final int FRONT_WHEEL = 4;
    public static final int LEFT_CRANK = 5;
    public static final int RIGHT_CRANK = 6;
    public static final int LEFT_PEDAL = 7;
    public static final int RIGHT_PEDAL = 8;
    public static final int FRONT_HUB = 9;
    public static final int REAR_DROPOUT = 10;
    public static final int CHAINSTAY = 11;
    public static final int REAR_WHEEL = 12;
    public static final int REAR_HUB = 13;
    public static final int CHEST = 14;

    /**
     * Construct an empty SensorLocation object.
     */
    public SensorLocation() {
        setCharacteristic(null);
        setSensorLocation(0);
    }

    /**
     * Construct an SensorLocation object with data.
     *
     * @param value characteristic value
     */
    public SensorLocation(byte[] value) {
        setCharacteristic(null);
        // The result of setValue is ignored, so input that fails the check leaves the field's
        // initial one-byte array in place.
        setValue(value);
    }

    /**
     * Construct an SensorLocation object with data and a Bluetooth GATT
     * characteristic.
     *
     * @param value          characteristic value
     * @param characteristic a Bluetooth GATT characteristic
     */
    public SensorLocation(byte[] value, BluetoothGattCharacteristic characteristic) {
        // Set the characteristic first, because setValue calls updateGattCharacteristic and that
        // call should see this characteristic.
        setCharacteristic(characteristic);
        setValue(value);
    }

    /**
     * Construct an SensorLocation object with SensorLocation.
     *
     * @param sensorLocation sensor location
     */
    public SensorLocation(int sensorLocation) {
        setCharacteristic(null);
        setSensorLocation(sensorLocation);
    }

    /**
     * Construct an SensorLocation object with SensorLocation and a Bluetooth
     * GATT characteristic.
     *
     * @param sensorLocation sensor location
     * @param characteristic a Bluetooth GATT characteristic
     */
    public SensorLocation(int sensorLocation, BluetoothGattCharacteristic characteristic) {
        setCharacteristic(characteristic);
        setSensorLocation(sensorLocation);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.mediatek.bluetoothgatt.characteristic.CharacteristicBase#length()
     */
    @Override
    public int length() {
        return (isSupportSensorLocation()) ? mSensorLocation.length : 0;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.mediatek.bluetoothgatt.characteristic.CharacteristicBase#getUuid()
     */
    @Override
    public UUID getUuid() {
        return GATT_UUID;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.mediatek.bluetoothgatt.characteristic.CharacteristicBase#getValue()
     */
    @Override
    public byte[] getValue() {
        byte[] value = new byte[length()];
        int off = 0;

        if (isSupportSensorLocation()) {
            // Copying means changes to the returned array do not alter the stored byte.
            System.arraycopy(mSensorLocation, 0, value, off, mSensorLocation.length);
            off += mSensorLocation.length;
        }

        return value;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.mediatek.bluetoothgatt.characteristic.CharacteristicBase#setValue
     * (byte[])
     */
    @Override
    public boolean setValue(byte[] value) {
        int off = 0;

        if (isSupportSensorLocation()) {
            // If the range check fails, return before copying, so the stored byte and the attached
            // characteristic stay as they were. Only the first mSensorLocation.length bytes are
            // read; any bytes after them are ignored.
            if (!setValueRangeCheck(value.length, off, mSensorLocation.length)) {
                return false;
            }
            System.arraycopy(value, off, mSensorLocation, 0, mSensorLocation.length);
            off += mSensorLocation.length;
        }

        updateGattCharacteristic();
        return true;
    }

    /**
     * Get value of SensorLocation.
     *
     * @return value of SensorLocation
     */
    public int getSensorLocation() {
        return FormatUtils.uint8ToInt(mSensorLocation);
    }

    /**
     * Set value of SensorLocation.
     *
     * @param value value you want to set
     * @return true on success, false on error
     */
    public boolean setSensorLocation(int value) {
        // Values that fail the uint8 check are rejected with false and the previous value is kept.
        // The constructors ignore this result.
        if (!FormatUtils.uint8RangeCheck(value)) {
            return false;
        }

        mSensorLocation = FormatUtils.intToUint8(value);

        updateGattCharacteristic();
        return true;
    }

    /**
     * Judge whether support Sensor Location field in value or not.
     *
     * @return true if supporting Sensor Location, false if not
     */
    public boolean isSupportSensorLocation() {
        // Always true, so length(), getValue and setValue always include the one-byte field.
        return true;
    }
}
