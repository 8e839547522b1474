/*
 * Opens a serial port at 115200 baud and, on a background thread, writes the byte 0xFF about every
 * 10 ms until Stop clears the run flag. Active opens the port and starts the thread only when no
 * port is held; it returns false when a port is already held or when opening fails. Stop closes
 * the port and lets the loop end.
 */
package com.midator.lasermonitor.ttyHelper;

import com.example.x6.serial.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class TtySPower implements Runnable {
    private String mTtySName;
    private SerialPort mttyS;
    private OutputStream mOut;
    /**
     * This flag is volatile so that the writer thread sees Stop's change.
     */
    private volatile boolean isRunning;

    public TtySPower(String pName)
    {
        mTtySName = pName;
        mttyS = null;
        isRunning = false;
    }

    public void Stop()
    {
        if(mttyS != null)
        {
            mttyS.close();
            mttyS = null;
            mOut = null;
        }
        isRunning = false;
    }

    public boolean Active()
    {
        if(mttyS == null)
        {
            try
            {
                mttyS = new SerialPort(new File(mTtySName), 115200, 0);
                mOut = mttyS.getOutputStream();
                isRunning = true;
                new Thread(this).start();
                return true;
            }
            catch (IOException e)
            {
                mttyS = null;
                return false;
            }
        }
        return false;
    }

    @Override
    public void run()
    {
        while (isRunning)
        {
            try
            {
                mOut.write(0xFF);
                mOut.flush();
                Thread.sleep(10);
            }
            catch (IOException | InterruptedException | NullPointerException e)
            {
            }
        }
    }
}
