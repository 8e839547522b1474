/*
 * Stand-in for the chart library that MainActivity calls (not served here): the called members
 * only; the setters keep their values.
 */
package com.github.mikephil.charting.components;

public class Legend {
    public enum LegendVerticalAlignment { TOP }
    public enum LegendHorizontalAlignment { RIGHT }
    public enum LegendOrientation { HORIZONTAL }

    private LegendVerticalAlignment mVerticalAlignment;
    private LegendHorizontalAlignment mHorizontalAlignment;
    private LegendOrientation mOrientation;
    private boolean mDrawInside;
    private boolean mEnabled;

    public void setVerticalAlignment(LegendVerticalAlignment alignment) {
        mVerticalAlignment = alignment;
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {
        mHorizontalAlignment = alignment;
    }

    public void setOrientation(LegendOrientation orientation) {
        mOrientation = orientation;
    }

    public void setDrawInside(boolean inside) {
        mDrawInside = inside;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
}
