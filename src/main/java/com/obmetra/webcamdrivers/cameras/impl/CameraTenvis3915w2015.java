/*
 * Drives the camera with HTTP CGI requests against the root that an HTTP 302 redirect from the
 * configured URL points to. getBitmap resolves that root into _strRealUrlRoot, and the URL,
 * preset, pan and extra-button methods build their requests on it, so getBitmap must have
 * succeeded first. getMjpegUrl also scrapes the audio port from monitor.asp, and createAudio
 * connects to it. While audio runs, getBitmap takes frames from the audio object before falling
 * back to an HTTP snapshot.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraTenvis3915w2015 extends CameraStubMjpeg
{
	static final String TAG = "CameraTenvis3915w2015";

	public final static String CAMERA_TENVIS_JPT3815W_2015 = "Tenvis JPT3815W 2015";
	public final static String CAMERA_TENVIS_TR3818_P2P = "Tenvis TR3818-P2P";
	
	static final String URL_PATH_IMAGE =
		"/snapshot.cgi?user=%1$s&pwd=%2$s";
	
	static final String URL_PATH_MJPEG =
		"/vjpeg.v?user=%1$s&pwd=%2$s";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake,
				strModel, CAPABILITIES);
		}
		
		@Override
		public int getPortOverrideCount()
		{
			return 1;
		}
	    
	    @Override
	    public String getPortOverrideName(int nIndex)
	    {
	    	return "Audio";
	    }
	    
	    @Override
		public String getComment()
		{
			return "For audio, camera 'web port' must be accessible from WAN.";
		}
	}
	
	final static int CAPABILITIES = 53261;
	
	public CameraTenvis3915w2015(CameraProviderInterface cameraProvider,
						String strUrlRoot, String strUsername, String strPassword)
	{
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
		
		getScaleState().setInitialScaleDown(1, 1);
	}
	
	String _strRealUrlRoot;
	/**
	 * Holds the port scraped in getMjpegUrl; -1 when it was not found, which makes createAudio
	 * return null.
	 */
	int _iAudioPort;
	
	@Override
	public String getJpegUrl(int nMaxWidth, int nMaxHeight,
			boolean bForeground)
	{
		String strUrl = _strRealUrlRoot +
			String.format(URL_PATH_IMAGE,
					getUsernameUrlEncoded(), getPasswordUrlEncoded());
		
		return strUrl;
	}
	
	@Override
	public String getMjpegUrl(int nMaxWidth, int nMaxHeight, boolean bForeground)
	{
		String strUrl = _strRealUrlRoot +
				String.format(URL_PATH_MJPEG,
						getUsernameUrlEncoded(), getPasswordUrlEncoded());
			
		String strHtml;
		
		strHtml = WebCamUtils.loadWebCamTextManual(
				_strRealUrlRoot + "/monitor.asp",
				getUsername(), getPassword(),
				15000);
			
		// For a page containing "cam_port[0]=8080;", the audio port becomes 8080.
		String strPort = StringUtils.getValueBetween(strHtml,
				"cam_port[0]=", ";");
		_iAudioPort = StringUtils.toint(strPort, -1);
		
		return strUrl;
	}
	
	@Override
	public Bitmap getBitmap(int nMaxWidth, int nMaxHeight, boolean bForeground)
	{
		if(_strRealUrlRoot == null)
		{
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		}
		
		// When the redirect cannot be resolved, no frame is returned, and resolution is tried
		// again on the next call.
		if(_strRealUrlRoot == null) return null;
		
		if(_audio != null)
		{
			lostFocus();
			
			synchronized(_audioLock)
			{
				Bitmap bitmap;
				
				// _audio is checked again under the lock because it may change between the first
				// check and getting the lock.
				if(_audio != null)
				{
					AudioFoscamIpcamSeries audio = (AudioFoscamIpcamSeries)_audio;
					bitmap = audio.getLastVideoFrame();
					// Polls every 200 ms for about one second for a frame from the audio
					// connection, stopping early on interrupt.
					if(bitmap == null  && !Thread.currentThread().isInterrupted())
					{
						//wait for 1 second to try to get an image
						long threadStartTime = System.currentTimeMillis();
						do
						{
							ThreadUtils.sleep(200);
							bitmap = audio.getLastVideoFrame();
							if(bitmap != null) break;
							if(Thread.currentThread().isInterrupted()) break;
						}while(System.currentTimeMillis() - threadStartTime < 1000);
					}
					if(bitmap == null && !Thread.currentThread().isInterrupted())
					{
						// When no frame came from the audio connection, an HTTP snapshot is
						// fetched as a background request.
						bitmap = super.getBitmap(nMaxWidth, nMaxHeight, false);
					}
					return bitmap;
				}
			}
		}
		
		return super.getBitmap(nMaxWidth, nMaxHeight, bForeground);
	}
	
	@Override
	public boolean gotoPreset(int iPreset)
	{
		String strUrl;
		
		strUrl = _strRealUrlRoot + "/cgi-bin/control.cgi?action=cmd&code=13&value=" +
					iPreset;
		
		return WebCamUtils.loadWebCamTextManual(strUrl,
							getUsername(), getPassword(),
							15000) != null;
	}
	
	@Override
	public boolean setPreset(int iPreset)
	{
		String strUrl;
		
		strUrl = _strRealUrlRoot + "/cgi-bin/control.cgi?action=cmd&code=11&value=" +
							iPreset;
		
		return WebCamUtils.loadWebCamTextManual(strUrl,
							getUsername(), getPassword(),
							15000) != null;
	}
	
	@Override
	public boolean panKeyDown(PanDirection panDirection)
	{
		String strUrl;
		String strRoot = _strRealUrlRoot + "/cgi-bin/control.cgi?action=cmd&code=";
		
		switch(panDirection)
		{
		case Left: strUrl = strRoot + "2&value=4"; break;
		case Right: strUrl = strRoot + "2&value=3"; break;
		case Up: strUrl = strRoot + "2&value=1"; break;
		case Down: strUrl = strRoot + "2&value=2"; break;
		default: strUrl = null; break;
		}
		
		boolean bRval = false;
		
		if(strUrl != null)
		{
			downCmdStart();
			bRval = WebCamUtils.loadWebCamTextManual(strUrl,
							getUsername(), getPassword(),
							15000) != null;
			downCmdEnd(bRval);
		}
		
		return bRval;
	}
	
	@Override
	public boolean panKeyUp(PanDirection panDirection)
	{
		String strUrl;
		String strRoot = _strRealUrlRoot + "/cgi-bin/control.cgi?action=cmd&code=";
		
		// Key-up sends the same command for every direction, the one the STOP extra button also
		// sends.
		strUrl = strRoot + "3&value=8";
		
		return WebCamUtils.loadWebCamTextManual(strUrl,
							getUsername(), getPassword(),
							15000) != null;
	}
	
	@Override
	public AudioStub createAudio()
	{
		int nPort = _iAudioPort; 
		if(nPort < 0) return null;
		
		String strUrlRoot = _strRealUrlRoot;
		strUrlRoot = WebCamUtils.changeToOptionalHttpAndPort(strUrlRoot, nPort);
		
		AudioFoscamIpcamSeries audio = new AudioFoscamIpcamSeries(strUrlRoot,
				getUsername(), getPassword());
		audio.setClientId((byte)0xAA);
		// getBitmap reads frames from this object through getLastVideoFrame while audio is active.
		audio.setStartVideo(true);
		
		return (AudioStub)audio;
	}
	
	/**
	 * Top-level extra buttons, looked up by index; each opens the submenu that getExtraButtonList
	 * returns for its label.
	 */
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[]
	{
		ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS,
		ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
	};
	
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol = new ExtraButtons.EXTRA_LABEL[]
	{
		ExtraButtons.EXTRA_LABEL.PAN_HORZ,
		ExtraButtons.EXTRA_LABEL.PATROL,
		ExtraButtons.EXTRA_LABEL.STOP,
	};
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int nButtonIdx)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, nButtonIdx);
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel)
	{
		// Labels other than the two menu labels give null.
		ExtraButtons.EXTRA_LABEL[] extraLabels = null;
		if(ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.
				getLabel().equals(strLabel))
			extraLabels = g_extraLabelsPatrol;
		else if(ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.
			getLabel().equals(strLabel))
			extraLabels = ExtraButtons.g_extraLabelsLight;
		return extraLabels;
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label)
	{
		String strUrl;
		String strRoot = _strRealUrlRoot + "/cgi-bin/control.cgi?action=cmd&code=";
		String strTail;
		
		switch (label)
		{
		case PAN_HORZ: strUrl = strRoot + "2&value=9"; break;
		case STOP: strUrl = strRoot + "3&value=8"; break;
		case PATROL: strUrl = strRoot + "2&value=10"; break;
		
		case LIGHT_OFF:
		case LIGHT_ON:
		{
			// LIGHT_ON sends chkir=1 and LIGHT_OFF sends chkir=0.
			int nOnOff = (label == ExtraButtons.EXTRA_LABEL.LIGHT_ON)? 1 : 0;
			strTail = nOnOff != 0? "1":"0";
			strUrl = _strRealUrlRoot + "/goform/formSetMiscCfg?chkir=" + strTail;
		}
		break;
		
		default: strUrl = null; break;
		}
		
		// Labels with no mapped URL return false without any request.
		return strUrl != null?
				WebCamUtils.loadWebCamTextManual(
					strUrl, getUsername(), getPassword(), 15000) != null
				: false;
	}
}
