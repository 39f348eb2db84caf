// Stand-in for MPAndroidChart's Chart: a plain View that keeps its data and draws it in onDraw,
// or the "no data" text while it has none.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike MPAndroidChart's Chart, a ViewGroup that draws its description and legend, this stub is a
 * plain View that keeps both but never draws them.
 */
public abstract class Chart<T extends ChartData<?>> extends View {
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final XAxis xAxis = new XAxis();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    protected T data;
    private String noDataText = "No chart data available.";

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public T getData() {
        return data;
    }

    public void clear() {
        data = null;
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStrokeWidth(dp(1));
        paint.setTextSize(dp(10));
        paint.setTextAlign(Paint.Align.CENTER);
        // The no-data text also shows here when there are zero data sets, while the library checks
        // only for null data.
        if (data == null || data.getDataSetCount() == 0) {
            drawLabel(canvas, noDataText, getWidth() / 2f, getHeight() / 2f, Color.GRAY);
        } else {
            drawChart(canvas);
        }
    }

    protected abstract void drawChart(Canvas canvas);

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    protected void drawLabel(Canvas canvas, String text, float x, float y, int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawText(text, x, y, paint);
    }

    protected void drawLine(Canvas canvas, float startX, float startY, float stopX, float stopY) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        canvas.drawLine(startX, startY, stopX, stopY, paint);
    }

    // Label values from min to max: about the axis's label count, steps a multiple of its granularity.
    protected static List<Float> labelValues(AxisBase axis, float min, float max) {
        float step = Math.max((max - min) / Math.max(axis.getLabelCount() - 1, 1), axis.getGranularity());
        if (axis.getGranularity() > 0) {
            step = axis.getGranularity() * (float) Math.ceil(step / axis.getGranularity());
        }
        List<Float> values = new ArrayList<>();
        for (double value = Math.ceil(min / step) * step; value <= max + step / 1000; value += step) {
            values.add((float) value);
        }
        return values;
    }
}
