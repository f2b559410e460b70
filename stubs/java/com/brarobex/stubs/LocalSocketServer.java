package com.brarobex.stubs;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Base of the daemon stand-ins: listens on a Unix-domain socket file named like the device's
 * reserved socket, and serves one client connection at a time on its own thread.
 */
public abstract class LocalSocketServer implements AutoCloseable {
    private final ServerSocketChannel mServer;
    private final Path mPath;
    private final Thread mThread;

    protected LocalSocketServer(Path dir, String name) throws IOException {
        Files.createDirectories(dir);
        mPath = dir.resolve(name);
        Files.deleteIfExists(mPath);
        mServer = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        mServer.bind(UnixDomainSocketAddress.of(mPath));
        mThread = new Thread(this::acceptLoop, name);
        mThread.setDaemon(true);
        mThread.start();
    }

    /** Serves one client until it closes. */
    protected abstract void serve(SocketChannel client) throws IOException;

    private void acceptLoop() {
        while (mServer.isOpen()) {
            try (SocketChannel client = mServer.accept()) {
                serve(client);
            } catch (IOException e) {
                // The client went away, or the server was closed; the loop's test tells which.
            }
        }
    }

    /** Runs until the process is stopped. */
    protected void awaitClose() throws InterruptedException {
        mThread.join();
    }

    @Override
    public void close() throws IOException {
        mServer.close();
        Files.deleteIfExists(mPath);
        try {
            mThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
