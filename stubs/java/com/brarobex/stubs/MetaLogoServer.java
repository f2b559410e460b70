package com.brarobex.stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device's storage daemon behind the reserved socket "metalogosocket", which
 * AtcMetazone and AtcLogo talk to. It speaks their packet protocol (funcID, allLength, thisLength
 * as little-endian ints, then thisLength bytes; a request runs over packets until allLength bytes
 * have come) and keeps int values and binary blobs by index, the reserved area and the logo in
 * memory. flush writes them to DATA_FILE in the socket folder, and a new server loads that file.
 *
 * Own process: java -cp CLASSES com.brarobex.stubs.MetaLogoServer SOCKET_DIR
 */
public final class MetaLogoServer extends LocalSocketServer {
    public static final String SOCKET_NAME = "metalogosocket";
    public static final String DATA_FILE = "metalogo.data";

    private static final int READ_VAL = 0x1;
    private static final int WRITE_VAL = 0x2;
    private static final int READ_BINARY = 0x3;
    private static final int WRITE_BINARY = 0x4;
    private static final int READ_RESERVED = 0x5;
    private static final int WRITE_RESERVED = 0x6;
    private static final int FLUSH = 0x7;
    private static final int READ_RESERVED_OFFSET = 0x8;
    private static final int WRITE_RESERVED_OFFSET = 0x9;
    private static final int READ_LOGO = 0x21;
    private static final int WRITE_LOGO = 0x22;

    private final Path mDataFile;
    private final Map<Integer, Integer> mValues = new HashMap<Integer, Integer>();
    private final Map<Integer, byte[]> mBinaries = new HashMap<Integer, byte[]>();
    private byte[] mReserved = new byte[0];
    private byte[] mLogo = new byte[0];

    public MetaLogoServer(Path dir) throws IOException {
        super(dir, SOCKET_NAME);
        mDataFile = dir.resolve(DATA_FILE);
        if (Files.exists(mDataFile)) {
            load();
        }
    }

    public static void main(String[] args) throws Exception {
        new MetaLogoServer(Paths.get(args[0])).awaitClose();
    }

    @Override
    protected void serve(SocketChannel client) throws IOException {
        while (true) {
            ByteBuffer head = readFully(client, 12);
            if (head == null) {
                return;
            }
            int funcId = head.getInt();
            int allLength = head.getInt();
            ByteBuffer body = ByteBuffer.allocate(allLength).order(ByteOrder.LITTLE_ENDIAN);
            body.put(readFully(client, head.getInt()));
            while (body.hasRemaining()) {
                head = readFully(client, 12);
                head.position(8);
                body.put(readFully(client, head.getInt()));
            }
            body.flip();
            reply(client, funcId, handle(funcId, body));
        }
    }

    private byte[] handle(int funcId, ByteBuffer body) throws IOException {
        switch (funcId) {
            case READ_VAL:
                return ints(4, mValues.getOrDefault(body.getInt(), 0));
            case WRITE_VAL:
                mValues.put(body.getInt(), body.getInt());
                return ints(4);
            case READ_BINARY: {
                byte[] stored = mBinaries.getOrDefault(body.getInt(), new byte[0]);
                return withCount(stored, 0, body.getInt());
            }
            case WRITE_BINARY: {
                int index = body.getInt();
                byte[] data = new byte[body.getInt()];
                body.get(data);
                mBinaries.put(index, data);
                return ints(data.length);
            }
            case READ_RESERVED:
                return withCount(mReserved, 0, body.getInt());
            case WRITE_RESERVED:
                mReserved = new byte[body.getInt()];
                body.get(mReserved);
                return ints(mReserved.length);
            case READ_RESERVED_OFFSET:
                return withCount(mReserved, body.getInt(), body.getInt());
            case WRITE_RESERVED_OFFSET:
                mReserved = writeAt(mReserved, body);
                return ints(body.getInt(4));
            case READ_LOGO:
                return withCount(mLogo, body.getInt(), body.getInt());
            case WRITE_LOGO:
                mLogo = writeAt(mLogo, body);
                return ints(body.getInt(4));
            case FLUSH:
                save();
                return ints(0);
            default:
                throw new IOException("unknown funcID " + funcId);
        }
    }

    /** Body: offset, size, then size bytes, copied into area at offset, growing it as needed. */
    private static byte[] writeAt(byte[] area, ByteBuffer body) {
        int offset = body.getInt();
        int size = body.getInt();
        byte[] grown = area.length < offset + size ? Arrays.copyOf(area, offset + size) : area;
        body.get(grown, offset, size);
        return grown;
    }

    /** The count of bytes read from area at offset, at most size, then those bytes. */
    private static byte[] withCount(byte[] area, int offset, int size) {
        int count = Math.max(0, Math.min(size, area.length - offset));
        ByteBuffer reply = ByteBuffer.allocate(4 + count).order(ByteOrder.LITTLE_ENDIAN);
        reply.putInt(count);
        if (count > 0) {
            reply.put(area, offset, count);
        }
        return reply.array();
    }

    private static byte[] ints(int... values) {
        ByteBuffer reply = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : values) {
            reply.putInt(value);
        }
        return reply.array();
    }

    private static void reply(SocketChannel client, int funcId, byte[] body) throws IOException {
        ByteBuffer packet = ByteBuffer.allocate(12 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        packet.putInt(funcId).putInt(body.length).putInt(body.length).put(body).flip();
        while (packet.hasRemaining()) {
            client.write(packet);
        }
    }

    /** Exactly len bytes, or null when the client closed before the first of them. */
    private static ByteBuffer readFully(SocketChannel client, int len) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) {
            if (client.read(buffer) < 0) {
                if (buffer.position() == 0) {
                    return null;
                }
                throw new EOFException();
            }
        }
        return buffer.flip();
    }

    private void save() throws IOException {
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(mDataFile))) {
            out.writeInt(mValues.size());
            for (Map.Entry<Integer, Integer> value : mValues.entrySet()) {
                out.writeInt(value.getKey());
                out.writeInt(value.getValue());
            }
            out.writeInt(mBinaries.size());
            for (Map.Entry<Integer, byte[]> binary : mBinaries.entrySet()) {
                out.writeInt(binary.getKey());
                writeBytes(out, binary.getValue());
            }
            writeBytes(out, mReserved);
            writeBytes(out, mLogo);
        }
    }

    private void load() throws IOException {
        try (DataInputStream in = new DataInputStream(Files.newInputStream(mDataFile))) {
            for (int n = in.readInt(); n > 0; n--) {
                mValues.put(in.readInt(), in.readInt());
            }
            for (int n = in.readInt(); n > 0; n--) {
                mBinaries.put(in.readInt(), readBytes(in));
            }
            mReserved = readBytes(in);
            mLogo = readBytes(in);
        }
    }

    private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return bytes;
    }
}
