/*
 * Reads currencies and countries from the shared SQLite connection held by McmApplication and maps
 * each row to a CurrencyElement or CountryElement by column position. Both list queries sort by
 * name, which fixes the order shown in InfoDialog's pickers, and each cursor is closed before the
 * method returns.
 */
package it.solvenor.madcommercemobile.infomodule;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.solvenor.madcommercemobile.McmApplication;
import it.solvenor.madcommercemobile.shopmodule.CountryElement;
import it.solvenor.madcommercemobile.shopmodule.CurrencyElement;

import java.util.ArrayList;
import java.util.List;

public class SettingsDbConnection {
	private SQLiteDatabase connectedDb;
	
	public SettingsDbConnection(Context context) {
		// The context must belong to an app whose application object is McmApplication. The
		// connection is fetched once, here, so it must already be open.
		connectedDb = ((McmApplication)context.getApplicationContext()).getSharedDb();
	}
	
	public List<CurrencyElement> getAllCurrencies() {
		List<CurrencyElement> currenciesArray = new ArrayList<CurrencyElement>();
		String sqlQuery = "SELECT id,code,name,symbol,conversion,position,creation,modified FROM currencies ORDER BY name";

        Cursor cursor = connectedDb.rawQuery(sqlQuery, null);
        //scan all rows, build currency and add them to currenciesArray
        if (cursor.moveToFirst()) {
               // The column indexes follow the order of the SELECT list, so the query and these
               // getters have to change together; an empty table gives an empty list.
               do {
               	   CurrencyElement cEl = new CurrencyElement();
                   cEl.cId = cursor.getInt(0);
                   cEl.cCode = cursor.getString(1);
                   cEl.cName = cursor.getString(2);
                   cEl.cSymbol = cursor.getString(3);
                   cEl.conversion = cursor.getDouble(4);
                   cEl.position = cursor.getInt(5);
                   cEl.cCreation = cursor.getString(6);
                   cEl.cModified = cursor.getString(7);
                   currenciesArray.add(cEl);
               } while (cursor.moveToNext());
        }
        cursor.close();
	   return currenciesArray;
	}
	
	public CurrencyElement getCurrencyWithId(int cId) {
		CurrencyElement cEl = null;
		// cId is an int concatenated into the SQL. No match returns null, and when several rows
		// match, only the first is read.
		String sqlQuery = "SELECT id,code,name,symbol,conversion,position,creation,modified FROM currencies WHERE id == " + cId;

        Cursor cursor = connectedDb.rawQuery(sqlQuery, null);
        //build currency from the first row, if any
        if (cursor.moveToFirst()) {
       		cEl = new CurrencyElement();
            cEl.cId = cursor.getInt(0);
            cEl.cCode = cursor.getString(1);
            cEl.cName = cursor.getString(2);
            cEl.cSymbol = cursor.getString(3);
            cEl.conversion = cursor.getDouble(4);
            cEl.position = cursor.getInt(5);
            cEl.cCreation = cursor.getString(6);
            cEl.cModified = cursor.getString(7);
        }
        cursor.close();
        return cEl;
	}
	
	public List<CountryElement> getAllCountries() {
		List<CountryElement> countriesArray = new ArrayList<CountryElement>();
		String sqlQuery = "SELECT id,currency_id,name,creation,modified FROM countries ORDER BY name";

        Cursor cursor = connectedDb.rawQuery(sqlQuery, null);
        //scan all rows, build country and add them to countriesArray
        if (cursor.moveToFirst()) {
               // Same pattern as for currencies: indexes 0 to 4 follow the SELECT order id,
               // currency_id, name, creation, modified.
               do {
            	   CountryElement cEl = new CountryElement();
                   cEl.cId = cursor.getInt(0);
                   cEl.currencyId = cursor.getInt(1);
                   cEl.cName = cursor.getString(2);
                   cEl.cCreation = cursor.getString(3);
                   cEl.cModified = cursor.getString(4);
                   countriesArray.add(cEl);
               } while (cursor.moveToNext());
        }
        cursor.close();
        return countriesArray;
	}
}
