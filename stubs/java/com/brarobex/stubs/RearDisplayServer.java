package com.brarobex.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the device's rear display daemon behind the reserved socket "rear_disp_setting",
 * which RearDisplaySettings talks to one text line per message. It keeps the display's state, off
 * at start.
 *
 * Own process: java -cp CLASSES com.brarobex.stubs.RearDisplayServer SOCKET_DIR
 */
public final class RearDisplayServer extends LocalSocketServer {
    public static final String SOCKET_NAME = "rear_disp_setting";

    private boolean mEnabled = false;

    public RearDisplayServer(Path dir) throws IOException {
        super(dir, SOCKET_NAME);
    }

    public static void main(String[] args) throws Exception {
        new RearDisplayServer(Paths.get(args[0])).awaitClose();
    }

    @Override
    protected void serve(SocketChannel client) throws IOException {
        BufferedReader in = new BufferedReader(Channels.newReader(client, StandardCharsets.UTF_8));
        PrintWriter out = new PrintWriter(Channels.newWriter(client, StandardCharsets.UTF_8), true);
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            switch (line) {
                case "rear_disp_enable":
                    mEnabled = true;
                    out.println("enable_success");
                    break;
                case "rear_disp_disable":
                    mEnabled = false;
                    out.println("disable_success");
                    break;
                case "rear_disp_state_get":
                    out.println(mEnabled ? "rear_disp_enable" : "rear_disp_disable");
                    break;
                default:
                    break;
            }
        }
    }
}
