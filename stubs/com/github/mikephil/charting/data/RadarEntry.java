// Stand-in for MPAndroidChart's RadarEntry: one radar value (kept as y) with attached data.
package com.github.mikephil.charting.data;

public class RadarEntry extends Entry {
    private final Object data;

    public RadarEntry(float value, Object data) {
        super(0f, value);
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
