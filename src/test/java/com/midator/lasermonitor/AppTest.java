/*
 * Base of the Robolectric tests: each test gets a fresh temporary folder holding empty files ttyS1
 * and ttyS2. It points the system property serial.dir at that folder and only then builds and
 * resumes MainActivity, so the ports the app opens are those files. Tests feed the meter by
 * appending encoded packets to ttyS1, and they read back the commands the app appends to the same
 * file. Helpers that send or click then idle the main looper, and await repeats the idling until a
 * condition holds. stop() pauses and stops the activity after every test, so a test that pauses it
 * must resume it first.
 */
package com.midator.lasermonitor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Runs MainActivity with its serial ports as files of a temporary folder (ttyS1 meter, ttyS2 power). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * A new, empty folder per test, deleted after it, so no device bytes carry over between tests.
     */
    @Rule
    public TemporaryFolder tty = new TemporaryFolder();
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void start() throws IOException {
        // Must be set before setup(): the SerialPort stub reads serial.dir when a port is opened,
        // and the activity already opens its ports while being resumed there.
        System.setProperty("serial.dir", tty.getRoot().getPath());
        // Both device files must exist beforehand; a missing one makes opening fail, which
        // StartTest relies on when it deletes ttyS1.
        tty.newFile("ttyS1");
        tty.newFile("ttyS2");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() {
        controller.pause().stop();
    }

    protected File dev(String name) {
        return new File(tty.getRoot(), name);
    }

    /** All of the meter's device file: what the meter sent and what the app wrote to it. */
    protected String written() {
        try {
            // ISO-8859-1 maps each byte to one char, so binary packet bytes cannot garble the
            // ASCII commands at the end, which tests check with endsWith.
            return new String(Files.readAllBytes(dev("ttyS1").toPath()), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Appends bytes to the meter's device file, as the meter would send them. */
    protected void send(byte[] data) throws IOException {
        // Append mode keeps earlier packets and commands in the file, as the stub's own output
        // stream also appends.
        try (FileOutputStream out = new FileOutputStream(dev("ttyS1"), true)) {
            out.write(data);
        }
    }

    /** A packet with its FF FF marker: two leading bytes, the flag, the head bytes, then 2-byte values. */
    private static byte[] packet(int flag, int[] head, int... values) {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        // The FF FF marker, the fixed bytes 0 and 1, then the flag byte.
        for (int b : new int[]{0xFF, 0xFF, 0, 1, flag})
            p.write(b);
        for (int b : head)
            p.write(b);
        // Each value goes out low byte first, and write keeps only the low 8 bits of its argument,
        // so 16 bits survive: 13000 (0x32C8) is sent as C8 32.
        for (int v : values) {
            p.write(v);
            p.write(v >> 8);
        }
        return p.toByteArray();
    }

    /** A wavelength packet: the peak counts per channel, then the peaks. */
    protected static byte[] wavelengths(int[] counts, int... peaks) {
        // The flag carries the number of channels, and each count is one byte; for counts {2, 1}
        // the peaks are two of channel 0, then one of channel 1.
        return packet(counts.length, counts, peaks);
    }

    /** A spectrum packet of one channel. */
    protected static byte[] spectrum(int channel, int... samples) {
        // The flag is 0x40 ORed with the channel; the head is the sample count, low byte first, so
        // three samples give 03 00.
        return packet(0x40 | channel, new int[]{samples.length, samples.length >> 8}, samples);
    }

    /** Runs the main looper until the condition holds, for five seconds at most. */
    protected void await(BooleanSupplier condition) throws InterruptedException {
        // 250 rounds of 20 ms give about five seconds, plus the time idle() takes; a timeout shows
        // as a plain assertion failure.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            // Runnables posted to the main looper run only when it is idled here, so view updates
            // become visible between polls.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Sends a packet and runs the main looper until a cell of the list shows the text. */
    protected void show(byte[] packet, int row, int id, String text) throws Exception {
        send(packet);
        await(() -> cell(row, id).equals(text));
    }

    /** A cell of a list row, as the list's adapter binds it. */
    protected TextView view(int row, int id) {
        ListView list = activity.findViewById(R.id.lstView);
        // A null convert view makes the adapter build a fresh row from its current data, so the
        // result does not depend on the list having laid out its rows.
        return list.getAdapter().getView(row, null, list).findViewById(id);
    }

    protected String cell(int row, int id) {
        return view(row, id).getText().toString();
    }

    /** Adds a sensor to phyConv, with a window of 2000 on either side of w0. */
    protected void sensor(int id, int chnl, int w0, String eval) {
        ((LaserApplication) activity.getApplication()).DBHelper.getWritableDatabase().execSQL(
                "Insert Into phyConv (id, chnl, w0, wMin, wMax, eval, quote) Values (?, ?, ?, ?, ?, ?, ?)",
                new Object[]{id, chnl, w0, w0 - 2000, w0 + 2000, eval, eval.contains("$") ? 1 : 0});
    }

    /**
     * Fires the toolbar item as a tap would, then idles so the dialog or mode switch it triggers
     * is in place before the test goes on.
     */
    protected void menu(int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        shadowOf(getMainLooper()).idle();
    }

    /** The resource id of the FAB's icon. */
    protected int icon() {
        // Robolectric records which resource a drawable was loaded from, so the icon can be
        // compared with ic_media_play or ic_media_pause.
        return shadowOf(((FloatingActionButton) activity.findViewById(R.id.fab)).getDrawable()).getCreatedFromResId();
    }

    protected void fab() {
        activity.findViewById(R.id.fab).performClick();
        shadowOf(getMainLooper()).idle();
    }
}
