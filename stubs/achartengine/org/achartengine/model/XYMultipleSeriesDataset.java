/*
 * Stand-in for AChartEngine's XYMultipleSeriesDataset: the series of one chart, in order.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library, this class offers no way to remove a series.
 */
public class XYMultipleSeriesDataset {
  private final List<TimeSeries> series = new ArrayList<TimeSeries>();

  public void addSeries(TimeSeries s) {
    series.add(s);
  }

  public int getSeriesCount() {
    return series.size();
  }

  public TimeSeries getSeriesAt(int index) {
    return series.get(index);
  }
}
