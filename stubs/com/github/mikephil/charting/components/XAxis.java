/*
 * Stand-in for the chart library that MainActivity calls (not served here): the called members
 * only; the setters keep their values.
 */
package com.github.mikephil.charting.components;

public class XAxis {
    public enum XAxisPosition { BOTTOM }

    private XAxisPosition mPosition;
    private float mGranularity;
    private int mLabelCount;
    private boolean mForceLabels;
    private boolean mDrawLabels;
    private boolean mDrawGridLines;

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }

    public void setGranularity(float granularity) {
        mGranularity = granularity;
    }

    public void setLabelCount(int count, boolean force) {
        mLabelCount = count;
        mForceLabels = force;
    }

    public void setDrawLabels(boolean enabled) {
        mDrawLabels = enabled;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }
}
