/*
 * Stand-in for the chart library that MainActivity calls (not served here): the called members
 * only; the setters keep their values.
 */
package com.github.mikephil.charting.components;

public class YAxis {
    public enum YAxisLabelPosition { INSIDE_CHART }

    private YAxisLabelPosition mPosition;
    private int mLabelCount;
    private boolean mForceLabels;
    private boolean mEnabled = true;

    public void setPosition(YAxisLabelPosition position) {
        mPosition = position;
    }

    public void setLabelCount(int count, boolean force) {
        mLabelCount = count;
        mForceLabels = force;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
}
