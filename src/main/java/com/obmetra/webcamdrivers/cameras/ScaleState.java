/*
 * Tracks the scale-down factor to request for camera bitmaps, keeping separate values for when the
 * screen is visible and when it is not. setUseVisibleScaleDownOnly makes the visible value apply
 * in both cases. setLastSize recomputes both factors from the size of the last bitmap and the
 * wanted width.
 */
package com.obmetra.webcamdrivers.cameras;

import android.graphics.Bitmap;

public class ScaleState
{
	int m_iInitialScaleDown;
	int m_iInitialScaleDownNotVisible;
	
	boolean _bUseVisibleScaleDownOnly;
	
	public ScaleState(int initialScaleDown)
	{
		setInitialScaleDown(initialScaleDown, initialScaleDown*2);
	}
	
	public void setInitialScaleDown(int initialScaleDownVisible, int initialScaledDownNotVisible)
	{
		m_iInitialScaleDown = initialScaleDownVisible;
		m_iInitialScaleDownNotVisible = initialScaledDownNotVisible;
	}
	
	public void setUseVisibleScaleDownOnly()
	{
		_bUseVisibleScaleDownOnly = true;
	}
	
	public int getScaleDown(boolean bVisible)
	{
		return bVisible || _bUseVisibleScaleDownOnly ? m_iInitialScaleDown : m_iInitialScaleDownNotVisible;
	}
	
	public void setLastSize(Bitmap bm, int width, int height, boolean isScreenVisible)
	{
		if(bm != null)
		{
			// figure out right scaled down bits
			int initialScaleDown = isScreenVisible || _bUseVisibleScaleDownOnly ? m_iInitialScaleDown : m_iInitialScaleDownNotVisible;
			int bmw = bm.getWidth()*initialScaleDown;
			int mult = bmw / width;
			
			// Only the highest of bits 8, 4, 2 and 1 in mult is kept. For example, a 640-pixel
			// bitmap at factor 1 against a width of 160 gives mult 4, a factor of 4 and a hidden
			// factor of 8, while a mult of 0 or 16 gives 1.
			m_iInitialScaleDown = mult;
			// now force to nearest power
			if((mult & 8) > 0)
				m_iInitialScaleDown = 8;
			else if((mult & 4) > 0)
				m_iInitialScaleDown = 4;
			else if((mult & 2) > 0)
				m_iInitialScaleDown = 2;
			else if((mult & 1) > 0)
				m_iInitialScaleDown = 1;
			else
				m_iInitialScaleDown = 1;
			
			if(bmw > width)
				m_iInitialScaleDownNotVisible = m_iInitialScaleDown*2;
			else
				m_iInitialScaleDownNotVisible = 1;
		}
	}
}
