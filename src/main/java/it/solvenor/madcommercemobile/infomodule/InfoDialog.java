/*
 * Shows a dialog with two buttons that display and change the user's currency and country, which
 * are stored in SharedPreferences under the application name. onCreateView reads both lists from
 * SettingsDbConnection and labels each button with the entry whose id matches the stored
 * currency_id or country_id. Tapping a button opens an AlertDialog that lists the entries through
 * SettingsListAdapter. Picking an entry writes its id, plus the symbol and conversion rate for a
 * currency, and relabels the button.
 */
package it.solvenor.madcommercemobile.infomodule;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import it.solvenor.madcommercemobile.McmApplication;
import it.solvenor.madcommercemobile.shopmodule.CountryElement;
import it.solvenor.madcommercemobile.shopmodule.CurrencyElement;
import it.solvenor.madcommercemobile.wise.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/*
 * Dialog for choosing the currency and country settings.
 */

public class InfoDialog extends DialogFragment {
	private SettingsDbConnection dbConnection;
	private Button countryBtn;
	private Button currencyBtn;
	
	/**
	 * Builds the database helper from the static application context, so McmApplication.onCreate
	 * must have run first; because of setRetainInstance, the fragment instance and this connection
	 * are kept across rotation.
	 */
	public InfoDialog() {
		super();
		//setting dialog style
        setStyle(STYLE_NO_TITLE, 0);
        //disable recreation on device rotation
        setRetainInstance(true);
        
        dbConnection = new SettingsDbConnection(McmApplication.getAppContext());
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	SharedPreferences prefs = this.getActivity().getSharedPreferences(McmApplication.APPLICATION_NAME, Context.MODE_PRIVATE);
    	
    	View v = inflater.inflate(R.layout.info_dialog, container, false); 
    	countryBtn = (Button) v.findViewById(R.id.countryBtn);
    	currencyBtn = (Button) v.findViewById(R.id.currencyBtn);
		
		List<CountryElement> cList = dbConnection.getAllCountries();
		List<CurrencyElement> cuList = dbConnection.getAllCurrencies();
		// When no entry matches the stored id (the default is 0 if nothing has been chosen), the
		// button keeps the text from its layout.
		for (CurrencyElement currencyElement : cuList) {
			if (prefs.getInt("currency_id", 0) == currencyElement.cId)
				currencyBtn.setText(currencyElement.cCode);
		}
		for (CountryElement countryElement : cList) {
			if (prefs.getInt("country_id", 0) == countryElement.cId)
				countryBtn.setText(countryElement.cName);
		}
		setupButtons();
		
		return v;
    }
    
    private void setupButtons() {
    	currencyBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSelectionAlert(createObjectList(dbConnection.getAllCurrencies()));
			}
		});
    	
    	countryBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSelectionAlert(createObjectList(dbConnection.getAllCountries()));
			}
		});
    }
    
	/**
	 * Copies the elements into a List<Object> so that one alert method and one adapter can serve
	 * both element types.
	 */
	private List<Object> createObjectList(List<?> list) {
		List<Object> objList = new ArrayList<Object>();
		for (Object object : list) {
			objList.add(object);
		}
		return objList;
	}
	
	private void showSelectionAlert(final List<Object> sourceArray) {
		// An empty list shows nothing. Otherwise the type of the first element picks the title,
		// which assumes the list holds only one type.
		if (sourceArray.size() != 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			View layoutView = getActivity().getLayoutInflater().inflate(R.layout.table_layout, null);	
			
			if (sourceArray.get(0) instanceof CurrencyElement) 
				builder.setTitle("Choose currency");
			else if (sourceArray.get(0) instanceof CountryElement)
				builder.setTitle("Choose country");
			
			builder.setView(layoutView); 

			// Cancel only logs; the builder dismisses the dialog by itself and nothing is saved.
			builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.d("dialog", "should dismiss and discard");
				}
			}).setAdapter(new SettingsListAdapter(getActivity().getBaseContext(), R.layout.filter_table_cell_layout, 
					sourceArray), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
			    	SharedPreferences prefs = InfoDialog.this.getActivity().getSharedPreferences(McmApplication.APPLICATION_NAME, Context.MODE_PRIVATE);
					SharedPreferences.Editor prefsEditor = prefs.edit();

					// which is a position in sourceArray, because the adapter was built over this
					// same list.
					Object obEl = sourceArray.get(which);
					if (obEl instanceof CountryElement) {
						CountryElement cEl = (CountryElement) obEl;
						Log.d("debug_adapter", "tap " + cEl.cName);
						prefsEditor.putInt("country_id", cEl.cId);
						countryBtn.setText(cEl.cName);
					} else if (obEl instanceof CurrencyElement) {
						CurrencyElement cEl = (CurrencyElement) obEl;
						Log.d("debug_adapter", "tap " + cEl.cCode);
						prefsEditor.putInt("currency_id", cEl.cId);
						prefsEditor.putString("currency_symbol", cEl.cSymbol);
						// SharedPreferences has no double type, so the rate is narrowed to float
						// here.
						prefsEditor.putFloat("currency_conversion", (float) cEl.conversion);
						currencyBtn.setText(cEl.cCode);
					}
					// The edits are written synchronously, once per tap.
					prefsEditor.commit();
				}
			});
			builder.create().show();
		}
	} 
}
