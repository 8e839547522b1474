/*
 * Holds one list row: an ID and, for channels 0 and 1, a wavelength, physical value and tag.
 * Getters return empty text or zero for any other channel and for a channel whose wavelength is
 * not positive.
 */
package com.midator.lasermonitor.dataView;

public class ViewData {

   private int mId;
   private int[] mWav = {0, 0};
   private float[] mPhy = {0, 0};
   private int[] mTag = {0, 0};

   public ViewData(int id)
   {
       mId = id;
   }

   public int getId()
   {
       return mId;
   }

   public String getWav(int ch)
   {
        if((ch == 0 || ch == 1) && mWav[ch] > 0)
        {
            if(mTag[ch] == 0) return String.format("%d", mWav[ch]);
            else
            {
                return String.format("[%d] %d", mTag[ch], mWav[ch]);
            }
        }

        return "";
    }

    public int getWavRaw(int ch)
    {
        if((ch == 0 || ch == 1) && mWav[ch] > 0)
            return mWav[ch];

        return 0;
    }

    public int getTag(int ch)
    {
        return ((ch == 0 || ch == 1) && mWav[ch] > 0) ? mTag[ch] : 0;
    }

    public String getPhy(int ch)
    {
        // The value is shown only for a tagged channel and only when it is not Float.MIN_VALUE;
        // for example, a wavelength of 1550000 with tag 0 gives empty text.
        if((ch == 0 || ch == 1) && mWav[ch] > 0 && mTag[ch] > 0 && mPhy[ch] != Float.MIN_VALUE)
            return String.format("%.2f", mPhy[ch]);

        return "";
    }

    public void setData(int ch, int wav, float phy, int tag)
    {
        if(ch == 0 || ch == 1)
        {
            mWav[ch] = wav;
            mPhy[ch] = phy;
            mTag[ch] = tag;
        }
    }

    /**
     * Zeroing the wavelengths hides both channels in every getter, so mPhy is left as it is.
     */
    public void clear()
    {
        mWav[0] = mWav[1] = 0;
        mTag[0] = mTag[1] = 0;
    }
}
