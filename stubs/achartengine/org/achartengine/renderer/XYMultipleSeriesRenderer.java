/*
 * Stand-in for AChartEngine's XYMultipleSeriesRenderer: the chart's settings and one renderer per
 * series. Setters keep their values; GraphicalView draws with ranges, colours and label size.
 */
package org.achartengine.renderer;

import android.graphics.Paint;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer {
  private final List<XYSeriesRenderer> renderers = new ArrayList<XYSeriesRenderer>();
  /**
   * Unset ranges stay 0 here, whereas AChartEngine computes missing axis limits from the data.
   */
  public double xMin, xMax, yMin, yMax;
  public int axesColor, xLabelsColor;
  public float labelsTextSize = 10;
  /**
   * These are only stored and never read, while the library draws the titles, grid, legend and
   * labels and handles zoom and pan with them.
   */
  String chartTitle, xTitle, yTitle, typefaceName;
  int xLabels, yLabels, labelsColor, marginsColor, gridColor, typefaceStyle;
  int[] yLabelsColor = new int[1];
  float xLabelsAngle, chartTitleTextSize, axisTitleTextSize, legendTextSize;
  boolean antialiasing, showGridX, showGridY, showLegend, zoomX, zoomY, panX, panY;
  NumberFormat labelFormat;
  Paint.Align xLabelsAlign;

  public void addSeriesRenderer(XYSeriesRenderer renderer) {
    renderers.add(renderer);
  }

  public int getSeriesRendererCount() {
    return renderers.size();
  }

  public XYSeriesRenderer getSeriesRendererAt(int index) {
    return renderers.get(index);
  }

  public void setChartTitle(String title) { chartTitle = title; }
  public void setXTitle(String title) { xTitle = title; }
  public void setYTitle(String title) { yTitle = title; }
  public void setXAxisMin(double min) { xMin = min; }
  public void setXAxisMax(double max) { xMax = max; }
  public void setYAxisMin(double min) { yMin = min; }
  public void setYAxisMax(double max) { yMax = max; }
  public void setAxesColor(int color) { axesColor = color; }
  public void setLabelsColor(int color) { labelsColor = color; }
  public void setXLabels(int count) { xLabels = count; }
  public void setYLabels(int count) { yLabels = count; }
  public void setXLabelsAngle(float angle) { xLabelsAngle = angle; }
  public void setLabelsTextSize(float size) { labelsTextSize = size; }
  public void setChartTitleTextSize(float size) { chartTitleTextSize = size; }
  public void setTextTypeface(String name, int style) { typefaceName = name; typefaceStyle = style; }
  public void setAxisTitleTextSize(float size) { axisTitleTextSize = size; }
  public void setLegendTextSize(float size) { legendTextSize = size; }
  public void setMarginsColor(int color) { marginsColor = color; }
  public void setAntialiasing(boolean on) { antialiasing = on; }
  public void setGridColor(int color) { gridColor = color; }
  public void setShowGridX(boolean show) { showGridX = show; }
  public void setShowGridY(boolean show) { showGridY = show; }
  public void setShowLegend(boolean show) { showLegend = show; }
  public void setLabelFormat(NumberFormat format) { labelFormat = format; }
  public void setXLabelsColor(int color) { xLabelsColor = color; }
  public void setYLabelsColor(int scale, int color) { yLabelsColor[scale] = color; }
  public void setZoomEnabled(boolean x, boolean y) { zoomX = x; zoomY = y; }
  public void setPanEnabled(boolean x, boolean y) { panX = x; panY = y; }
  public void setXLabelsAlign(Paint.Align align) { xLabelsAlign = align; }
}
