/*
 * Builds the matrix screen on top of GalleryViewActivity. createView fills every cell with the
 * camera's name and a loading picture, and showFrame later replaces one cell with the newest
 * frame. Two runnables share _handler: _hideNames clears the names after a touch, and
 * _autoSequence moves _iSequenceCam on and posts itself again. onStart and the menu toggle post
 * _autoSequence. onStop removes both runnables, and it destroys the matrix view only when the
 * activity is finishing.
 */
package com.obmetra.ipcamviewer;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.obmetra.DriverCommonUi.MatrixView;
import com.obmetra.DriverCommonUi.VerticalOnlyScrollView;
import com.obmetra.androidutils.KeyboardUtils;
import com.obmetra.ipcamviewer.background.BackgroundService;
import com.obmetra.webcamdrivers.LastBitmapCache;

import java.util.Date;

/**
 * All enabled cameras in a matrix (columns from the settings, scrolled vertically); a tap opens a
 * camera in ImageViewActivity. Auto-sequence scrolls each camera on screen in turn.
 */
public class MatrixViewActivity extends GalleryViewActivity
{
	/**
	 * Time after the last touch, or after the screen opens, before the names are hidden.
	 */
	static final int AUTO_HIDE_NAMES_MILLIS = 5000;
	/**
	 * Item id of the auto-sequence entry, checked in onOptionsItemSelected.
	 */
	static final int MENU_AUTO_SEQUENCE = 512;

	MatrixView _matrixView;
	VerticalOnlyScrollView _scrollView;
	/**
	 * Index of the camera that auto-sequence last scrolled to; the field keeps it across stops and
	 * toggles.
	 */
	int _iSequenceCam;

	@Override
	boolean showStatusBar()
	{
		return _settings.getShowStatusBarMatrix();
	}

	@Override
	BackgroundService.ACTIVE_MODE getActiveMode()
	{
		return BackgroundService.ACTIVE_MODE.MATRIX_VIEW;
	}

	@Override
	void createView()
	{
		setContentView(R.layout.matrix_view);
		_scrollView = (VerticalOnlyScrollView)findViewById(R.id.scrollView);
		_matrixView = (MatrixView)findViewById(R.id.matrix);
		_matrixView.setSounds(_settings.getConnLossSound(getApplicationContext()));
		_matrixView.setIgnoreAspectRatio(_settings.getMatrixViewIgnoreAspectRatio());
		_matrixView.setNameFontSize(_settings.getMatrixNameFontSize());
		_matrixView.setColumnCount(_settings.getMatrixViewColumns());
		// The count is set before the loop below, which fills indexes 0 to size-1.
		_matrixView.setCameraCount(_cameras.size());
		// Each cell starts with no date and the loading bitmap until showFrame gets its first
		// frame.
		Bitmap bmpLoading = LastBitmapCache.getBitmapLoading(getResources());
		for (int ii=0; ii<_cameras.size(); ii++)
			_matrixView.setCamera(ii, _cameras.get(ii).name, null, false, bmpLoading, false);
		_matrixView.setLoadListener(new MatrixView.LoadListener()
		{
			public void notifyInitializedGrids() {}
			public boolean onSingleTap(int iCam)
			{
				// A negative index opens nothing, and the tap still counts as handled.
				if (iCam >= 0)
					openCamera(iCam);
				return true;
			}
			// Double taps and flings are left unhandled by returning false.
			public boolean onDoubleTap(int iCam) { return false; }
			public boolean onFling(int iCam) { return false; }
			public void onFocusChanged(int iCam)
			{
				scrollToCamera(iCam);
			}
		});
		_matrixView.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				showNames();
				// Returning false lets the matrix view still handle the touch itself, taps
				// included, after the names are shown.
				return false;
			}
		});
		showNames();
	}

	@Override
	void showFrame(int iCam, Bitmap bmp)
	{
		// A null bmp stores no date and passes false; a real frame is stamped with the current
		// time.
		Rect r = _matrixView.setCamera(iCam, _cameras.get(iCam).name, bmp != null ? new Date() : null, bmp != null, bmp, false);
		// Only the rectangle returned by setCamera is repainted; with no rectangle the whole view
		// is redrawn.
		if (r != null)
			_matrixView.invalidate(r);
		else
			_matrixView.invalidate();
	}

	void scrollToCamera(int iCam)
	{
		Rect r = _matrixView.getCameraRect(iCam);
		// A camera without a rectangle causes no scroll.
		if (r != null)
			_scrollView.smoothScrollBy(0, _scrollView.computeScrollDeltaToGetRectOnScreen(r));
	}

	Runnable _hideNames = new Runnable()
	{
		public void run()
		{
			_matrixView.setDrawName(false);
			_matrixView.invalidate();
		}
	};

	/** Shows the camera names; with auto-hide they go again a few seconds after the last touch. */
	void showNames()
	{
		_matrixView.setDrawName(true);
		_matrixView.invalidate();
		// Removing the pending hide first restarts the countdown, so the names stay until 5 s
		// after the latest touch rather than the first.
		_handler.removeCallbacks(_hideNames);
		if (_settings.getAutoHideCameraInfo())
			_handler.postDelayed(_hideNames, AUTO_HIDE_NAMES_MILLIS);
	}

	Runnable _autoSequence = new Runnable()
	{
		public void run()
		{
			if (_cameras.size() > 0)
			{
				// Wraps around: with 4 cameras and _iSequenceCam at 3, the next is (3+1)%4 = 0.
				_iSequenceCam = (_iSequenceCam + 1) % _cameras.size();
				scrollToCamera(_iSequenceCam);
			}
			// Posts itself again even with no cameras; only removeCallbacks in onStop or the
			// toggle ends the chain. 1000L keeps the product a long.
			_handler.postDelayed(this, _settings.getAutoSequenceSec() * 1000L);
		}
	};

	/** The checkable auto-sequence item, its title marked while auto-sequence is on. */
	@Override
	KeyboardUtils.CustomOptionsMenu.MenuEvents getMenuEvents()
	{
		return new KeyboardUtils.CustomOptionsMenu.MenuEvents()
		{
			public void onBeforeShow(KeyboardUtils.CustomOptionsMenu.CustomMenus menus)
			{
				menus.addMenuItem(new KeyboardUtils.CustomOptionsMenu.CustomMenuItem(MENU_AUTO_SEQUENCE, getString(_settings.getMatrixViewAutoSequence() ? R.string.matrix_menu_auto_sequence_checked : R.string.matrix_menu_auto_sequence)));
			}
		};
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() != MENU_AUTO_SEQUENCE)
			return super.onOptionsItemSelected(item);
		// Removing any pending step before posting again keeps repeated toggles from starting a
		// second chain.
		_settings.setMatrixViewAutoSequence(!_settings.getMatrixViewAutoSequence());
		_settings.saveToSharedPreferences(getSharedPreferences("SharedPrefs", 0));
		_handler.removeCallbacks(_autoSequence);
		if (_settings.getMatrixViewAutoSequence() && _settings.getAutoSequenceSec() > 0)
			_handler.postDelayed(_autoSequence, _settings.getAutoSequenceSec() * 1000L);
		return true;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if (_settings.getMatrixViewAutoSequence() && _settings.getAutoSequenceSec() > 0)
			_handler.postDelayed(_autoSequence, _settings.getAutoSequenceSec() * 1000L);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		_handler.removeCallbacks(_autoSequence);
		_handler.removeCallbacks(_hideNames);
		// A plain stop keeps the view for the next onStart.
		if (isFinishing())
			_matrixView.destroy();
	}
}
