/*
 * Turns a list of PegelListEntry objects into rows for a list or spinner, built from the
 * pegel_textlist_item layout. Each row shows the water level, a change arrow and text, and a
 * timestamp, and is tinted red once the level reaches the alarm threshold.
 */
package net.soltedex.gasi.kremsalarm;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.List;

public class PegelListAdapter extends BaseAdapter implements SpinnerAdapter{
	/**
	 * Kept by reference, so the caller's later changes to this list show up in later getCount and
	 * getView calls.
	 */
	private final List<PegelListEntry> pegelList;
	private final Activity context;
	
	public PegelListAdapter(List<PegelListEntry> content,Activity activity){
		pegelList = content;
		this.context = activity;		
	}
	
	@Override
	public int getCount() {
		return pegelList.size();
	}

	@Override
	public PegelListEntry getItem(int position) {
		return pegelList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift when entries are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View listViewEntry = context.getLayoutInflater().inflate(R.layout.pegel_textlist_item, null);
		
		TextView txv_wasserstand = (TextView) listViewEntry.findViewById(R.id.textView_pegel_wasserstand);
		ImageView iv_change_indicator = (ImageView) listViewEntry.findViewById(R.id.imageView_pegel_change_up_down_indicator);
		TextView txv_change_indicator = (TextView) listViewEntry.findViewById(R.id.textView_pegel_change_up_down_text);
		TextView txv_timestamp = (TextView) listViewEntry.findViewById(R.id.textView_pegel_timestamp);		
		
		PegelListEntry p = pegelList.get(position);
		txv_wasserstand.setText(p.getWasserstandStr());
		// The arrow follows the sign of the change: 0 shows unchanged, -3 shows down, +5 shows up.
		iv_change_indicator.setImageResource((p.getWasserstandChangeCM() == 0) ? R.drawable.unchanged : ((p.getWasserstandChangeCM() < 0) ? R.drawable.down : R.drawable.up));
		txv_change_indicator.setText(p.getWasserstandChangeStr());
		txv_timestamp.setText(p.getTimestamp());

		// The comparison is >=, so a 450 cm level with a 450 cm alarm is already red.
		listViewEntry.setBackgroundColor((p.getWasserstandCM() >= p.getAlarmPegelCM()) ? Color.RED : Color.TRANSPARENT);//set background color
		
		return listViewEntry;
	}
	
	
	
	/**
	 * Uses the entry's equals, and returns -1 when no entry matches.
	 */
	public int getPosition(PegelListEntry p){
		return pegelList.indexOf(p);
	}

}
