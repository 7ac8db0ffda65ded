package com.obmetra.motiondetection;

import android.graphics.Bitmap;

/**
 * The app's own motion detector. Each frame is compared with the one before it.
 *
 * queueFrame (the camera's thread) reduces the frame to a small grid of brightness samples and
 * leaves it for doProcessing (often another thread), which compares it with the previous grid:
 * a cell counts as changed when its brightness, after taking out the change of the whole picture
 * (the camera's exposure), moved by more than CELL_THRESHOLD; the frame shows motion when the
 * share of changed cells reaches the sensitivity's limit. If frames come faster than they are
 * processed, the newest waiting frame replaces the older one.
 *
 * After motion the detector stays in the "motion detected" state for setStayInMotionDetectedStateMillis;
 * "repeatedly" means at least two compared frames in a row showed motion, which keeps single
 * glitches (a dropped or corrupted frame) from counting.
 */
public class MotionDetection
{
	public enum SENSITIVITY { LOWEST, LOW, NORMAL, HIGH, HIGHEST }

	static final int GRID_W = 32;
	static final int GRID_H = 24;
	static final int CELL_THRESHOLD = 24;				// brightness steps of 255
	static final int[] g_arrPercentChanged = { 20, 10, 5, 3, 1 };	// per SENSITIVITY, share of cells in percent

	volatile int _iPercentChanged = g_arrPercentChanged[SENSITIVITY.NORMAL.ordinal()];
	volatile long _lStayMillis = 5000;

	// handed over from queueFrame to doProcessing, guarded by this
	int[] _arrQueued;
	boolean _bQueuedGap;

	// used by doProcessing only
	int[] _arrPrevious;
	int _iMotionFramesInRow;
	long _lLastMotionMillis;

	volatile boolean _bMotionDetected;
	volatile boolean _bMotionDetectedRepeatedly;
	volatile boolean _bDisabled;
	volatile long _lIgnoreUntilMillis;

	public void setSensitivity(SENSITIVITY sensitivity)
	{
		_iPercentChanged = g_arrPercentChanged[sensitivity.ordinal()];
	}

	public void setStayInMotionDetectedStateMillis(long lMillis)
	{
		_lStayMillis = lMillis;
	}

	/**
	 * Queues a frame. A null or skipped frame (no picture, or a frame outside the recording hours)
	 * breaks the chain: the next frame is not compared with the one before the gap.
	 */
	public void queueFrame(Bitmap bmp, boolean bSkipped)
	{
		int[] arrGrid = (bmp == null || bSkipped) ? null : sample(bmp);
		synchronized (this)
		{
			if (arrGrid == null)
				_bQueuedGap = true;
			else
				_arrQueued = arrGrid;
		}
	}

	public synchronized boolean needProcessing()
	{
		return _arrQueued != null || _bQueuedGap;
	}

	public void doProcessing()
	{
		int[] arrGrid;
		boolean bGap;
		synchronized (this)
		{
			arrGrid = _arrQueued;
			bGap = _bQueuedGap;
			_arrQueued = null;
			_bQueuedGap = false;
		}
		long lNow = System.currentTimeMillis();
		if (bGap)
			_arrPrevious = null;
		boolean bMotion = false;
		if (arrGrid != null)
		{
			bMotion = _arrPrevious != null && isChanged(_arrPrevious, arrGrid)
				&& !_bDisabled && lNow >= _lIgnoreUntilMillis;
			_arrPrevious = arrGrid;
			if (bMotion)
			{
				_iMotionFramesInRow++;
				_lLastMotionMillis = lNow;
				_bMotionDetected = true;
				if (_iMotionFramesInRow >= 2)
					_bMotionDetectedRepeatedly = true;
			}
			else
				_iMotionFramesInRow = 0;
		}
		if (_bMotionDetected && !bMotion && (_bDisabled || lNow - _lLastMotionMillis >= _lStayMillis))
		{
			_bMotionDetected = false;
			_bMotionDetectedRepeatedly = false;
			_iMotionFramesInRow = 0;
		}
	}

	public boolean wasMotionDetected()
	{
		return _bMotionDetected;
	}

	public boolean wasMotionDetectedRepeatedly()
	{
		return _bMotionDetectedRepeatedly;
	}

	/**
	 * While the camera moves (pan, tilt, zoom, preset) the picture changes without motion: bDisable
	 * true stops detection; false starts it again iDisableForMillis later.
	 */
	public void setDisableMotionDetectionState(boolean bDisable, int iDisableForMillis)
	{
		_lIgnoreUntilMillis = System.currentTimeMillis() + iDisableForMillis;
		_bDisabled = bDisable;
	}

	static int[] sample(Bitmap bmp)
	{
		int iW = bmp.getWidth(), iH = bmp.getHeight();
		if (iW <= 0 || iH <= 0)
			return null;
		int[] arrGrid = new int[GRID_W * GRID_H];
		for (int y = 0; y < GRID_H; y++)
			for (int x = 0; x < GRID_W; x++)
			{
				int c = bmp.getPixel((2 * x + 1) * iW / (2 * GRID_W), (2 * y + 1) * iH / (2 * GRID_H));
				// brightness: 0.30 R + 0.59 G + 0.11 B
				arrGrid[y * GRID_W + x] = (30 * ((c >> 16) & 0xff) + 59 * ((c >> 8) & 0xff) + 11 * (c & 0xff)) / 100;
			}
		return arrGrid;
	}

	boolean isChanged(int[] arrPrev, int[] arrCur)
	{
		long lSum = 0;
		for (int i = 0; i < arrCur.length; i++)
			lSum += arrCur[i] - arrPrev[i];
		int iShift = (int)(lSum / arrCur.length);
		int iChanged = 0;
		for (int i = 0; i < arrCur.length; i++)
			if (Math.abs(arrCur[i] - arrPrev[i] - iShift) > CELL_THRESHOLD)
				iChanged++;
		return iChanged * 100 >= _iPercentChanged * arrCur.length && iChanged > 0;
	}
}
