/*
 * Shows a short menu of ride actions, pairing each label from the given array with an icon chosen
 * by its position in the list. Rows are inflated from lyt_lst_item only when no recycled view is
 * given, and their child views are reused through a ViewHolder kept in the view tag. getItem and
 * getCount read the same array that getView draws from.
 */
package br.com.telletec.taxion.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.telletec.taxion.R;

public class AdpMenuRide extends ArrayAdapter<Object> {

    private String[] obj;
    private LayoutInflater mInflater;


    public AdpMenuRide(Context context, String[] values) {
        super(context, R.layout.lyt_lst_item, values);
        obj = values;
        mInflater = LayoutInflater.from(context);

    }

    @Override
    public int getCount() {
        return obj.length;
    }

    @Override
    public Object getItem(int position) {
        // A bad position returns an empty string instead of throwing.
        Object resp = "";
        try {
            resp = obj[position];
        } catch (Exception ex) {
        }
        return resp;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.lyt_lst_item, null);
            holder = new ViewHolder();

            holder.txtValue = (TextView) convertView.findViewById(R.id.txtValue);
            holder.ivIco = (ImageView) convertView.findViewById(R.id.ivIco);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.txtValue.setText(obj[position]);

        // Icons follow array order, not label text: position 0 gets ic_view, 1 gets ic_newride and
        // 2 gets ic_eraser, so reordering the labels changes which icon each one shows; any other
        // position sets no icon here.
        switch (position) {
            case 0:
                holder.ivIco.setImageResource(R.drawable.ic_view);
                break;
            case 1:
                holder.ivIco.setImageResource(R.drawable.ic_newride);
                break;
            case 2:
                holder.ivIco.setImageResource(R.drawable.ic_eraser);
                break;
        }


        return convertView;
    }

    static class ViewHolder {
        TextView txtValue;
        ImageView ivIco;
    }

}
