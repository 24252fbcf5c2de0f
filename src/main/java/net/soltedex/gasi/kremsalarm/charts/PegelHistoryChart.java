/*
 * Draws the water-level history as a time chart with three series on one shared time axis: the
 * measured levels and two flat lines at the station's pre-alarm and alarm levels. execute fills
 * parallel arrays and styles a renderer obtained from the base class's buildRenderer and
 * setChartSettings. It then passes titles, dates and values to buildDateDataset and ChartFactory.
 * Series are matched by position, so titles, values, colors and styles must stay in the same
 * order. getTitle is separate and formats two timestamps for a heading.
 */
package net.soltedex.gasi.kremsalarm.charts;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.soltedex.gasi.kremsalarm.R;
import net.soltedex.gasi.kremsalarm.db.Pegel;
import net.soltedex.gasi.kremsalarm.db.Station;
import net.soltedex.gasi.kremsalarm.tools.Helper;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Pegelverlauf-Diagramm.
 */
public class PegelHistoryChart extends AbstractDemoChart {
  /**
   * Returns the chart name.
   * 
   * @return the chart name
   */
  @Override
  public String getName() {
    return "Sales comparison";
  }

  /**
   * Returns the chart description.
   * 
   * @return the chart description
   */
  @Override
  public String getDesc() {
    return "Monthly sales advance for 2 years (interpolated line and area charts)";
  }

  /**
   * Builds the chart view.
   * 
   * @param context the context
   * @param pegelHistory
   * @param granularity
   * @param station
   * @return the chart view
   */
  @Override
  public GraphicalView execute(Context context, List<Pegel> pegelHistory, int granularity, Station station) {

	// The list must hold at least one reading, because get(0) throws on an empty list. The x range
	// is taken from the first and last entries, not searched for, so it fits the data only when
	// the list is in ascending time order.
	int pegelCnt = pegelHistory.size(); 
	Date minDate = pegelHistory.get(0).getTimestamp();
	Date maxDate = pegelHistory.get(pegelCnt - 1).getTimestamp();

	Resources res = context.getResources();
	int logoBlue = res.getColor(R.color.logo_color_0_blue);
	int logoOlive = res.getColor(R.color.logo_color_3_olive);
	
	// Index 0 is the measured series, 1 the pre-alarm line and 2 the alarm line; the renderer loop
	// below relies on index 0 being the measured one.
	String[] titles = new String[] { 
			"Krems", 
			"Voralarmgrenze", 
			"Alarmgrenze"	
	};
    List<Date[]> dates = new ArrayList<Date[]>();
    List<double[]> values = new ArrayList<double[]>();
    
    // Datenarray anlegen und mit Daten befuellen...
    double[] yValues = new double[pegelCnt];
    double[] yVoralarmgrenze = new double[pegelCnt];
    double[] yAlarmgrenze = new double[pegelCnt];
    Date[] dateArr = new Date[pegelCnt];
    for(int i = 0; i < pegelCnt; i++) {
    	Pegel p = pegelHistory.get(i);
    	yValues[i] = p.getWasserstand();
    	// Repeating the thresholds at every timestamp makes them horizontal lines over exactly the
    	// span of the readings.
    	yVoralarmgrenze[i] = station.getVorwarn();
    	yAlarmgrenze[i] = station.getWarn();
    	dateArr[i] = p.getTimestamp();
    }
    values.add(yValues);
    values.add(yVoralarmgrenze);
    values.add(yAlarmgrenze);
    // alle Daten haben die gleichen Stuetzstellen (x-Wert)
    for (int i = 0; i < titles.length; i++) {
    	dates.add(dateArr);
    }
    int[] colors = new int[] { Color.BLACK, logoOlive, Color.RED };
    PointStyle[] styles = new PointStyle[] { PointStyle.POINT, PointStyle.POINT, PointStyle.POINT };
    XYMultipleSeriesRenderer renderer = buildRenderer(colors, styles);
    String title = "";
    String xTitle = "";
    String yTitle = "";
    // Time-axis values are milliseconds since the epoch, held as doubles.
    double xMin = minDate.getTime();
    double xMax = maxDate.getTime();
    int yMin = 0;
    // The cast applies before the doubling, so the fraction is dropped first: an alarm level of
    // 520.7 gives 520 and a y maximum of 1040.
    int yMax = (int)station.getWarn() * 2; 
    int labelsColor = Color.BLUE;
    int axesColor = Color.BLACK;
    int gridColor = Color.LTGRAY;
    int xLabelsColors = Color.BLACK;
    int yLabelsColors = Color.BLACK;
    setChartSettings(renderer, title, xTitle, yTitle, xMin, xMax, yMin, yMax, axesColor, labelsColor);
    renderer.setXLabels(12);
    renderer.setXLabelsAngle(290);
    renderer.setLabelsColor(labelsColor);
    renderer.setYLabels(10);
    renderer.setLabelsTextSize(24);  // fuer X-Achsenbeschriftung
    renderer.setAxesColor(axesColor);
    renderer.setChartTitleTextSize(30);
    renderer.setTextTypeface("sans_serif", Typeface.BOLD);
    renderer.setAxisTitleTextSize(25);
    renderer.setLegendTextSize(25);
	// Alpha 0 makes the margin area fully transparent.
	renderer.setMarginsColor(Color.argb(0, 0xff, 0, 0));
    renderer.setAntialiasing(true);
	renderer.setGridColor(gridColor);
	renderer.setShowGridX(true);
	renderer.setShowGridY(false);
	renderer.setShowLegend(false);
	renderer.setLabelFormat(NumberFormat.getIntegerInstance());
    renderer.setXLabelsColor(xLabelsColors);
    renderer.setYLabelsColor(0, yLabelsColors);
    // Zooming and panning are allowed along the time axis only.
    renderer.setZoomEnabled(true, false);
    renderer.setPanEnabled(true, false);
    renderer.setXLabelsAlign(Paint.Align.LEFT);
    int seriesRendererCnt = renderer.getSeriesRendererCount();
    for (int i = 0; i < seriesRendererCnt; i++) {
    	XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(i);
    	// Only the measured series gets the blue area fill and the 4.5 line width; the two
    	// threshold lines use the thinner 3.
    	if(i == 0) {
    		XYSeriesRenderer.FillOutsideLine fill = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL);
    		fill.setColor(logoBlue);
    		seriesRenderer.addFillOutsideLine(fill);
    		seriesRenderer.setLineWidth(4.5f);
    	    seriesRenderer.setDisplayChartValues(false);
    	    seriesRenderer.setChartValuesFormat(Helper.WASSERSTAND_FORMAT);
    	}
    	else {
    		seriesRenderer.setLineWidth(3f);
    	    seriesRenderer.setDisplayChartValues(false);
    	}
   	    seriesRenderer.setChartValuesTextSize(20);
	}
    // The date pattern for the x labels depends on the granularity and comes from the base class.
    String xLabelTimeFormat = getXLabelTimeformat(granularity);
    return ChartFactory.getTimeChartView(context, buildDateDataset(titles, dates, values), renderer, xLabelTimeFormat);
  }

	/**
	 * Liefert Titel fuer den Graphen.
	 * @param granularity
	 * @param minDate
	 * @param maxDate
	 * @param res
	 * @return
	 */
	public String getTitle(int granularity, Date minDate, Date maxDate, Resources res) {
		// The pattern depends on the granularity. The locale comes from the resource
		// configuration, so any month or day names follow it. The result is both formatted dates
		// joined by " - ".
		String titleTimeformat = getTitleTimeformat(granularity);
		Locale locale = res.getConfiguration().locale;
		SimpleDateFormat dateFormat = new SimpleDateFormat(titleTimeformat, locale);
		String timeFrom = dateFormat.format(minDate);
		String timeTo = dateFormat.format(maxDate);
		return timeFrom + " - " + timeTo;
	}

}
