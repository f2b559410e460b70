package com.brarobex.metazone;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Client for a native service reached over a local socket. Each public method makes one
 * request/reply exchange: connect, send one packet, read the reply, then disconnect. The negative
 * constants below are local failures, READ_SOCKET_ERROR also for a read count larger than the
 * request. Every other return value is passed through from the native reply.
 */
public class AtcMetazone {

	public static final String TAG = "[MTZS]";

	private static final String SOCKET_PATH = "metalogosocket";

	private static final boolean FLAG_DEBUG = true;

	private static final int CONNECT_SOCKET_ERROR = -1;
	private static final int WRITE_SOCKET_ERROR = -2;
	private static final int READ_SOCKET_ERROR = -3;
	private static final int CHECK_INITSIZE_ERROR = -4;

	/**
	 * Written as the first header int of a request. The reply header must carry the same ID or
	 * readPacket fails.
	 */
	private static final int readValID = 0x1;
	private static final int writeValID = 0x2;
	private static final int readBinaryID = 0x3;
	private static final int writeBinaryID = 0x4;
	private static final int readReservedID = 0x5;
	private static final int writeReservedID = 0x6;
	private static final int flushID = 0x7;
	private static final int readReservedOffsetID = 0x8;
	private static final int writeReservedOffsetID = 0x9;

	LocalSocket mSocket = null;
	InputStream mIn = null;
	OutputStream mOut = null;

	/**
	 * Reads the int stored at index into data[0], so data needs at least one element. Returns 4 on
	 * success.
	 */
	public synchronized int readval(int index, int [] data) {

		int mReadValRet = 0;

		//check for connect socket
		if(!connect()) {
			Log.e(TAG, "[readval] socket connect error");
			return CONNECT_SOCKET_ERROR;
		}

		int thisID = readValID;
		int allLength = 4;  // Integer--4Bytes
		int thisLength = 4; // Integer--4Bytes
		byte[] mIndex = changeIntLH(index);
		byte[] mOnePacket = makeOnePacket(thisID, allLength, thisLength, mIndex);

		//write onepacket to native and check for length
		if(!writeOnePacket(mOnePacket)) {
			Log.e(TAG, "[readval] writeOnePacket error");
			disconnect();
			return WRITE_SOCKET_ERROR;
		}
		if (FLAG_DEBUG) Log.d(TAG, "[readval] writeOnePacket success here");

		//read reply from native
		byte[] buffer = new byte[8];
		if (!readPacket(thisID, buffer)) {
			Log.e(TAG, "[readval] readPacket error");
			disconnect();
			return READ_SOCKET_ERROR;
		}

		//resolve the reply packet
		mReadValRet = changeByteLH(buffer[0], buffer[1], buffer[2], buffer[3]);
		// A value follows only when the first reply int is 4. Any other result is returned
		// unchanged and data[0] is left untouched.
		if(4 != mReadValRet) {
			if (FLAG_DEBUG) Log.d(TAG, "[readval] native API ruturn is [" + String.valueOf(mReadValRet) + "]");
			disconnect();
			return mReadValRet;
		}else {
			int readData = changeByteLH(buffer[4], buffer[5], buffer[6], buffer[7]);
			data[0] = readData;
			if (FLAG_DEBUG) Log.d(TAG, "[readval] data is [" + String.valueOf(data[0]) + "]");
			disconnect();
			return mReadValRet;
		}
	}


	/**
	 * Sends index and value as two ints and returns the native result unchanged.
	 */
	public synchronized int writeval(int index, int data) {

		// TODO check that write source index at least an int(4Bytes)

		int mWriteValRet = 0;

		//check for connect socket
		if(!connect()) {
			Log.e(TAG, "[writeval] socket connect error");
			return CONNECT_SOCKET_ERROR;
		}

		int thisID = writeValID;
		int allLength = 8; // 2 Integer--8Bytes
		int thisLength = 8; // 2 Integer--8Bytes
		byte[] mIndex = changeIntLH(index);
		byte[] mData = changeIntLH(data);
		byte[] mBody = new byte[8];
		System.arraycopy(mIndex, 0, mBody, 0, 4);
		System.arraycopy(mData, 0, mBody, 4, 4);
		byte[] mOnePacket = makeOnePacket(thisID, allLength, thisLength, mBody);

		//log the mOnePacket length
		if (FLAG_DEBUG) Log.d(TAG, "[writeval] packet length is [" + mOnePacket.length + "]");

		//write onepacket to native and check for length
		if(!writeOnePacket(mOnePacket)) {
			Log.e(TAG, "[writeval] writeOnePacket error");
			disconnect();
			return WRITE_SOCKET_ERROR;
		}

		//read the one reply from native
		byte[] buffer = new byte[4];
		if(!readPacket(thisID, buffer)) {
			Log.e(TAG, "[writeval] readPacket error");
			disconnect();
			return READ_SOCKET_ERROR;
		}
		//resolve the return packet;
		mWriteValRet = changeByteLH(buffer[0], buffer[1], buffer[2], buffer[3]);

		//disconnect socket after all succeeded.
		if (FLAG_DEBUG) Log.d(TAG, "[writeval] return is [" + String.valueOf(mWriteValRet) + "]");
		disconnect();
		return mWriteValRet;
	}


	public synchronized int readbinary(int index, byte[] data, int size) {

		int mReadBinaryRet = 0;

		//check for params
		if((size<=0)||(0 >= data.length)) {
			Log.e(TAG, "[readbinary] size or data array length error");
			return CHECK_INITSIZE_ERROR;
		}

		//check for connect socket
		if(!connect()) {
			Log.e(TAG, "[readbinary] socket connect error");
			return CONNECT_SOCKET_ERROR;
		}

		int realSize = 0;
		// The request size is min(size, data.length). For example, size 100 with a 64-byte array
		// asks for 64, so the request never asks for more than data can hold.
		if(size < data.length) {
			realSize = size;
		}else {
			realSize = data.length;
		}
		int thisID = readBinaryID;
		int allLength = 8; // 2 Integer--8Bytes
		int thisLength = 8; // 2 Integer--8Bytes
		byte[] mIndex = changeIntLH(index);
		byte[] mSize = changeIntLH(realSize);
		byte[] mBody = new byte[8];
		System.arraycopy(mIndex, 0, mBody, 0, 4);
		System.arraycopy(mSize, 0, mBody, 4, 4);
		byte[] mOnePacket = makeOnePacket(thisID, allLength, thisLength, mBody);

		//write onepacket to native and check for length
		if(!writeOnePacket(mOnePacket)) {
			Log.e(TAG, "[readbinary] writeOnePacket error");
			disconnect();
			return WRITE_SOCKET_ERROR;
		}

		// The reply is a 4-byte result followed by up to realSize bytes of content.
		byte[] buffer = new byte[4+realSize];
		if (!readPacket(thisID, buffer)) {
			Log.e(TAG, "[readbinary] readPacket error");
			disconnect();
			return READ_SOCKET_ERROR;
		}

		mReadBinaryRet = changeByteLH(buffer[0], buffer[1], buffer[2], buffer[3]);
		// 0 or a negative error means failure and data is left untouched, as does a count beyond
		// the request. Otherwise the result is the number of content bytes copied into data,
		// starting at position 0.
		if(mReadBinaryRet > realSize) mReadBinaryRet = READ_SOCKET_ERROR;
		if(0 >= mReadBinaryRet) {
			if (FLAG_DEBUG) Log.d(TAG, "[readbinary] native API fail");
			disconnect();
			return mReadBinaryRet;
		}
		System.arraycopy(buffer, 4, data, 0, mReadBinaryRet);

		//disconnect socket after all succeeded.
		if (FLAG_DEBUG) Log.d(TAG, "[readbinary] return is [" + String.valueOf(mReadBinaryRet) + "]");
		disconnect();
		return mReadBinaryRet;
	}


	public synchronized int writebinary(int index, byte[] data, int size) {

		int mWriteBinaryRet = 0;

		//check for params
		if((size<=0)||(0 >= data.length)) {
			Log.e(TAG, "[writebinary] size or data array length error");
			return CHECK_INITSIZE_ERROR;
		}

		//check for connect socket
		if(!connect()) {
			Log.e(TAG, "[writebinary] socket connect error");
			return CONNECT_SOCKET_ERROR;
		}

		int realSize = 0;
		if(size < data.length) {
			realSize = size;
		}else {
			realSize = data.length;
		}
		int thisID = writeBinaryID;
		// The body is index, size, then the data bytes, so both lengths grow with realSize. For
		// example, 10 bytes gives an 18-byte body and a 30-byte packet.
		int allLength = 8+realSize;
		int thisLength = 8+realSize;

		byte[] mIndex = changeIntLH(index);
		byte[] mSize = changeIntLH(realSize);
		byte[] mBody = new byte[8+realSize];
		System.arraycopy(mIndex, 0, mBody, 0, 4);
		System.arraycopy(mSize, 0, mBody, 4, 4);
		System.arraycopy(data, 0, mBody, 8, realSize);
		byte[] mOnePacket = makeOnePacket(thisID, allLength, thisLength, mBody);

		//write onepacket to native and check for length
		if(!writeOnePacket(mOnePacket)) {
			Log.e(TAG, "[writebinary] writeOnePacket error");
			disconnect();
			return WRITE_SOCKET_ERROR;
		}

		byte[] buffer = new byte[4];
		if(!readPacket(thisID, buffer)) {
			Log.e(TAG, "[writebinary] readPacket error");
			disconnect();
			return READ_SOCKET_ERROR;
		}

		mWriteBinaryRet = changeByteLH(buffer[0], buffer[1], buffer[2], buffer[3]);

		//disconnect socket after all succeeded.
		if (FLAG_DEBUG) Log.d(TAG, "[writebinary] return is [" + String.valueOf(mWriteBinaryRet) + "]");
		disconnect();
		return mWriteBinaryRet;
	}


	/**
	 * Same exchange as readbinary, but with no index: the request body holds only the size.
	 */
	public synchronized int readreserved(byte[] data, int size) {

		int mReadReservedRet = 0;

		//check for params
		if((size<=0)||(0 >= data.length)) {
			Log.e(TAG, "[readreserved] size or data array length error");
			return CHECK_INITSIZE_ERROR;
		}

		//check for connect socket
		if(!connect()) {
			Log.e(TAG, "[readreserved] socket connect error");
			return CONNECT_SOCKET_ERROR;
		}

		int realSize = 0;
		if(size < data.length) {
			realSize = size;
		}else {
			realSize = data.length;
		}
		int thisID = readReservedID;
		int allLength = 4; // 1 Integer--4Bytes
		int thisLength = 4; // 1 Integer--4Bytes

		byte[] mSize = changeIntLH(realSize);
		byte[] mOnePacket = makeOnePacket(thisID, allLength, thisLength, mSize);

		//write onepacket to native and check for length
		if(!writeOnePacket(mOnePacket)) {
			Log.e(TAG, "[readreserved] writeOnePacket error");
			disconnect();
			return WRITE_SOCKET_ERROR;
		}

		byte[] buffer = new byte[4+realSize];
		if (!readPacket(thisID, buffer)) {
			Log.e(TAG, "[readreserved] readPacket error");
			disconnect();
			return READ_SOCKET_ERROR;
		}

		mReadReservedRet = changeByteLH(buffer[0], buffer[1], buffer[2], buffer[3]);
		if(mReadReservedRet > realSize) mReadReservedRet = READ_SOCKET_ERROR;
		if(0 >= mReadReservedRet) {
			if (FLAG_DEBUG) Log.d(TAG, "[readreserved] native API fail");
			disconnect();
			return mReadReservedRet;
		}

		System.arraycopy(buffer, 4, data, 0, mReadReservedRet);

		//disconnect socket after all succeeded.
		if (FLAG_DEBUG) Log.d(TAG, "[readreserved] return is [" + String.valueOf(mReadReservedRet) + "]");
		disconnect();
		return mReadReservedRet;
	}


	public synchronized int writereserved(byte[] data, int size) {

		int mWriteReservedRet = 0;

		//check for params
		if((size<=0)||(0 >= data.length)) {
			Log.e(TAG, "[writereserved] size or data array length error");
			return CHECK_INITSIZE_ERROR;
		}

		//check for connect socket
		if(!connect()) {
			Log.e(TAG, "[writereserved] socket connect error");
			return CONNECT_SOCKET_ERROR;
		}

		int realSize = 0;
		if(size < data.length) {
			realSize = size;
		}else {
			realSize = data.length;
		}

		int thisID = writeReservedID;
		// The body is size followed by the data bytes. For example, 10 bytes gives a 14-byte body
		// and a 26-byte packet.
		int allLength = 4+realSize;
		int thisLength = 4+realSize;

		byte[] mSize = changeIntLH(realSize);
		byte[] mBody = new byte[4+realSize];
		System.arraycopy(mSize, 0, mBody, 0, 4);
		System.arraycopy(data, 0, mBody, 4, realSize);
		byte[] mOnePacket = makeOnePacket(thisID, allLength, thisLength, mBody);

		//write onepacket to native and check for length
		if(!writeOnePacket(mOnePacket)) {
			Log.e(TAG, "[writereserved] writeOnePacket error");
			disconnect();
			return WRITE_SOCKET_ERROR;
		}

		byte[] buffer = new byte[4];
		if(!readPacket(thisID, buffer)) {
			Log.e(TAG, "[writereserved] readPacket error");
			disconnect();
			return READ_SOCKET_ERROR;
		}

		mWriteReservedRet = changeByteLH(buffer[0], buffer[1], buffer[2], buffer[3]);

		//disconnect socket after all succeeded.
		if (FLAG_DEBUG) Log.d(TAG, "[writereserved] return is [" + String.valueOf(mWriteReservedRet) + "]");
		disconnect();
		return mWriteReservedRet;
	}


	/**
	 * offset is sent ahead of size as-is. data is still filled from position 0, not from offset.
	 */
	public synchronized int readreservedoffset(byte[] data, int offset, int size) {

		int mReadReservedOffsetRet = 0;

		//check for params
		if((size<=0)||(0 >= data.length)) {
			Log.e(TAG, "[readreservedoffset] size or data array length error");
			return CHECK_INITSIZE_ERROR;
		}

		//check for connect socket
		if(!connect()) {
			Log.e(TAG, "[readreservedoffset] socket connect error");
			return CONNECT_SOCKET_ERROR;
		}

		int realSize = 0;
		if(size < data.length) {
			realSize = size;
		}else {
			realSize = data.length;
		}
		int thisID = readReservedOffsetID;
		int allLength = 8; // 2 Integer--8Bytes
		int thisLength = 8; // 2 Integer--8Bytes

		byte[] mOffset = changeIntLH(offset);
		byte[] mSize = changeIntLH(realSize);
		byte[] mBody = new byte[8];
		System.arraycopy(mOffset, 0, mBody, 0, 4);
		System.arraycopy(mSize, 0, mBody, 4, 4);
		byte[] mOnePacket = makeOnePacket(thisID, allLength, thisLength, mBody);

		//write onepacket to native and check for length
		if(!writeOnePacket(mOnePacket)) {
			Log.e(TAG, "[readreservedoffset] writeOnePacket error");
			disconnect();
			return WRITE_SOCKET_ERROR;
		}

		byte[] buffer = new byte[4+realSize];
		if (!readPacket(thisID, buffer)) {
			Log.e(TAG, "[readreservedoffset] readPacket error");
			disconnect();
			return READ_SOCKET_ERROR;
		}

		mReadReservedOffsetRet = changeByteLH(buffer[0], buffer[1], buffer[2], buffer[3]);
		// As in readbinary and readreserved, a negative result is also treated as failure here
		// and returned before any copy.
		if(mReadReservedOffsetRet > realSize) mReadReservedOffsetRet = READ_SOCKET_ERROR;
		if(0 >= mReadReservedOffsetRet) {
			if (FLAG_DEBUG) Log.d(TAG, "[readreservedoffset] native API fail");
			disconnect();
			return mReadReservedOffsetRet;
		}

		System.arraycopy(buffer, 4, data, 0, mReadReservedOffsetRet);

		//disconnect socket after all succeeded.
		if (FLAG_DEBUG) Log.d(TAG, "[readreservedoffset] return is [" + String.valueOf(mReadReservedOffsetRet) + "]");
		disconnect();
		return mReadReservedOffsetRet;
	}


	public synchronized int writereservedoffset(byte[] data, int offset, int size) {

		int mWriteReservedOffsetRet = 0;

		//check for params
		if((size<=0)||(0 >= data.length)) {
			Log.e(TAG, "[writereservedoffset] size or data array length error");
			return CHECK_INITSIZE_ERROR;
		}

		//check for connect socket
		if(!connect()) {
			Log.e(TAG, "[writereservedoffset] socket connect error");
			return CONNECT_SOCKET_ERROR;
		}

		int realSize = 0;
		if(size < data.length) {
			realSize = size;
		}else {
			realSize = data.length;
		}
		int thisID = writeReservedOffsetID;
		// The body is offset, size, then the data bytes, so its length is 8 + realSize.
		int allLength = 8+realSize;
		int thisLength = 8+realSize;

		byte[] mOffset = changeIntLH(offset);
		byte[] mSize = changeIntLH(realSize);
		byte[] mBody = new byte[8+realSize];
		System.arraycopy(mOffset, 0, mBody, 0, 4);
		System.arraycopy(mSize, 0, mBody, 4, 4);
		System.arraycopy(data, 0, mBody, 8, realSize);
		byte[] mOnePacket = makeOnePacket(thisID, allLength, thisLength, mBody);

		//write onepacket to native and check for length
		if(!writeOnePacket(mOnePacket)) {
			Log.e(TAG, "[writereservedoffset] writeOnePacket error");
			disconnect();
			return WRITE_SOCKET_ERROR;
		}

		byte[] buffer = new byte[4];
		if(!readPacket(thisID, buffer)) {
			Log.e(TAG, "[writereservedoffset] readPacket error");
			disconnect();
			return READ_SOCKET_ERROR;
		}

		mWriteReservedOffsetRet = changeByteLH(buffer[0], buffer[1], buffer[2], buffer[3]);

		//disconnect socket after all succeeded.
		if (FLAG_DEBUG) Log.d(TAG, "[writereservedoffset] return is [" + String.valueOf(mWriteReservedOffsetRet) + "]");
		disconnect();
		return mWriteReservedOffsetRet;
	}


	public synchronized int flush(boolean fgSync) {

		int mFlushRet = 0;

		//check for connect socket
		if(!connect()) {
			Log.e(TAG, "[flush] socket connect error");
			return CONNECT_SOCKET_ERROR;
		}

		// fgSync goes over the wire as the int 1 or 0.
		int flag;
		if (true == fgSync) {
			flag = 1;
		}else {
			flag = 0;
		}
		int thisID = flushID;
		int allLength = 4; // 1 Integer--4Bytes
		int thisLength = 4; // 1 Integer--4Bytes

		byte[] mSync = changeIntLH(flag);
		byte[] mOnePacket = makeOnePacket(thisID, allLength, thisLength, mSync);

		//write onepacket to native and check for length
		if(!writeOnePacket(mOnePacket)) {
			Log.e(TAG, "[flush] writeOnePacket error");
			disconnect();
			return WRITE_SOCKET_ERROR;
		}

		byte[] buffer = new byte[4];
		if (!readPacket(thisID, buffer)) {
			Log.e(TAG, "[flush] readPacket error");
			disconnect();
			return READ_SOCKET_ERROR;
		}

	    mFlushRet = changeByteLH(buffer[0], buffer[1], buffer[2], buffer[3]);

	    //disconnect socket after all succeeded.
	    if (FLAG_DEBUG) Log.d(TAG, "[flush] native ruturn is [" + String.valueOf(mFlushRet) + "]");
	    disconnect();
		return mFlushRet;
	}


//-----------------------------------------------------------------------------------------------------//

	private boolean connect() {
		if (FLAG_DEBUG) Log.d(TAG, "[connect] connect socket start here------------");

		// A fresh socket is opened on every call and closed by disconnect() before the public
		// method returns, so no connection outlives a single call.
		try {
			mSocket = new LocalSocket();
			// The RESERVED namespace resolves the name under /dev/socket.
			LocalSocketAddress address = new LocalSocketAddress(SOCKET_PATH, LocalSocketAddress.Namespace.RESERVED);
			if (FLAG_DEBUG) Log.d(TAG, "[connect] control socket Ready");

			// TODO retry the connect later--many times;log the message at last
			mSocket.connect(address);
			if (FLAG_DEBUG) Log.d(TAG, "[connect] connect done");

			mIn = mSocket.getInputStream();
			mOut = mSocket.getOutputStream();

		} catch (IOException ex) {
			Log.e(TAG, "[connect] Exception:(  " + ex + ")");
			// Closes anything half-opened so the fields are null again after a failed connect.
			disconnect();
			return false;
		}

		if (FLAG_DEBUG) Log.d(TAG, "[connect] connect socket success here-------------");
		return true;
	}

	/**
	 * Each close has its own try, so a failure closing one resource does not skip the others. The
	 * fields are reset to null afterwards so the next connect starts from nothing.
	 */
	private void disconnect() {
		if (FLAG_DEBUG) Log.d(TAG, "[disconnect] disconnect socket start here--------");

		try {
			if(mSocket != null) {
				mSocket.close();
			}
		} catch (IOException ex) {
			Log.e(TAG, "[disconnect] socket close Exception:(  " + ex + ")");
		}

		try {
			if(mIn != null) {
				mIn.close();
			}
		} catch (IOException ex) {
			Log.d(TAG, "[disconnect] instream close Exception:(  " + ex + ")");
		}

		try {
			if(mOut != null) {
				mOut.close();
			}
		} catch (IOException ex) {
			Log.d(TAG, "[disconnect] outstream close Exception:(  " + ex + ")");
		}

		mSocket = null;
		mIn = null;
		mOut = null;
		if (FLAG_DEBUG) Log.d(TAG, "[disconnect] disconnect socket success here--------");
	}

	/**
	 * Example: 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}, and -1 becomes four 0xFF bytes.
	 */
	private byte[] changeIntLH(int n) {
		/*
		 * change the Integer type to 4 bytes byte[]
		 * use Little-Endian as default set.
		 */
		byte[] b = new byte[4];
		b[0] = (byte) (n & 0xff);
		b[1] = (byte) (n >> 8 & 0xff);
		b[2] = (byte) (n >> 16 & 0xff);
		b[3] = (byte) (n >> 24 & 0xff);
		return b;
	}

	/**
	 * Inverse of changeIntLH. Each byte is masked with 0xff before shifting. Without the mask, a
	 * byte such as 0x80 sign-extends to 0xFFFFFF80 and overwrites the higher bytes.
	 */
	private int changeByteLH(byte b0,byte b1,byte b2, byte b3) {
		/*
		 * change the bytes type to Integer using Little-Endian
		 * */
		return (b0&0xff)|(b1&0xff)<<8|(b2&0xff)<<16|(b3&0xff)<<24;
	}

	/**
	 * Requests always go out as a single packet, so callers pass the same value for allLength and
	 * thisLength. Example: readval(5) builds 16 bytes: 01 00 00 00, 04 00 00 00, 04 00 00 00, 05
	 * 00 00 00.
	 */
	private byte[] makeOnePacket(int funcID, int allLength, int thisLength, byte[] body) {
		/*
		 * make all these info to one packet and return;
		 */
		byte[] temp = null;
		byte[] packRet = new byte[12 + body.length];

		/*
		 * packet structure (little-endian ints):
		 *
		Function ID			4 bytes
		allLength			4 bytes
		thisLength		 	4 bytes
		Packet contents 	body.length bytes
		 */

		//set funcID for packRet
		temp = changeIntLH(funcID);
		System.arraycopy(temp, 0, packRet, 0, temp.length);

		//set allLength for packRet
		temp = changeIntLH(allLength);
		System.arraycopy(temp, 0, packRet, 4, temp.length);

		//set thisLength for packRet
		temp = changeIntLH(thisLength);
		System.arraycopy(temp, 0, packRet, 8, temp.length);

		//set body for packRet
		System.arraycopy(body, 0, packRet, 12, body.length);

		return packRet;
	}

	private boolean writeOnePacket(byte[] mOnePacket) {
		/*
		 * use OutputStream mOut to write the mPacket,
		 * return true if write success;
		 * return false if write error;
		 * */
		if (FLAG_DEBUG) Log.d(TAG, "[writeOnePacket] mOnePacket length is [" + mOnePacket.length + "]");

		// TODO retry the write later--many times;log the message at last
		try {
			mOut.write(mOnePacket);
		} catch (IOException ex) {
			Log.e(TAG, "[writeOnePacket] error!");
			Log.e(TAG, "[writeOnePacket] exception:(  " + ex + ")");
			return false;
		}

		if (FLAG_DEBUG) Log.d(TAG, "[writeOnePacket] success here!");
		return true;
	}

	/**
	 * Reassembles a reply that the peer may split into several packets, each with its own 12-byte
	 * header. The packet contents are joined into buffer in order and the headers are dropped, so
	 * buffer must hold the full allLength. allLength is taken from the latest header. A header
	 * with a different function ID fails the whole read.
	 */
	private boolean readPacket(int funcID, byte[] buffer) {
		/*
		 * read the reply packet,and cut off the head info.
		 * */

		//read the head packet info tmp。
		byte[] headTmp = new byte[12];
		int newID = 0;
		int allLength = 0;
		int thisLength = 0;
		int checkID = funcID;
		int readlength = 0;
		byte[] contentTmp;

		//read the first packet
		if(!readBytes(headTmp, 12)){
			Log.e(TAG, "[readPacket] read first head error 1");
			return false;
		}

		/* then make the three int from header */
		newID = changeByteLH(headTmp[0], headTmp[1], headTmp[2], headTmp[3]);
		allLength = changeByteLH(headTmp[4], headTmp[5], headTmp[6], headTmp[7]);
		thisLength = changeByteLH(headTmp[8], headTmp[9], headTmp[10], headTmp[11]);

		//check for funcID for head-Header
		if(newID != checkID) {
			Log.e(TAG, "[readPacket] check funcID error 1");
			return false;
		}

		//read the first packet content
		contentTmp = new byte[thisLength];
		if(!readBytes(contentTmp, thisLength)) {
			// TODO check how the program act later(restart the system or retry) so we can know about it early.
			Log.e(TAG, "[readPacket] read content error 1");
			return false;
		}
		//cpy contentTmp to buffer
		System.arraycopy(contentTmp, 0, buffer, 0, thisLength);
		if (FLAG_DEBUG) Log.d(TAG, "[readPacket] read first packet success here!");

		readlength += thisLength;

		// Keeps reading packets until the byte total reaches allLength. For example, allLength 20
		// sent as 12 + 8 takes one pass of this loop after the first packet.
		while(allLength > readlength) {

			//read the next packet header
			if(!readBytes(headTmp, 12)){
				Log.e(TAG, "[readReply] read headTmp error 2");
				return false;
			}

			// make the three int from header
			newID = changeByteLH(headTmp[0], headTmp[1], headTmp[2], headTmp[3]);
			allLength = changeByteLH(headTmp[4], headTmp[5], headTmp[6], headTmp[7]);
			thisLength = changeByteLH(headTmp[8], headTmp[9], headTmp[10], headTmp[11]);
			//check for funcID for head2
			if(newID != checkID) {
				Log.e(TAG, "[readReply] check funcID error 2");
				return false;
			}

			// read packet content for the next packet
			contentTmp = new byte[thisLength];
			if(!readBytes(contentTmp, thisLength)) {
				Log.e(TAG, "[readReply] read content error 2");
				return false;
			}
			//cpy contentTmp to buffer
			System.arraycopy(contentTmp, 0, buffer, readlength, thisLength);
			readlength += thisLength;
		}

		//check all the length and put all content into buffer
		if (allLength != readlength) {
			Log.e(TAG, "[readPacket] check Length error");
			Log.e(TAG, "[readPacket] allLength is [" + String.valueOf(allLength) + "] but readLength is [" + String.valueOf(readlength) + "]");
			return false;
		}

		if (FLAG_DEBUG) Log.d(TAG, "[readPacket] success here!");
		return true;
	}

	/**
	 * A single read may return fewer bytes than asked, so this loops until exactly len bytes are
	 * in buffer. End of stream (read returns -1) or an IOException stops early and returns false.
	 * len 0 returns true without reading.
	 */
	private boolean readBytes(byte[] buffer, int len) {
		/*read and fill the data[] and totally len bytes from server.
		 */

		if (len < 0)
			return false;

		int off = 0;
		int count;

		while (off != len) {
			try {
				count = mIn.read(buffer, off, len - off);
				if (count <= 0) {
					Log.e(TAG, "[readBytes] read error [" + count + "]");
					break;
				}
				off += count;
			} catch (IOException ex) {
				Log.e(TAG, "[readBytes] Exception:(  " + ex + ")");
				break;
			}
		}
		if (FLAG_DEBUG) Log.d(TAG, "[readBytes] read mIn [success]!");

		if (FLAG_DEBUG) Log.d(TAG, "[readBytes] read [" + len + "] bytes");
		if (off == len) {
			return true;
		} else {
			return false;
		}
	}
}
