/*
 * Draws camera snapshots in a grid, one tile per camera, with each name in its tile corner colored
 * by update status. setCameraCount allocates one ImageStruct per camera and marks the layout
 * stale, as does a size change. onDraw then calls initializeGrids, which picks columns and rows
 * from the camera count and orientation, computes grid lines, tile rectangles and text size, and
 * notifies the LoadListener. setCamera updates a slot and returns its tile rectangle, null until
 * the first layout. When a camera goes from success to failure, the next draw plays the configured
 * sound.
 */
package com.obmetra.ipcamviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.obmetra.webcamdrivers.LastBitmapCache;

import java.util.Date;

public class MatrixView extends View
{
	public interface LoadListener
	{
		void notifyInitializedGrids();
	}

	/**
	 * Called inside initializeGrids once layout is complete, so getCameraRect returns real
	 * rectangles from then on.
	 */
	LoadListener _loadListener;
	
	public void setLoadListener(LoadListener listener)
	{
		_loadListener = listener;
	}
	
	
	public static class ImageStruct
	{
		Bitmap m_image;
		Date m_updateDatetime;
		Rect m_corners;
		String m_strName;
		/**
		 * setCamera copies the current flag into the previous one before each update; onDraw
		 * compares the two to detect a success-to-failure transition.
		 */
		boolean m_updateWasSuccessful, m_previousUpdateWasSuccessful;
		/**
		 * Zero means no override, so any nonzero color, but not a fully transparent 0, replaces
		 * the status color.
		 */
		int _textColorOverride;

		ImageStruct()
		{
		}
	};
	
	ImageStruct[] m_images;
		
	/**
	 * Endpoint quadruples x0, y0, x1, y1 for Canvas.drawLines, horizontal lines first, then
	 * vertical.
	 */
	float[] m_gridPts;
	Paint m_paintGrid;
	Paint m_paintText;
	Paint m_paintTextBackground;
	int m_matrixWidth;
	int m_matrixHeight;
	/**
	 * Height of "A" at the initial text size, used as the baseline offset for every name.
	 */
	int m_textHeight;
	
	/**
	 * Null turns off the connection-loss sound.
	 */
	String _strUriConnLossSound;

	public void setSounds(String strConnLossSound)
	{
		_strUriConnLossSound = strConnLossSound;
	}
	
	public void setCameraCount(int n)
	{
		// Replaces all slots, so bitmaps, names and status from an earlier count are dropped.
		m_images = new ImageStruct[n];
		
		for (int i=0; i<n; ++i)
		{
			m_images[i] = new ImageStruct();
		}
		forceReinitializeGrids();
	}
	
	// Returns screen tile corners or null
	public Rect getCameraRect(int idx)
	{
		if (!_bInitializedGrids)
			return null;

		if (m_images == null || idx >= m_images.length)
			return null; 
		
		ImageStruct si = m_images[idx];
		return si.m_corners;
	}
	
	// Returns screen tile corners or null
	public Rect setCamera(int idx, String strCameraName, Date dDateTime, boolean bUpdateWasSuccessful, Bitmap image)
	{
		if (m_images == null)
			return null;
		
		// idx is not range-checked here; callers pass 0 to count-1.
		ImageStruct si = m_images[idx];
		assert si != null;
		
		si.m_previousUpdateWasSuccessful = si.m_updateWasSuccessful;
		si.m_strName = strCameraName;
		si.m_updateWasSuccessful = bUpdateWasSuccessful;

		// A null date or bitmap keeps the previous one, so a failed update can show red text over
		// the last good image.
		if (dDateTime != null)
			si.m_updateDatetime = dDateTime;
		
		if (image != null)
			si.m_image = image;

		// Null until the first onDraw after setCameraCount has laid out the grid.
		return si.m_corners;
	}

	public void setTextColorOverride(int idx, int iColor)
	{
		ImageStruct si = m_images[idx];
		si._textColorOverride = iColor;
	}
	
	public Bitmap getBitmapForCamera(int idx)
	{
		if (m_images == null)
			return null;
		
		ImageStruct si = m_images[idx];
		assert si != null;
		return si.m_image;
	}
	
	/**
	 * Returns -1 for pixels on no tile, including before layout while corners are null; m_images
	 * must already be set.
	 */
	public int getCameraIndexForPixel(int x, int y)
	{
		for (int i=0; i<m_images.length; ++i)
		{
			ImageStruct is = m_images[i];
			if (is.m_corners != null && is.m_corners.contains(x, y))
				return i;
		}
		return -1;
	}
	
	
	public MatrixView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public MatrixView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public MatrixView(Context context)
	{
		super(context);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		forceReinitializeGrids();
	}

	/**
	 * Only clears the flag; the layout is rebuilt on the next onDraw, not here.
	 */
	void forceReinitializeGrids()
	{
		synchronized(this)
		{
			_bInitializedGrids = false;
		}
	}
	
	/**
	 * Volatile so the unlocked first check in initializeGrids sees writes made under the lock.
	 */
	volatile boolean _bInitializedGrids;
	
	void initializeGrids()
	{
		if (_bInitializedGrids)
			return;

		synchronized(this)
		{
			if (_bInitializedGrids)
				return;

			int w = getWidth();
			int h = getHeight();
			// Portrait grids have more rows than columns and landscape grids the reverse.
			boolean bPortrait = w < h;
			int nImages = m_images.length;
			
			if (bPortrait)
			{
				if (nImages <= 2)
				{
					m_matrixWidth = 1;
					m_matrixHeight = 2;
				}
				else if (nImages <= 3)
				{
					m_matrixWidth = 1;
					m_matrixHeight = 3;
				}
				else if (nImages <= 6)
				{
					m_matrixWidth = 2;
					m_matrixHeight = 3;
				}
				else if (nImages <= 8)
				{
					m_matrixWidth = 2;
					m_matrixHeight = 4;
				}
				else if (nImages <= 10)
				{
					m_matrixWidth = 2;
					m_matrixHeight = 5;
				}
				else if (nImages <= 15)
				{
					m_matrixWidth = 3;
					m_matrixHeight = 5;
				}
				else if (nImages <= 18)
				{
					m_matrixWidth = 3;
					m_matrixHeight = 6;
				}
				else
				{
					// Past 18 cameras the column count grows by one, with twice as many rows,
					// until the cells suffice; for 19 cameras, 3x6 gives 18 cells, so 4x8 gives
					// 32.
					m_matrixWidth = 1;
					m_matrixHeight = 2*m_matrixWidth;
					while (m_matrixWidth*m_matrixHeight < nImages)
					{
						++m_matrixWidth;
						m_matrixHeight = 2*m_matrixWidth;
					}
				}				
			}
			else
			{
				if (nImages <= 2)
				{
					m_matrixWidth = 2;
					m_matrixHeight = 1;
				}
				else if (nImages <= 4)
				{
					m_matrixWidth = 2;
					m_matrixHeight = 2;
				}
				else if (nImages <= 6)
				{
					m_matrixWidth = 3;
					m_matrixHeight = 2;
				}
				else if (nImages <= 9)
				{
					m_matrixWidth = 3;
					m_matrixHeight = 3;
				}
				else if (nImages <= 12)
				{
					m_matrixWidth = 4;
					m_matrixHeight = 3;
				}
				else if (nImages <= 16)
				{
					m_matrixWidth = 4;
					m_matrixHeight = 4;
				}
				else if (nImages <= 20)
				{
					m_matrixWidth = 5;
					m_matrixHeight = 4;
				}
				else
				{
					// Past 20 cameras a square grid grows until it fits; for 21 cameras 4x4 gives
					// 16, so 5x5 gives 25.
					m_matrixWidth = 2;
					m_matrixHeight = m_matrixWidth;
					while (m_matrixWidth*m_matrixHeight < nImages)
					{
						++m_matrixWidth;
						m_matrixHeight = m_matrixWidth;
					}
				}				
			}
			
			m_paintGrid = new Paint();
			m_paintGrid.setColor(Color.LTGRAY);

			// Horizontal lines
			{
				// Four floats per interior line, with one line fewer than columns and one fewer
				// than rows.
				m_gridPts = new float[4*((m_matrixWidth-1) + (m_matrixHeight-1))];
			}

			int lineIndex = 0;
			for (int y=1; y<m_matrixHeight; ++y)
			{
				// Each line position is computed from the full height, so remainders spread out;
				// h=1000 with 3 rows puts lines at 333 and 666.
				int ys = y*h/m_matrixHeight;
				m_gridPts[lineIndex++] = 0;
				m_gridPts[lineIndex++] = ys;
				m_gridPts[lineIndex++] = w;
				m_gridPts[lineIndex++] = ys;
			}

			// Vertical lines
			for (int x=1; x<m_matrixWidth; ++x)
			{
				int xs = x*w/m_matrixWidth;
				m_gridPts[lineIndex++] = xs;
				m_gridPts[lineIndex++] = 0;
				m_gridPts[lineIndex++] = xs;
				m_gridPts[lineIndex++] = h;
			}
			
			// Cameras fill tiles row by row, so camera i sits at row i/width and column i%width;
			// cells past the camera count stay empty.
			for (int y=0; y<m_matrixHeight; ++y)
				for (int x=0; x<m_matrixWidth; ++x)
				{
					int i = y*m_matrixWidth + x;
					if (i < m_images.length)
					{
						ImageStruct s = m_images[i];
						
						s.m_corners = new Rect();
						s.m_corners.left = (int)(x*w/m_matrixWidth);
						// Each tile is w/m_matrixWidth wide from its left edge, so w=1000 with 3
						// columns gives 0-333, 333-666 and 666-999.
						s.m_corners.right = s.m_corners.left + w/m_matrixWidth;
						s.m_corners.top = (int)(y*h/m_matrixHeight);
						s.m_corners.bottom = s.m_corners.top + h/m_matrixHeight;
					}
				}
			
			
			m_paintTextBackground = new Paint();
			m_paintTextBackground.setColor(Color.BLACK);
			m_paintTextBackground.setAlpha(128);

			m_paintText = new Paint();
			Typeface font = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);

 			int dim = bPortrait ? h : w;
			// dim is the longer side in both orientations, and the size shrinks as columns
			// increase; a 1920-wide landscape view with 3 columns gives 480/5/8*4 = 48.
			float defaultTextSize = 480f/(m_matrixWidth+2)/8f * (dim/480f);
			m_paintText.setTextSize(defaultTextSize);
			m_paintText.setTypeface(font);
			m_paintText.setAntiAlias(true);
			
			Rect boundsText = new Rect();
			m_paintText.getTextBounds("A", 0, 1, boundsText);
			m_textHeight = boundsText.bottom - boundsText.top;


			// Set only after every field is filled, so a thread that sees true reads a complete
			// layout.
			_bInitializedGrids = true;
			
			if (_loadListener != null)
				_loadListener.notifyInitializedGrids();
		}
	}

	
	protected void onDraw(Canvas canvas)
	{
		if (m_images != null)
		{
			// Layout is done here, not on count or size changes, so it uses the view's final size.
			initializeGrids();
			
			// Draw the grid
			canvas.drawLines(m_gridPts, m_paintGrid);
			
			// Draw the images
			for (int i = 0; i < m_images.length; ++i)
			{
				ImageStruct s = m_images[i];
				if (s.m_image != null)
					canvas.drawBitmap(s.m_image, (Rect)null, s.m_corners, null);

				// Draw the name
				if (s.m_strName != null && s.m_strName.length() > 0)
				{
					Rect boundsText = new Rect();

					// Make an attempt to shrink-to-fit if size is too big
					for ( ;; )
					{
						m_paintText.getTextBounds(s.m_strName, 0, s.m_strName.length(), boundsText);
						int tw = boundsText.width();
						if (tw >= s.m_corners.width())
						{
							float getSize = m_paintText.getTextSize();
							if (getSize > 2.0f)
								m_paintText.setTextSize(getSize - 1.0f);
							else
								break;
						}
						else
							break;
					}
					
					RectF backBounds = new RectF(boundsText);
					// The background rectangle moves to the tile corner and grows 2 and 3 pixels
					// on each side, matching the text offsets of drawText below.
					backBounds.offsetTo(s.m_corners.left+2, s.m_corners.top+3);
					backBounds.inset(-2, -3);
					canvas.drawRoundRect(backBounds, 6, 6, m_paintTextBackground);
				
					int color = Color.GREEN;
					if (!s.m_updateWasSuccessful)
					{
						// The default loading bitmap is shown when the MatrixView initially shows the control;
						// show it in a different color than "red" (which indicates an error)
						if (s.m_updateDatetime == null && s.m_image == LastBitmapCache.getBitmapLoading(getResources()))
							color = Color.WHITE;
						else
							color = Color.RED;
					}
					
					if (s._textColorOverride != 0)
						color = s._textColorOverride;
					
					m_paintText.setColor(color);
					canvas.drawText(s.m_strName, s.m_corners.left+2, s.m_corners.top + m_textHeight + 3, m_paintText);
					
					if (_strUriConnLossSound != null)
					{
						// If there was a transition from "success" to "failure", play a sound
						if (s.m_previousUpdateWasSuccessful && !s.m_updateWasSuccessful)
						{
							SoundUtils.playRingtoneNotification(getContext().getApplicationContext(), _strUriConnLossSound);
							// Resetting the previous flag plays the sound once per transition
							// rather than on every redraw while the camera stays failed.
							s.m_previousUpdateWasSuccessful = s.m_updateWasSuccessful;
						}
					}
				}
			}
		}

		super.onDraw(canvas);
	}

	/**
	 * Drops only bitmaps; names, status and tile rectangles stay.
	 */
	public void clearImages()
	{
		if (m_images != null)
		{
			for (ImageStruct s : m_images)
				s.m_image = null;
		}
	}

	/**
	 * Afterwards onDraw skips all drawing until setCameraCount is called again.
	 */
	public void destroy()
	{
		clearImages();
		m_images = null;
	}
}
