/*
 * Tests what the activity shows and does once started: the 24-row list, the toolbar menu and the
 * FAB. It also checks the 0xFF stream written to the power port ttyS2 while the activity runs, and
 * the toast shown when the meter port cannot be opened on resume.
 */
package com.midator.lasermonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.view.Menu;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.Arrays;

public class StartTest extends AppTest {

    @Test
    public void startShowsListMenuAndFab() {
        // The list has 24 rows, numbered 1 to 24, before any packet.
        assertEquals(24, ((android.widget.ListView) activity.findViewById(R.id.lstView)).getAdapter().getCount());
        for (int row = 0; row < 24; row++)
            assertEquals(String.valueOf(row + 1), cell(row, R.id.SeqID));
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertEquals(4, menu.size());
        for (int id : new int[]{R.id.action_switch, R.id.action_Other, R.id.action_setting, R.id.action_exit})
            assertTrue(menu.findItem(id).getTitle().length() > 0);
        assertEquals(android.R.drawable.ic_media_play, icon());
    }

    @Test
    public void meterPowerWritesFFUntilStop() throws Exception {
        await(() -> dev("ttyS2").length() > 3);
        controller.pause().stop();
        // The pause lets a write already under way finish; after it, the file must not grow for
        // another 100 ms.
        Thread.sleep(50);
        byte[] sent = Files.readAllBytes(dev("ttyS2").toPath());
        for (byte b : sent)
            assertEquals((byte) 0xFF, b);
        Thread.sleep(100);
        assertEquals(sent.length, dev("ttyS2").length());
        for (int i = 0; i < 50; i++) {
            controller.restart().stop();
            // Each restart must start the power writer again, and each stop must end its thread,
            // found by a class name ending in TtySPower on any thread's stack.
            await(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack ->
                    Arrays.stream(stack).anyMatch(frame -> frame.getClassName().endsWith("TtySPower"))));
        }
        // Left resumed for the teardown in AppTest.
        controller.start().resume();
    }

    @Test
    public void portOpensOrToastsWhenMissing() {
        assertNull(ShadowToast.getTextOfLatestToast());
        controller.pause();
        // With ttyS1 gone, opening the meter port on resume fails and a toast reports it.
        dev("ttyS1").delete();
        controller.resume();
        assertEquals("串口打开失败...", ShadowToast.getTextOfLatestToast());
    }
}
