/*
 * Stores camera definitions in the SQLite cameras table and keeps the shared WebCamCamerasDbCache
 * in step with it. open must be called before any query, and close afterwards. Every write clears
 * the cache first, while fetchAllRows, fetchRow and fetchRowByCameraName look in the cache before
 * querying. Rows are read back through CameraRow.setFromCursor, so each query lists its columns in
 * that method's order.
 */
package com.obmetra.ipcamviewer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class WebCamCamerasDb {
	
	private static final String TAG = WebCamCamerasDb.class.getSimpleName();

	private DatabaseHelper mDbHelper;

	private SQLiteDatabase mDb;

	private static final String DATABASE_NAME = "datadb";

	private static final String DATABASE_TABLE = "cameras";

	private static final int DATABASE_VERSION = 2;

	private final Context mCtx;

	/**
	 * Creates the schema when the database file is first made and migrates older databases.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		/**
		 * For a target version of 2, the ordinal column is added and then filled in name order, so
		 * existing cameras get a defined order.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			switch (newVersion)
			{
			case 2:
				{
					String strSql = "alter table " + DATABASE_TABLE + " add ordinal integer";
					db.execSQL(strSql);
				}				
				orderRowsByName(db);
				break;
			}
		}
	}

	/**
	 * A fresh database already has the ordinal column, so only upgraded databases need
	 * orderRowsByName.
	 */
	private static final String DATABASE_CREATE = 
		"create table cameras(_id integer primary key autoincrement, name text not null,type text not null,url text not null,username text,password text,extra1 text,extra2 text,extra3 text,extra4 text,ordinal integer);";
	

	public WebCamCamerasDb(Context ctx) {
		// Only the application context is kept, whatever context is passed in.
		this.mCtx = ctx.getApplicationContext();
	}

	public WebCamCamerasDb open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDbHelper.close();
	}

	/**
	 * Create a new row using the values of the given camera
	 *
	 * @param toSave camera to insert
	 * @return rowId or -1 if failed
	 */
	public long createRow(CameraRow toSave) {
		 // Clearing before the insert makes the next cached fetch read the table again.
		 WebCamCamerasDbCache.clearCache();
		 ContentValues initialValues = toSave.createContentValues();
		 
		 return mDb.insert(DATABASE_TABLE, null, initialValues);
	}

	/**
	 * Delete the row matching "rowId"
	 *
	 * @param rowId row ID
	 */
	public void deleteRow(long rowId) {
		 WebCamCamerasDbCache.clearCache();		
		mDb.delete(DATABASE_TABLE, "_id=" + rowId, null);
	}

	/**
	 * Delete all rows
	 *
	 */
	public void deleteAll() {
		 WebCamCamerasDbCache.clearCache();
		mDb.delete(DATABASE_TABLE, null, null);
	}
	
	/**
	 * Return all rows ordered by ordinal, optionally only the enabled ones
	 *
	 * @return all entries
	 */
	public List<CameraRow> fetchAllRows(boolean bUseEnabled) {
		
		// A cache hit returns the same list object that the cache holds, not a copy.
		List<CameraRow> cached = WebCamCamerasDbCache.fetchAllRows(bUseEnabled);
		if (cached != null)
		{
			return cached;
		}

		ArrayList<CameraRow> ret = new ArrayList<CameraRow>();
		Cursor cursor = null;
		try { 
			cursor = mDb.query(DATABASE_TABLE, new String[] {
					"_id", "name", "type", "url", "username",
					"password", "extra1", "extra2", "extra3", "extra4",
					"ordinal"

			}, null, null, null, null, "ordinal");
			int numRows = cursor.getCount();
			cursor.moveToFirst(); 

			for (int i = 0; i < numRows; ++i) {
				CameraRow row = new CameraRow();				
				row.setFromCursor(cursor);
				
				// With bUseEnabled, a row is kept when enabled is null or parses as true, ignoring
				// case; any other text, such as "false" or "no", drops it.
				if (!bUseEnabled)
				{
					ret.add(row);
				}
				else if ((row.enabled != null && !Boolean.parseBoolean(row.enabled)))
				{
				}
				else
				{
					ret.add(row);
				}
				cursor.moveToNext();
			}
		}
		catch (SQLException e)
		{
			Log.e("Exception on query", e.toString());
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		
		// After an SQLException, whatever rows were read so far are cached and returned.
		WebCamCamerasDbCache.setFetchAllRows(bUseEnabled, ret);
		

		return ret;
	}
	
	/**
	 * Return a Cursor over the list of all cameras in the database
	 * 
	 * @return Cursor over all cameras
	 */
	public Cursor fetchAllCursor() {
		// The caller owns the returned cursor and must close it.
		return mDb.query(DATABASE_TABLE, new String[] { "_id", "name",
				"type", "url", "username", "password",
				"extra1", "extra2", "extra3", "extra4",
				"ordinal"
				}, null, null, null,
				null, "ordinal");
	}

	/**
	 * Return a Cursor over the list of all enabled cameras in the database
	 * 
	 * @return Cursor over all enabled cameras
	 */
	public Cursor fetchAllEnabledCursor() {
		// The where clause matches the enabled test in fetchAllRows, but unlike the other queries
		// no order is applied.
		return mDb.query(DATABASE_TABLE, new String[]{"_id", "name",
				"type", "url", "username", "password",
				"extra1", "extra2", "extra3", "extra4",
				"ordinal"},
				"extra2 is null or lower(extra2)='true'", null, null, 
				null, null);
	}
	
	public CameraRow fetchRow(long rowId)
	{
		// The cache may hold only the enabled-only list, so a disabled camera misses there and is
		// read from the table.
		CameraRow cDb = WebCamCamerasDbCache.fetchRow(rowId);
		if (cDb != null)
		{
			return cDb;
		}

		CameraRow cam = new CameraRow();
		
		Cursor cursor = mDb.query(true, DATABASE_TABLE, new String[] { "_id",
				"name", "type", "url", "username",
				"password", "extra1", "extra2", "extra3", "extra4",
				"ordinal"
				}, "_id=" + rowId, null, null, null, null, null);

		// A missing row gives a CameraRow with _id set to -1 rather than null.
		if (cursor.getCount() <= 0)
		{
			cam._id = -1;			
		}
		else
		{
			cursor.moveToFirst();
			cam.setFromCursor(cursor);
		}		
		cursor.close();
		
		return cam;
	}

	public CameraRow fetchRowByCameraName(String cameraName)
	{
		CameraRow cDb = WebCamCamerasDbCache.fetchRowByCameraName(cameraName);
		if (cDb != null)
		{
			return cDb;
		}
		
		// Unlike fetchRow, a missing name returns null; if several rows share the name, the first
		// one returned wins.
		CameraRow cam = null;
		
		// sqlEscapeString quotes the name, so a name containing an apostrophe still forms a valid
		// literal.
		String where = "name=" + DatabaseUtils.sqlEscapeString(cameraName);
		Cursor cursor = mDb.query(true, DATABASE_TABLE, new String[] { 
				"_id", "name", "type", "url", "username", 
				"password", "extra1", "extra2", "extra3", 
				"extra4", "ordinal"}, 
				where, null, null, null, null, null);

		if (cursor.getCount() > 0)
		{
			cursor.moveToFirst();

			cam = new CameraRow();
			cam.setFromCursor(cursor);
		}
		

		cursor.close();
		
		return cam;
	}
	
	/**
	 * Update the stored row matching row._id with the values of the given camera
	 * 
	 * @param row
	 *            camera to save
	 */
	public void updateRow(CameraRow row) {
		 WebCamCamerasDbCache.clearCache();
		 
		 ContentValues args = row.createContentValues();
		 String where = "_id=" + row._id;
		 mDb.update(DATABASE_TABLE, args, where, null);
	}
	
	/**
	 * Static and given the database directly, so onUpgrade can call it while the helper is still
	 * opening. Example: names Front, Attic and Back get ordinals 2, 0 and 1.
	 */
	static void orderRowsByName(SQLiteDatabase db)
	{
		WebCamCamerasDbCache.clearCache();
		Cursor cursor = null;
		try { 
			cursor = db.query(DATABASE_TABLE, new String[] {
					"_id", "name"
			}, null, null, null, null, 
			"name"
			);
			int numRows = cursor.getCount();
			cursor.moveToFirst(); 

			for (int i = 0; i < numRows; ++i) {
				int _id = cursor.getInt(0);
				
				String strSql = "update " + DATABASE_TABLE + 
						" set ordinal=" + i + " where _id=" + _id;
				
				db.execSQL(strSql);
				
				cursor.moveToNext();
			}
		}
		catch (SQLException e)
		{
			Log.e("Exception on query", e.toString());
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		
	}
	
	public int getMaxOrdinal()
	{
		// -1 remains only if the cursor has no rows.
		int maxordinal = -1;
		Cursor cur = mDb.query(DATABASE_TABLE, new String[] {"max(ordinal)"}, 
				null, null, null, null, null);
		
		if (cur.getCount() > 0)
		{
			cur.moveToFirst();
			maxordinal = cur.getInt(0);
		}
		cur.close();
		
		return maxordinal;
	}
}
