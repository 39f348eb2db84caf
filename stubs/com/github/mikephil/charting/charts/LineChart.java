// Stand-in for MPAndroidChart's LineChart: draws each data set as a (smoothed) line with optional
// fill and value labels, the left axis and the x axis, labels from the axes' value formatters.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * Unlike MPAndroidChart's LineChart, this stub never draws the right axis, point circles or a
 * legend. It also takes the y range straight from the data or the fixed left-axis limits, without
 * the library's default extra space above and below.
 */
public class LineChart extends Chart<LineData> implements LineDataProvider {
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    // The plain chart has no grid background, touch, zoom or highlighting: these are ignored.
    public void setDrawGridBackground(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    // No animation: the chart is simply redrawn.
    public void animateY(int durationMillis) {
        invalidate();
    }

    // Bounds of all entries: {xMin, xMax, yMin, yMax}.
    private float[] bounds() {
        float[] bounds = {Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE};
        if (data != null) {
            for (ILineDataSet set : data.getDataSets()) {
                for (int i = 0; i < set.getEntryCount(); i++) {
                    Entry entry = set.getEntryForIndex(i);
                    bounds[0] = Math.min(bounds[0], entry.getX());
                    bounds[1] = Math.max(bounds[1], entry.getX());
                    bounds[2] = Math.min(bounds[2], entry.getY());
                    bounds[3] = Math.max(bounds[3], entry.getY());
                }
            }
        }
        return bounds;
    }

    @Override
    public float getYChartMin() {
        return Float.isNaN(axisLeft.getAxisMinimum()) ? bounds()[2] : axisLeft.getAxisMinimum();
    }

    @Override
    protected void drawChart(Canvas canvas) {
        float[] bounds = bounds();
        if (bounds[0] > bounds[1]) {
            return;
        }
        float xMin = bounds[0];
        float xMax = Math.max(bounds[1], xMin + 1);
        float yMin = getYChartMin();
        float yMax = Float.isNaN(axisLeft.getAxisMaximum()) ? bounds[3] : axisLeft.getAxisMaximum();
        yMax = Math.max(yMax, yMin + 1);
        float left = dp(40);
        float top = dp(16);
        float right = getWidth() - dp(16);
        float bottom = getHeight() - dp(32);
        float scaleX = (right - left) / (xMax - xMin);
        float scaleY = (bottom - top) / (yMax - yMin);

        if (xAxis.isEnabled() && xAxis.isDrawAxisLineEnabled()) {
            drawLine(canvas, left, bottom, right, bottom);
        }
        // The x labels always go below the plot here, whatever position is set, while the
        // library's default x axis position is the top.
        if (xAxis.isEnabled() && xAxis.isDrawLabelsEnabled()) {
            for (float value : labelValues(xAxis, xMin, xMax)) {
                float x = left + (value - xMin) * scaleX;
                canvas.save();
                canvas.rotate(xAxis.getLabelRotationAngle(), x, bottom + dp(14));
                drawLabel(canvas, xAxis.getValueFormatter().getFormattedValue(value), x, bottom + dp(14), xAxis.getTextColor());
                canvas.restore();
            }
        }
        if (axisLeft.isEnabled() && axisLeft.isDrawAxisLineEnabled()) {
            drawLine(canvas, left, top, left, bottom);
        }
        if (axisLeft.isEnabled() && axisLeft.isDrawLabelsEnabled()) {
            for (float value : labelValues(axisLeft, yMin, yMax)) {
                float y = bottom - (value - yMin) * scaleY;
                drawLabel(canvas, axisLeft.getValueFormatter().getFormattedValue(value), left - dp(18), y + dp(4), axisLeft.getTextColor());
            }
        }

        for (ILineDataSet set : data.getDataSets()) {
            int count = set.getEntryCount();
            if (count == 0) {
                continue;
            }
            float[] xs = new float[count];
            float[] ys = new float[count];
            Path line = new Path();
            for (int i = 0; i < count; i++) {
                Entry entry = set.getEntryForIndex(i);
                xs[i] = left + (entry.getX() - xMin) * scaleX;
                ys[i] = bottom - (entry.getY() - yMin) * scaleY;
                if (i == 0) {
                    line.moveTo(xs[i], ys[i]);
                } else if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                    float middleX = (xs[i - 1] + xs[i]) / 2;
                    line.cubicTo(middleX, ys[i - 1], middleX, ys[i], xs[i], ys[i]);
                } else {
                    line.lineTo(xs[i], ys[i]);
                }
            }
            if (set.isDrawFilledEnabled()) {
                float fillValue = set.getFillFormatter() == null ? yMin : set.getFillFormatter().getFillLinePosition(set, this);
                float fillY = bottom - (fillValue - yMin) * scaleY;
                Path fill = new Path(line);
                fill.lineTo(xs[count - 1], fillY);
                fill.lineTo(xs[0], fillY);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getFillColor());
                paint.setAlpha(85);
                canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getColor());
            canvas.drawPath(line, paint);
            if (set.isDrawValuesEnabled()) {
                for (int i = 0; i < count; i++) {
                    String text = set.getValueFormatter().getFormattedValue(set.getEntryForIndex(i).getY());
                    drawLabel(canvas, text, xs[i], ys[i] - dp(6), set.getValueTextColor());
                }
            }
        }
    }
}
