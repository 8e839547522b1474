/*
 * Tests gathering, which the FAB starts and stops. Packets appended to ttyS1 must fill the list
 * rows, one row per peak index, with channels 0 and 1 in columns 1 and 2. They must also evaluate
 * the sensor formulas from phyConv and log each peak to a CSV in the external Download folder.
 * Other tests cover malformed and split packets, the spectrum chart mode and rapid start and stop.
 * The expected cells show a peak value v as v + 1510000, so 13000 shows as 1523000.
 */
package com.midator.lasermonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.github.mikephil.charting.charts.LineChart;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class GatherTest extends AppTest {

    /**
     * The folder is made here because listFiles() returns null for a folder that does not exist,
     * and the app is expected to put its log straight into it.
     */
    private File download() {
        File dir = new File(Environment.getExternalStorageDirectory(), "Download");
        dir.mkdirs();
        return dir;
    }

    @Test
    public void gatheringLogsEachPacketToCsv() throws Exception {
        File dir = download();
        fab();
        assertEquals(android.R.drawable.ic_media_pause, icon());
        // Starting must create the log at once, before any packet, named by fourteen digits.
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("\\d{14}\\.csv"));
        sensor(1, 0, 1522000, "WL-W0");
        // Sensor 1 covers 1520000 to 1524000 on channel 0, so the peak 1523000 gets 1523000 -
        // 1522000 = 1000; channel 1's 1524000 has no sensor.
        show(wavelengths(new int[]{1, 1}, 13000, 14000), 0, R.id.chn_wav2, "1524000");
        fab();
        assertEquals(android.R.drawable.ic_media_play, icon());
        String csv = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
        // One line per peak with channel, wavelength and value; only a packet's first line carries
        // the time stamp, values have six decimals, and a peak with no sensor leaves the last
        // field empty.
        assertTrue(csv, csv.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,0,1523000,1000\\.000000\n,1,1524000,\n"));
        // After stopping, the log is announced to the media scanner by its file URI.
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(files[0]), scan.getData());
    }

    @Test
    public void emptyLogIsDeletedAndClosedPortRefusesGathering() throws Exception {
        File dir = download();
        fab();
        fab();
        // Starting and stopping with no packet in between must leave no file and send no scan
        // broadcast.
        assertEquals(0, dir.listFiles().length);
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().isEmpty());
        // With the activity paused, starting must fail: the icon stays on play and a snackbar
        // shows the port-failure text.
        controller.pause();
        fab();
        assertEquals(android.R.drawable.ic_media_play, icon());
        View bar = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("串口打开失败...", ((android.widget.TextView) bar).getText().toString());
        // Resumed so that the teardown in AppTest can pause and stop the activity as usual.
        controller.resume();
    }

    @Test
    public void wavelengthsFillRowsWithSensorValues() throws Exception {
        sensor(1, 0, 1522000, "WL-W0");
        fab();
        // Channel 0 has 13000 and 16000, and channel 1 has 15500. Row 0 shows sensor 1's 1523000
        // with 1000.00. Row 1 shows 1526000, outside the sensor's window, with no value. Channel 1
        // fills only row 0.
        show(wavelengths(new int[]{2, 1}, 13000, 16000, 15500), 1, R.id.chn_wav1, "1526000");
        assertEquals("[1] 1523000", cell(0, R.id.chn_wav1));
        assertEquals("1000.00", cell(0, R.id.chn_phy1));
        assertEquals("", cell(1, R.id.chn_phy1));
        assertEquals("1525500", cell(0, R.id.chn_wav2));
        assertEquals("", cell(1, R.id.chn_wav2));
    }

    @Test
    public void formulasTakeOtherSensorsOrStayEmpty() throws Exception {
        sensor(1, 0, 1522000, "WL-W0");
        // Sensor 2 reads sensor 1 through $1: 1000 * 2 + (1525500 - 1525000) = 2500. Sensor 3's
        // formula is incomplete, so row 1 is expected to show 1526000 without an id and with no
        // value.
        sensor(2, 1, 1525000, "$1*2+WL-W0");
        sensor(3, 0, 1526000, "WL-");
        fab();
        show(wavelengths(new int[]{2, 1}, 13000, 16000, 15500), 0, R.id.chn_wav2, "[2] 1525500");
        assertEquals("2500.00", cell(0, R.id.chn_phy2));
        assertEquals("1526000", cell(1, R.id.chn_wav1));
        assertEquals("", cell(1, R.id.chn_phy1));
    }

    @Test
    public void packetsOfWrongLengthLowPeaksAndCutReadsAreHandled() throws Exception {
        File dir = download();
        fab();
        // Counts {1, 1} announce two peaks but three values follow, so this packet has the wrong
        // length, and its 1530000 peaks may neither show nor be logged.
        byte[] bad = wavelengths(new int[]{1, 1}, 20000, 20000, 20000);
        // The low peak 12500 (1522500) must appear in neither the list nor the log, so row 1 of
        // channel 0 stays empty.
        byte[] good = wavelengths(new int[]{2, 1}, 12500, 13000, 14000);
        byte[] both = Arrays.copyOf(bad, bad.length + good.length);
        System.arraycopy(good, 0, both, bad.length, good.length);
        show(both, 0, R.id.chn_wav2, "1524000");
        assertEquals("1523000", cell(0, R.id.chn_wav1));
        assertEquals("", cell(1, R.id.chn_wav1));
        byte[] cut = wavelengths(new int[]{1, 1}, 15000, 16000);
        // This packet arrives in three reads: the five header bytes, then the counts with the
        // first peak, then the second peak, with pauses so that each part is read on its own.
        send(Arrays.copyOf(cut, 5));
        Thread.sleep(200);
        send(Arrays.copyOfRange(cut, 5, 9));
        Thread.sleep(200);
        show(Arrays.copyOfRange(cut, 9, cut.length), 0, R.id.chn_wav1, "1525000");
        // Counts 1, 0, 2: channel 1's column stays empty, and channel 2's two peaks are checked in
        // the log.
        show(wavelengths(new int[]{1, 0, 2}, 13000, 14000, 15000), 0, R.id.chn_wav1, "1523000");
        assertEquals("", cell(0, R.id.chn_wav2));
        fab();
        String csv = new String(Files.readAllBytes(dir.listFiles()[0].toPath()), "UTF-8");
        // Seven lines: two from the good packet, two from the split one and three from the last;
        // the bad packet and the low peak add none.
        assertEquals(csv, 7, csv.split("\n").length);
        assertTrue(csv, csv.endsWith(",0,1523000,\n,2,1524000,\n,2,1525000,\n"));
        assertFalse(csv, csv.contains("1530000") || csv.contains("1522500"));
    }

    @Test
    public void spectrumDrawsOneLinePerChannel() throws Exception {
        LineChart chart = activity.findViewById(R.id.CrtSP);
        fab();
        menu(R.id.action_switch);
        assertEquals(View.VISIBLE, chart.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.LytWL).getVisibility());
        // Switching to the chart hides the list layout and sends the chart command to the meter.
        assertTrue(written().endsWith("*chs!;"));
        send(spectrum(0, 100, 200, 300));
        await(() -> chart.getLineData().getDataSetCount() == 1);
        send(spectrum(1, 5, 6));
        // A second spectrum of channel 0 must replace that set's points, now four, rather than add
        // a set.
        await(() -> chart.getLineData().getDataSetCount() == 2);
        send(spectrum(0, 7, 8, 9, 10));
        await(() -> chart.getLineData().getDataSetByIndex(0).getValues().size() == 4);
        assertEquals(2, chart.getLineData().getDataSetCount());
        assertEquals(10f, chart.getLineData().getDataSetByIndex(0).getValues().get(3).getY(), 0);
        // A wavelength packet in chart mode must make the app write the chart command again, since
        // the appended packets now end the file.
        send(wavelengths(new int[]{1, 0}, 13000));
        await(() -> written().endsWith("*chs!;"));
        menu(R.id.action_switch);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.LytWL).getVisibility());
        assertTrue(written().endsWith("*chw!;"));
    }

    @Test
    public void stopEndsReceivingHoweverSoonItComes() throws Exception {
        // Gathering is toggled on and off 400 times, with 0 to 2 ms between, while packets are
        // pending; afterwards the app must still be stopped.
        for (int i = 0; i < 400; i++) {
            send(wavelengths(new int[]{1, 1}, 13000, 14000));
            fab();
            Thread.sleep(i % 3);
            fab();
        }
        assertEquals(android.R.drawable.ic_media_play, icon());
    }
}
