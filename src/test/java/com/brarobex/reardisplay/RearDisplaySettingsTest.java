/*
 * Tests RearDisplaySettings against RearDisplayServer over a local socket. Requests are made off
 * the test thread while results reach the listener through the main looper, so the helpers
 * alternate idling the looper with 10 ms sleeps. One test sets and reads the state with the server
 * running and checks the codes reported, in order. The other runs with no server: a request must
 * time out after 5 s of looper time, and close must cancel a pending timeout.
 */
package com.brarobex.reardisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.brarobex.stubs.RearDisplayServer;
import com.brarobex.stubs.ShadowLocalSocket;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RearDisplaySettingsTest {
    private final List<Integer> codes = new CopyOnWriteArrayList<Integer>();
    private final ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());

    private RearDisplaySettings open() {
        RearDisplaySettings settings = new RearDisplaySettings(0).getInstance();
        // The listener is set before init, so codes produced by later requests are recorded.
        settings.setOnSwitchChangeListener(codes::add);
        settings.init();
        return settings;
    }

    /** Delivers replies on the main looper until the listener has heard count codes. */
    private void awaitCodes(int count) throws InterruptedException {
        // 1500 rounds of 10 ms bound the wait at about 15 s. After that the assertion fails
        // instead of the test hanging.
        for (int i = 0; i < 1500 && codes.size() < count; i++) {
            mainLooper.idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void enablesDisablesAndReportsTheState() throws Exception {
        try (RearDisplayServer server = new RearDisplayServer(ShadowLocalSocket.socketDir())) {
            RearDisplaySettings settings = open();
            settings.setState(true);
            awaitCodes(1);
            settings.getState();
            awaitCodes(2);
            settings.setState(false);
            awaitCodes(3);
            settings.getState();
            awaitCodes(4);
            // setState(true) gives 50, the read after it 54, setState(false) 52, and the final
            // read 55.
            assertEquals(List.of(50, 54, 52, 55), codes);
            settings.close();
            // The second close is expected not to throw.
            settings.close();
        }
    }

    /**
     * Waits until the send thread has posted a request's timeout, running what is due at once on
     * the main looper meanwhile.
     */
    private void awaitTimeoutPosted() throws InterruptedException {
        // Loops while the next scheduled main-looper task is already due. Once the earliest
        // pending task lies in the future, it is the request's timeout.
        for (int i = 0; i < 1500
                && mainLooper.getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis(); i++) {
            mainLooper.idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void timesOutWithoutServerAndNotAfterClose() throws Exception {
        RearDisplaySettings settings = open();
        settings.getState();
        // The request waits for the ten connect tries, then posts its 5 s timeout.
        awaitTimeoutPosted();
        // After 4.9 s of looper time no code has arrived; the next 0.1 s reaches the 5 s mark and
        // yields 56.
        mainLooper.idleFor(Duration.ofMillis(4900));
        assertTrue(codes.isEmpty());
        mainLooper.idleFor(Duration.ofMillis(100));
        assertEquals(List.of(56), codes);

        settings.getState();
        awaitTimeoutPosted();
        // Closing while the second timeout is pending must cancel it: 5 s later the list still
        // holds only the first 56.
        settings.close();
        mainLooper.idleFor(Duration.ofMillis(5000));
        assertEquals(List.of(56), codes);
    }
}
