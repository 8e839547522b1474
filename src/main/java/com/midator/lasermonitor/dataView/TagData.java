/*
 * Holds the channel index, raw wavelength and tag attached to a tappable list cell.
 */
package com.midator.lasermonitor.dataView;

public class TagData {
    public int Chn;
    public int WaveLength;
    public int Tag;

    public TagData(int pChn, int pWl, int pTag)
    {
        Chn = pChn;
        WaveLength = pWl;
        Tag = pTag;
    }
}
