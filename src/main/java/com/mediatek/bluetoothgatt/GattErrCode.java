package com.mediatek.bluetoothgatt;

/**
 * BluetoothGatt, constant class for gatt error code
 */
public class GattErrCode {
    
    /** GATT_SUCCESS indicates the operation succeeded */
    public static final int GATT_SUCCESS = 0x0000;
    
    /**
     * Generic failure code for cases not covered by the codes below. Every other nonzero code here
     * fits in one byte: ATT errors 0x01 to 0x11, CSCS errors 0x80 and 0x81, and 0xFE and 0xFF.
     * 0x0101 is 257, above the one-byte maximum of 0xFF (255), so it can never equal any of them.
     * A caller can therefore tell a generic failure apart from a mapped error by value alone. Keep
     * it outside 0x00 to 0xFF if it is ever changed, and keep it different from GATT_SUCCESS (0).
     */
    public static final int GATT_FAILURE = 0x0101;

    /*
     * ATT error code, only 0x01~0x11 are captured which indicate an app error
     * we don't know the exactly error reason, but we just map it to some errors that
     * similar to its meaning.
     */
    /** GATT Error, ATT Invalid Handle (0x01): The attribute handle given is invalid in this context */
    public static final int GATT_INVALID_HANDLE = 0x01;
    
    /** GATT Error, ATT Read Not Permitted (0x02): Permission Error */
    public static final int GATT_READ_NOT_PERMITTED = 0x02;

    /** GATT Error, ATT Write Not Permitted (0x03): Permission Error */
    public static final int GATT_WRITE_NOT_PERMITTED = 0x03;
    
    /** GATT Error, ATT Invalid PDU (0x04): The PDU is invalid */
    public static final int GATT_INVALID_PDU = 0x04;
    /** GATT Error, ATT Insufficient Authentication (0x05): Link Encryption Error */
    public static final int GATT_INSUFFICIENT_AUTHENTICATION = 0x05;
    
    /** GATT Error, ATT Request Not Supported (0x06): The server does not support this command */
    public static final int GATT_REQUEST_NOT_SUPPORTED = 0x06;
    /** GATT Error, ATT Invalid Offset (0x07): The offset provided is invalid */
    public static final int GATT_INVALID_OFFSET = 0x07;
    /** GATT Error, ATT Insufficient Authorisation (0x08): Insufficient Authorisation */
    public static final int GATT_INSUFFICIENT_AUTHORIZATION = 0x08;
    /** GATT Error, ATT Prepare Queue Full (0x09): Maximum Allocated Buffers */
    public static final int GATT_PREPARE_QUEUE_FULL = 0x09;
    
    /** GATT Error, ATT Attribute Not Found (0x0A): No attribute found within the given handle range */
    public static final int GATT_ATTRIBUTE_NOT_FOUND = 0x0A;

    /** GATT Error, ATT Attribute Not Long (0x0B): The attribute cannot be read or written using the Read blob */
    public static final int GATT_ATTRIBUTE_NOT_LONG = 0x0B;

    /** GATT Error, ATT Insufficient Encryption Key Size (0x0C): Invalid Encryption Key Size */
    public static final int GATT_INSUFFICIENT_ENCRYPTION_KEY_SIZE = 0x0C;
    
    /** GATT Error, ATT Invalid Attribute Value Length (0x0D): The attribute value length is invalid for the operation */
    public static final int GATT_INVALID_ATTRIBUTE_VALUE_LENGTH = 0x0D; 
    
    /** GATT Error, ATT Unlikely Error (0x0E): Unlikely Error */
    public static final int GATT_UNLIKELY_ERROR = 0x0E;
    
    /** GATT Error, ATT Insufficient Encryption (0x0F): Link encryption required */
    public static final int GATT_INSUFFICIENT_ENCRYPTION = 0x0F;
    
    /** GATT Error, ATT Unsupported Group Type (0x10): Not support grouping attribute type */
    public static final int GATT_UNSUPPORTED_GROUP_TYPE = 0x10;
    
    /** GATT Error, ATT Insufficient Resources (0x11): Not enough resources to complete this operation */
    public static final int GATT_INSUFFICIENT_RESOURCES = 0x11;

    /** GATT Error, CSCS Procedure Already in Progress (0x80): Procedure already in progress, no resource for multiple procedures */
    public static final int GATT_CSCS_PROCEDURE_ALREADY_IN_PROGRESS = 0x80;

    /** GATT Error, CSCS CCCD Improperly Configured (0x81): CCC Descriptor Improperly Configured */
    public static final int GATT_CSCS_CCCD_IMPROPERLY_CONFIGURED = 0x81;

    /** GATT Error, ATT Out of Range (0xFF) */
    public static final int GATT_OUT_OF_RANGE = 0xFF;

    /** GATT Error, ATT Procedure Already in Progress (0xFE): Procedure already in progress, no resource for multiple procedures */
    public static final int GATT_PROCEDURE_ALREADY_IN_PROGRESS = 0xFE;
}
