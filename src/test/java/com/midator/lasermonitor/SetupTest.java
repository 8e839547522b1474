/*
 * Tests the dialogs that edit sensors and the meter setting, driving the latest AlertDialog
 * through its fields and buttons and reading phyConv back as text. Tapping a value cell stores a
 * sensor for that peak at once and opens its dialog. The settings item, once confirmed, replaces
 * all sensors with one per current peak. The other item writes a dip command to ttyS1 only for
 * accepted numbers.
 */
package com.midator.lasermonitor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SetupTest extends AppTest {

    /**
     * ShadowDialog keeps the dialog shown last, so each helper acts on whatever the last tap
     * opened.
     */
    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String field(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((TextView) dialog().findViewById(id)).setText(text);
    }

    private void press(int button) {
        dialog().getButton(button).performClick();
        // Idled so the button's effects run before the test reads them.
        shadowOf(getMainLooper()).idle();
    }

    /** The phyConv rows, each as "id,chnl,w0,wMin,wMax,eval,quote;". */
    private String sensors() {
        StringBuilder rows = new StringBuilder();
        try (Cursor c = ((LaserApplication) activity.getApplication()).DBHelper.getReadableDatabase()
                .rawQuery("Select id, chnl, w0, wMin, wMax, eval, quote From phyConv order by id", null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < 7; i++)
                    rows.append(i == 0 ? "" : ",").append(c.getString(i));
                rows.append(';');
            }
        }
        return rows.toString();
    }

    @Test
    public void tappingAPeakSetsUpItsSensor() throws Exception {
        sensor(1, 0, 1522000, "WL-W0");
        fab();
        show(wavelengths(new int[]{1, 1}, 13000, 14000), 0, R.id.chn_wav2, "1524000");
        // Tapping channel 1's empty value opens sensor 2, the next id after 1, with a ±2000
        // window, since no sensor on channel 1 limits it.
        view(0, R.id.chn_phy2).performClick();
        assertEquals("传感器ID[2]", ((TextView) dialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText());
        assertEquals("1524000", field(R.id.edtW0));
        assertEquals("1522000", field(R.id.edtMin));
        assertEquals("1526000", field(R.id.edtMax));
        assertEquals("WL-W0", field(R.id.edtEval));
        type(R.id.edtW0, "1523000");
        type(R.id.edtEval, "$1/4+WL-W0");
        press(DialogInterface.BUTTON_POSITIVE);
        // quote is 1 because the formula contains $.
        assertTrue(sensors().endsWith("2,1,1523000,1522000,1526000,$1/4+WL-W0,1;"));
        show(wavelengths(new int[]{1, 1}, 13000, 14000), 0, R.id.chn_wav2, "[2] 1524000");
        // With w0 1523000, sensor 2 gives 1000 / 4 + (1524000 - 1523000) = 1250.
        assertEquals("1250.00", cell(0, R.id.chn_phy2));
    }

    @Test
    public void sensorDialogClipsTheNewWindowAndRefusesNonNumbers() throws Exception {
        sensor(1, 0, 1522500, "WL-W0");
        sensor(3, 0, 1528000, "WL-W0");
        fab();
        show(wavelengths(new int[]{2, 0}, 13000, 15000), 1, R.id.chn_wav1, "1525000");
        // Sensor 4 is stored on the tap. Its ±2000 window around 1525000 has its lower end raised
        // to sensor 1's upper end, 1524500, and its upper end lowered to sensor 3's lower end,
        // 1526000.
        view(1, R.id.chn_phy1).performClick();
        String stored = "4,0,1525000,1524500,1526000,WL-W0,null;";
        assertTrue(sensors().endsWith(stored));
        type(R.id.edtMin, "x");
        // A non-number makes the dialog refuse with a toast and leave the stored row unchanged.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowToast.showedToast("无效的设置参数"));
        assertTrue(sensors().endsWith(stored));
    }

    @Test
    public void resetWritesOneSensorPerPeakAfterConfirming() throws Exception {
        sensor(7, 1, 1530000, "WL*2");
        fab();
        show(wavelengths(new int[]{2, 1}, 13000, 14000, 13500), 0, R.id.chn_wav2, "1523500");
        menu(R.id.action_setting);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("7,1,1530000,1528000,1532000,WL*2,0;", sensors());
        menu(R.id.action_setting);
        press(DialogInterface.BUTTON_POSITIVE);
        // One sensor per peak, numbered from 1 in channel order. Neighbours on one channel split
        // at their midpoint, so 1523000 and 1524000 meet at 1523500; other ends keep ±2000.
        assertEquals("1,0,1523000,1521000,1523500,WL-W0,null;2,0,1524000,1523500,1526000,WL-W0,null;"
                + "3,1,1523500,1521500,1525500,WL-W0,null;", sensors());
        // Gathering still runs after the reset.
        assertEquals(android.R.drawable.ic_media_pause, icon());
    }

    @Test
    public void dipSettingWritesItsCommand() {
        menu(R.id.action_Other);
        type(R.id.edtDip, "1200");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("*dip:1200;", written());
    }

    @Test
    public void dipOutsideRangeOrNotANumberWritesNothing() {
        // 9 and 1201 lie outside the accepted range and x is not a number, so none of the three
        // writes to ttyS1.
        for (String dip : new String[]{"9", "1201", "x"}) {
            menu(R.id.action_Other);
            type(R.id.edtDip, dip);
            press(DialogInterface.BUTTON_POSITIVE);
        }
        assertEquals("", written());
        assertEquals("无效的设置参数", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitFinishes() {
        menu(R.id.action_exit);
        assertTrue(activity.isFinishing());
    }
}
