/*
 * Shows MeteoAddress items in a ListView, one cities_list_row per item displaying
 * getAddressForList; the list is kept by reference.
 */
package com.ixdalio.meteolib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class CitiesAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<MeteoAddress> mAdr;
	
	public CitiesAdapter(Context context, List<MeteoAddress> adr) {
		mInflater=LayoutInflater.from(context);
		mAdr=adr;
	}
	
	public int getCount() {
		return mAdr.size();
	}

	public Object getItem(int position) {
		return mAdr.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated only when no recycled view is offered, and its text is reset on every
		// call.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.cities_list_row, null);
		}
		((TextView) convertView.findViewById(R.id.rowName)).setText(mAdr.get(position).getAddressForList());
		return convertView;
	}

}
