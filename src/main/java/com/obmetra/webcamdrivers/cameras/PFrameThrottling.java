package com.obmetra.webcamdrivers.cameras;

/**
 * The first IFRAME_START I-frames are ignored. Between the next two, it counts P-frames per
 * I-frame interval and how many arrive within one second. After that, only that share of P-frames
 * is passed and the rest are marked stale.
 */
public class PFrameThrottling
{
	static final String TAG = "PFrameThrottling";

	static final int IFRAME_START = 3;
	static final int MAX_PFRAME_THROTTLING = 3;

	int _iIFrameCount;
	long _lMillisStartPFrameCount;
	
	int _iPFrameCount;
	int _iPFramesAllowed;
	boolean _bLastFrameStale;
	int _iPFrameThrottlingRun;
	boolean _bLastFrameIsPFrame;
	int _iMaxPFrameRate;
	
	int _iPFrameCountAdjusted;	// less than zero for unset
	
	public PFrameThrottling(int iMaxPFrameRate)
	{
		_iMaxPFrameRate = iMaxPFrameRate;		
		restart();
	}
	
	public void restart()
	{
		_iIFrameCount = 0;
		_lMillisStartPFrameCount = 0;
		_iPFrameCount = 0;
		_iPFramesAllowed = 0;
		_bLastFrameStale = false;
		_iPFrameThrottlingRun = 0;
		_bLastFrameIsPFrame = false;
		_iPFrameCountAdjusted = -1;
	}
	
	public void reportIFrame()
	{
		_bLastFrameIsPFrame = false;
		
		_iIFrameCount++;
		
		// If the count ever wraps to 0, it jumps past the measuring states.
		if(_iIFrameCount == 0)
			_iIFrameCount = 100;
		
		// need to have at least one p-frame, otherwise measure again
		if(_iIFrameCount == IFRAME_START+2 && _iPFrameCount == 0)
			_iIFrameCount = IFRAME_START+1;
	
		if(_iIFrameCount == IFRAME_START+1)
		{
			// start timer
			_lMillisStartPFrameCount = System.currentTimeMillis();
		} else if(_iIFrameCount == IFRAME_START+2)
		{
			_lMillisStartPFrameCount = 0;

			// now we know the number of pframes that fit in one second
			
			if(_iPFramesAllowed > _iMaxPFrameRate)
				_iPFramesAllowed = _iMaxPFrameRate;
			else if(_iPFramesAllowed < 2 && _iPFrameCount >= 2)
				_iPFramesAllowed = 2;
			
			// Keeps at least one in MAX_PFRAME_THROTTLING P-frames. With 2 allowed of 10,
			// 10/2=5>3, so the count becomes 6.
			if(_iPFramesAllowed > 0 && _iPFrameCount / _iPFramesAllowed > MAX_PFRAME_THROTTLING)
				_iPFrameCount = _iPFramesAllowed * MAX_PFRAME_THROTTLING;
			
			if(_iPFramesAllowed < _iPFrameCount)
				_iPFrameCountAdjusted = 0;
			
		} else if(_iIFrameCount == IFRAME_START+3)
			_iPFrameCountAdjusted = -1;

		_iPFrameThrottlingRun = 0;
		_bLastFrameStale = false;		
	}
	
	public void reportPFrame()
	{
		// assume we're returning the frame
		
		_bLastFrameIsPFrame = true;
		
		if(_iIFrameCount > IFRAME_START)
		{
			if(_iIFrameCount == IFRAME_START+1)
			{
				// record only
				_iPFrameCount++;
				
				// so how many p frames fit into one second?
				if(_lMillisStartPFrameCount > 0)
				{
					// add to the count of frames allowed
					_iPFramesAllowed++;
					
					if(System.currentTimeMillis()-_lMillisStartPFrameCount > 1000)
						_lMillisStartPFrameCount = 0;					
				}
				
			} else
			{
				if(_iPFramesAllowed < _iPFrameCount)
				{
					// we need to determine if this frame needs to be added or not
					_iPFrameThrottlingRun += _iPFramesAllowed;					
					if(_iPFrameThrottlingRun >= _iPFrameCount)
					{
						_iPFrameThrottlingRun -= _iPFrameCount;
	
						_bLastFrameStale = false;
					} else
						_bLastFrameStale = true;
				}
			}
		}		
	}
	
	public boolean isPFrameStale()
	{
		return _bLastFrameStale;
	}
	
	public void reportGettingFrame()
	{
		if(_iPFrameCountAdjusted >= 0 && _bLastFrameIsPFrame)
			_iPFrameCountAdjusted++;
	}
	
}
