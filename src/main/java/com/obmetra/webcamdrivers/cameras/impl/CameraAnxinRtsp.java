/*
 * Builds RTSP stream URLs for a camera or DVR whose web pages expose its ports, and forwards pan,
 * zoom, preset, relay and extra-button requests to a CameraAnxinMjpeg.Ptz helper. getRtspUrl reads
 * the RTSP port from netrtsp.asp and lets the "RTSP" override win. It then picks channel and
 * stream from the Ch.# field, depending on whether the provider is a DVR. The PTZ helper is built
 * lazily by initPtz on the first control call, using a data port read from login.asp or the "DATA"
 * override. It is then reused for every later call.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraAnxinRtsp extends CameraStubRtsp 
{
	public final static String CAMERA_ZILINK_DH43H_RTSP = "ZiLink DH43H (RTSP)";
	public final static String CAMERA_HISTREAM_RTSP_IP_CAM = "Histream RTSP IP Camera";
	public final static String CAMERA_BEWARD_B_SERIES_RTSP = "Beward B Series (RTSP)";
	public final static String CAMERA_GT_DVS_WH900_RTSP = "GOING GT-DVS-WH900 RTSP";
	/**
	 * Shared PTZ helper; null until the first control call passes through initPtz.
	 */
	CameraAnxinMjpeg.Ptz _ptz;
	
	/**
	 * Maps another make/model pair onto the camera named by CAMERA_BEWARD_B_SERIES_RTSP.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() 
	{
		return new CameraProviderInterface.CompatibleMakeModel[]{new CameraProviderInterface.CompatibleMakeModel("DealExtreme", "DealExtreme sku149808", CAMERA_BEWARD_B_SERIES_RTSP)};
	}	
	
	public static class CameraProvider extends CameraStubRtsp.CameraProvider
	{
		public CameraProvider(String make, String model)
		{
			super(make, model, CAPABILITIES);
		}

		public boolean isDvr() {return false;}
		public PROTOCOL getProtocol() {return PROTOCOL.WEB_HOST_PORT;}
		public String getComment() {return "Enter stream number in Ch.# field.";}
		public int getDefaultPort() {return 80;}
		public int getPortOverrideCount() {return 2;}		
		/**
		 * Index 0 and 1 name the "RTSP" and "DATA" keys that getRtspUrl and initPtz look up in
		 * getPortOverrides; any other index has no name.
		 */
		public String getPortOverrideName(int index) {return (index == 0) ? "RTSP" : (index == 1) ? "DATA" : null;}
	}

	public static class DvrProvider extends CameraProvider
	{
		public DvrProvider(String make, String model)
		{
			super(make, model);
		}
		
		/**
		 * Returning true moves getRtspUrl into its DVR branch, where Ch.# selects the channel
		 * instead of the stream.
		 */
		public boolean isDvr() {return true;}
		public String getComment() {return null;}
	}

	public CameraAnxinRtsp(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {super(provider, strUrlRoot, strUsername, strPassword);}	
	
	@Override protected String getRtspUrl(int defaultWidth, int defaultHeight, boolean bForeground)
	{
		final String PN_RTSPPORT = "frm.rtspport.value='";

		final String strNetRtspHtml = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/netrtsp.asp", getUsername(), getPassword(), 15000);	
		// The port is the text between the quote after frm.rtspport.value= and the next quote,
		// with DEFAULT_PORT as the fallback value.
		int iRtspPort = StringUtils.toint(StringUtils.getValueBetween(strNetRtspHtml, PN_RTSPPORT, "'"), DEFAULT_PORT);
		// A configured "RTSP" override replaces the parsed port; without one the parsed port is
		// kept.
		final int iRtspPortOverride = StringUtils.toint(getPortOverrides().get("RTSP"), iRtspPort);
		iRtspPort = iRtspPortOverride;

		int iPtzChannel;
		int iPtzStream;

		if (getProvider().isDvr())
		{
			// DVR: Ch.# is a one-based channel made zero-based, and the stream is fixed at 1, so
			// Ch.# "3" gives channel 2 and the path "/av2_1".
			iPtzChannel = StringUtils.toint(m_strCamInstance, 1) - 1;
			iPtzStream = 1;
		}
		else
		{
			// Non-DVR: the channel is always 0, so Ch.# "1" gives stream 0 and the path "/av0_0".
			if (!StringUtils.isEmpty(m_strCamInstance))
			{
				iPtzChannel = 0;
				
				// Stream number from the Ch.# field, made zero-based.
				iPtzStream = StringUtils.toint(m_strCamInstance, 1) - 1;
			}
			else
			{
				// With an empty Ch.# the path is "/av0_1".
				iPtzChannel = 0;
				iPtzStream = 1;					
			}
		}

		// URL_PATH_RTSP takes the channel and then the stream as its two integer arguments. The
		// root is switched to RTSP on the chosen port before the path is appended.
		final String URL_FORMAT = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot, iRtspPort) + URL_PATH_RTSP;
		return convertHttpUrlToRtsp(String.format(URL_FORMAT, iPtzChannel, iPtzStream), getUsername(), getPassword(), true, false);
	}

	boolean initPtz()
	{
		if (_ptz == null)
		{
			final String MYLOGIN_HTML = "/login.asp";

			// The login page is fetched without credentials, and the first option value in its
			// markup is read as the PTZ data port.
			final String strName = StringUtils.getValueBetween(WebCamUtils.loadWebCamTextManual(m_strUrlRoot + MYLOGIN_HTML, null, null, 15000), "new Option('", "'");				
				
			// 5000 is the fallback value when the page yields no number.
			final int iPtzPort = StringUtils.toint(strName, 5000);
			final int iPtzPortOverride = StringUtils.toint(getPortOverrides().get("DATA"), -1);
			// Only a positive "DATA" override replaces the port taken from the page.
			final int iPtzPortFinal = iPtzPortOverride > 0 ? iPtzPortOverride : iPtzPort;
			final String strUrlRootFinal = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, iPtzPortFinal);

			_ptz = new CameraAnxinMjpeg.Ptz(strUrlRootFinal, getUsername(), getPassword());
		}
		
		// True whenever a helper exists. Each control method below uses this as its guard before
		// touching _ptz.
		return _ptz != null;
	}
	
	@Override public void lostFocus()
	{
		// The helper is closed but the reference is kept, so later control calls reuse this
		// instance instead of building a new one.
		if (_ptz != null)
			_ptz.close();
		super.lostFocus();
	}	

	@Override public boolean gotoPreset(int i)
	{
		boolean b = false;
		// Each control method follows this pattern: build the helper if needed, delegate to it,
		// and report false when no helper exists. The two label methods report null instead.
		if (initPtz())
		{
			b = _ptz.gotoPreset(i);
		}
		return b;
	}	
	
	@Override public boolean setPreset(int i)
	{boolean b = false;
	if (initPtz())
	{
		b = _ptz.setPreset(i);
	}
	return b;}	
		
	@Override public boolean panKeyDown(PanDirection dir)
	{
		boolean b = false;
		if (initPtz())
		{
			b = _ptz.panKeyDown(dir);
		}
		return b;
	}

	@Override public boolean panKeyUp(PanDirection dir)
	{
		boolean b = false;
		if (initPtz())
		{
			b = _ptz.panKeyUp(dir);
		}
		return b;
	}

	@Override public boolean zoomKeyDown(CameraInterface.ZOOM zoom)
	{
		boolean b = false;
		if (initPtz())
		{
			b = _ptz.zoomKeyDown(zoom);
		}
		return b;
	}

	@Override public boolean zoomKeyUp(CameraInterface.ZOOM zoom)
	{
		boolean b = false;
		if (initPtz())
		{
			b = _ptz.zoomKeyUp(zoom);
		}
		return b;
	}
	
	@Override public boolean setRelay(int i, boolean bOn)
	{
		boolean b = false;
		if (initPtz())
		{
			b = _ptz.setRelay(i, bOn);
		}
		return b;
	}

	@Override public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int i)
	{
		ExtraButtons.EXTRA_LABEL label = null;				
		if (initPtz())
		{
			label = _ptz.getExtraButtonLabel(i);
		}		
		return label;
	}

	@Override public  ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel)
	{
		ExtraButtons.EXTRA_LABEL[] labels = null;
		if (initPtz())
		{
			labels = _ptz.getExtraButtonList(strLabel);
		}
		return labels;
	}

	@Override public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label)
	{
		boolean b = false;
		if (initPtz())
		{
			b = _ptz.extraButtonKeyDown(label);
		}
		return b;
	}

	@Override public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL label)
	{
		boolean b = false;
		if (initPtz())
		{
			b = _ptz.extraButtonKeyUp(label);
		}
		return b;
	}	

	static final int CAPABILITIES = 37661;
	static final String URL_PATH_RTSP = "/av%1$d_%2$d";
}
