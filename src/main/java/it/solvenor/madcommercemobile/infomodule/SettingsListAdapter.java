/*
 * Adapts a mixed list of currency and country elements for the selection dialog, showing a
 * currency's code or a country's name in each row. getView inflates a new row from the given
 * layout for every call and hides its checkbox because the list is single-choice. Elements of any
 * other type leave the label as the layout sets it.
 */
package it.solvenor.madcommercemobile.infomodule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.solvenor.madcommercemobile.shopmodule.CountryElement;
import it.solvenor.madcommercemobile.shopmodule.CurrencyElement;
import it.solvenor.madcommercemobile.wise.R;

import java.util.List;

public class SettingsListAdapter extends ArrayAdapter<Object> {
	private LayoutInflater inflater;
	private int resId;
	
	public SettingsListAdapter(Context context, int resource,List<Object> objects) {
		super(context, resource, objects);
		this.resId = resource;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent){
		// The cast requires the root of the row layout to be a RelativeLayout.
		View rowView = (RelativeLayout)inflater.inflate(resId, parent, false);

		Object obEl = getItem(position);
		TextView titleView = (TextView)rowView.findViewById(R.id.txtLbl);
		CheckBox cb = (CheckBox)rowView.findViewById(R.id.checkBox); //single choice list: checkbox is hidden
		cb.setVisibility(View.GONE);
		
		if (obEl instanceof CurrencyElement) {
			CurrencyElement cEl = (CurrencyElement)obEl;
			titleView.setText(cEl.cCode);
		} else if (obEl instanceof CountryElement) {
			CountryElement cEl = (CountryElement)obEl;
			titleView.setText(cEl.cName);
		}
        return rowView;
    }
}
