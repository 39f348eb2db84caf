// Stand-in for MPAndroidChart's RadarChart: draws the web, the y axis labels along the first
// spoke, x labels around the web and each data set as a polygon with its radar labels.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;
import com.github.mikephil.charting.data.RadarEntry;

import java.util.List;

/**
 * Unlike MPAndroidChart's RadarChart, which can rotate with touch and draws a legend, this stub is
 * a fixed drawing. Polygons are only stroked, never filled, and value labels are always drawn,
 * while the library lets a data set turn them off.
 */
public class RadarChart extends Chart<RadarData> {
    private final YAxis yAxis = new YAxis();
    private boolean drawWeb = true;

    public RadarChart(Context context) {
        super(context);
    }

    public RadarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getYAxis() {
        return yAxis;
    }

    public void setDrawWeb(boolean enabled) {
        drawWeb = enabled;
    }

    // The plain chart draws no touch: ignored.
    public void setTouchEnabled(boolean enabled) {
    }

    // Point of spoke index (of count spokes, the first pointing up) at the given distance from the centre.
    private PointF vertex(int index, int count, float distance) {
        double angle = Math.toRadians(-90 + 360.0 * index / count);
        return new PointF(getWidth() / 2f + distance * (float) Math.cos(angle), getHeight() / 2f + distance * (float) Math.sin(angle));
    }

    @Override
    protected void drawChart(Canvas canvas) {
        int count = 0;
        float dataMin = Float.MAX_VALUE;
        float dataMax = -Float.MAX_VALUE;
        for (RadarDataSet set : data.getDataSets()) {
            count = Math.max(count, set.getEntryCount());
            for (int i = 0; i < set.getEntryCount(); i++) {
                dataMin = Math.min(dataMin, set.getEntryForIndex(i).getY());
                dataMax = Math.max(dataMax, set.getEntryForIndex(i).getY());
            }
        }
        if (count == 0) {
            return;
        }
        float min = Float.isNaN(yAxis.getAxisMinimum()) ? dataMin : yAxis.getAxisMinimum();
        float max = Float.isNaN(yAxis.getAxisMaximum()) ? dataMax : yAxis.getAxisMaximum();
        max = Math.max(max, min + 1);
        float radius = Math.min(getWidth(), getHeight()) / 2f - dp(24);
        float scale = radius / (max - min);
        List<Float> levels = labelValues(yAxis, min, max);

        if (drawWeb) {
            for (int i = 0; i < count; i++) {
                PointF end = vertex(i, count, radius);
                drawLine(canvas, getWidth() / 2f, getHeight() / 2f, end.x, end.y);
            }
            for (float level : levels) {
                for (int i = 0; i < count; i++) {
                    PointF start = vertex(i, count, (level - min) * scale);
                    PointF end = vertex(i + 1, count, (level - min) * scale);
                    drawLine(canvas, start.x, start.y, end.x, end.y);
                }
            }
        }
        if (yAxis.isEnabled() && yAxis.isDrawLabelsEnabled()) {
            for (float level : levels) {
                PointF point = vertex(0, count, (level - min) * scale);
                drawLabel(canvas, yAxis.getValueFormatter().getFormattedValue(level), point.x + dp(14), point.y + dp(4), yAxis.getTextColor());
            }
        }
        if (xAxis.isEnabled() && xAxis.isDrawLabelsEnabled()) {
            for (int i = 0; i < count; i++) {
                PointF point = vertex(i, count, radius + dp(12));
                drawLabel(canvas, xAxis.getValueFormatter().getFormattedValue(i), point.x, point.y, xAxis.getTextColor());
            }
        }

        for (RadarDataSet set : data.getDataSets()) {
            Path polygon = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                PointF point = vertex(i, count, (set.getEntryForIndex(i).getY() - min) * scale);
                if (i == 0) {
                    polygon.moveTo(point.x, point.y);
                } else {
                    polygon.lineTo(point.x, point.y);
                }
            }
            polygon.close();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(dp(set.getLineWidth()));
            canvas.drawPath(polygon, paint);
            paint.setStrokeWidth(dp(1));
            for (int i = 0; i < set.getEntryCount(); i++) {
                RadarEntry entry = set.getEntryForIndex(i);
                PointF point = vertex(i, count, (entry.getY() - min) * scale);
                drawLabel(canvas, set.getValueFormatter().getRadarLabel(entry), point.x, point.y - dp(6), set.getValueTextColor());
            }
        }
    }
}
