/*
 * Helpers shared by the chart classes. buildRenderer and setChartSettings prepare an achartengine
 * multi-series renderer, and buildDateDataset fills the matching time-series dataset. The two
 * format methods pick date patterns from a java.util.Calendar field number used as the
 * granularity, finer fields having higher numbers.
 */
package net.soltedex.gasi.kremsalarm.charts;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Shared building blocks for the charts: renderers, chart settings, date datasets and the date
 * patterns that fit a granularity (Calendar field numbers 12, 11, 5, 2, 1, 0).
 */
public abstract class AbstractDemoChart implements IDemoChart {

  /**
   * One series renderer per colour, with the point style of the same index.
   */
  protected XYMultipleSeriesRenderer buildRenderer(int[] colors, PointStyle[] styles) {
    // colors sets how many series renderers are made; styles must have at least as many entries.
    XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
    for (int i = 0; i < colors.length; i++) {
      XYSeriesRenderer r = new XYSeriesRenderer();
      r.setColor(colors[i]);
      r.setPointStyle(styles[i]);
      renderer.addSeriesRenderer(r);
    }
    return renderer;
  }

  protected void setChartSettings(XYMultipleSeriesRenderer renderer, String title, String xTitle,
      String yTitle, double xMin, double xMax, double yMin, double yMax, int axesColor,
      int labelsColor) {
    renderer.setChartTitle(title);
    renderer.setXTitle(xTitle);
    renderer.setYTitle(yTitle);
    renderer.setXAxisMin(xMin);
    renderer.setXAxisMax(xMax);
    renderer.setYAxisMin(yMin);
    renderer.setYAxisMax(yMax);
    renderer.setAxesColor(axesColor);
    renderer.setLabelsColor(labelsColor);
  }

  /**
   * One time series per title; xValues and yValues are indexed like titles.
   */
  protected XYMultipleSeriesDataset buildDateDataset(String[] titles, List<Date[]> xValues,
      List<double[]> yValues) {
    // Series order follows titles, which must line up with the renderers from buildRenderer. Each
    // yValues array needs at least as many entries as its xValues array.
    XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    for (int i = 0; i < titles.length; i++) {
      TimeSeries series = new TimeSeries(titles[i]);
      Date[] xV = xValues.get(i);
      double[] yV = yValues.get(i);
      for (int k = 0; k < xV.length; k++) {
        series.add(xV[k], yV[k]);
      }
      dataset.addSeries(series);
    }
    return dataset;
  }

  /**
   * Pattern of the x labels: times for minute and hour rows, days, months, then years.
   */
  protected String getXLabelTimeformat(int granularity) {
    // The checks run from finest to coarsest because each uses >=. MINUTE (12) gives "HH:mm",
    // HOUR_OF_DAY (11) "dd.MM. HH:mm", DAY_OF_MONTH (5) "dd.MM.", MONTH (2) "MM.yyyy", and YEAR
    // (1) or ERA (0) "yyyy".
    return granularity >= Calendar.MINUTE ? "HH:mm" : granularity >= Calendar.HOUR_OF_DAY ? "dd.MM. HH:mm"
        : granularity >= Calendar.DAY_OF_MONTH ? "dd.MM." : granularity >= Calendar.MONTH ? "MM.yyyy" : "yyyy";
  }

  /**
   * Pattern of the chart title's dates for the given granularity.
   */
  protected String getTitleTimeformat(int granularity) {
    // Unlike the x labels, minute and hour both keep the full date with the time, so 12 and 11
    // give "dd.MM.yyyy HH:mm".
    return granularity >= Calendar.HOUR_OF_DAY ? "dd.MM.yyyy HH:mm" : granularity >= Calendar.DAY_OF_MONTH ? "dd.MM.yyyy"
        : granularity >= Calendar.MONTH ? "MM.yyyy" : "yyyy";
  }
}
