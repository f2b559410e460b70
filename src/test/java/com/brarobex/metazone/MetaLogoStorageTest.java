/*
 * Tests AtcMetazone and AtcLogo against MetaLogoServer, a local-socket server in the directory
 * given by ShadowLocalSocket.socketDir. Every test starts with a new server whose data file has
 * been deleted, and stopServer closes it afterwards. The tests cover integer values, binaries and
 * a reserved area; persistence across a server restart after flush; small and 5 MiB logos; the
 * negative codes for empty requests and for a missing server; and how reads treat a reply that
 * carries only a status.
 */
package com.brarobex.metazone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.brarobex.logo.AtcLogo;
import com.brarobex.stubs.LocalSocketServer;
import com.brarobex.stubs.MetaLogoServer;
import com.brarobex.stubs.ShadowLocalSocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AtcMetazone and AtcLogo against the metalogosocket stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MetaLogoStorageTest {
    private final Path dir = ShadowLocalSocket.socketDir();
    private final AtcMetazone metazone = new AtcMetazone();
    private final AtcLogo logo = new AtcLogo();
    private LocalSocketServer server;

    @Before
    public void startServer() throws Exception {
        Files.createDirectories(dir);
        // Deleting the data file keeps values flushed by an earlier test from showing up in this
        // one.
        Files.deleteIfExists(dir.resolve(MetaLogoServer.DATA_FILE));
        server = new MetaLogoServer(dir);
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    @Test
    public void valuesBinariesAndReservedAreaRoundTrip() {
        int[] value = new int[1];
        // Writes and reads of a value return 4, the byte size of an int; a negative value must
        // round-trip unchanged.
        assertEquals(4, metazone.writeval(1, 11));
        assertEquals(4, metazone.writeval(2, -22));
        assertEquals(4, metazone.readval(1, value));
        assertEquals(11, value[0]);
        assertEquals(4, metazone.readval(2, value));
        assertEquals(-22, value[0]);

        byte[] read = new byte[8];
        // Only the first 3 of the 4 bytes are written, and a read with room for 8 returns 3, the
        // stored length. Id 9 was never written, so reading it gives 0 bytes.
        assertEquals(3, metazone.writebinary(3, new byte[] {1, 2, 3, 4}, 3));
        assertEquals(3, metazone.readbinary(3, read, 8));
        assertArrayEquals(new byte[] {1, 2, 3}, Arrays.copyOf(read, 3));
        assertEquals(0, metazone.readbinary(9, read, 8));

        byte[] reserved = {10, 11, 12, 13, 14, 15};
        // Trace: the area holds 10 to 15. Writing {7, 8} at offset 4 makes it 10, 11, 12, 13, 7,
        // 8. Asking for 8 bytes from offset 3 then returns only the 3 bytes up to the end: 13, 7,
        // 8.
        assertEquals(6, metazone.writereserved(reserved, 6));
        assertEquals(4, metazone.readreserved(read, 4));
        assertArrayEquals(new byte[] {10, 11, 12, 13}, Arrays.copyOf(read, 4));
        assertEquals(2, metazone.writereservedoffset(new byte[] {7, 8}, 4, 2));
        assertEquals(3, metazone.readreservedoffset(read, 3, 8));
        assertArrayEquals(new byte[] {13, 7, 8}, Arrays.copyOf(read, 3));
    }

    @Test
    public void flushedValuesSurviveARestart() throws Exception {
        metazone.writeval(5, 55);
        metazone.writebinary(6, new byte[] {6, 6}, 2);
        // flush(true) returns 0, and the new server opened on the same directory must then serve
        // the flushed value and binary.
        assertEquals(0, metazone.flush(true));
        server.close();
        server = new MetaLogoServer(dir);

        int[] value = new int[1];
        assertEquals(4, metazone.readval(5, value));
        assertEquals(55, value[0]);
        byte[] read = new byte[2];
        assertEquals(2, metazone.readbinary(6, read, 2));
        assertArrayEquals(new byte[] {6, 6}, read);
    }

    @Test
    public void logosRoundTripInOneOrSeveralPackets() {
        byte[] small = {1, 2, 3, 4, 5};
        assertEquals(5, logo.writelogo(small, 0, 5));
        byte[] read = new byte[5];
        assertEquals(5, logo.readlogo(read, 0, 5));
        assertArrayEquals(small, read);

        // Seeded random bytes make any lost or reordered chunk show in the comparison, and the
        // fixed seed makes a failure repeatable.
        byte[] big = new byte[5 * 1024 * 1024];
        new Random(1).nextBytes(big);
        assertEquals(big.length, logo.writelogo(big, 0, big.length));
        byte[] readBig = new byte[big.length];
        assertEquals(big.length, logo.readlogo(readBig, 0, big.length));
        assertArrayEquals(big, readBig);
    }

    @Test
    public void refusesEmptyRequestsBeforeConnectingAndFailsWithoutServer() throws Exception {
        // With no server running, requests of zero length, or whose buffer is shorter than the
        // count, give -4; non-empty requests give -1.
        server.close();
        assertEquals(-4, metazone.readbinary(0, new byte[4], 0));
        assertEquals(-4, metazone.writereserved(new byte[0], 4));
        assertEquals(-4, logo.readlogo(new byte[4], 0, 0));
        assertEquals(-1, metazone.readval(0, new int[1]));
        assertEquals(-1, logo.writelogo(new byte[1], 0, 1));
        // A new server is started so that stopServer has one to close.
        server = new MetaLogoServer(dir);
    }

    /** A storage service that answers each request with a status and no content. */
    private static final class StatusOnlyServer extends LocalSocketServer {
        private final int mStatus;

        StatusOnlyServer(Path dir, int status) throws IOException {
            super(dir, MetaLogoServer.SOCKET_NAME);
            mStatus = status;
        }

        @Override
        protected void serve(SocketChannel client) throws IOException {
            DataInputStream in = new DataInputStream(Channels.newInputStream(client));
            // DataInputStream reads big-endian, so reverseBytes recovers the little-endian value
            // that the client sent.
            int funcId = Integer.reverseBytes(in.readInt());
            in.readInt();
            in.skipNBytes(Integer.reverseBytes(in.readInt()));
            ByteBuffer reply = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
            client.write(reply.putInt(funcId).putInt(4).putInt(4).putInt(mStatus).flip());
        }
    }

    @Test
    public void readsPassOnAnErrorStatusAndRefuseACountBeyondTheRequest() throws Exception {
        byte[] read = new byte[4];
        server.close();
        // Every read passes the negative status back to its caller unchanged.
        server = new StatusOnlyServer(dir, -5);
        assertEquals(-5, metazone.readbinary(0, read, 4));
        assertEquals(-5, metazone.readreserved(read, 4));
        assertEquals(-5, metazone.readreservedoffset(read, 0, 4));
        assertEquals(-5, logo.readlogo(read, 0, 4));

        server.close();
        // A status of 9 claims more bytes than the 4 requested, so every read returns -3 instead.
        server = new StatusOnlyServer(dir, 9);
        assertEquals(-3, metazone.readbinary(0, read, 4));
        assertEquals(-3, metazone.readreserved(read, 4));
        assertEquals(-3, metazone.readreservedoffset(read, 0, 4));
        assertEquals(-3, logo.readlogo(read, 0, 4));
    }
}
