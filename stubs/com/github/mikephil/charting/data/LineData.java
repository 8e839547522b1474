/*
 * Stand-in for the chart library that MainActivity calls (not served here): the called members
 * only; the lines that a chart shows.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class LineData {
    private final List<LineDataSet> mDataSets = new ArrayList<>();

    public int getDataSetCount() {
        return mDataSets.size();
    }

    public void addDataSet(LineDataSet dataSet) {
        mDataSets.add(dataSet);
    }

    public LineDataSet getDataSetByIndex(int index) {
        return mDataSets.get(index);
    }

    /** Nothing is cached from the data sets: the chart reads them anew each time it draws. */
    public void notifyDataChanged() {
    }
}
