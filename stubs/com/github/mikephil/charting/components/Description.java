/*
 * Stand-in for the chart library that MainActivity calls (not served here): the called members
 * only; the setters keep their values.
 */
package com.github.mikephil.charting.components;

public class Description {
    private String mText;
    private int mTextColor;

    public void setText(String text) {
        mText = text;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }
}
