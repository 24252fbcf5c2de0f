/*
 * Stand-in for AChartEngine's GraphicalView: draws each series as a line in its renderer's colour
 * within the renderer's axis ranges, the first and last x labels in the given date pattern.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraphicalView extends View {
  private final XYMultipleSeriesDataset dataset;
  private final XYMultipleSeriesRenderer renderer;
  private final String format;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  /**
   * The library's constructor takes a Context and a chart object, not a dataset and renderer.
   */
  GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String format) {
    super(context);
    this.dataset = dataset;
    this.renderer = renderer;
    this.format = format;
  }

  /**
   * Unlike AChartEngine's view, this draws no y labels, grid, legend, titles, point markers or
   * middle x labels, and it ignores touch, so zoom and pan never act.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    float w = getWidth(), h = getHeight() - renderer.labelsTextSize - 4;
    for (int s = 0; s < dataset.getSeriesCount(); s++) {
      TimeSeries series = dataset.getSeriesAt(s);
      XYSeriesRenderer r = renderer.getSeriesRendererAt(s);
      Path line = new Path();
      for (int i = 0; i < series.getItemCount(); i++) {
        float x = (float) ((series.getX(i) - renderer.xMin) / (renderer.xMax - renderer.xMin) * w);
        float y = (float) (h - (series.getY(i) - renderer.yMin) / (renderer.yMax - renderer.yMin) * h);
        if (i == 0) line.moveTo(x, y); else line.lineTo(x, y);
      }
      for (XYSeriesRenderer.FillOutsideLine fill : r.fills) {
        Path area = new Path(line);
        area.lineTo(w, h);
        area.lineTo(0, h);
        area.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fill.color);
        canvas.drawPath(area, paint);
      }
      paint.setStyle(Paint.Style.STROKE);
      paint.setColor(r.color);
      paint.setStrokeWidth(r.lineWidth);
      canvas.drawPath(line, paint);
    }
    paint.setColor(renderer.axesColor);
    paint.setStrokeWidth(1);
    canvas.drawLine(0, h, w, h, paint);
    canvas.drawLine(0, 0, 0, h, paint);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(renderer.xLabelsColor);
    paint.setTextSize(renderer.labelsTextSize);
    SimpleDateFormat df = new SimpleDateFormat(format);
    canvas.drawText(df.format(new Date((long) renderer.xMin)), 0, getHeight() - 2, paint);
    String last = df.format(new Date((long) renderer.xMax));
    canvas.drawText(last, w - paint.measureText(last), getHeight() - 2, paint);
  }
}
