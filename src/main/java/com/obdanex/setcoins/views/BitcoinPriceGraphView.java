/*
 * Styles an MPAndroidChart line chart and plots a list of bitcoin prices against readable dates. A
 * caller wraps an existing chart, calls formatLinechart once to style the axes, then calls
 * buildTotalChart with price records. buildTotalChart turns each record into an x-axis label and a
 * plotted value and raises maxValuePrice to the highest price seen. It then passes the assembled
 * data to buildChart, which styles every data set, installs the data, sizes the left-axis labels
 * from maxValuePrice and animates the chart.
 */
package com.obdanex.setcoins.views;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.obdanex.setcoins.R;
import com.obdanex.setcoins.models.BitcoinPrice;
import com.obdanex.setcoins.util.DateUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

// Custom bitcoin price graph to show bitcoin price over time
public class BitcoinPriceGraphView {

    private String TAG = BitcoinPriceGraphView.class.getSimpleName();
    public String currentChart;

    private Context context;
    private LineChart chart;

    /**
     * Starts at 0 and is only ever raised, including across repeated buildTotalChart calls;
     * buildChart reads it for the label count.
     */
    private double maxValuePrice;

    public BitcoinPriceGraphView(Context ctx, LineChart lc) {
        this.context = ctx;
        this.chart = lc;
    }

    /**
     * Only the left Y axis is shown; its range is not forced to start at zero, so price movements
     * are not flattened against a zero baseline.
     */
    public void formatLinechart() {
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setTextColor(Color.parseColor("#000000"));
        xAxis.setGridColor(Color.parseColor("#2196F3"));

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTextColor(Color.parseColor("#000000"));
        leftAxis.setDrawGridLines(false);
        leftAxis.setValueFormatter(new SetcoinsValueFormatter());
        leftAxis.setStartAtZero(false);
        leftAxis.setGridColor(Color.parseColor("#2196F3"));

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setStartAtZero(false);
        rightAxis.setEnabled(false);

        chart.getLegend().setEnabled(false);

        chart.setDescription("");
        chart.setBackgroundColor(Color.parseColor("#ffffff"));
        chart.setGridBackgroundColor(Color.parseColor("#ffffff"));
        chart.setDescriptionPosition(100, 100);
    }

    public void buildChart(LineData data) {
        // Clears earlier data before the new data is styled and installed.
        chart.clear();

        for (int i = 0; i < data.getDataSetCount(); i++) {
            LineDataSet lds = data.getDataSetByIndex(i);
            formatLineDataSet(lds, ContextCompat.getColor(context, R.color.primary));
        }

        data.setValueTextSize(9f);
        data.setDrawValues(false);
        chart.setData(data);
        // The label count is capped at 8: a top price of 950.7 truncates to 950, giving 8 labels,
        // while 5.4 gives 5. Passing true forces exactly that count, and a top price below 1 gives
        // zero labels.
        chart.getAxisLeft().setLabelCount(Math.min((int) maxValuePrice, 8), true);

        chart.animateY(1500, Easing.EasingOption.EaseInOutCirc);
        chart.notifyDataSetChanged();
    }

    public void buildTotalChart(ArrayList<BitcoinPrice> bitcoinPriceValues) {
        List<String> longestTimeUnits = new ArrayList<>();
        ArrayList<Entry> entries = new ArrayList<>();
        int timeUnitLength = bitcoinPriceValues.size();
        List<String> timeUnits = new ArrayList<>();
        for (int i = 0; i < timeUnitLength; i++) {
            // Position i is both this record's x index and the index of its date label.
            String formattedDate = DateUtils.getReadableFormattedDateFromString(bitcoinPriceValues.get(i).getDate());
            timeUnits.add(formattedDate);
            double price = bitcoinPriceValues.get(i).getPrice();
            if (price > maxValuePrice) {
                maxValuePrice = price;
            }
            // The cast truncates the price, so 950.7 is plotted as 950.
            BarEntry point = new BarEntry((int) price, i);
            entries.add(point);
            if (timeUnits.size() > longestTimeUnits.size()) {
                longestTimeUnits = timeUnits;
            }
        }

        LineData data = new LineData(longestTimeUnits);
        for (int i = 0; i < entries.size(); i++) {
            LineDataSet lds = new LineDataSet(entries, "BITCOIN PRICE");
            data.addDataSet(lds);
        }

        chart.setData(data);
        buildChart(data);

        // Records which chart was built last, for callers reading this public field.
        currentChart = "total";
    }

    /**
     * Draws a smoothed line in the given colour with an opaque primary_light fill beneath it, no
     * point markers and only a vertical highlight line.
     */
    public void formatLineDataSet(LineDataSet lds, int color) {
        lds.setDrawCubic(true);
        lds.setCubicIntensity(0.15f);
        lds.setFillAlpha(255);
        lds.setDrawFilled(true);
        lds.setDrawCircles(false);
        lds.setLineWidth(1.8f);
        lds.setColor(color);
        lds.setFillColor(ContextCompat.getColor(context, R.color.primary_light));
        lds.setDrawHorizontalHighlightIndicator(false);
        lds.setHighlightLineWidth(3.0f);
    }

    public class SetcoinsValueFormatter implements ValueFormatter {
        private DecimalFormat format;

        public SetcoinsValueFormatter() {
            // Groups thousands and shows no decimals, so 12345.6 formats as "12,346" in an English
            // locale.
            format = new DecimalFormat("###,###,###");
        }

        @Override
        public String getFormattedValue(float value) {
            return format.format(value);
        }
    }

}
