package com.brarobex.stubs;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's local sockets: a Robolectric shadow of android.net.LocalSocket over a
 * Java Unix-domain socket. A RESERVED name is a socket file in the folder that the system property
 * localsocket.dir names, /dev/socket when it is unset, as on the device.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    public static final String DIR_PROPERTY = "localsocket.dir";

    private SocketChannel mChannel;

    /** The folder that RESERVED names live in. */
    public static Path socketDir() {
        return Paths.get(System.getProperty(DIR_PROPERTY, "/dev/socket"));
    }

    /**
     * An ABSTRACT name is taken here as a file path, unlike Android, where it names a socket in
     * the Linux abstract namespace with no file. A second connect also replaces the channel, where
     * Android's LocalSocket throws an IOException because the socket is already connected.
     */
    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        Path path = endpoint.getNamespace() == LocalSocketAddress.Namespace.RESERVED
                ? socketDir().resolve(endpoint.getName()) : Paths.get(endpoint.getName());
        SocketChannel channel = SocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            channel.connect(UnixDomainSocketAddress.of(path));
        } catch (IOException e) {
            channel.close();
            throw e;
        }
        mChannel = channel;
    }

    // Reads and writes go straight to the channel, so one thread may read while another writes.
    @Implementation
    protected InputStream getInputStream() throws IOException {
        final SocketChannel channel = connected();
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return len == 0 ? 0 : channel.read(ByteBuffer.wrap(b, off, len));
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        final SocketChannel channel = connected();
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
            }
        };
    }

    @Implementation
    protected void shutdownInput() throws IOException {
        connected().shutdownInput();
    }

    @Implementation
    protected void shutdownOutput() throws IOException {
        connected().shutdownOutput();
    }

    @Implementation
    protected void close() throws IOException {
        if (mChannel != null) {
            mChannel.close();
        }
    }

    private SocketChannel connected() throws IOException {
        if (mChannel == null) {
            throw new IOException("socket not connected");
        }
        return mChannel;
    }
}
