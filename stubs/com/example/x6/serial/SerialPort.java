/*
 * Stand-in for the board's serial port library, a device driver that no registry serves. It opens
 * the device file as it is, with no line settings. The system property "serial.dir" names a folder
 * in which /dev/ttySN is opened as ttySN, so that a pty (from socat) or a file of recorded meter
 * output stands in for the meter.
 */
package com.example.x6.serial;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
    private final FileInputStream mFileInputStream;
    private final FileOutputStream mFileOutputStream;

    public SerialPort(File device, int baudrate, int flags) throws IOException {
        String dir = System.getProperty("serial.dir");
        if (dir != null)
            device = new File(dir, device.getName());
        mFileInputStream = new FileInputStream(device);
        // Appending, so that what is written does not cut what is still to be read.
        mFileOutputStream = new FileOutputStream(device, true);
    }

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    public void close() {
        try {
            mFileInputStream.close();
            mFileOutputStream.close();
        } catch (IOException e) {
        }
    }
}
