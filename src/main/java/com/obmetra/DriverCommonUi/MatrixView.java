/*
 * Shows a set of camera frames in a grid of cells. Each frame is fitted to its cell and drawn with
 * a name label, a spinning arc while updates fail, an optional recording-off icon and a focus
 * outline. Callers call setCameraCount first and then push frames through setCamera. The cell
 * layout is not computed until the next onDraw after a size or count change, when initializeGrids
 * runs under the _bInitializedGrids flag. A Handler drives the animation: a failed update posts a
 * message that calls postInvalidate, and onDraw schedules another one each second while any camera
 * is still failing. Touches and D-pad keys are mapped to camera indices and reported through
 * LoadListener.
 */
package com.obmetra.DriverCommonUi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.GestureDetectorCompat;

import com.obmetra.WebCamViewerCommon.SoundUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.R;

import java.util.Date;

public class MatrixView extends View {

	/**
	 * Per-camera state: the cell rectangle, last frame, name, update status and spinner angle.
	 * m_rectTemp and m_rectTempF are scratch rectangles reused in onDraw so no rectangles are
	 * allocated on each pass.
	 */
	public static class ImageStruct {
		Rect						m_corners;
		String						m_strName;
		volatile Bitmap				m_image;
		Date						m_updateDatetime;
		boolean						m_updateWasSuccessful;
		boolean						m_previousUpdateWasSuccessful;
		boolean						m_bBusy;
		/**
		 * Time of the last spinner step. Zero makes the next draw step at once, because the
		 * elapsed time then exceeds 1000 ms.
		 */
		long						m_lLastWedgeUpdateMillis;
		boolean						m_bShowRecordingOff = false;
		/**
		 * Start angle in degrees of the 45-degree spinner wedge. onDraw adds 45 to it each second,
		 * and setCamera resets it to 225 when a camera goes from success to failure.
		 */
		float						m_fProgressBarWedgeStart = 225;
		RectF						m_rectProgressBar;
		/**
		 * When nonzero, this replaces the status-based name colour. Zero means no override, so a
		 * colour value of 0 cannot be used as an override.
		 */
		int _textColorOverride;

		Rect						m_rectTemp = new Rect();
		RectF						m_rectTempF = new RectF();

		ImageStruct() {}
	}

	/**
	 * Created in initializeGrids. Until then onTouchEvent uses View's default handling.
	 */
	private GestureDetectorCompat m_gestureDetector;

	/**
	 * onSingleTap and onDoubleTap get -1 when the touch is outside every cell. onFling gets a
	 * direction code of 0 or 1, not a camera index.
	 */
	public interface LoadListener {
		void notifyInitializedGrids();
		boolean onSingleTap(int iCam);
		boolean onDoubleTap(int iCam);
		boolean onFling(int iCam);
		void onFocusChanged(int iCam);
	}

	LoadListener				_loadListener;
	String						_strUriConnLossSound;

	/**
	 * Null until setCameraCount is called, and null again after destroy.
	 */
	volatile ImageStruct[]		m_images;
	/**
	 * False makes the next initializeGrids recompute the layout and the paints. Both onSizeChanged
	 * and setCameraCount clear it.
	 */
	volatile boolean			_bInitializedGrids;

	Bitmap				m_iconRecordingOff;
	
	int _iNameFontSize = -1;

	Paint						m_paintTextBackground;
	Paint						m_paintText;
	Paint						m_paintGrid;
	Paint						m_paintProgressBarBackground;
	Paint						m_paintProgressBarWedge;
	Paint						m_paintImageBackground;

	/**
	 * Column and row of the keyboard-focused cell; the camera index is row * m_matrixWidth +
	 * column.
	 */
	int							_iFocusX;
	int							_iFocusY;
	Paint						m_paintFocus;

	Rect						m_rectClip = new Rect();

	/**
	 * Number of columns and rows in the grid.
	 */
	int							m_matrixWidth;
	int							m_matrixHeight;
	int							m_textHeight;

	/**
	 * Line endpoints in the drawLines format of four floats per line. It is null for a single 1x1
	 * cell.
	 */
	float[]						m_gridPts;

	private static final int				HANDLER_ANIMATE_BUSY = 0xdeadbeef;
	Handler				m_handler;
	
	boolean _bIgnoreAspectRatio;
	boolean _bDrawName = true;

	public MatrixView(Context context) {
		super(context);
	}

	public void setLoadListener(LoadListener loadListener) {
		_loadListener = loadListener;
	}

	public void setSounds(String strUriConnLossSound) {
		_strUriConnLossSound = strUriConnLossSound; 
	}
	
	public void setNameFontSize(int iFontSize) {
		_iNameFontSize = iFontSize;
	}
	
	public void setIgnoreAspectRatio(boolean bIgnoreAspectRatio) {
		_bIgnoreAspectRatio = bIgnoreAspectRatio;
	}
		
	public void setDrawName(boolean bDrawName) {
		_bDrawName = bDrawName;
	}

	/**
	 * When positive, this fixes the number of columns, and the rows are ceil(count / columns).
	 * Otherwise the layout is taken from the orientation tables in initializeGrids.
	 */
	int _iColumnCount;

	public void setColumnCount(int iColumnCount) {
		_iColumnCount = iColumnCount;
	}

	/**
	 * Replaces all per-camera state, so frames, names and statuses are lost, and forces the layout
	 * to be recomputed on the next draw.
	 */
	public void setCameraCount(int iCameraCount) {
		m_images = new ImageStruct[iCameraCount];
		for(int ii = 0; ii < iCameraCount; ii++) {
			m_images[ii] = new ImageStruct();
		}
		forceReinitializeGrids();
	}

	/**
	 * Cell rectangles are only assigned in initializeGrids, so this returns null until the first
	 * draw after a layout change. Indices at or past the camera count also return null.
	 */
	public Rect getCameraRect(int iCam) {
		if(_bInitializedGrids == false) {
			return null;
		}
		if(m_images == null) {
			return null;
		}
		if(iCam < m_images.length) {
			return m_images[iCam].m_corners;
		}
		
		return null;
	}
	
	/**
	 * Records one camera's new state and returns its cell rectangle, which is null before the
	 * first layout. A null frame or date keeps the previous value. On success nothing is
	 * invalidated here, so redrawing is left to the caller.
	 */
	public Rect setCamera(int cameraIndex, String cameraName, Date updateDatetime, boolean updateWasSuccessful, Bitmap newFrame, boolean bShowRecordingOff) {
		if (m_images == null) {
			return null;
		}

		ImageStruct imageStruct = m_images[cameraIndex];

		// The old flag is kept so onDraw can detect a change from success to failure and play the
		// connection-loss sound.
		imageStruct.m_previousUpdateWasSuccessful = imageStruct.m_updateWasSuccessful;

		imageStruct.m_strName = cameraName;

		imageStruct.m_updateWasSuccessful = updateWasSuccessful;
		if (updateDatetime != null) {
			imageStruct.m_updateDatetime = updateDatetime;
		}
		
		if(newFrame != null) {
			imageStruct.m_image = newFrame;
		}
		
		// Zeroing the timestamp makes the next draw step the spinner at once. The angle is reset
		// only on a new failure, so a failure that continues keeps turning from where it was.
		if(updateWasSuccessful == false) {
			imageStruct.m_lLastWedgeUpdateMillis = 0;

			if(imageStruct.m_previousUpdateWasSuccessful) {
				imageStruct.m_fProgressBarWedgeStart = 225;
			}
			
			// m_handler exists only after the first initializeGrids. Any pending delayed message
			// is replaced by an immediate one, so the spinner appears without waiting up to a
			// second.
			if(m_handler != null) {
				m_handler.removeMessages(HANDLER_ANIMATE_BUSY);
				Message msg = m_handler.obtainMessage(HANDLER_ANIMATE_BUSY, this);
				m_handler.sendMessage(msg);
			}
		}
		
		imageStruct.m_bShowRecordingOff = bShowRecordingOff;
		
		return imageStruct.m_corners;
	}

	/**
	 * Invalidates only this camera's cell, and only when the colour actually changed. A non-null
	 * rectangle means initializeGrids has run, which also means m_handler exists for posting from
	 * other threads.
	 */
	public void setTextColorOverride(int cameraIndex, int textColor) {
		ImageStruct imageStruct = m_images[cameraIndex];
		int previousColor = imageStruct._textColorOverride;
		imageStruct._textColorOverride = textColor;
		if(textColor != previousColor) {
			final Rect r = getCameraRect(cameraIndex);
			if(r != null) {
				if(ThreadUtils.isUiThread()) {
					invalidate(r);
				} else {
					m_handler.post(new Runnable() {
						@Override
						public void run() {
							invalidate(r);
						}
					});
				}
			}
		}
	}
	
	/**
	 * This paint takes priority over the default black fill in onDraw.
	 */
	public void setImageBackground(int backgroundColor) {
		m_paintImageBackground = new Paint();
		m_paintImageBackground.setColor(backgroundColor);
	}

	public Bitmap getBitmapForCamera(int cameraIndex) {
		if(m_images == null) {
			return null;
		}
		
		return m_images[cameraIndex].m_image;
	}
	
	/**
	 * Linear scan that returns -1 before layout or outside every cell. Cells may miss edge pixels
	 * because of integer division: with width 1000 and 3 columns the last cell spans 666 to 999
	 * exclusive, so x = 999 returns -1.
	 */
	public int getCameraIndexForPixel(int x, int y) {
		for(int ii = 0; m_images != null && ii < m_images.length; ii++) {
			ImageStruct imageStruct = m_images[ii];
			
			if(imageStruct.m_corners != null && imageStruct.m_corners.contains(x, y) == true) {
				return ii;
			}
		}
		
		return -1;
	}

	/**
	 * Only this constructor sets the background drawable.
	 */
	public MatrixView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundResource(R.drawable.matrix_view_background);
	}

	public MatrixView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Cell sizes, grid lines and the font size all depend on the view size.
		forceReinitializeGrids();		
	}
	
	/**
	 * Only clears the flag. The recompute happens on the next onDraw, and this method does not
	 * itself request one.
	 */
	public void forceReinitializeGrids() {
		synchronized(this) {
			_bInitializedGrids = false;
		}
	}
	
	/**
	 * Called from onDraw. It builds the gesture detector, the handler, the cell layout and the
	 * paints, then notifies the listener. The unlocked check is a fast path, and the flag is
	 * checked again under the lock.
	 */
	void initializeGrids() {
		if(_bInitializedGrids == true) {
			return;
		}
		
		if(m_gestureDetector == null) {
			m_gestureDetector = new GestureDetectorCompat(getContext(),
				new GestureDetector.SimpleOnGestureListener() {
	
					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						int iCam = getCameraIndexForPixel((int) e.getX(), (int) e.getY());
						if (_loadListener != null) {
							return _loadListener.onSingleTap(iCam);
						}
	
						return false;
					}
	
					@Override
					public boolean onDoubleTap(MotionEvent e) {
						int iCam = getCameraIndexForPixel((int) e.getX(), (int) e.getY());
						if (_loadListener != null) {
							return _loadListener.onDoubleTap(iCam);
						}
	
						return false;
					}
	
					@Override
					public boolean onDown(MotionEvent e) {
						return true;
					}
	
					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
						if (e1 == null || e2 == null) {
							return true;
						}
	
						// Only horizontal flings beyond the minimum distance are reported:
						// 0 for a swipe to the right, 1 for a swipe to the left
						int iCam = -1;
						// 120 dp converted to pixels and rounded; at density 2.0 this is 240 px.
						int SWIPE_MIN_DISTANCE = (int) (120 * MatrixView.this.getResources().getDisplayMetrics().density + 0.5f);
						int diffX = (int) (e2.getRawX() - e1.getRawX());
						int diffY = (int) (e2.getRawY() - e1.getRawY());
						if (Math.abs(diffX) > Math.abs(diffY)) {
							// Any fling that is mostly horizontal stops the parent from
							// intercepting, even when it is shorter than the threshold.
							MatrixView.this.getParent().requestDisallowInterceptTouchEvent(true);
	
							if (diffX > SWIPE_MIN_DISTANCE) {
								iCam = 0;
							} else if (diffX >= -SWIPE_MIN_DISTANCE) {
								// ignore
							} else {
								iCam = 1;
							}
						}
	
						if (iCam > -1 && _loadListener != null) {
							return _loadListener.onFling(iCam);
						}
						return false;
					}
				});
		}
		
		synchronized(this) {
			if(_bInitializedGrids == false) {
				if(m_handler == null) {
					// The no-argument Handler binds to the looper of the thread running onDraw,
					// which is the UI thread.
					m_handler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							if(msg.what == HANDLER_ANIMATE_BUSY) {
								postInvalidate();
							}
						}
					};
				}
				
				final int screenWidth = getWidth();
				final int screenHeight = getHeight();
				// A square view counts as landscape.
				boolean bPortraitMode = (screenWidth < screenHeight);
				int imageCount = m_images.length;
				
				// Rows are found by ceiling division, for example 7 cameras in 3 columns gives (7
				// + 2) / 3 = 3 rows.
				if(_iColumnCount > 0) {
					m_matrixWidth = _iColumnCount;
					Point cellSize = calculateCellSizeForFixedColumns(screenWidth, m_matrixWidth);
					m_matrixHeight = calculateCellRowsForFixedColumns(m_images.length, _iColumnCount);
				} else if(bPortraitMode == false) {
					if (imageCount <= 2) {
						m_matrixWidth = 2;
						m_matrixHeight = 1;
					} else if (imageCount <= 4) {
						m_matrixWidth = 2;
						m_matrixHeight = 2;
					} else if (imageCount <= 6) {
						m_matrixWidth = 3;
						m_matrixHeight = 2;
					} else if (imageCount <= 9) {
						m_matrixWidth = 3;
						m_matrixHeight = 3;
					} else if (imageCount <= 12) {
						m_matrixWidth = 4;
						m_matrixHeight = 3;
					} else if (imageCount <= 16) {
						m_matrixWidth = 4;
						m_matrixHeight = 4;
					} else if (imageCount <= 20) {
						m_matrixWidth = 5;
						m_matrixHeight = 4;
					} else {
						m_matrixWidth = 2;
						m_matrixHeight = 2;
						while (m_matrixWidth * m_matrixHeight < imageCount) {
							m_matrixWidth++;
							m_matrixHeight++;
						}
					}
				} else {
					if (imageCount <= 2) {
						m_matrixWidth = 1;
						m_matrixHeight = 2;
					} else if (imageCount <= 3) {
						m_matrixWidth = 1;
						m_matrixHeight = 3;
					} else if (imageCount <= 6) {
						m_matrixWidth = 2;
						m_matrixHeight = 3;
					} else if (imageCount <= 8) {
						m_matrixWidth = 2;
						m_matrixHeight = 4;
					} else if (imageCount <= 10) {
						m_matrixWidth = 2;
						m_matrixHeight = 5;
					} else if (imageCount <= 15) {
						m_matrixWidth = 3;
						m_matrixHeight = 5;
					} else if (imageCount <= 18) {
						m_matrixWidth = 3;
						m_matrixHeight = 6;
					} else {
						m_matrixWidth = 1;
						m_matrixHeight = 2;
						while (m_matrixWidth * m_matrixHeight < imageCount) {
							m_matrixWidth++;
							m_matrixHeight += 2;
						}
					}
				}
				
				m_paintGrid = new Paint();
				m_paintGrid.setColor(Color.LTGRAY);
				m_gridPts = null;
				// One line per inner boundary at four floats each, for example 3x2 gives 3 lines
				// and 12 floats. For 1x1 the array stays null and both loops below run zero times.
				if(m_matrixWidth > 1 || m_matrixHeight > 1) {
					m_gridPts = new float[((m_matrixWidth - 1) + (m_matrixHeight - 1)) * 4];
				}
				int iGrid = 0;						
				for(int ii = 1; ii < m_matrixHeight; ii++) {
					int y = (ii * screenHeight) / m_matrixHeight;
					m_gridPts[iGrid++] = 0;
					m_gridPts[iGrid++] = y;
					m_gridPts[iGrid++] = screenWidth;
					m_gridPts[iGrid++] = y;
				}
				for(int ii = 1; ii < m_matrixWidth; ii++) {
					int x = (ii * screenWidth) / m_matrixWidth;
					m_gridPts[iGrid++] = x;
					m_gridPts[iGrid++] = 0;
					m_gridPts[iGrid++] = x;
					m_gridPts[iGrid++] = screenHeight;
				}
				
				// Each left edge is scaled from the column index, while the width comes from
				// truncated division, so edge pixels can be left uncovered. Positions past the
				// camera count get no cell.
				for (int ii = 0; ii < m_matrixHeight; ii++) {
					for (int jj = 0; jj < m_matrixWidth; jj++) {
						int index = (ii * m_matrixWidth) + jj;
						if (index < m_images.length) {
							ImageStruct iStruct = m_images[index];
	
							iStruct.m_corners = new Rect();
							iStruct.m_corners.left = (jj * screenWidth) / m_matrixWidth;
							iStruct.m_corners.right = iStruct.m_corners.left + (screenWidth / m_matrixWidth);
							iStruct.m_corners.top = (ii * screenHeight) / m_matrixHeight;
							iStruct.m_corners.bottom = iStruct.m_corners.top + (screenHeight / m_matrixHeight);
							
							// The spinner is a square centred in the cell, with a half-side of a
							// quarter of half the shorter cell side. A 400x300 cell gives 37.5 px,
							// so a 75 px square.
							iStruct.m_rectProgressBar = new RectF();
							float min = iStruct.m_corners.width();
							if(min > iStruct.m_corners.height()) {
								min = iStruct.m_corners.height();
							}
							min /= 2;
							min *= 0.25f;
							iStruct.m_rectProgressBar.set(
													iStruct.m_corners.centerX() - min, 
													iStruct.m_corners.centerY() - min, 
													iStruct.m_corners.centerX() + min, 
													iStruct.m_corners.centerY() + min);
						}
					}
				}
	
				m_paintTextBackground = new Paint();
				m_paintTextBackground.setColor(Color.BLACK);
				m_paintTextBackground.setAlpha(128);
				
				m_paintText = new Paint();
				Typeface tf = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
				final float scale = getResources().getDisplayMetrics().density;
				// Screen width in inches (dp / 160) per column, converted to points by 72 / 22. It
				// is then overridden by setNameFontSize if set, clamped to 6..28, and converted
				// back to pixels. Example: 1080 px, density 3, 2 columns gives 1.125, then 3.68,
				// clamped to 6, giving 13.33 dp and 40 px.
				float fontSize = (screenWidth / (scale * 160)) / m_matrixWidth;
				fontSize = (fontSize / 22) * 72;
				if(_iNameFontSize > 0) {
					fontSize = _iNameFontSize;
				}
				fontSize = Math.max(fontSize, 6.0f);
				fontSize = Math.min(fontSize, 28.0f);
				fontSize = (fontSize / 72) * 160; 
				fontSize *= scale;
				m_paintText.setTextSize(fontSize);
				m_paintText.setTypeface(tf);
				m_paintText.setAntiAlias(true);
				{
					Rect bounds = new Rect();
					// The height of "A" is used to place the label baseline below the cell's top
					// edge.
					m_paintText.getTextBounds("A", 0, 1, bounds);
					m_textHeight = bounds.bottom - bounds.top;
				}
	
				// 10 divided by half the larger grid dimension, with a minimum of 2, then scaled
				// by density. A 4x4 grid gives 5; a 1x2 grid gives 10.
				float weight = (float) 10 / ((m_matrixWidth < m_matrixHeight ? m_matrixHeight : m_matrixWidth) / 2.0f);
				weight = Math.max(2, weight);
				float strokeWidth = getResources().getDisplayMetrics().density * weight;
				m_paintProgressBarBackground = new Paint();
				m_paintProgressBarBackground.setColor(Color.LTGRAY);
				m_paintProgressBarBackground.setStyle(Paint.Style.STROKE);
				m_paintProgressBarBackground.setStrokeWidth(strokeWidth);
				m_paintProgressBarBackground.setAlpha(128);
	
				m_paintProgressBarWedge = new Paint();
				m_paintProgressBarWedge.setColor(Color.WHITE);
				m_paintProgressBarWedge.setStyle(Paint.Style.STROKE);
				m_paintProgressBarWedge.setStrokeWidth(strokeWidth);
	
				// Focus returns to the first cell on every relayout.
				_iFocusX = 0;
				_iFocusY = 0;
	
				m_paintFocus = new Paint();
				m_paintFocus.setColor(Color.parseColor("#A033b5e5"));
				m_paintFocus.setStyle(Paint.Style.STROKE);
				m_paintFocus.setStrokeWidth(strokeWidth);
				m_paintFocus.setAlpha(128);
	
				// The flag is set before the callback so a listener calling getCameraRect already
				// sees the new cells.
				_bInitializedGrids = true;
				
				if(_loadListener != null) {
					_loadListener.notifyInitializedGrids();
				}
			}
		} // _bInitializedGrids

		if(m_iconRecordingOff == null) {
			m_iconRecordingOff = BitmapFactory.decodeResource(getResources(), R.drawable.record_off);
		}
	}

	/**
	 * Nothing is drawn until setCameraCount has been called.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if(m_images != null) {
			initializeGrids();
			
			// With _bIgnoreAspectRatio set and no background paint, no fill is drawn and the view
			// background shows.
			if(m_paintImageBackground != null) {
				canvas.drawPaint(m_paintImageBackground);
			} else if(_bIgnoreAspectRatio == false) {
				canvas.drawColor(Color.BLACK);
			}
			
			if(m_gridPts != null) {
				canvas.drawLines(m_gridPts, m_paintGrid);
			}
			
			boolean hasBusyCamera = false;
			
			int iFocusCam = -1;
			if(isFocused()) {
				iFocusCam = (_iFocusY * m_matrixWidth) + _iFocusX;
			}
			
			// A partial invalidate, such as one from setTextColorOverride, limits the clip to one
			// cell, so other cells are skipped.
			canvas.getClipBounds(m_rectClip);
			
			for(int ii = 0; ii < m_images.length; ii++) {
				ImageStruct imageStruct = m_images[ii];
				
				// An empty clip means the whole view is being drawn
				boolean bCanPaint = (m_rectClip.isEmpty() || Rect.intersects(m_rectClip, imageStruct.m_corners)); 
				if(bCanPaint) {
					if(imageStruct.m_image != null) {
						imageStruct.m_rectTemp.set(imageStruct.m_corners);
						imageStruct.m_rectTemp.inset(0, 1);
						
						float imageAspect = (float)imageStruct.m_image.getWidth() / (float)imageStruct.m_image.getHeight();
						float corneAspect = (float)imageStruct.m_rectTemp.width() / (float)imageStruct.m_rectTemp.height();
						float ratio = imageAspect / corneAspect;
						
						// Frames whose aspect ratio is within 20% of the cell's are stretched to
						// fill it; others are letterboxed. Example: a 16:9 frame in a 400x298 area
						// has a ratio of about 1.32, so its height becomes 225 and its top moves
						// down 36.
						boolean bIgnoreAspectAdjusted = (_bIgnoreAspectRatio || (ratio >= 0.8f && ratio <= 1.2f));
						if(bIgnoreAspectAdjusted == false) {
							if(imageAspect > corneAspect) {
								int calcHeight = (int) ((float)imageStruct.m_rectTemp.width() / imageAspect);
								imageStruct.m_rectTemp.top += (imageStruct.m_rectTemp.height() - calcHeight) / 2;
								imageStruct.m_rectTemp.bottom = imageStruct.m_rectTemp.top + calcHeight;
							} else if(imageAspect < corneAspect) {
								int calcWidth = (int) ((float)imageStruct.m_rectTemp.height() * imageAspect);
								imageStruct.m_rectTemp.left += (imageStruct.m_rectTemp.width() - calcWidth) / 2;
								imageStruct.m_rectTemp.right = imageStruct.m_rectTemp.left + calcWidth;
							}
						}
						
						canvas.drawBitmap(imageStruct.m_image, null, imageStruct.m_rectTemp, null);
					}//bitmap != null
					
					// The spinner steps only when a draw happens. Each draw more than one second
					// after the last step adds 45 degrees, so a full turn takes at least 8 s.
					long delta = (System.currentTimeMillis() - imageStruct.m_lLastWedgeUpdateMillis);
					if(delta > 1000 && imageStruct.m_updateWasSuccessful == false) {
						imageStruct.m_fProgressBarWedgeStart = (imageStruct.m_fProgressBarWedgeStart + 45) % 360;
						imageStruct.m_lLastWedgeUpdateMillis = System.currentTimeMillis();
					}
					if(imageStruct.m_updateWasSuccessful == false) {
						hasBusyCamera = true;
						
						canvas.drawArc(imageStruct.m_rectProgressBar, 0, 360, false, m_paintProgressBarBackground);
						canvas.drawArc(imageStruct.m_rectProgressBar, imageStruct.m_fProgressBarWedgeStart, 45, false, m_paintProgressBarWedge);
					}
					
					if((imageStruct.m_strName != null && imageStruct.m_strName.length() > 0)) {
						// Shrinks the shared text paint by 1 px until the name is narrower than
						// the cell or the size reaches 2. The smaller size stays in effect for
						// later cells and later draws until initializeGrids recreates the paint.
						while(true) {
							imageStruct.m_rectTemp.set(imageStruct.m_corners);
							imageStruct.m_rectTemp.inset(1, 1);
							
							m_paintText.getTextBounds(imageStruct.m_strName, 0, imageStruct.m_strName.length(), imageStruct.m_rectTemp);
							
							if(imageStruct.m_rectTemp.width() < imageStruct.m_corners.width()) {
								break;
							} else {
								float textSize = m_paintText.getTextSize();
								if(textSize <= 2) {
									break; // give up
								}
								textSize -= 1;
								m_paintText.setTextSize(textSize);
							}
						}
						
						// The label background is the text bounds moved to 10,8 from the cell
						// corner and widened by 2 px and 3 px per side.
						imageStruct.m_rectTempF.set(imageStruct.m_rectTemp);
						imageStruct.m_rectTempF.offsetTo(imageStruct.m_corners.left + 10, imageStruct.m_corners.top + 8);
						imageStruct.m_rectTempF.inset(-2, -3);
						if(_bDrawName) {
							canvas.drawRoundRect(imageStruct.m_rectTempF, 6, 6, m_paintTextBackground);
						}
						// Green on success. On failure the name is white if there was never an
						// update or the loading bitmap is shown, and red when an older frame is
						// stale.
						int textColor = Color.GREEN;
						if (imageStruct.m_updateWasSuccessful == false) {
							if (imageStruct.m_updateDatetime == null || imageStruct.m_image == LastBitmapCache.getBitmapLoading(getResources())) {
								textColor = Color.WHITE;
							} else {
								textColor = Color.RED;
							}
						}
						if(imageStruct._textColorOverride != 0) {
							textColor = imageStruct._textColorOverride;
						}

						m_paintText.setColor(textColor);
						if(_bDrawName) {
							canvas.drawText(imageStruct.m_strName, imageStruct.m_corners.left + 10, imageStruct.m_corners.top + m_textHeight + 8, m_paintText);
						}
						
						// The icon sits near the cell's top-right corner, 10 px in from the right
						// edge, and is sized from the text height: text height + 6 wide and + 3
						// tall.
						if(imageStruct.m_bShowRecordingOff) {
							imageStruct.m_rectTempF.left = imageStruct.m_corners.right - 10;
							imageStruct.m_rectTempF.right = imageStruct.m_rectTempF.left;
							imageStruct.m_rectTempF.top = imageStruct.m_corners.top + 5;
							imageStruct.m_rectTempF.bottom = imageStruct.m_rectTempF.top + imageStruct.m_rectTemp.height() + 3;
							imageStruct.m_rectTempF.left -= imageStruct.m_rectTemp.height() + 6;
							canvas.drawBitmap(m_iconRecordingOff, null, imageStruct.m_rectTempF, null);
						}
						
						// Plays on any draw that sees the success-to-failure change recorded by
						// the latest setCamera. It runs only for cameras that have a name.
						if (_strUriConnLossSound != null && imageStruct.m_previousUpdateWasSuccessful) {
							if (imageStruct.m_updateWasSuccessful == false) {
								SoundUtils.playRingtoneNotification(getContext().getApplicationContext(), _strUriConnLossSound);
							}
						}
					}
	
					if (ii == iFocusCam) {
						imageStruct.m_rectTemp.set(imageStruct.m_corners);
						// Insetting by half the stroke keeps the whole outline inside the cell.
						int iDelta = (int) m_paintFocus.getStrokeWidth() / 2;
						imageStruct.m_rectTemp.inset(iDelta, iDelta);
						canvas.drawRect(imageStruct.m_rectTemp, m_paintFocus);
					}
				}//bCanPaint
			}//foreach image
			
			// Schedules the next animation step one second later only if none is pending, so this
			// message and setCamera's immediate one do not stack.
			if(hasBusyCamera && m_handler.hasMessages(HANDLER_ANIMATE_BUSY) == false) {
				Message msg = m_handler.obtainMessage(HANDLER_ANIMATE_BUSY, this);
				m_handler.sendMessageDelayed(msg, 1000);
			}
		}

		super.onDraw(canvas);
	}

	/**
	 * Drops frames and recording-off icons but keeps names and statuses. It does not invalidate.
	 */
	public void clearImages() {
		if(m_images != null) {
			for(ImageStruct imageStruct : m_images) {
				imageStruct.m_image = null;
				imageStruct.m_bShowRecordingOff = false;
			}
		}
	}

	/**
	 * After this, onDraw draws nothing until setCameraCount is called again.
	 */
	public void destroy() {
		if(m_handler != null) {
			m_handler.removeMessages(HANDLER_ANIMATE_BUSY);
		}
		
		clearImages();
		
		m_images = null;
	}

    @Override
    public boolean onTouchEvent(MotionEvent e) {
    	if(m_gestureDetector == null) {
    		return super.onTouchEvent(e);
    	}
        return m_gestureDetector.onTouchEvent(e);
    }

    /**
     * Cells keep a 640:480 (4:3) shape, for example width 1080 and 3 columns gives cells of
     * 360x270.
     */
    static Point calculateCellSizeForFixedColumns(int screenWidth, int iColumnCount) {
    	int cellWidth = screenWidth / iColumnCount;
    	int cellHeight = cellWidth * 480 / 640;
    	return new Point(cellWidth, cellHeight);
    }
    
    /**
     * Ceiling division of cameras by columns.
     */
    static int calculateCellRowsForFixedColumns(int cameraCount, int iColumnCount) {
    	return (cameraCount + (iColumnCount - 1)) / iColumnCount;
    }
    
    /**
     * EXACTLY and AT_MOST defer to View. When unspecified, the height is the parent's measured
     * height, less its top margin if the spec size is 0. A fixed column count instead sets the
     * height to rows * cell height, for example 7 cameras in 3 columns at width 1080 gives 3 * 270
     * = 810.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
    	int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    	int widthSize = MeasureSpec.getSize(widthMeasureSpec);

    	int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    	int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    	if (heightMode == MeasureSpec.EXACTLY) {
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	} else if (heightMode == MeasureSpec.AT_MOST) {
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	} else {
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    		
    		View parent = (View) getParent();
    		
    		int desiredWidth = widthSize;
    		int desiredHeight = parent.getMeasuredHeight();
    		if(heightSize == 0) {
    			ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) parent.getLayoutParams();
    			desiredHeight -= mp.topMargin;
    			heightSize = desiredHeight;
    		}
    		if(_iColumnCount > 0) {
    			Point cellSize = calculateCellSizeForFixedColumns(widthSize, _iColumnCount);
    			int iRowCount = calculateCellRowsForFixedColumns(m_images != null ? m_images.length : 1, _iColumnCount);
    			heightSize = cellSize.y * iRowCount;
    		}
    		setMeasuredDimension(desiredWidth, heightSize);
    	}
    }
    
    /**
     * The current index is rebuilt from the focus row and column. Left and right move linearly and
     * wrap across rows, up and down move by one row, and moving past an edge hands focus to the
     * neighbouring view. Select keys post onSingleTap through the handler.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean bHandled = false;
    	int iNewCam = (_iFocusY * m_matrixWidth) + _iFocusX;
    	
    	if(m_images.length > 0 && isFocused()) {
    		switch(keyCode) {
    		case KeyEvent.KEYCODE_DPAD_CENTER:
    		case KeyEvent.KEYCODE_ENTER:
    		case KeyEvent.KEYCODE_SPACE:
    			bHandled = true;
    			if(_loadListener != null) {
    				final int iCam = iNewCam;
    				m_handler.post(new Runnable() {
    					@Override
    					public void run() {
    						_loadListener.onSingleTap(iCam);
    					}
    				});
    			}
    			break;

    		case KeyEvent.KEYCODE_DPAD_LEFT:
    			if(iNewCam == 0) {
    				View view = focusSearch(FOCUS_LEFT);
    				if(view != null) {
    					view.requestFocus();
    				}
    			} else {
    				iNewCam--;
    			}
    			bHandled = true;
    			break;

    		case KeyEvent.KEYCODE_DPAD_RIGHT:
    			if(iNewCam >= m_images.length - 1) {
    				View view = focusSearch(FOCUS_RIGHT);
    				if(view != null) {
    					view.requestFocus();
    				}
    			} else {
    				iNewCam++;
    			}
    			bHandled = true;
    			break;

    		case KeyEvent.KEYCODE_DPAD_DOWN:
    			// The row test uses the grid height, so in a partly filled last row a down move is
    			// clamped below. With 3 columns and 5 cameras, down from index 2 gives 5, which is
    			// clamped to 4.
    			if(_iFocusY == (m_matrixHeight - 1)) {
    				View view = focusSearch(FOCUS_DOWN);
    				if(view != null) {
    					view.requestFocus();
    				}
    			} else {
    				iNewCam += m_matrixWidth;
    			}
    			bHandled = true;
    			break;

    		case KeyEvent.KEYCODE_DPAD_UP:
    			if(_iFocusY == 0) {
    				View view = focusSearch(FOCUS_UP);
    				if(view != null) {
    					view.requestFocus();
    				}
    			} else {
    				iNewCam -= m_matrixWidth;
    			}
    			bHandled = true;
    			break;
    		}

    		// Clamping to [0, count - 1] happens before the index is split back into row and
    		// column.
    		if(iNewCam < 0) {
    			iNewCam = 0;
    		}
    		if(iNewCam > (m_images.length - 1)) {
    			iNewCam = m_images.length - 1;
    		}

    		_iFocusY = iNewCam / m_matrixWidth;
    		_iFocusX = iNewCam % m_matrixWidth;
    	}
    	
    	// The listener is notified and the view redrawn even when focus moved to another view.
    	// Keys not handled here go to View.
    	if(bHandled) {
    		if(_loadListener != null) {
    			_loadListener.onFocusChanged(iNewCam);
    		}
    		invalidate();
    		return true;
    	} else {
        	return super.onKeyDown(keyCode, event);
    	}
    }
}
