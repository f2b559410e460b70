/*
 * Static helpers that convert between GATT unsigned 8-bit fields and int, and expand a 16-bit UUID
 * into the Bluetooth base UUID.
 */
package com.mediatek.bluetoothgatt.characteristic;

/**
 * Conversions between GATT field formats and Java values.
 */
public class FormatUtils {

    /**
     * @param uuid16 a 16-bit UUID in hex, such as "2A5D"
     * @return the UUID in the Bluetooth base UUID
     */
    public static String uuid16ToUuid128(String uuid16) {
        // For example, "2A5D" gives "00002A5D-0000-1000-8000-00805f9b34fb"; the case of the input
        // is kept as given.
        return "0000" + uuid16 + "-0000-1000-8000-00805f9b34fb";
    }

    public static int uint8ToInt(byte[] value) {
        // Masking turns a signed byte such as -1 back into 255; only value[0] is read.
        return value[0] & 0xFF;
    }

    public static boolean uint8RangeCheck(int value) {
        return value >= 0 && value <= 0xFF;
    }

    public static byte[] intToUint8(int value) {
        // The cast keeps only the low eight bits, so 256 becomes 0; uint8RangeCheck tells
        // beforehand whether a value fits.
        return new byte[] {(byte) value};
    }
}
