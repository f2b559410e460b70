/*
 * Exchanges logo data with a peer over an Android local socket in the reserved namespace, opening
 * a new connection for each call. readlogo and writelogo each open the socket through connect,
 * send packets built by makeOnePacket and written by writeOnePacket, collect the reply with
 * readPacket and readBytes, and close everything with disconnect before returning. Each packet is
 * a 12-byte header of three little-endian ints (function ID, total payload length, this packet's
 * payload length) followed by the payload. The socket and its two streams are instance fields
 * shared by these helpers, so connect must run before any write or read.
 */
package com.brarobex.logo;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AtcLogo {
    public static final String TAG = "[LOGOS]";

    /**
     * Resolved in LocalSocketAddress.Namespace.RESERVED by connect, so it is a socket name rather
     * than a file path.
     */
    private static final String SOCKET_PATH = "metalogosocket";
    /**
     * When true, most steps log at debug level; error logs are written regardless.
     */
    private static final boolean FLAG_DEBUG = true;
    /**
     * Largest data payload writelogo puts in one packet; a larger write is split into chunks of
     * this size.
     */
    private static final int TR_MAX = 4194304; /* 4M bytes */

    /**
     * These negative results come from this side, READ_SOCKET_ERROR also for a status larger than
     * the request. Any other value is the 4-byte status sent back by the peer.
     */
    private static final int CONNECT_SOCKET_ERROR = 0xFFFFFFFF; // -1
    private static final int WRITE_SOCKET_ERROR = 0xFFFFFFFE; // -2
    private static final int READ_SOCKET_ERROR = 0xFFFFFFFD; // -3
    private static final int CHECK_SIZE_ERROR = 0xFFFFFFFC; // -4

    /**
     * Function IDs sent as the first header int; readPacket rejects any reply packet whose ID
     * differs from the one sent.
     */
    private static final int readlogoID = 0x00000021; // 33
    private static final int writelogoID = 0x00000022; // 34

    /**
     * Opened by connect at the start of each public call, then closed and set to null by
     * disconnect on every exit after a successful connect.
     */
    LocalSocket mSocket = null;
    InputStream mIn = null;
    OutputStream mOut = null;

    /**
     * Asks the peer for logo data starting at logo offset offset and copies it to the start of
     * data, returning the byte count or an error code. The request is capped at data.length, so a
     * 100-byte array with buflen 64 requests 64 bytes; offset goes only to the peer and does not
     * index data.
     */
    public int readlogo(byte[] data, int offset, int buflen)
    {
        int thisID = 0, allLength = 0, thisLength = 0;
        // Checked before connecting, so no socket is opened for a zero or negative size.
        if ((buflen <= 0) || (data.length <= 0))
        {
            Log.e(TAG,"[readlogo] size or data array length error");
            return CHECK_SIZE_ERROR;
        }
        if (!connect())
        {
            Log.e(TAG,"[readlogo] socket connect error");
            return CONNECT_SOCKET_ERROR;
        }
        int realSize = 0;
        if (buflen < data.length)
        {
            realSize = buflen;
        }
        else
        {
            realSize = data.length;
        }

        thisID = readlogoID;
        // The request carries only the 8-byte body of offset and length, so both the total and
        // this packet's length are 8, and the whole request is 20 bytes.
        allLength = 8;
        thisLength = 8;

        byte[] mOffset = changeIntLH(offset);
        byte[] mLen = changeIntLH(realSize);
        // Body layout: offset as a little-endian int in bytes 0-3, requested length in bytes 4-7.
        byte[] mBody = new byte[8];
        System.arraycopy(mOffset,0,mBody,0,mOffset.length);
        System.arraycopy(mLen,0,mBody,mOffset.length,mLen.length);
        byte[] mOnePacket = makeOnePacket(thisID,allLength,thisLength,mBody);
        boolean ret;
        ret = writeOnePacket(mOnePacket);
        if (!ret)
        {
            Log.e(TAG,"[readlogo] writeOnePacket error");
            disconnect();
            return WRITE_SOCKET_ERROR;
        }
        // Reply payload is a 4-byte status followed by up to realSize data bytes, which readPacket
        // fills contiguously; for realSize 64 this is 68 bytes.
        byte[] mBuffer = new byte[4 + realSize];
        ret = readPacket(thisID, mBuffer);
        if (!ret)
        {
            Log.e(TAG,"[readlogo] readPacket error");
            disconnect();
            return READ_SOCKET_ERROR;
        }
        // A status of 0 or a negative error means nothing is copied into data. A count beyond the
        // request cannot have come with this reply.
        int ruturnVal = changeByteLH(mBuffer[0],mBuffer[1],mBuffer[2],mBuffer[3]);
        if (ruturnVal > realSize)
            ruturnVal = READ_SOCKET_ERROR;
        if (0 >= ruturnVal)
        {
            if (FLAG_DEBUG)
                Log.d(TAG,"[readlogo] native API ruturn 0");
            disconnect();
            return ruturnVal;
        }
        // Data starts after the status, at mBuffer[4], and lands at data[0] whatever the offset.
        System.arraycopy(mBuffer,4,data,0,ruturnVal);
        if (FLAG_DEBUG)
            Log.d(TAG,"[readlogo] return is [" + String.valueOf(ruturnVal) + "]");
        disconnect();
        return ruturnVal;
    }

    /**
     * Sends len bytes from the start of data, capped at data.length, to logo offset offset and
     * returns the peer's 4-byte status or a negative local error. The peer first receives an
     * 8-byte parameter packet, then the data in one or more packets, all carrying the same total
     * length.
     */
    public int writelogo(byte[] data, int offset, int len) {
        int thisID = 0, allLength = 0, thisLength = 0;
        if ((len <= 0) || (data.length <= 0)) {
            Log.e(TAG, "[writelogo] len or data array length error");
            return CHECK_SIZE_ERROR;
        }
        if (!connect()) {
            Log.e(TAG, "[writelogo] socket connect error");
            return CONNECT_SOCKET_ERROR;
        }
        int realSize = 0;
        if (len < data.length) {
            realSize = len;
        } else {
            realSize = data.length;
        }
        thisID = writelogoID;
        // Total payload across all packets: the 8-byte parameter body plus the data, so 1000 data
        // bytes give 1008. Each header repeats this value while thisLength varies.
        allLength = 8 + realSize;
        // Up to and including TR_MAX bytes, the data goes as a single packet after the parameter
        // packet.
        if (realSize <= TR_MAX) {
            thisLength = 8;
            byte[] mOffset = changeIntLH(offset);
            byte[] mBuflen = changeIntLH(realSize);
            byte[] mBody = new byte[8];
            System.arraycopy(mOffset, 0, mBody,0,mOffset.length);
            System.arraycopy(mBuflen, 0, mBody,mOffset.length,mBuflen.length);
            byte[] mOnePacket = makeOnePacket(thisID, allLength, thisLength, mBody);
            boolean ret1 = writeOnePacket(mOnePacket);
            if (!ret1) {
                Log.e(TAG, "[writelogo] writeOnePacket error");
                disconnect();
                return WRITE_SOCKET_ERROR;
            }
            thisLength = realSize;
            byte[] mBody1 = new byte[thisLength];
            System.arraycopy(data, 0,mBody1, 0,realSize);
            byte[] mOnePacket1 = makeOnePacket(thisID,allLength,thisLength,mBody1);
            boolean ret2 = writeOnePacket(mOnePacket1);
            if (!ret2) {
                Log.e(TAG, "[writelogo] writeOnePacket error");
                disconnect();
                return WRITE_SOCKET_ERROR;
            }
        } else if (realSize > TR_MAX) {
            thisLength = 8;
            byte[] mOffset = changeIntLH(offset);
            byte[] mBuflen = changeIntLH(realSize);
            byte[] mBody = new byte[8];
            System.arraycopy(mOffset, 0, mBody, 0, mOffset.length);
            System.arraycopy(mBuflen, 0, mBody, mOffset.length, mBuflen.length);
            byte[] mOnePacket = makeOnePacket(thisID, allLength, thisLength, mBody);
            boolean ret1 = writeOnePacket(mOnePacket);
            if (!ret1) {
                Log.e(TAG, "[writelogo] writeOnePacket error");
                disconnect();
                return WRITE_SOCKET_ERROR;
            }
            int packetCount = 0;
            int sendCount = 0, sendLength = 0;
            // Ceiling division: 10,000,000 bytes with TR_MAX 4,194,304 gives 2 full chunks plus a
            // remainder of 1,611,392, so packetCount is 3.
            if (0 == realSize % TR_MAX) {
                packetCount = realSize / TR_MAX;
            } else {
                packetCount = realSize / TR_MAX + 1;
            }

            for (sendCount = 0; sendCount < packetCount; sendCount++) {
                byte[] mBody1 = new byte[TR_MAX];
                // Every chunk but the last is exactly TR_MAX bytes, copied from data at
                // sendLength, which advances by TR_MAX each time.
                if (sendCount < packetCount - 1) {
                    thisLength = TR_MAX;
                    System.arraycopy(data, sendLength, mBody1, 0, TR_MAX);
                    byte[] mOnePacket1 = makeOnePacket(thisID, allLength, thisLength, mBody1);
                    boolean ret2 = writeOnePacket(mOnePacket1);
                    if (!ret2) {
                        Log.e(TAG, "[writelogo] writeOnePacket error");
                        disconnect();
                        return WRITE_SOCKET_ERROR;
                    }
                    sendLength += TR_MAX;
                    continue;
                }
                if (sendCount == packetCount - 1) {
                    // The last chunk carries what remains, from 1 to TR_MAX bytes; for an exact
                    // multiple such as twice TR_MAX it is a full TR_MAX chunk.
                    thisLength = realSize - sendLength;
                    byte[] mBody2 = new byte[thisLength];
                    System.arraycopy(data, sendLength, mBody2, 0, thisLength);
                    byte[] mOnePacket2 = makeOnePacket(thisID, allLength, thisLength, mBody2);
                    boolean ret3 = writeOnePacket(mOnePacket2);
                    if (!ret3) {
                        Log.e(TAG, "[writelogo] write the last packet error");
                        disconnect();
                        return WRITE_SOCKET_ERROR;
                    }
                }
            }
        }
        // The reply payload is only the 4-byte status, which is returned as received with no range
        // check.
        byte[] mBuffer = new byte[4];
        boolean retReadPacket = readPacket(thisID, mBuffer);
        if (!retReadPacket) {
            Log.e(TAG, "[writelogo] readPacket error");
            disconnect();
            return READ_SOCKET_ERROR;
        }
        int ruturnVal = changeByteLH(mBuffer[0], mBuffer[1], mBuffer[2], mBuffer[3]);
        if (FLAG_DEBUG)
            Log.d(TAG, "[writelogo] return is [" + String.valueOf(ruturnVal) + "]");
        disconnect();
        return ruturnVal;
    }

    /**
     * Creates a new socket and fills mSocket, mIn and mOut. If any step throws, it cleans up and
     * returns false, so callers call disconnect themselves only after a true result.
     */
    private boolean connect()
    {
        if (FLAG_DEBUG)
            Log.d(TAG,"[connect] connect socket start here------------");
        try
        {
            mSocket = new LocalSocket();
            LocalSocketAddress address = new LocalSocketAddress(SOCKET_PATH, LocalSocketAddress.Namespace.RESERVED);
            if (FLAG_DEBUG)
                Log.d(TAG, "[connect] control socket Ready");
            mSocket.connect(address);
            if (FLAG_DEBUG)
                Log.d(TAG,"[connect] connect done");
            mIn = mSocket.getInputStream();
            mOut = mSocket.getOutputStream();
        }
        catch (IOException ex)
        {
            Log.e(TAG,"[connect] Exception:(  " + ex + ")");
            // Closes a socket created before the failure and resets the fields to null.
            disconnect();
            return false;
        }
        if (FLAG_DEBUG)
            Log.d(TAG,"[connect] connect socket success here-------------");
        return true;
    }

    /**
     * Each close has its own try, so a failure on one still lets the rest close. Null fields are
     * skipped, which lets this run after a partial connect.
     */
    private void disconnect()
    {
        if (FLAG_DEBUG)
            Log.d(TAG,"[disconnect] disconnect socket start here--------");
        try
        {
            if (mSocket != null)
                mSocket.close();
        }
        catch (IOException ex)
        {
            Log.e(TAG,"[disconnect] socket close Exception:(  " + ex + ")");
        }
        try
        {
            if (mIn != null)
                mIn.close();
        }
        catch (IOException ex)
        {
            Log.d(TAG,"[disconnect] instream close Exception:(  " + ex + ")");
        }
        try
        {
            if (mOut != null)
                mOut.close();
        }
        catch (IOException ex)
        {
            Log.d(TAG,"[disconnect] outstream close Exception:(\t" + ex + ")");
        }
        // Clearing the fields readies the instance for the next connect.
        mSocket = null;
        mIn = null;
        mOut = null;
        if (FLAG_DEBUG)
            Log.d(TAG,"[disconnect] disconnect socket success here--------");
    }

    /**
     * Encodes n little-endian: 0x12345678 becomes bytes 78 56 34 12, and -1 becomes four 0xFF
     * bytes because each shifted value is masked to one byte.
     */
    private byte[] changeIntLH(int n)
    {
        byte b[] = new byte[4];
        b[0] = (byte)(n & 0xff);
        b[1] = (byte)(n >> 8 &0xff);
        b[2] = (byte)(n >> 16 &0xff);
        b[3] = (byte)(n >> 24 &0xff);
        return b;
    }

    /**
     * Inverse of changeIntLH. Masking each byte with 0xFF stops sign extension, so bytes FE FF FF
     * FF decode to -2 and a 0x80 in b0 adds only 0x80.
     */
    private int changeByteLH(byte b0,byte b1,byte b2,byte b3)
    {
        return (b0 & 0xFF) | ((b1 & 0xFF) << 8) | ((b2 & 0xFF) << 16) | ((b3 & 0xFF) << 24);
    }

    /**
     * Lays out funcID at bytes 0-3, allLength at 4-7 and thisLength at 8-11, then body from byte
     * 12, so an 8-byte body yields a 20-byte packet. thisLength is written as given, and each
     * caller passes body.length.
     */
    private byte[] makeOnePacket(int funcID,int allLength,int thisLength, byte[] body)
    {
        byte[] packRet = new byte[12 + body.length];
        byte[] temp = null;
        temp = changeIntLH(funcID);
        System.arraycopy(temp,0,packRet,0,temp.length);
        temp = changeIntLH(allLength);
        System.arraycopy(temp,0,packRet,4,temp.length);
        temp = changeIntLH(thisLength);
        System.arraycopy(temp,0,packRet,8,temp.length);
        System.arraycopy(body,0,packRet,12,body.length);
        return packRet;
    }

    /**
     * Writes the whole packet in one call on mOut, so connect must have succeeded first; an
     * IOException is logged and reported as false.
     */
    private boolean writeOnePacket(byte[] mOnePacket)
    {
        if (FLAG_DEBUG)
        {
            Log.d(TAG,"[writeOnePacket] mOnePacket length is [" + mOnePacket.length + "]");
        }
        try
        {
        mOut.write(mOnePacket);
        }
        catch (IOException ex)
        {
            Log.e(TAG,"[writeOnePacket] error!");
            Log.e(TAG,"[writeOnePacket] exception:(\t" + ex + ")");
            return false;
        }
        if (FLAG_DEBUG)
            Log.d(TAG,"[writeOnePacket] success here!");
        return true;
    }

    /**
     * Rebuilds a reply that may span several packets. After each 12-byte header it reads
     * thisLength payload bytes and appends them to buffer, going on while fewer than allLength
     * bytes have arrived. Headers are stripped, each must carry funcID, and the caller sizes
     * buffer for the expected total.
     */
    private boolean readPacket(int funcID, byte[] buffer)
    {
        byte[] headTmp = new byte[12];
        int newID = 0, checkID = 0, allLength = 0, thisLength = 0, readlength = 0;
        checkID = funcID;
        boolean ret = readBytes(headTmp,12);
        if (!ret)
        {
            Log.e(TAG,"[readPacket] read first head error 1");
            return false;
        }
        newID = changeByteLH(headTmp[0],headTmp[1],headTmp[2],headTmp[3]);
        allLength = changeByteLH(headTmp[4],headTmp[5],headTmp[6],headTmp[7]);
        thisLength = changeByteLH(headTmp[8],headTmp[9],headTmp[10],headTmp[11]);
        if (newID != checkID)
        {
            Log.e(TAG,"[readPacket] check funcID error 1");
            return false;
        }
        byte[] contentTmp = new byte[thisLength];
        ret = readBytes(contentTmp,thisLength);
        if (!ret)
        {
            Log.e(TAG,"[readPacket] read content error 1");
            return false;
        }
        System.arraycopy(contentTmp,0,buffer,0,thisLength);
        if (FLAG_DEBUG)
            Log.d(TAG,"[readPacket] read first packet success here!");
        readlength = thisLength;
        // allLength is reread from each header, so the loop tests against the latest value; a
        // 68-byte reply sent as one packet skips the loop.
        while (allLength > readlength)
        {
            ret = readBytes(headTmp,12);
            if (!ret)
            {
                Log.e(TAG,"[readReply] read headTmp error 2");
                return false;
            }
            newID = changeByteLH(headTmp[0],headTmp[1],headTmp[2],headTmp[3]);
            allLength = changeByteLH(headTmp[4],headTmp[5],headTmp[6],headTmp[7]);
            thisLength = changeByteLH(headTmp[8],headTmp[9],headTmp[10],headTmp[11]);
            if (newID != checkID)
            {
                Log.e(TAG,"[readReply] check funcID error 2");
                return false;
            }
            byte[] contentTmp2 = new byte[thisLength];
            ret = readBytes(contentTmp2,thisLength);
            if (!ret)
            {
                Log.e(TAG,"[readReply] read content error 2");
                return false;
            }
            System.arraycopy(contentTmp2,0,buffer,readlength,thisLength);
            readlength += thisLength;
        }
        // Rejects a packet that overshoots the total, such as a single packet with thisLength 10
        // and allLength 8.
        if (allLength != readlength)
        {
            Log.e(TAG,"[readPacket] check Length error");
            Log.e(TAG,"[readPacket] allLength is [" + String.valueOf(allLength) + "] but readLength is [" + String.valueOf(readlength) + "]");
            return false;
        }
        if (FLAG_DEBUG)
            Log.d(TAG,"[readPacket] success here!");
        return true;
    }

    /**
     * Fills buffer[0..len) by repeated reads, since one read may return fewer bytes than asked.
     * End of stream (-1) or an exception stops early and yields false; len 0 returns true without
     * reading.
     */
    private boolean readBytes(byte[] buffer, int len)
    {
        if (len < 0)
            return false;
        int off = 0, count = 0;
        while (off != len)
        {
            try
            {
                count = mIn.read(buffer,off,len - off);
                if (count > 0)
                    off += count;
                else
                {
                    Log.e(TAG,"[readBytes] read error [" + count + "]");
                    break;
                }
            }
            catch (IOException ex)
            {
                Log.e(TAG,"[readBytes] Exception:(  " + ex + ")");
                break;
            }
        }
        if (FLAG_DEBUG)
        {
            Log.d(TAG,"[readBytes] read mIn [success]!");
            Log.d(TAG,"[readBytes] read [" + len + "] bytes");
        }
        if (off == len)
            return true;
        else
            return false;
    }

}
