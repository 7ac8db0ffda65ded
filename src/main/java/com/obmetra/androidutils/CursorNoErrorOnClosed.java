/*
 * Wraps another Cursor so that close, requery and the count, column-list and movement calls do not
 * fail once the wrapped cursor is closed. These guarded calls check isClosed first and return 0,
 * false or an empty array instead. close and requery also swallow any exception. Every other
 * method passes straight through to the wrapped cursor and acts exactly as it does when closed.
 */
package com.obmetra.androidutils;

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
	 * The wrapped cursor; every method dereferences it, so the constructor needs a non-null
	 * cursor.
	 */
	Cursor _realCursor;
	// reflective support for cursor.getType
	static boolean g_bGetType;
	/**
	 * Static and shared by all instances; getType returns 0 unless this holds a method, and the
	 * result of invoking that method has to be an Integer.
	 */
	static Method g_methodGetType;

	public CursorNoErrorOnClosed(Cursor realCursor) {
		_realCursor = realCursor;
	}

	@Override
	public void close() {
		// Exceptions from isClosed or close are ignored, so closing twice or closing a failing
		// cursor does not throw to the caller.
		try {
			if (!_realCursor.isClosed())
				_realCursor.close();
		} catch (Exception e) {
		}
	}

	@Override
	public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
		_realCursor.copyStringToBuffer(columnIndex, buffer);
	}

	@Override
	public void deactivate() {
		// A closed cursor is left alone instead of being deactivated.
		if (!_realCursor.isClosed())
			_realCursor.deactivate();
	}

	@Override
	public byte[] getBlob(int columnIndex) {
		return _realCursor.getBlob(columnIndex);
	}

	@Override
	public int getColumnCount() {
		if (!_realCursor.isClosed()) {
			return _realCursor.getColumnCount();
		}
		// A closed cursor reports no columns, so loops over column indexes run zero times.
		return 0;
	}

	@Override
	public int getColumnIndex(String columnName) {
		// Column lookups and value getters are not guarded and behave as the wrapped cursor does
		// when it is closed.
		return _realCursor.getColumnIndex(columnName);
	}

	@Override
	public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
		return _realCursor.getColumnIndexOrThrow(columnName);
	}

	@Override
	public String getColumnName(int columnIndex) {		
		return _realCursor.getColumnName(columnIndex);
	}

	@Override
	public String[] getColumnNames() {
		if (!_realCursor.isClosed()) {
			return _realCursor.getColumnNames();
		}
		return new String[0];
	}

	@Override
	public int getCount() {
		if (!_realCursor.isClosed()) {
			return _realCursor.getCount();
		}
		return 0;
	}

	@Override
	public double getDouble(int columnIndex) {
		return _realCursor.getDouble(columnIndex);
	}

	@Override
	public Bundle getExtras() {
		return _realCursor.getExtras();
	}

	@Override
	public float getFloat(int columnIndex) {
		return _realCursor.getFloat(columnIndex);
	}

	@Override
	public int getInt(int columnIndex) {
		return _realCursor.getInt(columnIndex);
	}

	@Override
	public long getLong(int columnIndex) {
		return _realCursor.getLong(columnIndex);
	}

	@Override
	public int getPosition() {
		return _realCursor.getPosition();
	}

	@Override
	public short getShort(int columnIndex) {
		return _realCursor.getShort(columnIndex);
	}

	@Override
	public String getString(int columnIndex) {		
		return _realCursor.getString(columnIndex);
	}

	@Override
	public int getType(int columnIndex) {
		// invoke the reflected method only if it is known
		try {
			g_bGetType = false; 
			if(null != g_methodGetType)
				return ((Integer)g_methodGetType.invoke(this, columnIndex)).intValue();
		} catch(Exception e) {}
		// Reached when no method is set or when invoking it throws, including a failed cast of its
		// result.
		return 0;
	}

	@Override
	public boolean getWantsAllOnMoveCalls() {
		return _realCursor.getWantsAllOnMoveCalls();
	}

	@Override
	public boolean isAfterLast() {
		return _realCursor.isAfterLast();
	}

	@Override
	public boolean isBeforeFirst() {
		return _realCursor.isBeforeFirst();
	}

	@Override
	public boolean isClosed() {
		return _realCursor.isClosed();
	}

	@Override
	public boolean isFirst() {
		return _realCursor.isFirst();
	}

	@Override
	public boolean isLast() {
		return _realCursor.isLast();
	}

	@Override
	public boolean isNull(int columnIndex) {
		return _realCursor.isNull(columnIndex);
	}

	@Override
	public boolean move(int offset) {
		if (!_realCursor.isClosed()) {
			return _realCursor.move(offset);
		}
		// Movement on a closed cursor reports false, as if the target row did not exist.
		return false;
	}

	@Override
	public boolean moveToFirst() {
		if (!_realCursor.isClosed()) {
			return _realCursor.moveToFirst();
		}
		return false;
	}

	@Override
	public boolean moveToLast() {
		if (!_realCursor.isClosed()) {
			return _realCursor.moveToLast();
		}
		return false;
	}

	@Override
	public boolean moveToNext() {
		if (!_realCursor.isClosed()) {
			return _realCursor.moveToNext();
		}
		return false;
	}

	@Override
	public boolean moveToPosition(int position) {
		if (!_realCursor.isClosed()) {
			return _realCursor.moveToPosition(position);
		}
		return false;
	}

	@Override
	public boolean moveToPrevious() {
		if (!_realCursor.isClosed()) {
			return _realCursor.moveToPrevious();
		}
		return false;
	}

	@Override
	public void registerContentObserver(ContentObserver observer) {
		_realCursor.registerContentObserver(observer);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		_realCursor.registerDataSetObserver(observer);		
	}

	@Override
	public boolean requery() {
		try {
			if (!_realCursor.isClosed())
				return _realCursor.requery();
		} catch (Exception e) {
			// requering can fail some times on android
		}
		// False both for a closed cursor and for a requery that threw.
		return false;
	}

	@Override
	public Bundle respond(Bundle extras) {
		return _realCursor.respond(extras);
	}

	@Override
	public void setNotificationUri(ContentResolver cr, Uri notifyUri) {
		_realCursor.setNotificationUri(cr, notifyUri);
	}

	@Override
	public void unregisterContentObserver(ContentObserver observer) {
		_realCursor.unregisterContentObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		_realCursor.unregisterDataSetObserver(observer);
	}

	@Override
	public Uri getNotificationUri() {
		return _realCursor.getNotificationUri();
	}

	@Override
	public void setExtras(Bundle extras) {
		_realCursor.setExtras(extras);		
	}
}
