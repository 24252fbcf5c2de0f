/*
 * Stand-in for AChartEngine's PointStyle: the one style the app uses.
 */
package org.achartengine.chart;

public enum PointStyle {
  /**
   * Only POINT here; the library also has CIRCLE, SQUARE and others.
   */
  POINT
}
