/*
 * Holds the names shared by code that stores Bluetooth contacts behind a content provider: the
 * database and table names, the column names, the content URI and types, and string values for
 * entry and phone kinds.
 */
package com.brarobex.bluetooth;

import android.net.Uri;

public final class BluetoothContactsData {

    public static final String DATABASE_NAME = "bluetooth_contacts.db";
    public static final String TABLE_NAME = "bluetooth_contacts_data_table";
    /**
     * Schema version of DATABASE_NAME.
     */
    public static final int VERSION = 1;

    public static final String ID = "_id";
    public static final String CONTACTS_ID = "contacts_id";
    public static final String DISPLAY_NAME = "display_name";
    public static final String MIME_TYPE = "mime_type";

    public static final String DATA1 = "data1";
    public static final String DATA2 = "data2";
    public static final String DATA3 = "data3";

    /**
     * Two distinct codes whose names match the single-row and whole-table content types below.
     */
    public static final int ITEM = 1;
    public static final int ITEM_ID = 2;

    public static final String AUTOHORITY = "com.brarobex.bluetooth.contactsData";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.bluetooth.contactsdata";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.bluetooth.contactsdata";
    public static final Uri  CONTENT_URI = Uri.parse("content://"+ AUTOHORITY + "/" + TABLE_NAME);

    /**
     * The MIME_ values name entry kinds (phone number, email), and the PHONE_ values name a
     * number's category.
     */
    public static final String MIME_PHONE_NUMBER = "phone_number";
    public static final String MIME_EMAIL = "email";
    public static final String PHONE_MOBILE = "mobile";
    public static final String PHONE_WORK = "work";
    public static final String PHONE_HOME = "home";
    public static final String PHONE_OTHER = "other";

}
