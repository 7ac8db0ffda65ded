/*
 * Drives Toshiba IK-WB01A and IK-WB11A cameras over HTTP. Frames and audio are requested from URLs
 * that carry the Base64-encoded username and password in the query string, and the same
 * credentials are also passed to the HTTP loader. Pan, home, preset, patrol and light commands are
 * GET requests to control.cgi with numeric cont_N values, and each such method returns whether any
 * reply text came back. When both credentials are empty, getBitmap stretches each successful fetch
 * to about four seconds.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

//------------------------------------------------------------------------------
public class CameraToshibaWb01a11a 
extends CameraInterface.Stub 
{
	static final int CAPABILITIES = 4111;
	
	/**
	 * Templates for String.format: %1$s receives the encoded username and %2$s the encoded
	 * password.
	 */
	static final String URL_PATH_IMAGE = "/__live.jpg?&&%1$s&%2$s";
	static final String URL_PATH_LISTEN = "/__live.wav?null&&%1$s&%2$s";
	
	/**
	 * Extra buttons in index order; getExtraButtonLabel resolves positions in this array, and
	 * extraButtonKeyDown handles exactly these four labels.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = new ExtraButtons.EXTRA_LABEL[]{
		ExtraButtons.EXTRA_LABEL.PATROL,
		ExtraButtons.EXTRA_LABEL.PAN_HORZ,
		ExtraButtons.EXTRA_LABEL.LIGHT_ON,
		ExtraButtons.EXTRA_LABEL.LIGHT_OFF,
	};
	
	//--------------------------------------------------------------------------
	public static class CameraProvider
		extends CameraProviderInterface.ClassStub
		{
			//----------------------------------------------------------------------
			public CameraProvider(
				String strMake
			,	String strModel
			){
				super(
					strMake
				,	strModel
				,	CAPABILITIES
				);
			}
		}

	//--------------------------------------------------------------------------
	public static final String CAMERA_WB01A = "Toshiba IK-WB01A";
	public static final String CAMERA_WB11A = "Toshiba IK-WB11A";

	//--------------------------------------------------------------------------
	public CameraToshibaWb01a11a(
		CameraProviderInterface cpi
	,	String strUrlRoot
	,	String strUserName
	,	String strPassword
	){
		super(
			cpi
		,	strUrlRoot
		,	strUserName
		,	strPassword
		);
		
		// Sets the starting scale-down values that getScaleState later returns to getBitmap for
		// foreground and background calls.
		getScaleState().setInitialScaleDown(2, 4);
	}
	
	//--------------------------------------------------------------------------
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground)
	{
		// Credentials are Base64-encoded from the platform default byte encoding and placed in the
		// image URL.
		String strUser = EncodingUtils.base64Encode(getUsername().getBytes());
		String strPass = EncodingUtils.base64Encode(getPassword().getBytes());

		String strUrl = m_strUrlRoot + 
			String.format(URL_PATH_IMAGE, strUser, strPass);
		
		int nScaleDown = getScaleState().getScaleDown(bForeground);
		
		long tmStart = System.currentTimeMillis();
		Bitmap bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), nScaleDown);
		if(bitmap != null){
			if(StringUtils.isEmpty(strUser) && StringUtils.isEmpty(strPass)){
				// pause between frames when no credentials are set
				long nTimeout = 4000 - (System.currentTimeMillis() - tmStart);
				if(nTimeout > 0 && !Thread.currentThread().isInterrupted()){
					ThreadUtils.sleep((int)nTimeout);
				}
			}
		}
		return bitmap;
	}

	//--------------------------------------------------------------------------
	@Override
	public boolean gotoHomePosition() 
	{
		String strData = WebCamUtils.loadWebCamTextManual(
			m_strUrlRoot + "/control.cgi?cont_2=16&ok=dummy.htm"
		,	getUsername()
		,	getPassword()
		,	null
		,	15000
		);
		
		// Success means only that some reply text came back, not that the camera moved.
		return strData != null ? true : false;
	}

	//--------------------------------------------------------------------------
	@Override
	public boolean gotoPreset(int nNumber) 
	{
		String strData = WebCamUtils.loadWebCamTextManual(
				m_strUrlRoot + "/control.cgi?cont_4=" + (nNumber+256) + "&ok=dummy.htm"
			,	getUsername()
			,	getPassword()
			,	null
			,	15000
			);
		
		return strData != null ? true : false;
	}

	//--------------------------------------------------------------------------
	@Override
	public boolean panKeyDown(PanDirection pd) 
	{
		String strUrl = null;
		// Directions use the values 1, 2, 4 and 8 in cont_2; any other direction returns false
		// without a request. Home (16), horizontal pan (32) and patrol (64) go through the same
		// parameter.
		switch(pd){
			case Left:
				strUrl = "/control.cgi?cont_2=1&ok=dummy.htm";
				break;
			case Right:
				strUrl = "/control.cgi?cont_2=2&ok=dummy.htm";
				break;
			case Up:
				strUrl = "/control.cgi?cont_2=4&ok=dummy.htm";
				break;
			case Down:
				strUrl = "/control.cgi?cont_2=8&ok=dummy.htm";
				break;
		}
			
		if(strUrl != null){
			// The table above holds paths only; the URL root is prefixed once here, after a
			// direction has matched.
			strUrl = m_strUrlRoot + strUrl;
			String strData = WebCamUtils.loadWebCamTextManual(
					strUrl
				,	getUsername()
				,	getPassword()
				,	null
				,	15000
				);
			
			return strData == null ? false : true;
		}
		
		return false;
	}

	//--------------------------------------------------------------------------
	@Override
	public AudioStub createAudio()
	{
		// The audio URL carries the same Base64-encoded credentials as the image URL.
		String strUser = EncodingUtils.base64Encode(getUsername().getBytes());
		String strPass = EncodingUtils.base64Encode(getPassword().getBytes());
		String strUrl = m_strUrlRoot + String.format(URL_PATH_LISTEN, strUser, strPass);
			
		AudioWavePcm audioWavePcm = new AudioWavePcm(
				strUrl
			,	getUsername()
			,	getPassword()
			);
		// Sets AudioWavePcm's extra skip to 14 and has it honour the wave length field instead of
		// ignoring it.
		audioWavePcm.setExtraSkip(14);
		audioWavePcm.setIgnoreWaveLength(false);
		return audioWavePcm;
	}

	//--------------------------------------------------------------------------
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int index) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, index);
	}	

	//--------------------------------------------------------------------------
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) {
		String strUrl = null;
		// Patrol and horizontal pan use cont_2 like the pan keys, while the light uses cont_1 with
		// 2 for on and 1 for off; any other label returns false without a request.
		switch(label){
			case PATROL:
				strUrl = "/control.cgi?cont_2=64&ok=dummy.htm";
				break;
			case PAN_HORZ:
				strUrl = "/control.cgi?cont_2=32&ok=dummy.htm";
				break;
			case LIGHT_ON:
				strUrl = "/control.cgi?cont_1=2&ok=dummy.htm";
				break;
			case LIGHT_OFF:
				strUrl = "/control.cgi?cont_1=1&ok=dummy.htm";
				break;
		}
			
		if(strUrl != null){
			strUrl = m_strUrlRoot + strUrl;
			String strData = WebCamUtils.loadWebCamTextManual(
					strUrl
				,	getUsername()
				,	getPassword()
				,	15000
				);
			
			return strData == null ? false : true;
		}
		
		return false;
	}
}
