package it.solvenor.madcommercemobile;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import it.solvenor.madcommercemobile.madimage.MediaElement;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Owns the app's SQLite file and the single connection shared by the whole app (see
 * McmApplication.getSharedDb). No prebuilt database is shipped: createDataBase builds the schema
 * when the file is missing. It also stores the medias table, on the same connection, so the
 * medias writes take part in the sync transaction.
 */
public class MadCommerceMobileDbHandler {
	
	public static final String DB_NAME = "madcommercemobile.sqlite";
	/**
	 * Database folder of the app package (the manifest package), used only while there is no
	 * application context yet.
	 */
	private static final String DEFAULT_DB_DIR = "/data/data/it.solvenor.madcommercemobile.wise/databases/";
	
	// language_id used by ShopDbConnection when no default_language is set
	private static final int FALLBACK_LANGUAGE_ID = 1;
	
	private static final String[] SCHEMA = {
		"CREATE TABLE languages (id INTEGER PRIMARY KEY, name TEXT, code TEXT, creation TEXT, modified TEXT)",
		"CREATE TABLE brands (id INTEGER PRIMARY KEY, name TEXT, creation TEXT, modified TEXT, hasman INTEGER DEFAULT 0, haswoman INTEGER DEFAULT 0, hasjedi INTEGER DEFAULT 0)",
		"CREATE TABLE brandtexts (id INTEGER PRIMARY KEY, brand_id INTEGER, language_id INTEGER, abstract TEXT, text TEXT, creation TEXT, modified TEXT)",
		"CREATE TABLE pages (id INTEGER PRIMARY KEY, parent_id INTEGER, name TEXT, system INTEGER, private INTEGER, online INTEGER, position INTEGER, creation TEXT, modified TEXT)",
		"CREATE TABLE pagetexts (id INTEGER PRIMARY KEY, page_id INTEGER, language_id INTEGER, name TEXT, title TEXT, description TEXT, link TEXT, creation TEXT, modified TEXT)",
		"CREATE TABLE supercolors (id INTEGER PRIMARY KEY, name TEXT NOT NULL, position INTEGER, rgb TEXT, creation TEXT, modified TEXT)",
		"CREATE TABLE supercolortexts (id INTEGER PRIMARY KEY, supercolor_id INTEGER, language_id INTEGER, name TEXT, creation TEXT, modified TEXT)",
		"CREATE TABLE supersizes (id INTEGER PRIMARY KEY, name TEXT, position INTEGER, creation TEXT, modified TEXT)",
		"CREATE TABLE supersizetexts (id INTEGER PRIMARY KEY, supersize_id INTEGER, language_id INTEGER, name TEXT, creation TEXT, modified TEXT)",
		"CREATE TABLE countries (id INTEGER PRIMARY KEY, name TEXT, currency_id INTEGER, creation TEXT, modified TEXT)",
		"CREATE TABLE currencies (id INTEGER PRIMARY KEY, code TEXT, name TEXT, symbol TEXT, conversion REAL, position INTEGER, creation TEXT, modified TEXT)",
		"CREATE TABLE shortcuts (id INTEGER PRIMARY KEY, name TEXT, mwmcm TEXT, language_id INTEGER, online INTEGER, position INTEGER, type INTEGER, creation TEXT, modified TEXT)",
		"CREATE TABLE medias (id INTEGER PRIMARY KEY, url TEXT, file TEXT, position INTEGER, video INTEGER, news_id INTEGER, service_id INTEGER, pdftext_id INTEGER, issuetext_id INTEGER, pos_id INTEGER, shortcut_id INTEGER, creation TEXT, modified TEXT)",
		"CREATE INDEX brandtexts_brand_id ON brandtexts(brand_id)",
		"CREATE INDEX pagetexts_page_id ON pagetexts(page_id)",
		"CREATE INDEX supercolortexts_supercolor_id ON supercolortexts(supercolor_id)",
		"CREATE INDEX supersizetexts_supersize_id ON supersizetexts(supersize_id)",
		"CREATE INDEX medias_shortcut_id ON medias(shortcut_id)"
	};
	
	private final String dbPath;
	private SQLiteDatabase sharedDb = null;
	
	public MadCommerceMobileDbHandler(Context ctx)
	{
		dbPath = ctx.getDatabasePath(DB_NAME).getPath();
	}
	
	/**
	 * Full path of the database file. McmApplication calls it before it has set its context: the
	 * path is then the database folder of the app package. Once the context is set it comes
	 * from the context, which is also where the handler opens the file.
	 */
	public static String getDbFullPath()
	{
		Context ctx = McmApplication.getAppContext();
		if (ctx != null) {
			return ctx.getDatabasePath(DB_NAME).getPath();
		}
		return DEFAULT_DB_DIR + DB_NAME;
	}
	
	/**
	 * Creates the database file with the empty schema when it does not exist. Nothing is done
	 * for an existing file. The new connection is kept for openDataBase.
	 */
	public void createDataBase()
	{
		File dbFile = new File(dbPath);
		if (dbFile.exists()) return;
		File dbDir = dbFile.getParentFile();
		if (dbDir != null && !dbDir.exists()) dbDir.mkdirs();
		
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
		try {
			db.beginTransaction();
			try {
				for (String statement : SCHEMA) {
					db.execSQL(statement);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (SQLException e) {
			// An empty or half built file would be taken as a good one on the next launch.
			db.close();
			dbFile.delete();
			throw e;
		}
		sharedDb = db;
	}
	
	/**
	 * Opens the connection, unless createDataBase already left it open.
	 */
	public void openDataBase()
	{
		if (sharedDb == null || !sharedDb.isOpen()) {
			sharedDb = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
		}
	}
	
	public SQLiteDatabase getSharedDb()
	{
		return sharedDb;
	}
	
	/**
	 * Id of the language whose code is CommonUtilities.DEFAULT_LANGUAGE. Before the first sync
	 * the languages table is empty, and the id ShopDbConnection uses by default is returned.
	 */
	public int getLanguageId()
	{
		int languageId = FALLBACK_LANGUAGE_ID;
		Cursor cursor = sharedDb.rawQuery("SELECT id FROM languages WHERE code == ?", new String[]{CommonUtilities.DEFAULT_LANGUAGE});
		if (cursor.moveToFirst()) {
			languageId = cursor.getInt(0);
		}
		cursor.close();
		return languageId;
	}
	
	public List<MediaElement> getAllMedias()
	{
		List<MediaElement> mediasArray = new ArrayList<MediaElement>();
		String sqlQuery = "SELECT id,url,file,position,video,news_id,service_id,pdftext_id,issuetext_id,pos_id,shortcut_id,creation,modified FROM medias";
		Cursor cursor = sharedDb.rawQuery(sqlQuery, null);
		if (cursor.moveToFirst())
		{
			do
			{
				MediaElement mEl = new MediaElement();
				mEl.mId = cursor.getInt(0);
				mEl.mUrl = cursor.getString(1);
				mEl.mFile = cursor.getString(2);
				mEl.mPosition = cursor.getInt(3);
				mEl.mVideo = cursor.getInt(4) > 0;
				mEl.newsId = cursor.getInt(5);
				mEl.serviceId = cursor.getInt(6);
				mEl.pdfTextId = cursor.getInt(7);
				mEl.issueTextId = cursor.getInt(8);
				mEl.posId = cursor.getInt(9);
				mEl.shortcutId = cursor.getInt(10);
				mEl.mCreation = cursor.getString(11);
				mEl.mModified = cursor.getString(12);
				mediasArray.add(mEl);
			}
			while (cursor.moveToNext());
		}
		cursor.close();
		return mediasArray;
	}
	
	/**
	 * Writes the media only when no stored row with its id is as new or newer, like the store
	 * methods of ShopDbConnection.
	 */
	public void storeMediaElement(MediaElement mElement)
	{
		if (shouldUpsertMediaElement(mElement.mId, mElement.mModified))
		{
			String sqlQuery = "INSERT OR REPLACE INTO medias(id,url,file,position,video,news_id,service_id,pdftext_id,issuetext_id,pos_id,shortcut_id,creation,modified) VALUES(?,?,?,?,?,?,?,?,?,?,?,datetime(?),datetime(?))";
			sharedDb.execSQL(sqlQuery, new Object[]{
					mElement.mId,
					mElement.mUrl,
					mElement.mFile,
					mElement.mPosition,
					(mElement.mVideo != null && mElement.mVideo) ? 1 : 0,
					mElement.newsId,
					mElement.serviceId,
					mElement.pdfTextId,
					mElement.issueTextId,
					mElement.posId,
					mElement.shortcutId,
					String.valueOf(mElement.mCreation),
					String.valueOf(mElement.mModified)});
		}
	}
	
	private Boolean shouldUpsertMediaElement(int mId, String modified)
	{
		String sqlQuery = "SELECT id FROM medias WHERE id == ? AND modified >= datetime(?)";
		Cursor cursor = sharedDb.rawQuery(sqlQuery, new String[]{String.valueOf(mId), String.valueOf(modified)});
		Boolean ok = !cursor.moveToFirst();
		cursor.close();
		return ok;
	}
	
	public void deleteMediaElementFS(int mId)
	{
		sharedDb.execSQL("DELETE FROM medias WHERE id == ?", new Object[]{mId});
	}
}
