/*
 * Stand-in for AChartEngine's ChartFactory (no registry serves the library): only the call that
 * PegelHistoryChart makes.
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

  /**
   * A view that draws the dataset's time series as lines; format is the x labels' date pattern.
   */
  public static GraphicalView getTimeChartView(Context context, XYMultipleSeriesDataset dataset,
      XYMultipleSeriesRenderer renderer, String format) {
    // Skips the check that series and renderer counts match, which AChartEngine enforces by
    // throwing.
    return new GraphicalView(context, dataset, renderer, format);
  }
}
