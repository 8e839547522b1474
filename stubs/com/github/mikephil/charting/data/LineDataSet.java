/*
 * Stand-in for the chart library that MainActivity calls (not served here): the called members
 * only; one line: its points, its label and how it is drawn.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public class LineDataSet {
    public enum Mode { CUBIC_BEZIER }

    private List<Entry> mValues;
    private final String mLabel;
    private int mColor = Color.BLACK;
    private float mLineWidth = 1f;
    private boolean mDrawCircles = true;
    private boolean mDrawValues = true;
    private Mode mMode;

    public LineDataSet(List<Entry> values, String label) {
        mValues = values;
        mLabel = label;
    }

    public void setValues(List<Entry> values) {
        mValues = values;
    }

    public List<Entry> getValues() {
        return mValues;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setDrawCircles(boolean enabled) {
        mDrawCircles = enabled;
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }
}
