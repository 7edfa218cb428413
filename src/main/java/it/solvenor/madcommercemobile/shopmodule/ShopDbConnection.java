package it.solvenor.madcommercemobile.shopmodule;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import it.solvenor.madcommercemobile.McmApplication;
import it.solvenor.madcommercemobile.madimage.MadImage;
import it.solvenor.madcommercemobile.madimage.MediaElement;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the shop catalog tables in the database shared by McmApplication. Each store
 * method writes only when the incoming modified time is newer than the stored one. Each delete
 * removes one row by id from one table and leaves related text rows alone.
 */
public class ShopDbConnection {

	private SQLiteDatabase connectedDb;
	private Context context;
	
	public ShopDbConnection(Context mContext)
	{
		// The database comes from the application and is never opened or closed here. The context
		// is kept for reading preferences and for building MadImage objects.
		connectedDb = ((McmApplication)mContext.getApplicationContext()).getSharedDb();
		context = mContext;
	}
	
	
	/*
	 * STORE BRAND ELEMENT
	 * SAVE A CHUNK OF BRANDS
	 * CONTROLLA se la data di modifica del record presente nel database è minore di quella del record da scrivere
	 * se lo è allora scrive il nuovo record altrimenti lo ignora
	 * */
	public void storeBrandElement(BrandElement bElement)
	{
		if (shouldUpsertBrandElement(bElement.bId,bElement.bModified))
		{
	        // INSERT OR REPLACE deletes any row whose id collides with a unique key and inserts a
	        // fresh one. Any column not listed here therefore resets to its default instead of
	        // keeping its old value. Creation and modified are bound and normalised through
	        // datetime() so the later >= check compares values of the same form.
	        String sqlQuery = "INSERT OR REPLACE INTO brands(id,name,creation,modified,hasman,haswoman,hasjedi) VALUES("+bElement.bId+",'"+escapeApostrophes(bElement.bName)+"',datetime(?),datetime(?),"+(bElement.hasMen?1:0)+","+(bElement.hasWoman?1:0)+", "+(bElement.hasJedi?1:0)+")";
	        connectedDb.execSQL(sqlQuery, new Object[]{String.valueOf(bElement.bCreation), String.valueOf(bElement.bModified)});
		}
	}
	/*
	 * STORE BRANDTEXT ELEMENT
	 * SAVE A CHUNK OF BRANDTEXTS
	 * CONTROLLA se la data di modifica del record presente nel database è minore di quella del record da scrivere
	 * se lo è allora scrive il nuovo record altrimenti lo ignora
	 * */	
	public void storeBrandTextElement(BrandTextElement btElement)
	{
		if (shouldUpsertBrandTextElement(btElement.btId,btElement.btModified))
		{
	        // btAbstract is wrapped in String.valueOf, so a null abstract is stored as the text
	        // "null"; btText is passed as is.
	        String sqlQuery = "INSERT OR REPLACE INTO brandtexts(id,brand_id,language_id,abstract,text,creation,modified) VALUES("+btElement.btId+","+btElement.brandId+","+btElement.langId+",'"+escapeApostrophes(String.valueOf(btElement.btAbstract))+"','"+escapeApostrophes(btElement.btText)+"',datetime(?),datetime(?))";
	        connectedDb.execSQL(sqlQuery, new Object[]{String.valueOf(btElement.btCreation), String.valueOf(btElement.btModified)});
		}

		
	}

	/*ESCAPE DI EVENTUALI CARATTERI DI APOSTROFO PER WHERE x = 'y'*/
	private String escapeApostrophes(String s)
	{
		// Doubles each single quote so the text can sit inside a '...' SQL literal, e.g. it's
		// becomes it''s. A null argument throws NullPointerException, so callers that wrap a field
		// in String.valueOf store the text "null" instead.
		return s.replace("'","''");
	}
	/*VERIFICA CHE ESISTE IL RECORD E CHE LA MODIFICA SUL RECORD DA AGGIORNARE I PIU' RECENTE*/
	private Boolean shouldUpsertBrandTextElement(int btId, String modified)
	{
		Boolean ok;
		// Returns false only when a row with this id exists and its stored modified time is equal
		// to or later than the incoming one. So an equal timestamp never overwrites, and a missing
		// id always writes. Both sides go through datetime(), which yields the fixed text form
		// YYYY-MM-DD HH:MM:SS, so the text comparison follows time order. If the incoming value
		// cannot be parsed, datetime(?) is NULL, the comparison matches no row and the record is
		// written. That includes the text "null" that String.valueOf gives for a null field.
		String sqlQuery = "SELECT * FROM brandtexts WHERE id == "+btId+" AND modified >= datetime(?)";
		Cursor cursor = connectedDb.rawQuery(sqlQuery,new String[]{String.valueOf(modified)});
		if (cursor.moveToFirst())
		{
			// The cursor is closed on both paths before returning, since only the presence of a
			// row matters.
			cursor.close();
			ok = false;
		}
		else{
			cursor.close();
			ok = true;
		}
		return ok;
	}
    /*VERIFICA CHE ESISTE IL RECORD E CHE LA MODIFICA SUL RECORD DA AGGIORNARE I PIU' RECENTE*/
	private Boolean shouldUpsertBrandElement(int bId, String modified)
	{
		Boolean ok;
		// Same rule as shouldUpsertBrandTextElement: skip only when a stored row is as new or
		// newer, write when the id is absent or the incoming time is unparseable.
		String sqlQuery = "SELECT * FROM brands WHERE id == "+bId+" AND modified >= datetime(?)";
		Cursor cursor = connectedDb.rawQuery(sqlQuery,new String[]{String.valueOf(modified)});
		if (cursor.moveToFirst())
		{
			cursor.close();
			ok = false;
		}
		else
		{
			cursor.close();
			ok = true;
		}
		return ok;
	}
	/*
	 * DELETE BRANDTEXT ELEMENT
	 * CANCELLA UN BRANDTEXT ELEMENT DAL DATABASE DATO IL SUO ID
	 * */	
	public void deleteBrandtTextElement(int btId)
	{
		// Only the text row is removed; the brand remains and disappears from getAllBrands if no
		// other text matches the chosen language.
		String sqlQuery = "DELETE FROM brandtexts WHERE id == "+btId;
        connectedDb.execSQL(sqlQuery);
	}
	/*
	 * DELETE BRAND ELEMENT
	 * CANCELLA UN BRAND ELEMENT DAL DATABASE DATO IL SUO ID
	 * */		
	public void deleteBrandElement(int bId)
	{
		// Only the brand row is removed. Its brandtexts rows stay, but getAllBrands no longer
		// returns them because it starts from brands.
		String sqlQuery = "DELETE FROM brands WHERE id == "+bId;
        connectedDb.execSQL(sqlQuery);
	}
	
	//USARE CON CAUTELA
	/**
	 * Ritorna la lista di tutti i Brand filtrati per la lingua selezionata nelle preferenze dell'utente
	 * @return	ArrayList di tipo BrandElement
	 */
	public List<BrandElement> getAllBrands()
	{
		// The preference is read on every call, so a language change applies to the next query.
		SharedPreferences preferences = context.getSharedPreferences("madcommercemobile", Context.MODE_PRIVATE);
		List<BrandElement> brandsArray = new ArrayList<BrandElement>();
		// The filter on language_id, a column of the right-hand table, drops every brand that has
		// no text in that language, so this LEFT JOIN acts as an inner join. A brand with several
		// texts in the same language is returned once per text. The language is the
		// "default_language" preference, or 1 when it is unset.
		String sqlQuery = "SELECT a.id,b.abstract,a.name,a.creation,a.modified,b.text, a.hasman, a.haswoman, a.hasjedi FROM (brands AS a LEFT JOIN brandtexts AS b ON a.id == b.brand_id) WHERE language_id == "+preferences.getInt("default_language", 1)+" ORDER BY a.name";
		Cursor cursor = connectedDb.rawQuery(sqlQuery,null);
		if (cursor.moveToFirst())
	    {
	    	do
	    	{
	    		BrandElement bEl = new BrandElement();
	    		bEl.bId = cursor.getInt(0);
	    		bEl.bAbstract = cursor.getString(1);
	    		bEl.bName = cursor.getString(2);
	    		bEl.bCreation = cursor.getString(3);
	    		bEl.bModified = cursor.getString(4);
	    		bEl.bText = cursor.getString(5);
				// storeBrandElement writes the flags as 1 or 0, and only a stored 1 reads back as
				// true.
				bEl.hasMen = cursor.getInt(6) == 1;
				bEl.hasWoman = cursor.getInt(7) == 1;
				bEl.hasJedi = cursor.getInt(8) == 1;
	    		brandsArray.add(bEl);
	    	}
	    	while(cursor.moveToNext());
	    }
	    // Closed whether or not any row was read; an empty table yields an empty list.
	    cursor.close();
	    return brandsArray;
	}	

	/**
	 * Ritorna la lista di tutti i Brand FULL SYNC GET FS
	 * @return	ArrayList di tipo BrandElement
	 */
	public List<BrandElement> getAllBrandsFS()
	{
		List<BrandElement> brandsArray = new ArrayList<BrandElement>();
		// Full-sync read: only id, name, creation and modified are loaded, so flags, abstract and
		// text keep the BrandElement defaults.
		String sqlQuery = "SELECT id,name,creation,modified FROM brands";
		Cursor cursor = connectedDb.rawQuery(sqlQuery,null);
		if (cursor.moveToFirst())
	    {
	    	do
	    	{
	    		BrandElement bEl = new BrandElement();
	    		bEl.bId = cursor.getInt(0);
	    		bEl.bName = cursor.getString(1);
	    		bEl.bCreation = cursor.getString(2);
	    		bEl.bModified = cursor.getString(3);
	    		brandsArray.add(bEl);
	    	}
	    	while(cursor.moveToNext());
	    }
	    cursor.close();
	    return brandsArray;
	}
	/**
	 * Ritorna la lista di tutti i BrandTexts FULL SYNC GET FS
	 * @return	ArrayList di tipo BrandTextElement
	 */
	public List<BrandTextElement> getAllBrandTextsFS()
	{
		List<BrandTextElement> brandsArray = new ArrayList<BrandTextElement>();
		String sqlQuery = "SELECT id,brand_id,language_id,abstract,text,creation,modified FROM brandtexts";
		Cursor cursor = connectedDb.rawQuery(sqlQuery,null);
		if (cursor.moveToFirst())
	    {
	    	do
	    	{
	    		BrandTextElement btEl = new BrandTextElement();
	    		btEl.btId = cursor.getInt(0);
	    		btEl.brandId = cursor.getInt(1);
	    		btEl.langId = cursor.getInt(2);
	    		btEl.btAbstract = cursor.getString(3);
	    		btEl.btText = cursor.getString(4);
	    		btEl.btCreation = cursor.getString(5);
	    		btEl.btModified = cursor.getString(6);
	    		brandsArray.add(btEl);
	    	}
	    	while(cursor.moveToNext());
	    }
	    cursor.close();
	    return brandsArray;
	}	

	/**
	 * Salva una PAGE nel database
	 * CONTROLLA se la data di modifica del record presente nel database è minore di quella del record da scrivere
	 * se lo è allora scrive il nuovo record altrimenti lo ignora
	 * @param pElement
	 */
	public void storePageElement(PageElement pElement)
	{
		if (shouldUpsertPageElement(pElement.pId,pElement.pModified))
		{
	        // Booleans are written as 1 or 0 and position and parentId as plain integers.
	        String sqlQuery = "INSERT OR REPLACE INTO pages(id,parent_id,name,system,private,online,creation,modified,position) VALUES("+pElement.pId+","+pElement.parentId+",'"+escapeApostrophes(pElement.pName)+"',"+(pElement.system?1:0)+","+(pElement.pPrivate?1:0)+","+(pElement.online?1:0)+",datetime(?),datetime(?),"+pElement.pPosition+")";
	        System.out.println(sqlQuery);
	        connectedDb.execSQL(sqlQuery, new Object[]{String.valueOf(pElement.pCreation), String.valueOf(pElement.pModified)});
		}
	}
	
    /**
     * Salva una PAGETEXT nel database
     * CONTROLLA se la data di modifica del record presente nel database è minore di quella del record da scrivere
     * se lo è allora scrive il nuovo record altrimenti lo ignora
     * @param ptElement
     */
	public void storePageTextElement(PageTextElement ptElement)
	{
		if (shouldUpsertPageTextElement(ptElement.ptId,ptElement.ptModified))
		{
	        // ptName and ptLink are wrapped in String.valueOf, so null values are stored as the
	        // text "null"; title and description are passed as is.
	        String sqlQuery = "INSERT OR REPLACE INTO pagetexts(id,page_id,language_id,name,title,description,creation,modified,link) VALUES("+ptElement.ptId+","+ptElement.pageId+","+ptElement.langId+",'"+escapeApostrophes(String.valueOf(ptElement.ptName))+"','"+escapeApostrophes(ptElement.ptTitle)+"','"+escapeApostrophes(ptElement.ptDescription)+"',datetime(?),datetime(?),'"+escapeApostrophes(String.valueOf(ptElement.ptLink))+"')";
	        connectedDb.execSQL(sqlQuery, new Object[]{String.valueOf(ptElement.ptCreation), String.valueOf(ptElement.ptModified)});
		}
	}
	
    /*VERIFICA CHE ESISTE IL RECORD E CHE LA MODIFICA SUL RECORD DA AGGIORNARE I PIU' RECENTE*/
	private Boolean shouldUpsertPageTextElement(int ptId, String modified)
	{
		Boolean ok;
		// Same rule as shouldUpsertBrandTextElement, applied to pagetexts.
		String sqlQuery = "SELECT * FROM pagetexts WHERE id == "+ptId+" AND modified >= datetime(?)";
		Cursor cursor = connectedDb.rawQuery(sqlQuery,new String[]{String.valueOf(modified)});
		if (cursor.moveToFirst())
		{
			cursor.close();
			ok = false;
		}
		else{
			cursor.close();
			ok = true;
		}
		return ok;
	}
	
    /*VERIFICA CHE ESISTE IL RECORD E CHE LA MODIFICA SUL RECORD DA AGGIORNARE I PIU' RECENTE*/
	private Boolean shouldUpsertPageElement(int pId, String modified)
	{
		Boolean ok;
		// Same rule as shouldUpsertBrandTextElement, applied to pages.
		String sqlQuery = "SELECT * FROM pages WHERE id == "+pId+" AND modified >= datetime(?)";
		Cursor cursor = connectedDb.rawQuery(sqlQuery,new String[]{String.valueOf(modified)});
		if (cursor.moveToFirst())
		{
			cursor.close();
			ok = false;
		}
		else
		{
			cursor.close();
			ok = true;
		}
		return ok;
	}
	
	/**
	 * Cancella un PageText Element dal db
	 * @param ptId	- ID del PageText da cancellare
	 */
	public void deletePageTextElement(int ptId)
	{
		String sqlQuery = "DELETE FROM pagetexts WHERE id == "+ptId;
        connectedDb.execSQL(sqlQuery);
	}
	
	/**
	 * Cancella una pagina dal db
	 * @param pId	- ID del PageElement da cancellare
	 */
	public void deletePageElement(int pId)
	{
		String sqlQuery = "DELETE FROM pages WHERE id == "+pId;
        connectedDb.execSQL(sqlQuery);
	}
	
	/**
	 * Ritorna la lista di tutti i Page SHOW ONLY (online)
	 * @return	ArrayList di tipo PageElement
	 */
	public List<PageElement> getAllPages()
	{
		SharedPreferences preferences = context.getSharedPreferences("madcommercemobile", Context.MODE_PRIVATE);
		List<PageElement> pagesArray = new ArrayList<PageElement>();
		// The language filter works as in getAllBrands, so pages without a text in the chosen
		// language are left out. online is tested as a truthy integer and private must be exactly
		// 0. Rows follow position order, and pTitle receives the text's name column, not its
		// title.
		String sqlQuery = "SELECT a.id,b.name,b.description,a.parent_id, b.link FROM (pages AS a LEFT JOIN pagetexts AS b ON a.id == b.page_id) WHERE language_id == "+preferences.getInt("default_language", 1)+" AND online AND private == 0 ORDER BY a.position";
		Cursor cursor = connectedDb.rawQuery(sqlQuery,null);
		if (cursor.moveToFirst())
	    {
	    	do
	    	{
	    		PageElement pEl = new PageElement();
	    		pEl.pId = cursor.getInt(0);
	    		pEl.pTitle = cursor.getString(1);
	    		pEl.pDescription = cursor.getString(2);
	    		pEl.parentId = cursor.getInt(3);
	    		pEl.ptLink = cursor.getString(4);
	    		pagesArray.add(pEl);
	    	}
	    	while(cursor.moveToNext());
	    }
	    cursor.close();
	    return pagesArray;
	}

	/**
	 * Ritorna la lista di tutti i Page per il Flat Menu SHOW ONLY (online)
	 * @return	ArrayList di tipo PageElement
	 */
	public List<PageElement> getAllPagesFM()
	{
		SharedPreferences preferences = context.getSharedPreferences("madcommercemobile", Context.MODE_PRIVATE);
		List<PageElement> pagesArray = new ArrayList<PageElement>();
		// Differs from getAllPages only in reading b.title into pTitle and in ordering by
		// parent_id, which groups the children of each parent together. Order inside a group is
		// not fixed.
		String sqlQuery = "SELECT a.id,b.title,b.description,a.parent_id, b.link FROM (pages AS a LEFT JOIN pagetexts AS b ON a.id == b.page_id) WHERE language_id == "+preferences.getInt("default_language", 1)+" AND online AND private == 0 ORDER BY a.parent_id";
		Cursor cursor = connectedDb.rawQuery(sqlQuery,null);
		if (cursor.moveToFirst())
	    {
	    	do
	    	{
	    		PageElement pEl = new PageElement();
	    		pEl.pId = cursor.getInt(0);
	    		pEl.pTitle = cursor.getString(1);
	    		pEl.pDescription = cursor.getString(2);
	    		pEl.parentId = cursor.getInt(3);
	    		pEl.ptLink = cursor.getString(4);
	    		pagesArray.add(pEl);
	    	}
	    	while(cursor.moveToNext());
	    }
	    cursor.close();
	    return pagesArray;
	}	
	
	/**
	 * Ritorna la lista di tutti i Page FULL SYNC GET FS
	 * @return	ArrayList di tipo PageElement
	 */
	public List<PageElement> getAllPagesFS()
	{
		List<PageElement> pagesArray = new ArrayList<PageElement>();
		String sqlQuery = "SELECT id,parent_id,name,system,private,online,position,creation,modified FROM pages";
		Cursor cursor = connectedDb.rawQuery(sqlQuery,null);
		if (cursor.moveToFirst())
	    {
	    	do
	    	{
	    		PageElement pEl = new PageElement();
	    		pEl.pId = cursor.getInt(0);
	    		pEl.parentId = cursor.getInt(1);
	    		pEl.pName = cursor.getString(2);
	    		pEl.system = cursor.getInt(3) > 0;
	    		pEl.pPrivate = cursor.getInt(4) > 0;
	    		pEl.online = cursor.getInt(5) > 0;
	    		pEl.pPosition = cursor.getInt(6);
	    		pEl.pCreation = cursor.getString(7);
	    		pEl.pModified = cursor.getString(8);
	    		pagesArray.add(pEl);
	    	}
	    	while(cursor.moveToNext());
	    }
	    cursor.close();
	    return pagesArray;
	}
	
	/**
	 * Ritorna la lista di tutti i PageTexts FULL SYNC GET FS
	 * @return	ArrayList di tipo PageTextElement
	 */
	public List<PageTextElement> getAllPageTextsFS()
	{
		List<PageTextElement> pageTextsArray = new ArrayList<PageTextElement>();
		String sqlQuery = "SELECT id,page_id,language_id,name,title,description,creation,modified FROM pagetexts";
		Cursor cursor = connectedDb.rawQuery(sqlQuery,null);
		if (cursor.moveToFirst())
	    {
	    	do
	    	{
	    		PageTextElement ptEl = new PageTextElement();
	    		ptEl.ptId = cursor.getInt(0);
	    		ptEl.pageId = cursor.getInt(1);
	    		ptEl.langId = cursor.getInt(2);
	    		ptEl.ptName = cursor.getString(3);
	    		ptEl.ptTitle = cursor.getString(4);
	    		ptEl.ptDescription = cursor.getString(5);
	    		ptEl.ptCreation = cursor.getString(6);
	    		ptEl.ptModified = cursor.getString(7);
	    		pageTextsArray.add(ptEl);
	    	}
	    	while(cursor.moveToNext());
	    }
	    cursor.close();
	    return pageTextsArray;
	}	

	/*
	 * STORE SUPERCOLOR ELEMENT
	 * SAVE A CHUNK OF SUPERCOLORS
	 * CONTROLLA se la data di modifica del record presente nel database è minore di quella del record da scrivere
	 * se lo è allora scrive il nuovo record altrimenti lo ignora
	 * */
	public void storeSupercolorElement(SupercolorElement sElement)
	{
		if (shouldUpsertSupercolorElement(sElement.scId,sElement.scModified))
		{
	        // rgb is bound as a third parameter, so a null scRgb is stored as the text "null".
	        String sqlQuery = "INSERT OR REPLACE INTO supercolors(id,name,position,creation,modified,rgb) VALUES("+sElement.scId+",'"+escapeApostrophes(sElement.scName)+"',"+sElement.position+",datetime(?),datetime(?),?)";
	        connectedDb.execSQL(sqlQuery, new Object[]{String.valueOf(sElement.scCreation), String.valueOf(sElement.scModified), String.valueOf(sElement.scRgb)});
		}
	}
	/*
	 * STORE SUPERCOLORTEXT ELEMENT
	 * SAVE A CHUNK OF SUPERCOLORTEXTS
	 * CONTROLLA se la data di modifica del record presente nel database è minore di quella del record da scrivere
	 * se lo è allora scrive il nuovo record altrimenti lo ignora
	 * */	
	public void storeSupercolorTextElement(SupercolorTextElement sctElement)
	{
		if (shouldUpsertSupercolorTextElement(sctElement.sctId,sctElement.sctModified))
		{
	        String sqlQuery = "INSERT OR REPLACE INTO supercolortexts(id,supercolor_id,language_id,name,creation,modified) VALUES("+sctElement.sctId+","+sctElement.scId+","+sctElement.langId+",'"+escapeApostrophes(sctElement.sctName)+"',datetime(?),datetime(?))";
	        connectedDb.execSQL(sqlQuery, new Object[]{String.valueOf(sctElement.sctCreation), String.valueOf(sctElement.sctModified)});
		}

		
	}
	/*VERIFICA CHE ESISTE IL RECORD E CHE LA MODIFICA SUL RECORD DA AGGIORNARE I PIU' RECENTE*/
	private Boolean shouldUpsertSupercolorTextElement(int sctId, String modified)
	{
		Boolean ok;
		// Same rule as shouldUpsertBrandTextElement, applied to supercolortexts.
		String sqlQuery = "SELECT * FROM supercolortexts WHERE id == "+sctId+" AND modified >= datetime(?)";
		Cursor cursor = connectedDb.rawQuery(sqlQuery,new String[]{String.valueOf(modified)});
		if (cursor.moveToFirst())
		{
			cursor.close();
			ok = false;
		}
		else{
			cursor.close();
			ok = true;
		}
		return ok;
	}
    /*VERIFICA CHE ESISTE IL RECORD E CHE LA MODIFICA SUL RECORD DA AGGIORNARE I PIU' RECENTE*/
	private Boolean shouldUpsertSupercolorElement(int scId, String modified)
	{
		Boolean ok;
		// Same rule as shouldUpsertBrandTextElement, applied to supercolors.
		String sqlQuery = "SELECT * FROM supercolors WHERE id == "+scId+" AND modified >= datetime(?)";
		Cursor cursor = connectedDb.rawQuery(sqlQuery,new String[]{String.valueOf(modified)});
		if (cursor.moveToFirst())
		{
			cursor.close();
			ok = false;
		}
		else
		{
			cursor.close();
			ok = true;
		}
		return ok;
	}
	/*
	 * DELETE SUPERCOLORTEXT ELEMENT
	 * CANCELLA UN SUPERCOLORTEXT ELEMENT DAL DATABASE DATO IL SUO ID
	 * */	
	public void deleteSupercolorTextElement(int sctId)
	{
		String sqlQuery = "DELETE FROM supercolortexts WHERE id == "+sctId;
        connectedDb.execSQL(sqlQuery);
	}
	/*
	 * DELETE SUPERCOLOR ELEMENT
	 * CANCELLA UN SUPERCOLOR ELEMENT DAL DATABASE DATO IL SUO ID
	 * */		
	public void deleteSupercolorElement(int scId)
	{
		String sqlQuery = "DELETE FROM supercolors WHERE id == "+scId;
        connectedDb.execSQL(sqlQuery);
	}
	
	/**
	 * Ritorna la lista di tutti i Supercolors CORRETTAMENTE FILTRATA (FILTRO LINGUE)
	 * @return	ArrayList di tipo SupercolorElement
	 */
	public List<SupercolorElement> getAllSupercolors()
	{
		SharedPreferences preferences = context.getSharedPreferences("madcommercemobile", Context.MODE_PRIVATE);
		List<SupercolorElement> supercolorsArray = new ArrayList<SupercolorElement>();
		// Same language filter as getAllBrands; supercolors with no text in the chosen language
		// are omitted, and rows follow position order.
		String sqlQuery = "SELECT a.id,b.name,a.creation,a.modified, a.rgb, a.name FROM (supercolors AS a LEFT JOIN supercolortexts AS b ON a.id == b.supercolor_id) WHERE language_id == "+preferences.getInt("default_language", 1)+" ORDER BY a.position";
		Cursor cursor = connectedDb.rawQuery(sqlQuery,null);
		if (cursor.moveToFirst())
	    {
	    	do
	    	{
	    		SupercolorElement scEl = new SupercolorElement();
	    		scEl.scId = cursor.getInt(0);
	    		scEl.scName = cursor.getString(1);
	    		scEl.scCreation = cursor.getString(2);
	    		scEl.scModified = cursor.getString(3);
	    		scEl.scRgb = cursor.getString(4);
	    		// Column 5 is the base supercolor name, not the translated one read into scName,
	    		// so the flag is the same in every language. The match is exact and
	    		// case-sensitive.
	    		if (cursor.getString(5).equals("MULTICOLOR")) {
	    		    scEl.isMulticolor = true;
                } else {
                    scEl.isMulticolor = false;
                }
	    		supercolorsArray.add(scEl);
	    	}
	    	while(cursor.moveToNext());
	    }
	    cursor.close();
	    return supercolorsArray;
	}	

	/**
	 * Ritorna la lista di tutti i Supercolors  FULL SYNC GET FS
	 * @return	ArrayList di tipo SupercolorElement
	 */
	public List<SupercolorElement> getAllSupercolorsFS()
	{
		List<SupercolorElement> supercolorsArray = new ArrayList<SupercolorElement>();
		String sqlQuery = "SELECT id,name,position,creation,modified FROM supercolors";
		Cursor cursor = connectedDb.rawQuery(sqlQuery,null);
		if (cursor.moveToFirst())
	    {
	    	do
	    	{
	    		SupercolorElement scEl = new SupercolorElement();
	    		scEl.scId = cursor.getInt(0);
	    		scEl.scName = cursor.getString(1);
	    		scEl.position = cursor.getInt(2);
	    		scEl.scCreation = cursor.getString(3);
	    		scEl.scModified = cursor.getString(4);
	    		supercolorsArray.add(scEl);
	    	}
	    	while(cursor.moveToNext());
	    }
	    cursor.close();
	    return supercolorsArray;
	}
	
	/**
	 * Ritorna la lista di tutti i SupercolorTexts  FULL SYNC GET FS
	 * @return	ArrayList di tipo SupercolorTextElement
	 */
	public List<SupercolorTextElement> getAllSupercolorTextsFS()
	{
		List<SupercolorTextElement> superColorTextsArray = new ArrayList<SupercolorTextElement>();
		String sqlQuery = "SELECT id,supercolor_id,language_id,name,creation,modified FROM supercolortexts";
		Cursor cursor = connectedDb.rawQuery(sqlQuery,null);
		if (cursor.moveToFirst())
	    {
	    	do
	    	{
	    		SupercolorTextElement sctEl = new SupercolorTextElement();
	    		sctEl.sctId = cursor.getInt(0);
	    		sctEl.scId = cursor.getInt(1);
	    		sctEl.langId = cursor.getInt(2);
	    		sctEl.sctName = cursor.getString(3);
	    		sctEl.sctCreation = cursor.getString(4);	    		
	    		sctEl.sctModified = cursor.getString(5);	    		
	    		superColorTextsArray.add(sctEl);
	    	}
	    	while(cursor.moveToNext());
	    }
	    cursor.close();
	    return superColorTextsArray;
	}	

	/*
	 * STORE SUPERSIZE ELEMENT
	 * SAVE A CHUNK OF SUPERSIZES
	 * CONTROLLA se la data di modifica del record presente nel database è minore di quella del record da scrivere
	 * se lo è allora scrive il nuovo record altrimenti lo ignora
	 * */
	public void storeSupersizeElement(SupersizeElement ssElement)
	{
		if (shouldUpsertSupersizeElement(ssElement.ssId,ssElement.ssModified))
		{
	        String sqlQuery = "INSERT OR REPLACE INTO supersizes(id,name,position,creation,modified) VALUES("+ssElement.ssId+",'"+escapeApostrophes(ssElement.ssName)+"',"+ssElement.position+",datetime(?),datetime(?))";
	        connectedDb.execSQL(sqlQuery, new Object[]{String.valueOf(ssElement.ssCreation), String.valueOf(ssElement.ssModified)});
		}
	}
	/*
	 * STORE SUPERSIZETEXT ELEMENT
	 * SAVE A CHUNK OF SUPERSIZETEXTS
	 * CONTROLLA se la data di modifica del record presente nel database è minore di quella del record da scrivere
	 * se lo è allora scrive il nuovo record altrimenti lo ignora
	 * */	
	public void storeSupersizeTextElement(SupersizeTextElement sstElement)
	{
		if (shouldUpsertSupersizeTextElement(sstElement.sstId,sstElement.sstModified))
		{
	        String sqlQuery = "INSERT OR REPLACE INTO supersizetexts(id,supersize_id,language_id,name,creation,modified) VALUES("+sstElement.sstId+","+sstElement.ssId+","+sstElement.langId+",'"+escapeApostrophes(sstElement.sstName)+"',datetime(?),datetime(?))";
	        connectedDb.execSQL(sqlQuery, new Object[]{String.valueOf(sstElement.sstCreation), String.valueOf(sstElement.sstModified)});
		}

		
	}
	/*VERIFICA CHE ESISTE IL RECORD E CHE LA MODIFICA SUL RECORD DA AGGIORNARE I PIU' RECENTE*/
	private Boolean shouldUpsertSupersizeTextElement(int sstId, String modified)
	{
		Boolean ok;
		// Same rule as shouldUpsertBrandTextElement, applied to supersizetexts.
		String sqlQuery = "SELECT * FROM supersizetexts WHERE id == "+sstId+" AND modified >= datetime(?)";
		Cursor cursor = connectedDb.rawQuery(sqlQuery,new String[]{String.valueOf(modified)});
		if (cursor.moveToFirst())
		{
			cursor.close();
			ok = false;
		}
		else{
			cursor.close();
			ok = true;
		}
		return ok;
	}
    /*VERIFICA CHE ESISTE IL RECORD E CHE LA MODIFICA SUL RECORD DA AGGIORNARE I PIU' RECENTE*/
	private Boolean shouldUpsertSupersizeElement(int ssId, String modified)
	{
		Boolean ok;
		// Same rule as shouldUpsertBrandTextElement, applied to supersizes.
		String sqlQuery = "SELECT * FROM supersizes WHERE id == "+ssId+" AND modified >= datetime(?)";
		Cursor cursor = connectedDb.rawQuery(sqlQuery,new String[]{String.valueOf(modified)});
		if (cursor.moveToFirst())
		{
			cursor.close();
			ok = false;
		}
		else
		{
			cursor.close();
			ok = true;
		}
		return ok;
	}
	/*
	 * DELETE SUPERSIZETEXT ELEMENT
	 * CANCELLA UN SUPERSIZETEXT ELEMENT DAL DATABASE DATO IL SUO ID
	 * */	
	public void deleteSupersizeTextElement(int sstId)
	{
		String sqlQuery = "DELETE FROM supersizetexts WHERE id == "+sstId;
        connectedDb.execSQL(sqlQuery);
	}
	/*
	 * DELETE SUPERSIZE ELEMENT
	 * CANCELLA UN SUPERSIZE ELEMENT DAL DATABASE DATO IL SUO ID
	 * */		
	public void deleteSupersizeElement(int ssId)
	{
		String sqlQuery = "DELETE FROM supersizes WHERE id == "+ssId;
        connectedDb.execSQL(sqlQuery);
	}

	/**
	 * Ritorna la lista di tutti i Supersize Names SHOW ONLY
	 * @return	ArrayList di tipo SupersizeElement
	 */
	public List<SupersizeElement> getAllSupersizes()
	{
		SharedPreferences preferences = context.getSharedPreferences("madcommercemobile", Context.MODE_PRIVATE);
		List<SupersizeElement> superSizesArray = new ArrayList<SupersizeElement>();
		// Same language filter as getAllBrands; supersizes without a text in the chosen language
		// are omitted.
		String sqlQuery = "SELECT a.id,b.name,a.creation,a.modified FROM (supersizes AS a LEFT JOIN supersizetexts AS b ON a.id == b.supersize_id) WHERE language_id == "+preferences.getInt("default_language", 1)+" ORDER BY a.position";
		Cursor cursor = connectedDb.rawQuery(sqlQuery,null);
		if (cursor.moveToFirst())
	    {
	    	do
	    	{
	    		SupersizeElement ssEl = new SupersizeElement();
	    		ssEl.ssId = cursor.getInt(0);
	    		ssEl.ssName = cursor.getString(1);
	    		ssEl.ssCreation = cursor.getString(2);	    		
	    		ssEl.ssModified = cursor.getString(3);	    		
	    		superSizesArray.add(ssEl);
	    	}
	    	while(cursor.moveToNext());
	    }
	    cursor.close();
	    return superSizesArray;
	}	
	
	/**
	 * Ritorna la lista di tutti i Supersizes  FULL SYNC GET FS
	 * @return	ArrayList di tipo SupersizeElement
	 */
	public List<SupersizeElement> getAllSupersizesFS()
	{
		List<SupersizeElement> superSizesArray = new ArrayList<SupersizeElement>();
		String sqlQuery = "SELECT id,name,position,creation,modified FROM supersizes";
		Cursor cursor = connectedDb.rawQuery(sqlQuery,null);
		if (cursor.moveToFirst())
	    {
	    	do
	    	{
	    		SupersizeElement ssEl = new SupersizeElement();
	    		ssEl.ssId = cursor.getInt(0);
	    		ssEl.ssName = cursor.getString(1);
	    		ssEl.position = cursor.getInt(2);
	    		ssEl.ssCreation = cursor.getString(3);
	    		ssEl.ssModified = cursor.getString(4);
	    		superSizesArray.add(ssEl);
	    	}
	    	while(cursor.moveToNext());
	    }
	    cursor.close();
	    return superSizesArray;
	}
	
	/**
	 * Ritorna la lista di tutti i SupersizeTexts  FULL SYNC GET FS
	 * @return	ArrayList di tipo SupersizeTextElement
	 */
	public List<SupersizeTextElement> getAllSupersizeTextsFS()
	{
		List<SupersizeTextElement> superSizeTextsArray = new ArrayList<SupersizeTextElement>();
		String sqlQuery = "SELECT id,supersize_id,language_id,name,creation,modified FROM supersizetexts";
		Cursor cursor = connectedDb.rawQuery(sqlQuery,null);
		if (cursor.moveToFirst())
	    {
	    	do
	    	{
	    		SupersizeTextElement sstEl = new SupersizeTextElement();
	    		sstEl.sstId = cursor.getInt(0);
	    		sstEl.ssId = cursor.getInt(1);
	    		sstEl.langId = cursor.getInt(2);
	    		sstEl.sstName = cursor.getString(3);
	    		sstEl.sstCreation = cursor.getString(4);
	    		sstEl.sstModified = cursor.getString(5);
	    		superSizeTextsArray.add(sstEl);
	    	}
	    	while(cursor.moveToNext());
	    }
	    cursor.close();
	    return superSizeTextsArray;
	}	

	/*
	 * STORE COUNTRY ELEMENT
	 * SAVE A CHUNK OF COUNTRIES
	 * CONTROLLA se la data di modifica del record presente nel database è minore di quella del record da scrivere
	 * se lo è allora scrive il nuovo record altrimenti lo ignora
	 * */
	public void storeCountryElement(CountryElement cElement)
	{
		if (shouldUpsertCountryElement(cElement.cId,cElement.cModified))
		{
	        String sqlQuery = "INSERT OR REPLACE INTO countries(id,name,currency_id,creation,modified) VALUES("+cElement.cId+",'"+escapeApostrophes(cElement.cName)+"',"+cElement.currencyId+",datetime(?),datetime(?))";
	        connectedDb.execSQL(sqlQuery, new Object[]{String.valueOf(cElement.cCreation), String.valueOf(cElement.cModified)});
		}
	}
	/*VERIFICA CHE ESISTE IL RECORD E CHE LA MODIFICA SUL RECORD DA AGGIORNARE I PIU' RECENTE*/
	private Boolean shouldUpsertCountryElement(int cId, String modified)
	{
		Boolean ok;
		// Same rule as shouldUpsertBrandTextElement, applied to countries.
		String sqlQuery = "SELECT * FROM countries WHERE id == "+cId+" AND modified >= datetime(?)";
		Cursor cursor = connectedDb.rawQuery(sqlQuery,new String[]{String.valueOf(modified)});
		if (cursor.moveToFirst())
		{
			cursor.close();
			ok = false;
		}
		else{
			cursor.close();
			ok = true;
		}
		return ok;
	}	
	/*
	 * DELETE COUNTRY ELEMENT
	 * CANCELLA UN COUNTRY ELEMENT DAL DATABASE DATO IL SUO ID
	 * */
	public void deleteCountryElement(int cId)
	{
		String sqlQuery = "DELETE FROM countries WHERE id == "+cId;
        connectedDb.execSQL(sqlQuery);
	}	

	/**
	 * Ritorna la lista di tutte le Nazioni GETSYNC GET
	 * @return	ArrayList di tipo CountryElement
	 */
	public List<CountryElement> getAllCountries()
	{
		List<CountryElement> countriesArray = new ArrayList<CountryElement>();
		// Returns every country in name order, with no language filter.
		String sqlQuery = "SELECT id,currency_id,name,creation,modified FROM countries ORDER BY name";
		Cursor cursor = connectedDb.rawQuery(sqlQuery,null);
		if (cursor.moveToFirst())
	    {
	    	do
	    	{
	    		CountryElement cEl = new CountryElement();
	    		cEl.cId = cursor.getInt(0);
	    		cEl.currencyId = cursor.getInt(1);
	    		cEl.cName = cursor.getString(2);
	    		cEl.cCreation = cursor.getString(3);
	    		cEl.cModified = cursor.getString(4);
	    		countriesArray.add(cEl);
	    	}
	    	while(cursor.moveToNext());
	    }
	    cursor.close();
	    return countriesArray;
	}
	
	/*
	 * STORE CURRENCY ELEMENT
	 * SAVE A CHUNK OF CURRENCIES
	 * CONTROLLA se la data di modifica del record presente nel database è minore di quella del record da scrivere
	 * se lo è allora scrive il nuovo record altrimenti lo ignora
	 * */
	public void storeCurrencyElement(CurrencyElement cElement)
	{
		if (shouldUpsertCurrencyElement(cElement.cId,cElement.cModified))
		{
	        // conversion is concatenated using Java's double-to-text form, e.g. 0.85 or 1.0E-4,
	        // both of which SQLite reads as numbers.
	        String sqlQuery = "INSERT OR REPLACE INTO currencies(id,code,name,symbol,conversion,position,creation,modified) VALUES("+cElement.cId+",'"+escapeApostrophes(cElement.cCode)+"','"+escapeApostrophes(cElement.cName)+"','"+escapeApostrophes(cElement.cSymbol)+"',"+cElement.conversion+","+cElement.position+",datetime(?),datetime(?))";
	        connectedDb.execSQL(sqlQuery, new Object[]{String.valueOf(cElement.cCreation), String.valueOf(cElement.cModified)});
		}
		
	}
	/*VERIFICA CHE ESISTE IL RECORD E CHE LA MODIFICA SUL RECORD DA AGGIORNARE I PIU' RECENTE*/
	private Boolean shouldUpsertCurrencyElement(int cId, String modified)
	{
		Boolean ok;
		// Same rule as shouldUpsertBrandTextElement, applied to currencies.
		String sqlQuery = "SELECT * FROM currencies WHERE id == "+cId+" AND modified >= datetime(?)";
		Cursor cursor = connectedDb.rawQuery(sqlQuery,new String[]{String.valueOf(modified)});
		if (cursor.moveToFirst())
		{
			cursor.close();
			ok = false;
		}
		else{
			cursor.close();
			ok = true;
		}
		return ok;
	}
	/*
	 * DELETE CURRENCY ELEMENT
	 * CANCELLA UN CURRENCY ELEMENT DAL DATABASE DATO IL SUO ID
	 * */	
	public void deleteCurrencyElement(int cId)
	{
		String sqlQuery = "DELETE FROM currencies WHERE id == "+cId;
        connectedDb.execSQL(sqlQuery);
	}	
	
	/**
	 * Ritorna la lista di tutte le Valute GETSYNC GET
	 * @return	ArrayList di tipo CurrencyElement
	 */
	public List<CurrencyElement> getAllCurrencies()
	{
		List<CurrencyElement> currenciesArray = new ArrayList<CurrencyElement>();
		String sqlQuery = "SELECT id,code,name,symbol,conversion,position,creation,modified FROM currencies ORDER BY name";
		Cursor cursor = connectedDb.rawQuery(sqlQuery,null);
		if (cursor.moveToFirst())
	    {
	    	do
	    	{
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
	    	}
	    	while(cursor.moveToNext());
	    }
	    cursor.close();
	    return currenciesArray;
	}
	public CurrencyElement getCurrencyWithId(int cId) {
		CurrencyElement cEl = null;
		// Returns null when no currency has this id; otherwise only the first row is read.
		String sqlQuery = "SELECT id,code,name,symbol,conversion,position,creation,modified FROM currencies WHERE id == "+cId;
		Cursor cursor = connectedDb.rawQuery(sqlQuery,null);
		if (cursor.moveToFirst())
			{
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

	/*
	 * STORE SHORTCUT ELEMENT
	 * SAVE A CHUNK OF SHORTCUTS
	 * CONTROLLA se la data di modifica del record presente nel database è minore di quella del record da scrivere
	 * se lo è allora scrive il nuovo record altrimenti lo ignora
	 * */
	public void storeShortcutElement(ShortcutElement sElement)
	{
		if (shouldUpsertShortcutElement(sElement.sId,sElement.sModified))
		{
		    Log.d("shortcuts_debug", "saving shortcut " + sElement.sName);
	        // sType is stored as 1 or 0, and that value splits gallery shortcuts from plain ones
	        // in the two read queries below.
	        String sqlQuery = "INSERT OR REPLACE INTO shortcuts(id,creation,modified,mwmcm,language_id,online,position,type,name) VALUES("+sElement.sId+",datetime(?),datetime(?),'"+escapeApostrophes(sElement.sMwmcm)+"',"+sElement.langId+","+""+(sElement.online?1:0)+","+sElement.sPosition+","+(sElement.sType?1:0)+",'"+escapeApostrophes(sElement.sName)+"')";
	        connectedDb.execSQL(sqlQuery, new Object[]{String.valueOf(sElement.sCreation), String.valueOf(sElement.sModified)});
		} else {
		    Log.d("shortcuts_debug", "ignoring shortcut " + sElement.sName);
        }
		
	}
	/*VERIFICA CHE ESISTE IL RECORD E CHE LA MODIFICA SUL RECORD DA AGGIORNARE I PIU' RECENTE*/
	private Boolean shouldUpsertShortcutElement(int sId, String modified)
	{
		Boolean ok;
		// Same rule as shouldUpsertBrandTextElement, applied to shortcuts.
		String sqlQuery = "SELECT * FROM shortcuts WHERE id == "+sId+" AND modified >= datetime(?)";
		Cursor cursor = connectedDb.rawQuery(sqlQuery,new String[]{String.valueOf(modified)});
		if (cursor.moveToFirst())
		{
			cursor.close();
			ok = false;
		}
		else{
			cursor.close();
			ok = true;
		}
		return ok;
	}
	/*
	 * DELETE SHORTCUT ELEMENT
	 * CANCELLA UN SHORTCUT ELEMENT DAL DATABASE DATO IL SUO ID
	 * */	
	public void deleteShortcutElement(int sId)
	{
		String sqlQuery = "DELETE FROM shortcuts WHERE id == "+sId;
        connectedDb.execSQL(sqlQuery);
	}	
	
	/**
	 * Ritorna la lista di tutti gli SHORTCUTS online di tipo GALLERY
	 * @return	ArrayList di tipo ShortcutElement COL TIPO GALLERY
	 */
	public List<ShortcutElement> getAllGalleryShortcuts()
	{
		List<ShortcutElement> shortcutsArray = new ArrayList<ShortcutElement>();
		// The LEFT JOIN yields one row per matching media. A shortcut with several medias is
		// returned several times, and one with none gets NULL url and file. a.type is tested as
		// truthy, which matches the 1 written for sType true.
		String sqlQuery = "SELECT a.id,a.creation,a.modified,a.mwmcm,a.language_id,a.online,a.position,a.type,a.name,b.url,b.file FROM shortcuts AS a LEFT JOIN medias AS b ON b.shortcut_id == a.id WHERE (a.online AND a.type) ORDER BY a.position";
		Cursor cursor = connectedDb.rawQuery(sqlQuery,null);
		if (cursor.moveToFirst())
	    {
	    	do
	    	{
	    		ShortcutElement sEl = new ShortcutElement();
	    		sEl.sId = cursor.getInt(0);
	    		sEl.sCreation = cursor.getString(1);
	    		sEl.sModified = cursor.getString(2);
	    		sEl.sMwmcm = cursor.getString(3);
	    		sEl.langId = cursor.getInt(4);
	    		// Read as greater than 0, so any positive stored value counts as true.
	    		sEl.online = cursor.getInt(5) > 0 ? true : false;
	    		sEl.sPosition = cursor.getInt(6);
	    		sEl.sType = cursor.getInt(7) > 0 ? true : false;
	    		sEl.sName = cursor.getString(8);
	    		// file and url are read from columns 10 and 9, the reverse of their order in the
	    		// SELECT.
	    		String fileName = cursor.getString(10);
	    		String fileUrl = cursor.getString(9);
	    		// A local file name takes precedence; the remote URL is used only when there is no
	    		// file.
	    		if (fileName != null) {
                    sEl.image = new MadImage(context,fileName);
                } else {
                    sEl.image = new MadImage(context);
                    try {
                        // A NULL or malformed url raises MalformedURLException, which is printed.
                        // remoteUrl then stays unassigned and the shortcut is still added.
                        sEl.image.remoteUrl = new URL(fileUrl);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
	    		shortcutsArray.add(sEl);
	    	}
	    	while(cursor.moveToNext());
	    }
	    cursor.close();
	    return shortcutsArray;
	}
	/**
	 * Ritorna la lista di tutti gli SHORTCUTS online non di tipo GALLERY
	 * @return	ArrayList di tipo ShortcutElement COL TIPO SENZA GALLERY
	 */
	public List<ShortcutElement> getAllShortcuts()
	{
		List<ShortcutElement> shortcutsArray = new ArrayList<ShortcutElement>();
		// Same as getAllGalleryShortcuts but keeps only rows with type 0, i.e. shortcuts stored
		// with sType false.
		String sqlQuery = "SELECT a.id,a.creation,a.modified,a.mwmcm,a.language_id,a.online,a.position,a.type,a.name, b.url, b.file FROM shortcuts AS a LEFT JOIN medias AS b ON b.shortcut_id = a.id WHERE (a.online AND a.type == 0) ORDER BY a.position";
		Cursor cursor = connectedDb.rawQuery(sqlQuery,null);
		if (cursor.moveToFirst())
	    {
	    	do
	    	{
	    		ShortcutElement sEl = new ShortcutElement();
	    		sEl.sId = cursor.getInt(0);
	    		sEl.sCreation = cursor.getString(1);
	    		sEl.sModified = cursor.getString(2);
	    		sEl.sMwmcm = cursor.getString(3);
	    		sEl.langId = cursor.getInt(4);
	    		sEl.online = cursor.getInt(5) > 0 ? true : false;
	    		sEl.sPosition = cursor.getInt(6);
	    		sEl.sType = cursor.getInt(7) > 0 ? true : false;
	    		sEl.sName = cursor.getString(8);
                String fileName = cursor.getString(10);
                String fileUrl = cursor.getString(9);
                if (fileName != null) {
                    sEl.image = new MadImage(context,fileName);
                } else {
                    sEl.image = new MadImage(context);
                    try {
                        sEl.image.remoteUrl = new URL(fileUrl);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }



	    		shortcutsArray.add(sEl);
	    	}
	    	while(cursor.moveToNext());
	    }
	    cursor.close();
	    return shortcutsArray;
	}	

	/**
	 * Ritorna la lista di tutti i Shortcuts  FULL SYNC GET FS
	 * @return	ArrayList di tipo ShortcutElement
	 */
	public List<ShortcutElement> getAllShortcutsFS()
	{
		List<ShortcutElement> shortcutsArray = new ArrayList<ShortcutElement>();
		// Full-sync read without the medias join, so each shortcut appears once and image stays
		// unset.
		String sqlQuery = "SELECT id,creation,modified,mwmcm,language_id,online,position,type,name FROM shortcuts";
		Cursor cursor = connectedDb.rawQuery(sqlQuery,null);
		if (cursor.moveToFirst())
	    {
	    	do
	    	{
	    		ShortcutElement sEl = new ShortcutElement();
	    		sEl.sId = cursor.getInt(0);
	    		sEl.sCreation = cursor.getString(1);
	    		sEl.sModified = cursor.getString(2);
	    		sEl.sMwmcm = cursor.getString(3);
	    		sEl.langId = cursor.getInt(4);
	    		sEl.online = cursor.getInt(5) > 0 ? true : false;
	    		sEl.sPosition = cursor.getInt(6);
	    		sEl.sType = cursor.getInt(7) > 0 ? true : false;
	    		sEl.sName = cursor.getString(8);
	    		shortcutsArray.add(sEl);
	    	}
	    	while(cursor.moveToNext());
	    }
	    cursor.close();
	    return shortcutsArray;
	}	

	/*
	 * STORE LANGUAGE ELEMENT
	 * SAVE A CHUNK OF LANGUAGES
	 * CONTROLLA se la data di modifica del record presente nel database è minore di quella del record da scrivere
	 * se lo è allora scrive il nuovo record altrimenti lo ignora
	 * */
	public void storeLanguageElement(LanguageElement lElement)
	{
		if (shouldUpsertLanguageElement(lElement.lId,lElement.lModified))
		{
	        String sqlQuery = "INSERT OR REPLACE INTO languages(id,name,creation,modified,code) VALUES("+lElement.lId+",'"+escapeApostrophes(lElement.lName)+"',datetime(?),datetime(?),'"+escapeApostrophes(lElement.lCode)+"')";
	        connectedDb.execSQL(sqlQuery, new Object[]{String.valueOf(lElement.lCreation), String.valueOf(lElement.lModified)});
		}
	}
	/*VERIFICA CHE ESISTE IL RECORD E CHE LA MODIFICA SUL RECORD DA AGGIORNARE I PIU' RECENTE*/
	private Boolean shouldUpsertLanguageElement(int lId, String modified)
	{
		Boolean ok;
		// Same rule as shouldUpsertBrandTextElement, applied to languages.
		String sqlQuery = "SELECT * FROM languages WHERE id == "+lId+" AND modified >= datetime(?)";
		Cursor cursor = connectedDb.rawQuery(sqlQuery,new String[]{String.valueOf(modified)});
		if (cursor.moveToFirst())
		{
			cursor.close();
			ok = false;
		}
		else{
			cursor.close();
			ok = true;
		}
		return ok;
	}
	/*
	 * DELETE LANGUAGE ELEMENT
	 * CANCELLA UN LANGUAGE ELEMENT DAL DATABASE DATO IL SUO ID
	 * */	
	public void deleteLanguageElement(int lId)
	{
		String sqlQuery = "DELETE FROM languages WHERE id == "+lId;
        connectedDb.execSQL(sqlQuery);
	}	
	
	/**
	 * Ritorna la lista di tutti i LANGUAGES GETSYNC GET
	 * @return	ArrayList di tipo LanguageElement
	 */
	public List<LanguageElement> getAllLanguages()
	{
		List<LanguageElement> languagesArray = new ArrayList<LanguageElement>();
		// No ORDER BY, so the row order is whatever SQLite returns.
		String sqlQuery = "SELECT id,name,creation,modified,code FROM languages";
		Cursor cursor = connectedDb.rawQuery(sqlQuery,null);
		if (cursor.moveToFirst())
	    {
	    	do
	    	{
	    		LanguageElement lEl = new LanguageElement();
	    		lEl.lId = cursor.getInt(0);
	    		lEl.lName = cursor.getString(1);
	    		lEl.lCreation = cursor.getString(2);
	    		lEl.lModified = cursor.getString(3);
	    		lEl.lCode = cursor.getString(4);
	    		languagesArray.add(lEl);
	    	}
	    	while(cursor.moveToNext());
	    }
	    cursor.close();
	    return languagesArray;
	}


	/**
	 * Salva un MediaElement nel database
	 * @param mElement
	 */
	public void storeMediaElement(MediaElement mElement)
	{
		((McmApplication)context.getApplicationContext()).storeMediaElement(mElement);
	}
	
	/**
	 * Ritorna la lista di tutti i Media
	 * @return	ArrayList di tipo MediaElement
	 */	
	public List<MediaElement> getAllMedias()
	{
		// Media rows go through McmApplication rather than this class's database field.
		return ((McmApplication)context.getApplicationContext()).getAllMedias();
	}

	/**
	 * Cancella il MediaElement con id mId
	 * @param mId
	 */
	public void deleteMediaElement(int mId)
	{
		((McmApplication)context.getApplicationContext()).deleteMediaElement(mId);
	}
	
}
