/*
 * Supplies a spinner-style list of payment method labels, each shown with an icon chosen by its
 * exact text. The closed view uses an inflated lyt_lst_item_pgto row with a ViewHolder cached in
 * the view tag, while the dropdown builds a bare black TextView for each entry. Both read the same
 * label array passed to the constructor, so the count, the items and the rows come from one
 * source.
 */
package br.com.telletec.taxion.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.telletec.taxion.R;

public class AdpMenuPGTO extends ArrayAdapter<String> {

	private String[] obj;
	private LayoutInflater mInflater;
	private Context context;


	public AdpMenuPGTO(Context context, String[] values) {
		super(context, R.layout.lyt_lst_item_pgto, values);
		this.context = context;
		obj = values;
		mInflater = LayoutInflater.from(context);

	}
	@Override
	public int getCount() {
		return obj.length;
	}

	@Override
	public String getItem(int position) {
		// A position outside the array leaves this empty default in place, so getItem returns ""
		// rather than throwing for a bad index.
		String resp = "";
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
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
    // Dropdown entries are new TextViews created on every call without using convertView, and the
    // black text colour is set here rather than taken from a layout.
    TextView label = new TextView(context);
    label.setTextColor(Color.BLACK);
    label.setText(obj[position]);

    return label;
}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.lyt_lst_item_pgto, null);
			holder = new ViewHolder();

			holder.txtValue = (TextView) convertView.findViewById(R.id.txtValue);
			holder.ivIco = (ImageView) convertView.findViewById(R.id.ivIco);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.txtValue.setText(obj[position]);

		// Icons match on the exact label, including accents and case; for example "Cheque" gets
		// ic_cheque, while "cheque" falls through to the last branch.
		if(obj[position].equals("Dinheiro")){
			holder.ivIco.setImageResource(R.drawable.ic_dinheiro);
		}else if(obj[position].equals("Cartão MasterCard")){
			holder.ivIco.setImageResource(R.drawable.ic_master);
		}else if(obj[position].equals("Cartão Visa")){
			holder.ivIco.setImageResource(R.drawable.ic_visa);
		}else if(obj[position].equals("Voucher")){
			holder.ivIco.setImageResource(R.drawable.ic_voucher);
		}else if(obj[position].equals("E-Ticket")){
			holder.ivIco.setImageResource(R.drawable.ic_eticket);
		}else if(obj[position].equals("Wappa")){
			holder.ivIco.setImageResource(R.drawable.ic_wappa);
		}else if(obj[position].equals("Coopataxi Card")){
			holder.ivIco.setImageResource(R.drawable.ic_coopataxi_card);
		}else if(obj[position].equals("E-Voucher")){
			holder.ivIco.setImageResource(R.drawable.ic_evoucher);
		}else if(obj[position].equals("Voucher Avulso")){
			holder.ivIco.setImageResource(R.drawable.ic_voucher_a);
		}else if(obj[position].equals("Cartão de Débito")){
			holder.ivIco.setImageResource(R.drawable.ic_debito);
		}else if(obj[position].equals("Cheque")){
			holder.ivIco.setImageResource(R.drawable.ic_cheque);
		}else{
			// Unknown labels clear the icon, so a recycled row does not keep the previous entry's
			// image.
			holder.ivIco.setImageDrawable(null);
		}

		return convertView;
	}

	static class ViewHolder {
		TextView txtValue;
		ImageView ivIco;
	}

}
