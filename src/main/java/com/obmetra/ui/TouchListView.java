/*
 * Extends ListView so that a press in the left quarter of a row takes over the gesture.
 * onInterceptTouchEvent records the start position and dims that row. onTouchEvent then gets the
 * rest of the gesture; on up or cancel it restores the row and reports the result. _iDragFrom
 * holds the state between the two methods, and while it is INVALID_POSITION every touch goes to
 * ListView.
 */
package com.obmetra.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A list whose rows are dragged to a new place. A drag starts on a row's grab area (its left
 * quarter); dropping on another row reports drop(from, to), dropping beside the list reports
 * remove(which). Touches elsewhere scroll and click as in a plain ListView.
 */
public class TouchListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	DropListener _dropListener;
	RemoveListener _removeListener;
	/**
	 * INVALID_POSITION while no drag is in progress.
	 */
	int _iDragFrom = INVALID_POSITION;
	View _vDragged;

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TouchListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setDropListener(DropListener l) {
		_dropListener = l;
	}

	public void setRemoveListener(RemoveListener l) {
		_removeListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// On a list 400 pixels wide, only a press with x below 100 can start a drag.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && ev.getX() < getWidth() / 4) {
			_iDragFrom = pointToPosition((int)ev.getX(), (int)ev.getY());
			if (_iDragFrom != INVALID_POSITION) {
				_vDragged = getChildAt(_iDragFrom - getFirstVisiblePosition());
				if (_vDragged != null)
					_vDragged.setAlpha(0.5f);
				// Returning true sends the later events of this gesture to onTouchEvent instead of
				// the row.
				return true;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (_iDragFrom == INVALID_POSITION)
			return super.onTouchEvent(ev);
		int iAction = ev.getAction();
		if (iAction == MotionEvent.ACTION_UP || iAction == MotionEvent.ACTION_CANCEL) {
			int iFrom = _iDragFrom;
			_iDragFrom = INVALID_POSITION;
			if (_vDragged != null)
				_vDragged.setAlpha(1f);
			_vDragged = null;
			// A cancel ends the drag and restores the row but reports nothing.
			if (iAction == MotionEvent.ACTION_CANCEL)
				return true;
			int x = (int)ev.getX();
			int y = (int)ev.getY();
			// A release to the left or right of the list removes the row instead of moving it.
			if ((x < 0 || x >= getWidth()) && _removeListener != null) {
				_removeListener.remove(iFrom);
			} else {
				// x is clamped inside the width so that an off-side release with no remove
				// listener still finds a row. Above or below the rows, the first or last visible
				// position is used.
				int iTo = pointToPosition(Math.max(0, Math.min(x, getWidth() - 1)), y);
				if (iTo == INVALID_POSITION)
					iTo = y < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
				// Dropping the row on itself reports nothing.
				if (iTo != iFrom && iTo != INVALID_POSITION && _dropListener != null)
					_dropListener.drop(iFrom, iTo);
			}
			invalidateViews();
		}
		return true;
	}
}
