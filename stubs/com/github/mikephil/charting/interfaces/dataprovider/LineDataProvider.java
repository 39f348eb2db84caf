// Stand-in for MPAndroidChart's LineDataProvider: what a fill formatter may ask the chart.
package com.github.mikephil.charting.interfaces.dataprovider;

public interface LineDataProvider {
    float getYChartMin();
}
