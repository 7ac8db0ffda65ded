package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraIVigiloSmartcam extends CameraStubMjpeg
{
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String make, String model)
		{
			super(make, model, CAPABILITIES);
		}
	}

	public static final String CAMERA_IVIGILO_SMARTCAM = "iVigilo Smartcam";
	final static String URL_PATH_MJPEG = "/smartcampro.mjpg";
	final static String URL_PATH_MJPEG2 = "/smartcam.mjpg";
	final static int CAPABILITIES = 1;

	/**
	 * _iTryingPath picks the URL: 0 is smartcampro and 1 is smartcam. _iWorkingPath stays -1 until
	 * some path has produced a frame.
	 */
	int _iTryingPath = 0;
	int _iWorkingPath = -1;

	public CameraIVigiloSmartcam(CameraProviderInterface cpi, String strUrlRoot, String username, String password)
	{
		super(cpi, strUrlRoot, username, password);
		setHttpVersion("1.1");
	}

	@Override
	protected String getMjpegUrl(int width, int height, boolean bForeground)
	{
		// Any other index gives a null URL.
		switch (_iTryingPath)
		{
			case 0:
				return m_strUrlRoot + URL_PATH_MJPEG;
			case 1:
				return m_strUrlRoot + URL_PATH_MJPEG2;
		}
		return null;
	}

	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground)
	{
		Bitmap bitmap = super.getBitmap(width, height, bForeground);
		if (bitmap != null)
		{
			_iWorkingPath = _iTryingPath;
			return bitmap;
		}

		// if we haven't found a working path yet, try it until it works
		if (_iWorkingPath < 0)
		{
			// Fallback probing happens only before any path has worked. After that, a failed frame
			// returns null without trying the other path.
			for (_iTryingPath++; _iTryingPath < 2; _iTryingPath++)
			{
				bitmap = super.getBitmap(width, height, bForeground);
				if (bitmap != null)
				{
					_iWorkingPath = _iTryingPath;
					return bitmap;
				}
			}
		}

		// never found path
		_iTryingPath = _iWorkingPath < 0 ? 0 : _iWorkingPath;
		// bitmap is null here, and the next call starts again from the working path, or from smartcampro if none has worked.
		return bitmap;
	}
}
