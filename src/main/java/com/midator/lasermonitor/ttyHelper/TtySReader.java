/*
 * Reads a serial port at 115200 baud on its own thread and gathers bytes into a 32 KB buffer. It
 * splits them into packets framed by 0xFF 0xFF markers. Each packet whose length equals the length
 * its header implies goes to a new TtyExecutor with the shared handler. Unconsumed bytes are moved
 * to the buffer start for the next pass. Callers must call Open before StartReceive. Stop clears
 * the run flag and waits until the thread has ended, and Close releases the port.
 */
package com.midator.lasermonitor.ttyHelper;

import android.util.Log;

import com.midator.lasermonitor.WlgHandler;
import com.example.x6.serial.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TtySReader implements Runnable {

    private WlgHandler mHandler;    //缓存处理单元句柄
    private static final int BUFSIZE = 0x8000;
    private static final int INSIZE = 0x400;
    private SerialPort mttyS;
    private InputStream mInputStream;
    private volatile boolean isRunning;
    private volatile boolean mActive;        //是否正式激活
    private boolean mOpen;          //是否已完成初始化


    public TtySReader(WlgHandler handler)
    {
        mHandler = handler;
        mttyS = null;
        mInputStream = null;
        isRunning = false;
        mActive = false;
        mOpen = false;
    }

    /**
     * Reports whether the receive thread is alive, not the run request itself.
     */
    public boolean isRunning()
    {
        return mActive;
    }

    public boolean Open(String pTtyName)
    {
        // Once a port is open, later calls keep that port and ignore the name.
        if(mOpen != true)
        {
            try
            {
                mttyS = new SerialPort(new File(pTtyName), 115200, 0);
                mInputStream = mttyS.getInputStream();
                mOpen = true;
            }
            catch (IOException e)
            {
                mttyS = null;
            }
        }

        return mOpen;
    }

    public boolean Write(String content)
    {
        if(mOpen)
        {
            OutputStream mOut = mttyS.getOutputStream();
            try
            {
                mOut.write(content.getBytes());
                mOut.flush();
                return true;
            }
            catch (IOException e)
            {
            }
        }

        return false;
    }

    public void Close()
    {
       if(mttyS != null)
       {
           mInputStream = null;
           mttyS.close();
           mttyS = null;
       }

       mOpen = false;
    }

    public boolean StartReceive()
    {
        // Starts at most one thread; if one is already running it simply returns true.
        if(mOpen && !mActive)
        {
            isRunning = true;
            new Thread(this).start();
            mActive = true;  //启动操作成功
        }

        return mActive;
    }

    public void Stop()
    {
        // Busy-waits on the volatile mActive, which run clears as its last step; if no thread was
        // started it returns at once.
        isRunning = false;
        while(mActive);
    }

    @Override
    public void run()
    {
        byte[] bBuf = new byte[BUFSIZE];  //数据
        int iLen = 0;
        int iStart = 0;
        byte[] bTmp = new byte[INSIZE];  //数据
        boolean mGoon;

        while (isRunning)
        {
            mGoon = false;

            try
            {
                // The stream is read only when bytes are waiting, so the loop polls instead of
                // blocking in read.
                if(mInputStream.available() > 0)
                {
                    // Reading continues while full 1 KB chunks arrive, and a shorter chunk ends
                    // the burst. A chunk that would reach BUFSIZE is not copied, and it ends the
                    // read.
                    while((iStart = mInputStream.read(bTmp)) > 0)
                    {
                        if(iLen + iStart < BUFSIZE)
                        {
                            System.arraycopy(bTmp, 0, bBuf, iLen, iStart);
                            iLen += iStart;
                            if(iStart == INSIZE && isRunning)
                                mGoon = true;
                            else
                            {
                                mGoon = true;
                                break;
                            }
                        }
                        else break;
                    }
                }
            }
            catch (IOException e)
            {
                Log.e("",e.getMessage());
            }

            if(isRunning && mGoon)
            {
                int i = 0;
                // j is iLen - 1 so that bBuf[i+1] stays in range when the two-byte marker is
                // tested.
                for(int j = iLen - 1; i<j; )
                {
                    if(bBuf[i] != (byte)0xFF || bBuf[i+1] != (byte)0xFF)  //启动标志
                    {
                        i++;
                        continue;
                    }

                    int p = i + 2;
                    // The next marker ends this packet and starts the next one.
                    while(p < j && (bBuf[p] != (byte)0xFF || bBuf[p+1] != (byte)0xFF))  //尝试结束
                        p++;

                    if(p == j) p = iLen;  //若找不到终止标志, 全部数据有效

                    //分析数据包
                    iStart = p - i - 2;
                    // iStart is the payload length without the marker. Six bytes or fewer cannot
                    // hold a packet; at the buffer end they are kept for the next read.
                    if(iStart <= 6)  //数据长度不足
                    {
                        if(p == iLen) break;
                        i = p;
                        continue;
                    }

                    int m; //实际数据有效性分析
                    int n;

                    // Offsets count from the marker at i: i+4 is the type byte, which TtyExecutor
                    // sees as mData[2].
                    if((bBuf[i+4] & 0x40) == 0) //波长计数据
                    {
                        int c = bBuf[i+4] & 0x0F;

                        n = 0;
                        for(int q = 0; q<c; q++)
                            n += bBuf[i+5+q] & 0xFF;

                        // A wavelength packet holds 3 header bytes, c count bytes and 2 bytes per
                        // peak; for example, c = 2 with counts 1 and 2 gives 3*2 + 2 + 3 = 11.
                        n = (n<<1)+c+3;
                    }
                    else    //眼图 || 谱数据
                    {
                        n = (bBuf[i+5] & 0xFF) + ((bBuf[i+6] & 0xFF) << 8);
                        // A spectrum packet holds 5 header bytes plus 2 per sample, the same rule
                        // ProcSpData checks.
                        n = 5+(n<<1);
                    }

                    // m is 1 when the length is exact, 0 when the header claims more bytes than
                    // are present, and -1 when more bytes are present than claimed.
                    if(n == iStart) m = 1;
                    else m = (n > iStart) ? 0 : -1;

                    if(m == 1)
                        new TtyExecutor(mHandler, bBuf, i + 2, iStart).start();
                    else if(m == 0 && p == iLen)
                        break;  // incomplete packet at the end, keep it for the next read

                    // The bytes up to the next marker are consumed whether or not they formed a
                    // valid packet.
                    i = p;
                }

                // move the unprocessed rest to the start of the buffer
                iLen -= i;
                if(iLen > 0)
                    System.arraycopy(bBuf, i, bBuf, 0, iLen);
                else
                    iLen = 0;

                try
                {
                    // This pause follows only a pass that read data.
                    Thread.sleep(10);
                }
                catch (InterruptedException e)
                {
                }
            }
        }

        // The flag is cleared last, so Stop's wait ends only after the loop has exited.
        mActive = false;
    }
}
