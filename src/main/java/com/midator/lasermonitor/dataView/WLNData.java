/*
 * Carries one detected wavelength peak with its channel; the conversion fields keep their default
 * values until they are set.
 */
package com.midator.lasermonitor.dataView;

public class WLNData {
    public int Chn;
    public int WaveLength;
    public int tag;
    public int w0;
    public float phy;
    public String eval;
    public int quote;

    public WLNData(int pChn, int pWl)
    {
        Chn = pChn;
        WaveLength = pWl;
        tag = 0;
    }
}
