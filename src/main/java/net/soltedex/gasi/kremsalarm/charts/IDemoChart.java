/*
 * Contract for a chart that reports a name and description and builds a GraphicalView from Pegel
 * readings, a granularity and a Station.
 */
package net.soltedex.gasi.kremsalarm.charts;

import android.content.Context;

import java.util.List;

import net.soltedex.gasi.kremsalarm.db.Pegel;
import net.soltedex.gasi.kremsalarm.db.Station;

import org.achartengine.GraphicalView;

public interface IDemoChart {
  public static final String NAME = "name";
  public static final String DESC = "desc";

  public String getName();
  public String getDesc();
  public GraphicalView execute(Context context, List<Pegel> pegelHistory, int granularity, Station station);
}
