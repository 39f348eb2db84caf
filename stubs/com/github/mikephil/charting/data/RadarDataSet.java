// Stand-in for MPAndroidChart's RadarDataSet: one radar polygon.
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * Unlike the library, line width is not clamped to 0.2 to 10 dp.
 */
public class RadarDataSet extends DataSet<RadarEntry> {
    private float lineWidth = 1f;

    public RadarDataSet(List<RadarEntry> entries, String label) {
        super(entries, label);
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public float getLineWidth() {
        return lineWidth;
    }
}
