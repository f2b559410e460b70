/*
 * Checks BackCar's lifecycle through its event queue and signal listener. A started camera reports
 * START, RUNNING and IDLE and raises a ready signal, stop reports STOP and a lost signal, and
 * start fails without init or without a surface. setUp calls Deinit first because BackCar is
 * static, so state left over from another test would otherwise change the results.
 */
package com.brarobex.backcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.os.Message;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackCarTest {
    private final List<String> signals = new ArrayList<String>();

    @Before
    public void setUp() {
        BackCar.Deinit();
        // Each signal is recorded as what/arg1, and the assertions compare these strings.
        BackCar.setOnSignalListener((what, arg1, arg2) -> signals.add(what + "/" + arg1));
    }

    private static int nextEvent() {
        return BackCar.getEvent().what;
    }

    @Test
    public void startsReportsAndStopsTheCamera() {
        assertEquals(0, BackCar.init());
        BackCar.config(2);
        BackCar.setVideoSurface(new Surface(new SurfaceTexture(0)));
        assertEquals(0, BackCar.start());

        Message start = BackCar.getEvent();
        assertEquals(BackCar.EVENT_BACKCAR_START, start.what);
        // The value passed to config comes back as arg1 of START and of each signal.
        assertEquals(2, start.arg1);
        assertEquals(BackCar.EVENT_BACKCAR_RUNNING, nextEvent());
        assertEquals(BackCar.EVENT_BACKCAR_IDLE, nextEvent());
        assertEquals(List.of(BackCar.SIGNAL_READY + "/2"), signals);

        BackCar.stop();
        assertEquals(BackCar.EVENT_BACKCAR_STOP, nextEvent());
        assertEquals(List.of(BackCar.SIGNAL_READY + "/2", BackCar.SIGNAL_LOST + "/2"), signals);
        BackCar.Deinit();
    }

    @Test
    public void startFailsBeforeInitOrWithoutSurfaceAndDropsSignalsWithoutListener() {
        // Before init, start returns -1 and still queues an ERROR event.
        assertEquals(-1, BackCar.start());
        assertEquals(BackCar.EVENT_BACKCAR_ERROR, nextEvent());
        BackCar.init();
        assertEquals(-1, BackCar.start());
        assertEquals(BackCar.EVENT_BACKCAR_ERROR, nextEvent());

        // With no listener set, the ready signal that this start raises is dropped, so the list
        // stays empty.
        BackCar.setOnSignalListener(null);
        BackCar.setVideoSurface(new Surface(new SurfaceTexture(0)));
        BackCar.start();
        assertEquals(BackCar.EVENT_BACKCAR_START, nextEvent());
        assertTrue(signals.isEmpty());
        BackCar.Deinit();
    }
}
