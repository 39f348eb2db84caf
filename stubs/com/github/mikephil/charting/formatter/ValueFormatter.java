// Stand-in for MPAndroidChart's ValueFormatter: turns values into label text.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.RadarEntry;

public abstract class ValueFormatter {
    public String getFormattedValue(float value) {
        return value == (int) value ? String.valueOf((int) value) : String.valueOf(value);
    }

    public String getRadarLabel(RadarEntry entry) {
        return getFormattedValue(entry.getY());
    }
}
