/*
 * A ScrollView that takes over a touch gesture only once it moves mostly vertically and more than
 * 40 density-independent pixels from the down point. Mostly horizontal drags stay with its
 * children. Once the superclass starts intercepting, later events go straight to it.
 */
package com.obmetra.DriverCommonUi;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class VerticalOnlyScrollView extends ScrollView {

	public VerticalOnlyScrollView(Context context,
            AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Exposes the protected scroll-delta computation so outside callers can ask how far to scroll
	 * to bring a rect on screen.
	 */
	public int computeScrollDeltaToGetRectOnScreen(Rect rect) {
		return computeScrollDeltaToGetChildRectOnScreen(rect);
	}
	
	
	float _fDownX;
	float _fDownY;
	boolean _bIntercepting;

	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		
		// While intercepting, the direction test is skipped so a drag the superclass has taken
		// over is not handed back to a child.
		if( _bIntercepting == true && ev.getAction() != MotionEvent.ACTION_DOWN ) 
			return _bIntercepting = super.onInterceptTouchEvent(ev);

		final int action= ev.getAction();
		switch( action ) {
		case MotionEvent.ACTION_DOWN:
			_fDownX = ev.getX();
			_fDownY = ev.getY();
			return _bIntercepting = super.onInterceptTouchEvent(ev);

		case MotionEvent.ACTION_MOVE: {
			float density= getResources().getDisplayMetrics().density;
			// Threshold in pixels, rounded: at density 2.0 it is 40*2+0.5 = 80.5, truncated to 80.
			int iDelta= (int)((float)40 * density + 0.5f);
			int deltaX = (int)(ev.getX() - _fDownX);
			int deltaY = (int)(ev.getY() - _fDownY);

			// A mostly horizontal move, or a short vertical one, returns false without touching
			// _bIntercepting, so the child keeps the gesture.
			if( Math.abs(deltaX) > Math.abs(deltaY) ) 
				return false;
			else if( Math.abs(deltaY) > iDelta )
				return _bIntercepting = super.onInterceptTouchEvent(ev);
			else
				return false;
		}
			
		default:			
			return _bIntercepting = super.onInterceptTouchEvent(ev);
		}
		

	}
	
}
