/*
 * Drives several HTTP cameras that share one URL layout: snapshots come from a JPEG URL that
 * carries the URL-encoded credentials as query parameters, pan, tilt and home are GET requests to
 * motor_control paths, and the one extra button posts to the infrared page. Every request also
 * hands the username and password to the WebCamUtils loader. A command counts as successful only
 * when the loader returns non-null text. Pan requests run between downCmdStart and downCmdEnd, and
 * key-up sends the stop path after upCmdStart.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraGoscamDigitusSwann extends CameraInterface.Stub
{
	public static final String CAMERA_SWANN = "Swann IP Camera";
	public static final String CAMERA_GOSCAM = "Goscam IP Camera";
	public static final String CAMERA_DIGITUS = "Digitus IP Camera";
	public static final String CAMERA_EDIMAX = "Edimax IP Camera";
	public static final String CAMERA_BLUEPIX_BLUESTORK = "BluePix Bluestork IPCAM";
	public static final String CAMERA_GADSPOT_NC800 = "Gadspot NC800";
	public static final String CAMERA_RIMAX_7100 = "Rimax 7100";
	
	static final int CAPABILITIES = 11;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment()
		{
			return "May require admin username/password.";
		}
	}
	
	public CameraGoscamDigitusSwann(CameraProviderInterface prov, String strUrlRoot, String strUsername, String strPassword)
	{
		super(prov, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * The positional arguments are 1 for the encoded username and 2 for the encoded password, so
	 * both appear in the query string.
	 */
	static final String URL_PATH_IMAGE = "/snapshot.jpg?account=%1$s&password=%2$s";
	@Override
	public Bitmap getBitmap(int iMaxWidth, int iMaxHeight, boolean bForeground)
	{
		String strImageUrl = m_strUrlRoot +String.format(URL_PATH_IMAGE, getUsernameUrlEncoded(), getPasswordUrlEncoded());
		// The scale-down factor comes from the scale state for the given bForeground flag and is
		// passed to the loader.
		int iBitmapScale = getScaleState().getScaleDown(bForeground);
		Bitmap bmp = WebCamUtils.loadWebCamBitmapManual(strImageUrl, getUsername(), getPassword(), iBitmapScale);
		
		return bmp;
	}
	
	/**
	 * Appended to every motor control URL, including the home and stop requests.
	 */
	static final String g_strPtzSuffix = "?webcamPWD=RootCookie00000";
	@Override
	public boolean gotoHomePosition()
	{
		String strHomeUrl = m_strUrlRoot +"/motor_control_center" +g_strPtzSuffix;
		// Success means only that some text came back; the content of the reply is not checked.
		return WebCamUtils.loadWebCamTextManual(strHomeUrl, getUsername(), getPassword(), 15000) != null;
	}

	@Override
	public boolean panKeyDown(PanDirection panDirection)
	{
		String strPanUrl = null;
		
		// Only the four listed directions map to a path; any other PanDirection leaves strPanUrl
		// null, and the method returns false without sending anything.
		switch (panDirection)
		{
			case Left:
			strPanUrl = m_strUrlRoot +"/motor_control_left" +g_strPtzSuffix;
			break;
			
			case Right:
			strPanUrl = m_strUrlRoot +"/motor_control_right" +g_strPtzSuffix;
			break;
			
			case Up:
			strPanUrl = m_strUrlRoot +"/motor_control_up" +g_strPtzSuffix;
			break;
			
			case Down:
			strPanUrl = m_strUrlRoot +"/motor_control_down" +g_strPtzSuffix;
			break;
		}
		
		boolean bSuccess = false;
		if (strPanUrl != null)
		{
			// downCmdStart and downCmdEnd run only when a request is actually sent, and downCmdEnd
			// receives its outcome.
			downCmdStart();
			bSuccess = WebCamUtils.loadWebCamTextManual(strPanUrl, getUsername(), getPassword(), 15000) != null;
			downCmdEnd(bSuccess);
		}
		return bSuccess;
	}

	@Override
	public boolean panKeyUp(PanDirection panDirection)
	{
		// The same stop path is sent whatever panDirection was released.
		upCmdStart(200);
		String strStopPanUrl = m_strUrlRoot +"/motor_control_stop" +g_strPtzSuffix;
		return WebCamUtils.loadWebCamTextManual(strStopPanUrl, getUsername(), getPassword(), 15000) != null;
	}
	
	/**
	 * This list holds a single label, so index 0 maps to NIGHT_MODE through
	 * ExtraButtons.getExtraButtonLabel.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels =
	{
		ExtraButtons.EXTRA_LABEL.NIGHT_MODE,
	};
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label)
	{
		String strUrl = null;
		String strPostData = null;
		switch (label)
		{
			case NIGHT_MODE:
			strUrl = m_strUrlRoot +"/ir_set.html";
			// NIGHT_MODE is sent as a POST with an empty body, and success uses the same non-null
			// test as the GET commands.
			strPostData = "";
			break;
		}
		
		boolean bSuccess = false;
		if (strUrl != null)
		{
			String strResult = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPostData);
			if (strResult != null)
				bSuccess = true;
		}
		
		return bSuccess;
	}

	/**
	 * Lists other makes that this driver serves under the Digitus camera name.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		CameraProviderInterface.CompatibleMakeModel[] acmm =
		{
			new CameraProviderInterface.CompatibleMakeModel("Digitus", "Digitus DN16032", CAMERA_DIGITUS),
			new CameraProviderInterface.CompatibleMakeModel("Konig", "Konig CMP-NWIPCAM10", CAMERA_DIGITUS),
		};
		
		return acmm;
	}

}
