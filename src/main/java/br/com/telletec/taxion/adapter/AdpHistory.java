/*
 * Feeds a list view with ride history records, turning the ClsHistory at each position into one
 * row. getView inflates the row layout only for a fresh view, caches its four child views in a
 * ViewHolder stored as the view's tag, and then fills the icon, date, origin and destination from
 * the record. The adapter keeps the caller's list reference, and getCount and getView both read
 * that list each time they are called.
 */
package br.com.telletec.taxion.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.ClsHistory;

import java.util.ArrayList;

public class AdpHistory extends BaseAdapter {
	private ArrayList<ClsHistory> obj;
	private LayoutInflater mInflater;

	public AdpHistory(Context context, ArrayList<ClsHistory> obj) {
		mInflater = LayoutInflater.from(context);
		this.obj = obj;
	}

	@Override
	public int getCount() {
		return obj.size();
	}

	@Override
	public Object getItem(int position) {
		// An out-of-range position yields an empty string instead of an exception, so callers must
		// check the type before casting.
		Object resp = "";
		try {
			resp = obj.get(position);
		} catch (Exception ex) {
			resp = "";
		}
		return resp;
	}

	/**
	 * Typed accessor that returns the record at the position, or null when the position is outside
	 * the list.
	 */
	public ClsHistory getItemOs(int position) {
		ClsHistory resp = null;
		try {
			resp = obj.get(position);
		} catch (Exception ex) {
			resp = null;
		}
		return resp;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// Only a fresh row pays for inflation and view lookups; a recycled row reuses the holder
		// saved in its tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.lyt_lst_history, parent,
					false);
			holder = new ViewHolder();
			holder.ivRide = (ImageView) convertView.findViewById(R.id.ivRide);
			holder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);
			holder.txtOrigin = (TextView) convertView
					.findViewById(R.id.txtOrigin);
			holder.txtDestination = (TextView) convertView
					.findViewById(R.id.txtDestination);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A prog value of exactly "S" picks the scheduled-ride icon; null or any other value gets
		// the plain ride icon, so a recycled row always has its icon reset.
		if (obj.get(position).getProg() != null
				&& obj.get(position).getProg().equals("S"))
			holder.ivRide.setImageResource(R.drawable.ic_ride_scheduled_history);
		else
			holder.ivRide.setImageResource(R.drawable.ic_ride_history);

		holder.txtDate.setText(obj.get(position).getPrevisionDate());
		// Origin is joined as address, number and neighborhood, for example address "Rua A",
		// number "10" and neighborhood "Centro" give "Rua A, 10 - Centro".
		holder.txtOrigin.setText(obj.get(position).getAddress() + ", "
				+ obj.get(position).getAddressNumber() + " - "
				+ obj.get(position).getNeighborhood());
		holder.txtDestination.setText(obj.get(position).getDestination());

		return convertView;
	}

	static class ViewHolder {
		ImageView ivRide;
		TextView txtDate;
		TextView txtOrigin;
		TextView txtDestination;
	}

}
