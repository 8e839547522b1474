/*
 * Runs on its own thread to decode one packet whose bytes were copied from the serial buffer.
 * Index 2 is the type byte, and its bit 0x40 selects the spectrum path; otherwise the wavelength
 * path runs. The spectrum path turns little-endian 16-bit samples into chart entries, and the
 * channel number is the low nibble of the type byte. The wavelength path reads per-channel peak
 * counts, decodes each little-endian peak and keeps only peaks above 12500. It adds 1510000 to
 * each kept peak and labels it with its channel. A packet whose length disagrees with its header
 * is dropped silently.
 */
package com.midator.lasermonitor.ttyHelper;

import android.os.Message;

import com.midator.lasermonitor.WlgHandler;
import com.midator.lasermonitor.dataView.WLNData;
import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;

/*
** Parses one received packet and posts the result to the handler:
**         what = 0 : ArrayList of WLNData
**         what = 1 : ArrayList of Entry (spectrum), arg1 = channel
*/

public class TtyExecutor extends Thread {

    private byte[] mData;
    private int mSize;
    private WlgHandler mHandler;

    public TtyExecutor(WlgHandler handler, byte[] pArray, int pOffset, int pSize)
    {
        mHandler = handler;
        mSize = pSize;

        mData = new byte[mSize];
        // The copy is needed because the reader keeps reusing and shifting its buffer after this
        // thread starts.
        System.arraycopy(pArray, pOffset, mData, 0, mSize);
    }

    @Override
    public void run()
    {
        if((mData[2] & 0x40) == 0)  //波长计数据
            ProcWLData();
        else
            ProcSpData();   //谱数据

        mData = null;
    }

    private void ProcSpData()
    {
        int dsiz = (mData[3] & 0xff) + ((mData[4] & 0xff) << 8);
        // The length must equal 5 header bytes plus 2 per sample; for example, dsiz 3 requires
        // mSize 11.
        if(mSize != (5 + (dsiz << 1))) return;

        int i, s;
        int t;

        ArrayList<Entry> objSpData = new ArrayList<>();

        for(i=s=0; i<dsiz; i++)
        {
            t = (mData[5+s] & 0xff) + ((mData[5+s+1] & 0xff) << 8);
            objSpData.add(new Entry(i, t));
            s += 2;
        }

        try
        {
            Message handleMsg = mHandler.obtainMessage();
            handleMsg.what = 1;
            handleMsg.arg1 = (mData[2] & 0x0F);
            handleMsg.obj = objSpData;
            mHandler.sendMessage(handleMsg);
        }
        catch (Exception e)
        {
        }
    }

    private void ProcWLData()
    {
        byte chnl = (byte)(mData[2] & 0x0F);
        // The channel count is the low nibble (0 to 15); zero channels, or a packet too short to
        // hold the count bytes, is rejected.
        if(chnl <= 0 || mSize < 3 + chnl) return;
        int WL_Num = mData[3] & 0xff;
        int[] arryPeak = new int[chnl];

        int i, j, k, t;

        //统计 peak 数
        for(i=1, t=(WL_Num > 0) ? 0 : -1, arryPeak[0] = WL_Num;
            i<chnl;
            i++)
        {
            // arryPeak becomes cumulative counts and t the first channel with peaks; for example,
            // counts 0, 2, 1 give arryPeak 0, 2, 3, t 1 and WL_Num 3.
            WL_Num += (mData[3+i] & 0xff);
            arryPeak[i] = WL_Num;
            if(t == -1 && WL_Num > 0) t = i;
        }

        // wavelength values start after the per-channel counts
        k = 3 + chnl;
        // In that example k is 6 and the packet must be 6 + 3*2 = 12 bytes.
        if(t < 0 || mSize != (k + (WL_Num << 1)))
            return;

        int wkpeak = t;
        // t is the index of the last peak that belongs to channel wkpeak; in the example t is 1.
        t = arryPeak[wkpeak] - 1;

        ArrayList<WLNData> objWlData = new ArrayList<>();
        WLNData wln = null;

        for(i = 0; i<WL_Num; i++)
        {
            j = i<<1;
            j = (mData[k+j] & 0xff) + ((mData[k+j+1] & 0xff) << 8);
            // Peaks at or below the threshold are not emitted, but they still count toward the
            // channel bookkeeping below.
            if(j > 0x30D4)  //12500
            {
                wln = new WLNData(wkpeak, j + 1510000);
                objWlData.add(wln);
            }

            // Once i reaches t, moves wkpeak to the next channel with peaks; t becomes its last index.
            while(i >= t && ++wkpeak < chnl)
                t = arryPeak[wkpeak] - 1;
        }

        try
        {
            Message handleMsg = mHandler.obtainMessage();
            handleMsg.what = 0;
            handleMsg.obj = objWlData;

            mHandler.sendMessage(handleMsg);
        }
        catch (Exception e)
        {
        }
    }
}
