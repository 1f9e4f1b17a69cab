// Stand-in for MPAndroidChart 2.x's LineChart (not served here): a View that keeps its data, axes
// and legend, draws each data set as a polyline and reports the entry nearest a touch.
// Entry xIndex i sits at x = i * width / (xValCount - 1) (the middle when there is one x value);
// y spans the data's min..max (from 0 if the left axis starts at zero) above the x labels.
// A touch is reported on ACTION_UP: the entry nearest by x (ties go to the lower data set index)
// if it lies within half an x step of the touch, else onNothingSelected().
// Description and legend are kept but not drawn; animateY draws the final chart at once.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

public class LineChart extends View {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density = getResources().getDisplayMetrics().density;
    private String description = "";
    private float descriptionX;
    private float descriptionY;
    private int gridBackgroundColor = Color.rgb(240, 240, 240);
    private LineData data;
    private OnChartValueSelectedListener selectedListener;
    // The plotted y range and its pixels, set by onDraw.
    private float yMin;
    private float yMax;
    private float top;
    private float bottom;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(10 * density);
    }

    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public Legend getLegend() { return legend; }
    public LineData getData() { return data; }

    public void setDescription(String description) { this.description = description; }

    public void setDescriptionPosition(float x, float y) {
        descriptionX = x;
        descriptionY = y;
    }

    public void setGridBackgroundColor(int color) {
        gridBackgroundColor = color;
        invalidate();
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectedListener = listener;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public void clear() { setData(null); }

    public void notifyDataSetChanged() { invalidate(); }

    public void animateY(int durationMillis, Easing.EasingOption option) { invalidate(); }

    private float xPixel(int xIndex) {
        int count = data.getXVals().size();
        return count > 1 ? xIndex * getWidth() / (count - 1f) : getWidth() / 2f;
    }

    private float yPixel(float val) {
        return bottom - (val - yMin) / (yMax - yMin) * (bottom - top);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        top = paint.getTextSize();
        bottom = getHeight() - paint.getTextSize() * 1.5f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(gridBackgroundColor);
        canvas.drawRect(0, top, getWidth(), bottom, paint);
        // With no data, this stub draws only the grid background, whereas MPAndroidChart draws its
        // no-data text.
        if (data == null) {
            return;
        }
        yMin = axisLeft.isStartAtZero() ? Math.min(0f, data.getYBound(true)) : data.getYBound(true);
        yMax = Math.max(data.getYBound(false), yMin + 1);
        for (int i = 0; i < data.getDataSetCount(); i++) {
            drawDataSet(canvas, data.getDataSetByIndex(i));
        }
        drawXAxis(canvas);
        drawYAxis(canvas, axisLeft, 0, Paint.Align.LEFT);
        drawYAxis(canvas, axisRight, getWidth(), Paint.Align.RIGHT);
    }

    private void drawDataSet(Canvas canvas, LineDataSet set) {
        List<Entry> entries = set.getYVals();
        if (entries.isEmpty()) {
            return;
        }
        // Only the line and its optional fill are drawn. MPAndroidChart's LineChart also draws a
        // circle at each entry and the entry's value by default, which this stub never does.
        Path line = new Path();
        line.moveTo(xPixel(entries.get(0).getXIndex()), yPixel(entries.get(0).getVal()));
        for (Entry e : entries) {
            line.lineTo(xPixel(e.getXIndex()), yPixel(e.getVal()));
        }
        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(line);
            fill.lineTo(xPixel(entries.get(entries.size() - 1).getXIndex()), bottom);
            fill.lineTo(xPixel(entries.get(0).getXIndex()), bottom);
            fill.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.getFillColor());
            paint.setAlpha(set.getFillAlpha());
            canvas.drawPath(fill, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(set.getColor());
        paint.setStrokeWidth(set.getLineWidth() * density);
        canvas.drawPath(line, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
    }

    private void drawXAxis(Canvas canvas) {
        List<String> labels = data.getXVals();
        if (!xAxis.isEnabled() || labels.isEmpty()) {
            return;
        }
        float widest = 1;
        for (String label : labels) {
            widest = Math.max(widest, paint.measureText(label));
        }
        // Every step-th label is drawn, so that they do not overlap.
        int step = Math.max(1, (int) Math.ceil(labels.size() * (widest + 4 * density) / Math.max(1, getWidth())));
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < labels.size(); i += step) {
            paint.setColor(xAxis.getGridColor());
            if (xAxis.isDrawGridLinesEnabled()) {
                canvas.drawLine(xPixel(i), top, xPixel(i), bottom, paint);
            }
            paint.setColor(xAxis.getTextColor());
            float x = Math.min(Math.max(xPixel(i), widest / 2), getWidth() - widest / 2);
            canvas.drawText(labels.get(i), x, getHeight() - paint.getTextSize() * 0.3f, paint);
        }
    }

    /** Draws the axis's label count of labels, evenly from yMin to yMax, at x. */
    private void drawYAxis(Canvas canvas, YAxis axis, float x, Paint.Align align) {
        int count = axis.getLabelCount();
        if (!axis.isEnabled() || count < 1) {
            return;
        }
        paint.setTextAlign(align);
        for (int i = 0; i < count; i++) {
            float val = count == 1 ? yMin : yMin + i * (yMax - yMin) / (count - 1);
            paint.setColor(axis.getGridColor());
            if (axis.isDrawGridLinesEnabled()) {
                canvas.drawLine(0, yPixel(val), getWidth(), yPixel(val), paint);
            }
            paint.setColor(axis.getTextColor());
            canvas.drawText(axis.getFormattedLabel(val), x, yPixel(val) - 2 * density, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true; // taking ACTION_DOWN is what brings the ACTION_UP here
        }
        float x = event.getX();
        boolean inView = x >= 0 && x <= getWidth() && event.getY() >= 0 && event.getY() <= getHeight();
        Entry nearest = null;
        int nearestSet = -1;
        float distance = Float.MAX_VALUE;
        for (int i = 0; data != null && inView && i < data.getDataSetCount(); i++) {
            for (Entry e : data.getDataSetByIndex(i).getYVals()) {
                if (Math.abs(xPixel(e.getXIndex()) - x) < distance) {
                    distance = Math.abs(xPixel(e.getXIndex()) - x);
                    nearest = e;
                    nearestSet = i;
                }
            }
        }
        if (nearest != null) {
            int count = data.getXVals().size();
            float halfStep = (count > 1 ? getWidth() / (count - 1f) : getWidth()) / 2;
            nearest = distance <= halfStep ? nearest : null;
        }
        if (selectedListener != null && nearest == null) {
            selectedListener.onNothingSelected();
        } else if (selectedListener != null) {
            selectedListener.onValueSelected(nearest, nearestSet, new Highlight(nearest.getXIndex(), nearestSet));
        }
        return true;
    }
}
