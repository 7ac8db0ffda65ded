/*
 * Stores camera rows in one SQLite table and hands them out as CameraRow objects or raw cursors.
 * Every write (create, update, delete, reorder) first stamps g_lLastMod and clears
 * WebCamCamerasDbCache. fetchAllRows, fetchRow and fetchRowByCameraName answer from that cache
 * before they query. open must be called before any instance query or write, since it creates the
 * helper and the writable handle, and close releases them. Row lists come back sorted by the
 * ordinal column, which new rows and the version 1 upgrade fill in.
 */
package com.obmetra.webcamdatabase;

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

	private static final String TAG = "WebCamCamerasDb";
	
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static final String DATABASE_NAME = "datadb";
	private static final String DATABASE_TABLE = "cameras";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on an existing database, with the stored
	 * version as oldVersion.
	 */
	private static final int DATABASE_VERSION = 4;

	private final Context mCtx;
	
	/**
	 * Time in milliseconds of the last write made through this class, shared by all instances; it
	 * stays 0 until the first write in the process.
	 */
	static long g_lLastMod;

	/**
	 * Schema for fresh installs; it already has the ordinal, portoverrides and wakeOnLan columns
	 * that onUpgrade adds to older tables.
	 */
	private static final String DATABASE_CREATE =
		"create table " + DATABASE_TABLE + "(_id integer primary key autoincrement, "
		+ "name text not null,"  
		+ "type text not null,"
		+ "url text not null,"
		+ "username text,"
		+ "password text,"
		+ "extra1 text,"
		+ "extra2 text," // used as enabled
		+ "extra3 text,"
		+ "extra4 text,"
		+ "ordinal integer,"
		+ "portoverrides text,"
		+ "wakeOnLan text"
		+ ");";

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Each branch adds the columns missing since that version and then falls through to
			// the wakeOnLan column. Upgrading from 1 runs three ALTERs plus the reordering, from 2
			// two ALTERs, and from 3 one; any other old version is left unchanged.
			if (oldVersion == 1) {
				db.execSQL("alter table " + DATABASE_TABLE + " add ordinal integer");
				// Gives existing rows ordinals 0, 1, 2… in name order as soon as the column
				// exists, so the ordinal sort has values to work on.
				orderRowsByName(db);
				db.execSQL("alter table " + DATABASE_TABLE + " add portoverrides text");
			} else if (oldVersion == 2) {
				db.execSQL("alter table " + DATABASE_TABLE + " add portoverrides text");
			} else if (oldVersion != 3) {
				return;
			}
			db.execSQL("alter table " + DATABASE_TABLE + " add wakeOnLan text");
		}
	}    
	
	public WebCamCamerasDb(final Context ctx) {
		mCtx = ctx.getApplicationContext();
	}

	public WebCamCamerasDb open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		// getWritableDatabase creates or upgrades the file on first use, so onCreate or onUpgrade
		// run during this call.
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDbHelper.close();
	}
	
	public long createRow(CameraRow row) {
		g_lLastMod = System.currentTimeMillis();
		WebCamCamerasDbCache.clearCache();
		
		ContentValues values = row.createContentValues();
		
		long result = mDb.insert(DATABASE_TABLE, null, values);
		// insert returns the new rowid, or -1 on failure. Only a non-negative result is copied
		// into row._id (narrowed to int), so a failed insert leaves _id as it was.
		if (result >= 0)
			row._id = (int) result;
		
		return result;
	}
	
	public void deleteRow(long rowId) {
		g_lLastMod = System.currentTimeMillis();
		WebCamCamerasDbCache.clearCache();
		
		// rowId is a long, so the where clause is a plain number; an id with no row deletes
		// nothing.
		mDb.delete(DATABASE_TABLE, "_id=" + rowId, null);
	}

	public void deleteAll() {
		g_lLastMod = System.currentTimeMillis();
		WebCamCamerasDbCache.clearCache();
		
		mDb.delete(DATABASE_TABLE, null, null);
	}
	
	/**
	 * Returns the cached list for this flag when one exists. Otherwise it reads every row ordered
	 * by ordinal and caches the result. The returned list is the same object the cache holds, so
	 * all callers share it.
	 */
	public List<CameraRow> fetchAllRows(boolean bEnabledOnly) {
		List<CameraRow> rows = WebCamCamerasDbCache.fetchAllRows(bEnabledOnly);
		if (rows != null)
			return rows;
		
		rows = new ArrayList<CameraRow>();
		Cursor rowsCur = null;
		
		try {
			rowsCur = mDb.query(
					DATABASE_TABLE,
					new String[] {
							"_id",
							"name",
							"type",
							"url",
							"username",
							"password",
							"extra1",
							"extra2",
							"extra3",
							"extra4",
							"ordinal",
							"portoverrides",
							"wakeOnLan"},
							null,
							null,
							null,
							null,
							"ordinal"
							);

			int count = rowsCur.getCount();
			rowsCur.moveToFirst();
			for (int i = 0; i < count; ++i) {
				CameraRow row = new CameraRow();
				row.setFromCursor(rowsCur);

				if (!bEnabledOnly) {
					rows.add(row);
				} else {
					// A null enabled value counts as enabled; otherwise parseBoolean accepts
					// "true" in any letter case and treats anything else, e.g. "yes", as disabled.
					boolean ben = row.enabled == null || Boolean.parseBoolean(row.enabled);
					if (ben)
						rows.add(row);
				}
	
				rowsCur.moveToNext();
			}
        } catch (SQLException e) {
            // The error is only logged: the rows read so far, possibly none, are still cached and
            // returned.
            Log.e("Exception on query", e.toString());
        } finally {
        	if (rowsCur != null)
        		rowsCur.close();
        }
		WebCamCamerasDbCache.setFetchAllRows(bEnabledOnly, rows);
		return rows;
	}
	
	/**
	 * Returns an open cursor over all rows in ordinal order; the caller must close it.
	 */
	public Cursor fetchAllCursor() {
		Cursor rowsCur = mDb.query(
					DATABASE_TABLE,
					new String[] {
							"_id",
							"name",
							"type",
							"url",
							"username",
							"password",
							"extra1",
							"extra2",
							"extra3",
							"extra4",
							"ordinal",
							"portoverrides",
							"wakeOnLan",
					},
							null,
							null,
							null,
							null,
							"ordinal"
							);
		
		return rowsCur;
	}
	
	/**
	 * Applies the enabled rule in SQL (extra2 null, or 'true' in any case), matching the Java
	 * check in fetchAllRows. No ordering is requested, and the caller closes the cursor.
	 */
	public Cursor fetchAllEnabledCursor() {
		Cursor rowsCur = mDb.query(
					DATABASE_TABLE,
					new String[] {
							"_id",
							"name",
							"type",
							"url",
							"username",
							"password",
							"extra1",
							"extra2",
							"extra3",
							"extra4",
							"ordinal",
							"portoverrides",
							"wakeOnLan"},
							
							"extra2 is null or lower(extra2)='true'",
							null,
							null,
							null,
							null
							);
		return rowsCur;
	}
	
	public CameraRow fetchRow(long rowId) {
		// Checks the cached lists first. On a miss it queries by id and returns null when no row
		// matches; the row read here is not added to the cache.
		CameraRow result = WebCamCamerasDbCache.fetchRow(rowId);
		if (result != null)
			return result;
			
		Cursor rowCur = mDb.query(
				true,
				DATABASE_TABLE,
				new String[] {
						"_id",
						"name",
						"type",
						"url",
						"username",
						"password",
						"extra1",
						"extra2",
						"extra3",
						"extra4",
						"ordinal",
						"portoverrides",
						"wakeOnLan"},
						"_id=" + rowId, null, null, null, null, null);

		if (rowCur.getCount() > 0) {
			rowCur.moveToFirst();
			result = new CameraRow();
			result.setFromCursor(rowCur);
		}

		rowCur.close();
		return result;
	}

	public CameraRow fetchRowByCameraName(String cameraName) {
		CameraRow result = WebCamCamerasDbCache.fetchRowByCameraName(cameraName);
		if (result != null)
			return result;
			
		// sqlEscapeString quotes the name and doubles embedded single quotes, so Gate's becomes
		// 'Gate''s' in the where clause.
		Cursor rowCur = mDb.query(
				true,
				DATABASE_TABLE,
				new String[] {
						"_id",
						"name",
						"type",
						"url",
						"username",
						"password",
						"extra1",
						"extra2",
						"extra3",
						"extra4",
						"ordinal",
						"portoverrides",
						"wakeOnLan"},
						"name=" + DatabaseUtils.sqlEscapeString(cameraName), null, null, null, null, null);

		if (rowCur.getCount() > 0) {
			rowCur.moveToFirst();
			result = new CameraRow();
			result.setFromCursor(rowCur);
		}

		rowCur.close();
		return result;
	}
	
	public void updateRow(CameraRow row) {
		g_lLastMod = System.currentTimeMillis();
		WebCamCamerasDbCache.clearCache();
		
		ContentValues args = row.createContentValues();
		// Overwrites every column from createContentValues in the stored row with the same _id.
		mDb.update(DATABASE_TABLE, args, "_id=" + row._id, null);
	}

	/**
	 * Takes the handle as a parameter so that onUpgrade can call it with the database being
	 * upgraded, before mDb exists.
	 */
	static void orderRowsByName(SQLiteDatabase db) {
		g_lLastMod = System.currentTimeMillis();
		WebCamCamerasDbCache.clearCache();
		
		Cursor rowsCur = null;
		try {
			rowsCur = db.query(
						DATABASE_TABLE,
						new String[] {"_id", "name"},
						null,
						null,
						null,
						null,
						"name"
						);
	
			int count = rowsCur.getCount();
			rowsCur.moveToFirst();
			for (int i = 0; i < count; ++i) {
				int id = rowsCur.getInt(0);
				// Example: names Back, Front and Garage get ordinals 0, 1 and 2; ties keep
				// whatever order the query returns.
				db.execSQL("update " + DATABASE_TABLE + " set ordinal=" + i + " where _id=" + id);
				rowsCur.moveToNext();
			}
	    } catch (SQLException e) {
	        Log.e("Exception on query", e.toString());
	    } finally {
	    	if (rowsCur != null)
	        	rowsCur.close();
	    }
	}

	/**
	 * Reads max(ordinal); the import code adds 1 to it for a new row's ordinal. The -1 default
	 * stays only if the query yields no row.
	 */
	public int getMaxOrdinal() {
		Cursor rowsCur = mDb.query(
				DATABASE_TABLE,
				new String[] {"max(ordinal)"},
				null,
				null,
				null,
				null,
				null
				);

		int result = -1;
		if (rowsCur.getCount() > 0) {
			rowsCur.moveToFirst();
			result = rowsCur.getInt(0);
		}
		rowsCur.close();
		
		return result;
	}
	
 	public static long getLastMod() {
		return g_lLastMod;
	}
	
}
