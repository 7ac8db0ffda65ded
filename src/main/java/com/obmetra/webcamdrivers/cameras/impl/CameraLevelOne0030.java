/*
 * Returns video frames from a network camera over HTTP, and offers talk-back audio and a light
 * switch. getBitmap first uses the last frame from the audio player. If there is none, it resolves
 * the redirected URL root once and then tries an MJPEG stream. It records in _iUseMjpeg whether
 * that worked, and in snapshot mode it records in _iSnapType the first snapshot URL that answered.
 * The MJPEG socket and stream are kept between calls, and lostFocus releases them.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;

import java.io.InputStream;

public class CameraLevelOne0030 extends CameraInterface.Stub
{
	public static final String CAMERA_LEVELONE_0030 = "LevelOne 0030";
	public static final String CAMERA_LEVELONE_0050 = "LevelOne FCS-0050";
	public static final String CAMERA_LEVELONE_TYPE4 = "LevelOne 0031/1121/3061/5041";
	public static final String CAMERA_BRICKCOM_CB100 = "BrickCom CB-100";
	public static final String CAMERA_LINKSYS_LCAD03FLN = "Linksys LCAD03FLN";
	static final int CAPABILITIES = 20481;

	static public CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CompatibleMakeModel[] {
				new CompatibleMakeModel("Brickcom", "Brickcom xx-100", CAMERA_BRICKCOM_CB100),
				new CompatibleMakeModel("Brickcom", "Brickcom xx-101", CAMERA_BRICKCOM_CB100),
		};
	}

	static public class CameraProvider extends ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}
		
		public String getComment()
		{
			return "Must enable MJPEG and HTTP Transport for Stream 2 in camera settings. Uses RTSP for audio.";
		}
	}

	static final String URL_PATH_JPEG = "/snapshot.jpg";
	static final String URL_PATH_MJPEG = "/channel2";
	static final String URL_PATH_JPEG2 = "/snapshot2.jpg";
	static final String URL_PATH_IMAGE_ADMIN = "/cgi-bin/media.cgi?action=getSnapshot";

	String _strRealUrlRoot;
	/**
	 * Stream choice: -1 means not yet probed, 0 means use snapshots and 1 means use MJPEG.
	 * getBitmap sets it after its first MJPEG attempt.
	 */
	int _iUseMjpeg = -1;
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	/**
	 * Index of the last snapshot URL that returned a frame, or -1 before any success. It is never
	 * reset to -1, so a later failure does not start a new probe.
	 */
	int _iSnapType = -1;
	static final byte[] END_MARKER = "--bo".getBytes();
	/**
	 * Frame boundary taken from the MJPEG response headers, with END_MARKER as the default.
	 */
	byte[] endMarker;
	
	
	public CameraLevelOne0030(CameraProviderInterface ccl, String strUrlRoot, String strUsername, String strPassword)
	{
		super(ccl, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Any idType outside 0..2 returns null without making a request. A returned frame stores
	 * idType in _iSnapType so that getBitmap can skip the probe next time.
	 */
	Bitmap getSnapshot(int idType, boolean bForeground)	
	{
		String strUrl = null;
		switch (idType) {
		case 0: strUrl = _strRealUrlRoot + URL_PATH_IMAGE_ADMIN; break;
		case 1: strUrl = _strRealUrlRoot + URL_PATH_JPEG; break;
		case 2: strUrl = _strRealUrlRoot + URL_PATH_JPEG2; break;
		}
		Bitmap b = null;
		if (strUrl != null) {
			int iScaleDown = getScaleState().getScaleDown(bForeground);
			b = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), 
					iScaleDown);
			if (b != null)
				_iSnapType = idType;
		}
		return b;
	}

	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground)
	{
		 Bitmap b = getLastFrameFromAudioFfmpeg();
		 if (b != null)
			 return b;

		// The redirect lookup runs only while the field is null. A failed lookup returns no frame,
		// and the lookup is tried again on the next call.
		if (_strRealUrlRoot == null) {
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
			if (_strRealUrlRoot == null)
				return null;
		}
		 
		Bitmap bitmap = null;
		
		if (_iUseMjpeg == 0) {
			// On first use, snapshots are tried from the admin CGI, then snapshot.jpg, then
			// snapshot2.jpg, stopping at the first frame.
			if (_iSnapType == -1) {
				for (int i = 0; i <= 2; i++) {
					bitmap = getSnapshot(i, bForeground);
					if (bitmap != null)
						break;
				}
			}
			else
				bitmap = getSnapshot(_iSnapType, bForeground);
			return bitmap;
		}

		
		// A connection is opened only when none is left from the previous call. A failure is
		// logged and leaves bitmap null, which the probe below then uses.
		if (_s == null) {
			String strUrl = _strRealUrlRoot + URL_PATH_MJPEG;

			try {
	            _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), 
	                    WebCamUtils.getFirefoxRequestHeader(), WebCamUtils.READ_TIMEOUT, null, true);
				_is = _s.getInputStream();
				endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
			} catch (Exception e) {
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}

		if (_s != null) {
			int iScaleDown = getScaleState().getScaleDown(bForeground);
			try {
				// Read errors are swallowed, so they count as a missing frame.
				bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
			} catch (Exception e) {
			}
			
			// The socket stays open only for a foreground read that produced a frame on an uninterrupted
			// thread. Any other outcome closes it, so the next call reconnects.
			if (bForeground && bitmap != null && !Thread.currentThread().isInterrupted())
				;
			else
				lostFocus();
		}
		

		// If a frame arrived, MJPEG mode is fixed. If none arrived on an uninterrupted thread, the
		// mode switches to snapshots and retries once; that retry takes the snapshot branch and
		// returns, so it cannot recurse again. An interrupted thread leaves the mode at -1, so
		// MJPEG is probed again on the next call.
		if (_iUseMjpeg == -1) {
			if (bitmap != null)
				_iUseMjpeg = 1;
			else {
				if (Thread.currentThread().isInterrupted())
					;
				else {
					_iUseMjpeg = 0;
					return getBitmap(iWidth, iHeight, bForeground);
				}
			}
		}		

		return bitmap;
	}

	/**
	 * The stream is closed before its socket, and both fields are nulled, which tells getBitmap to
	 * reconnect.
	 */
	public void lostFocus()
	{
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	/**
	 * Both audio URLs are built from the root that getBitmap resolved.
	 */
	public AudioStub createAudio()
	{
		String strUrlRecordRaw = _strRealUrlRoot + "/stream/bidirect/channel1"; 
		String strUrlRecordFile = _strRealUrlRoot + "/cgi-bin/instream.cgi"; 

		AudioBrickComIpCam cc = 
	      new AudioBrickComIpCam(strUrlRecordRaw, strUrlRecordFile, getUsername(), getPassword());
		cc.setRetrieveVideo(true);
        return cc;
	}

	static final EXTRA_LABEL[] g_extraLabels = new EXTRA_LABEL[] {
		EXTRA_LABEL.LIGHT_OPTIONS,
		};
	public EXTRA_LABEL getExtraButtonLabel(int iIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}
	
	/**
	 * Only the LIGHT_OPTIONS label opens a sub-list, the shared light labels; any other label
	 * returns null.
	 */
	public EXTRA_LABEL[] getExtraButtonList(String strLabel)
	{
		EXTRA_LABEL[] el = null;
		do {
			if (EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)) {
				el = ExtraButtons.g_extraLabelsLight;
				break;	
			}
			
		} while (false);
		
		return el;
	}
	
	public boolean extraButtonKeyDown(EXTRA_LABEL extraLabel)
	{
		String strUrl = null;
		String strPost = null;
		do {
			// LIGHT_ON posts level 10 and LIGHT_OFF posts level 0 to the LED CGI. Any other label
			// sends nothing and returns false.
			if (extraLabel == EXTRA_LABEL.LIGHT_OFF || extraLabel == EXTRA_LABEL.LIGHT_ON) {
				strUrl = _strRealUrlRoot + "/cgi-bin/wledctl.cgi";
				int iValue = (extraLabel == EXTRA_LABEL.LIGHT_ON ? 10 : 0);
				strPost = "action=set&method=1&apply=1&level=" + iValue;
			}
		} while (false);	
		boolean bOk = false;
		if (strUrl != null) {
			String strResponse = null;
			if (strPost == null)
				strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 
						15000);
			else
				strResponse = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 
						15000, strPost);
				// Any non-null response within the 15 second timeout counts as success; the
				// response body is not checked.
				if (strResponse != null)
					bOk = true;
		}
		
		return bOk;
	}
	
}
