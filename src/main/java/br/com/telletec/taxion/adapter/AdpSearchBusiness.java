/*
 * Builds list rows from a list of businesses; getView reuses a recycled row when the list offers
 * one, taking its two TextViews from the ViewHolder tag instead of finding them again.
 */
package br.com.telletec.taxion.adapter;

import java.util.ArrayList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.ClsBusiness;

/**
 * Businesses found by name: one row with the name and the code. getItem gives the ClsBusiness.
 */
public class AdpSearchBusiness extends BaseAdapter {

    /**
     * The caller's list itself is kept, so the adapter reads whatever it holds; an empty list
     * shows no rows.
     */
    private ArrayList<ClsBusiness> obj;
    private LayoutInflater mInflater;


    public AdpSearchBusiness(Context context, ArrayList<ClsBusiness> values) {
        obj = values;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return obj.size();
    }

    @Override
    public Object getItem(int position) {
        return obj.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an id changes when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // With no recycled row, one is inflated without attaching, since the list adds it, and its
        // views are cached in the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.lyt_lst_business, parent, false);
            holder = new ViewHolder();

            holder.txtName = (TextView) convertView.findViewById(R.id.txtBusinessName);
            holder.txtCode = (TextView) convertView.findViewById(R.id.txtBusinessCode);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ClsBusiness bus = obj.get(position);
        holder.txtName.setText(bus.getName());
        holder.txtCode.setText(bus.getCode());

        return convertView;
    }

    static class ViewHolder {
        TextView txtName;
        TextView txtCode;
    }

}
