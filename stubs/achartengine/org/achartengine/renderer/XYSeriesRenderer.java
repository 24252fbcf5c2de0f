/*
 * Stand-in for AChartEngine's XYSeriesRenderer: how one series is drawn.
 */
package org.achartengine.renderer;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {
  public int color;
  public float lineWidth = 1;
  public final List<FillOutsideLine> fills = new ArrayList<FillOutsideLine>();
  PointStyle pointStyle;
  boolean displayChartValues;
  NumberFormat chartValuesFormat;
  float chartValuesTextSize;

  public void setColor(int color) {
    this.color = color;
  }

  public void setPointStyle(PointStyle style) {
    pointStyle = style;
  }

  public void addFillOutsideLine(FillOutsideLine fill) {
    fills.add(fill);
  }

  public void setLineWidth(float width) {
    lineWidth = width;
  }

  public void setDisplayChartValues(boolean display) {
    displayChartValues = display;
  }

  public void setChartValuesFormat(NumberFormat format) {
    chartValuesFormat = format;
  }

  public void setChartValuesTextSize(float size) {
    chartValuesTextSize = size;
  }

  /** The area between the line and the chart's bottom, filled in a colour. */
  public static class FillOutsideLine {
    /**
     * Only BOUNDS_ALL exists here, and GraphicalView ignores the type and always fills down to the
     * bottom; the library has several fill types.
     */
    public enum Type { BOUNDS_ALL }

    final Type type;
    public int color;

    public FillOutsideLine(Type type) {
      this.type = type;
    }

    public void setColor(int color) {
      this.color = color;
    }
  }
}
