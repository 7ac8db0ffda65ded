/*
 * Wraps another Cursor so that use after close does not fail. close skips an already-closed cursor
 * and swallows exceptions, and deactivate and requery do nothing on a closed cursor. Counts,
 * column names and every move method return 0, an empty array or false instead of calling through.
 * Other methods delegate unchanged, so reading a value or column name after close still reaches
 * the wrapped cursor.
 */
package com.obmetra.ui;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

import java.lang.reflect.Method;

public class CursorNoErrorOnClosed implements Cursor {
	
	/**
	 * The wrapped cursor, never replaced. Every method dereferences it, so a null cursor fails on
	 * any call except close, which discards the exception.
	 */
	Cursor _realCursor;
	
	public CursorNoErrorOnClosed(Cursor realCursor) {
		_realCursor = realCursor;
	}
	
	/**
	 * Checking isClosed first avoids closing the wrapped cursor twice; any exception, including
	 * one from isClosed, is discarded.
	 */
	public void close() {
		try {
			if(!_realCursor.isClosed()) {
				_realCursor.close();
			}
		} catch(Exception ex) {
		}
	}

	public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
		_realCursor.copyStringToBuffer(columnIndex, buffer);
	}

	public void deactivate() {
		
		if(!_realCursor.isClosed()) {
			_realCursor.deactivate();
		}
	}

	public byte[] getBlob(int columnIndex) {
		return _realCursor.getBlob(columnIndex);
	}

	public int getColumnCount() {
		// Reports 0 columns once closed, so loops over the column count see none.
		return !_realCursor.isClosed() ? _realCursor.getColumnCount() : 0;
	}

	public int getColumnIndex(String columnName) {
		return _realCursor.getColumnIndex(columnName);
	}

	public int getColumnIndexOrThrow(String columnName)
			throws IllegalArgumentException {
		return _realCursor.getColumnIndexOrThrow(columnName);
	}

	public String getColumnName(int columnIndex) {
		return _realCursor.getColumnName(columnIndex);
	}

	public String[] getColumnNames() {
		// Returns a fresh empty array once closed, so callers never receive null here.
		return !_realCursor.isClosed() ? _realCursor.getColumnNames() : new String[0];
	}

	public int getCount() {
		// Reports 0 rows once closed, so a closed cursor looks empty to loops bounded by getCount.
		return !_realCursor.isClosed() ? _realCursor.getCount() : 0;
	}

	public double getDouble(int columnIndex) {
		return _realCursor.getDouble(columnIndex);
	}

	public Bundle getExtras() {
		return _realCursor.getExtras();
	}

	public float getFloat(int columnIndex) {
		return _realCursor.getFloat(columnIndex);
	}

	public int getInt(int columnIndex) {
		return _realCursor.getInt(columnIndex);
	}

	public long getLong(int columnIndex) {
		return _realCursor.getLong(columnIndex);
	}

	public int getPosition() {
		return _realCursor.getPosition();
	}

	public short getShort(int columnIndex) {
		return _realCursor.getShort(columnIndex);
	}

	public String getString(int columnIndex) {
		return _realCursor.getString(columnIndex);
	}

	static boolean g_bGetType = false;
	static Method g_methodGetType = null;

	/**
	 * Returns 0 unless g_methodGetType holds a method; any exception from the lookup or the
	 * invocation also yields 0.
	 */
	public int getType(int columnIndex) {
		
		int output = 0;
		
		try {
			
			g_bGetType = false;
			if(false) {
				g_bGetType = true;
				
				g_methodGetType = Cursor.class.getMethod(
						"getType",
						new Class<?>[] { int.class });						
			}
			
			if(g_methodGetType != null) {
				output = (Integer) g_methodGetType.invoke(this, columnIndex);
			}

		} catch(Exception ex) {
			
		}
		
		
		return output;
	}

	public boolean getWantsAllOnMoveCalls() {
		return _realCursor.getWantsAllOnMoveCalls();
	}

	public boolean isAfterLast() {
		return _realCursor.isAfterLast();
	}

	public boolean isBeforeFirst() {
		return _realCursor.isBeforeFirst();
	}

	public boolean isClosed() {
		return _realCursor.isClosed();
	}

	public boolean isFirst() {
		return _realCursor.isFirst();
	}

	public boolean isLast() {
		return _realCursor.isLast();
	}

	public boolean isNull(int columnIndex) {
		return _realCursor.isNull(columnIndex);
	}

	public boolean move(int offset) {
		// All move methods answer false on a closed cursor, so a loop such as while(moveToNext())
		// ends at once instead of throwing.
		return !_realCursor.isClosed() ? _realCursor.move(offset) : false;
	}

	public boolean moveToFirst() {
		return !_realCursor.isClosed() ? _realCursor.moveToFirst() : false;
	}

	public boolean moveToLast() {
		return !_realCursor.isClosed() ? _realCursor.moveToLast() : false;
	}

	public boolean moveToNext() {
		return !_realCursor.isClosed() ? _realCursor.moveToNext() : false;
	}

	public boolean moveToPosition(int position) {
		return !_realCursor.isClosed() ? _realCursor.moveToPosition(position) : false;
	}

	public boolean moveToPrevious() {
		return !_realCursor.isClosed() ? _realCursor.moveToPrevious() : false;
	}

	public void registerContentObserver(ContentObserver observer) {
		_realCursor.registerContentObserver(observer);
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		_realCursor.registerDataSetObserver(observer);
	}

	/**
	 * Returns true only when the open cursor's requery succeeds; a closed cursor or any exception
	 * gives false.
	 */
	public boolean requery() {
		try {
			if(!_realCursor.isClosed()) {
				return _realCursor.requery();
			}
		} catch(Exception ex) {

		}
		return false;
	}

	public Bundle respond(Bundle extras) {
		return _realCursor.respond(extras);
	}

	public void setNotificationUri(ContentResolver cr, Uri uri) {
		_realCursor.setNotificationUri(cr, uri);
	}

	public void unregisterContentObserver(ContentObserver observer) {
		_realCursor.unregisterContentObserver(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		_realCursor.unregisterDataSetObserver(observer);
	}

}
