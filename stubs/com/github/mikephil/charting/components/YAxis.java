// Stand-in for MPAndroidChart's YAxis: the value axis, with an optional fixed range
// (NaN = follow the data).
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    private float xOffset = 5f;
    private float axisMinimum = Float.NaN;
    private float axisMaximum = Float.NaN;

    public void setXOffset(float xOffset) {
        this.xOffset = xOffset;
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }
}
