/*
 * Drives a camera or DVR through a JSON-over-HTTP form interface. getRtspPort posts a login to
 * goform/frmUserLogin, reads the RTSP port from the returned data array, and caches it in the
 * HostInfo for the host. getRtspUrl builds an RTSP-over-TCP URL from that port and the Ch.# field.
 * Every PTZ action goes through sendPtzCmd, which posts the credentials, a command type, a
 * zero-based channel and an operation object to goform/frmPTZ, and treats a reply containing
 * "result":0 as success. Key-down and key-up send the same operation code, with start 0 and start
 * 1 respectively.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraAnxinRtsp3 extends CameraStubRtspManualOverTcp 
{
	public final static String CAMERA_DAHUA_NVR5200 = "Dahua NVR5200";
	public final static String Y3K_XVISION_X720 = "y3k XVision X720";

	/**
	 * Maps other make/model pairs onto the two camera names declared above.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() 
	{
		return new CameraProviderInterface.CompatibleMakeModel[]{
			new CameraProviderInterface.CompatibleMakeModel("TMEZON", "TMEZON 1080P NVR", CAMERA_DAHUA_NVR5200),
			new CameraProviderInterface.CompatibleMakeModel("COTIER", "COTIER TV-631W", Y3K_XVISION_X720),
			new CameraProviderInterface.CompatibleMakeModel("Escam", "Escam Mini NVR K204", CAMERA_DAHUA_NVR5200),
		};
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String make, String model)
		{
			super(make, model, CAPABILITIES);
		}

		public String getComment() {return "Enter stream number in Ch.# field.";}
		public boolean isDvr() {return false;}
	}

	public static class CameraProviderDvr extends CameraProviderInterface.ClassStub
	{
		public CameraProviderDvr(String make, String model)
		{
			super(make, model, CAPABILITIES);
		}

		public String getComment() {return "Enter 3,2 in Ch.# field for ch.3 and stream 2.";}
	}
	
	public CameraAnxinRtsp3(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) 
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		setPacketsBeforeGivingUpOnVideo(150);
	}
	
    /**
     * Returns the RTSP port, or -1 on any failure. A positive port already cached in the HostInfo
     * for this root and camera class is returned without any request.
     */
    static int getRtspPort(String strUrlRoot, CameraInterface ci)
    {
		final HostInfo hi = HostInfo.getHostInfo(strUrlRoot, ci.getClass());
		int iRtspPort = hi._iMediaPort;
		if (iRtspPort <= 0)
		{
			final String URL = strUrlRoot + "//goform//frmUserLogin";

			final Ptr<String> strIp = new Ptr<String>();
			// Only the host part of the URL is kept; it is sent back as the "ip" field of the
			// login JSON.
			WebCamUtils.getHostAndPortFromUrl(URL, -1, strIp, null, null);

			final String PN_DATA = "data";

			final String COMPACT_NO_WHITESPACES = "{\"param\":{\"ip\":\"%1$s\",\"username\":\"%2$s\",\"pwd\":\"%3$s\"}}";
			final String DATA_JSON = String.format(COMPACT_NO_WHITESPACES, strIp.get(), ci.getUsername(), ci.getPassword());
			final String text = WebCamUtils.postWebCamTextManual(URL, null, null, 15000, DATA_JSON);	
			// The reply is read as plain text: the port list is whatever lies between "data":[ and
			// the next ].
			final String strRtspPorts = StringUtils.getValueBetween(text, "\"" + PN_DATA + "\":[", "]");
			if (StringUtils.isEmpty(strRtspPorts)) return -1;

			final String strRtspPortsArray[] = strRtspPorts.split(",");
			// A reply with fewer than eight comma-separated entries is rejected with -1.
			if (strRtspPortsArray == null || strRtspPortsArray.length < 8) return -1;
			
			// The RTSP port is the second to last entry of the data array.
			iRtspPort = StringUtils.toint(strRtspPortsArray[strRtspPortsArray.length - 2], -1);
			if (iRtspPort < 0) return -1;
			
			// The override is applied before caching, so the stored media port already includes
			// it, and later calls skip this block entirely.
			final int iRtspPortOverride = StringUtils.toint(ci.getPortOverrides().get("RTSP"), -1);
			if (iRtspPortOverride > 0)
				iRtspPort = iRtspPortOverride;
			
			// Written only on success. A failure leaves the cached value non-positive, so the next
			// call tries the login again.
			hi._iMediaPort = iRtspPort;
		}
		
		return iRtspPort;
    }
    
	@Override protected String getRtspUrl(int defaultWidth, int defaultHeight, boolean bForeground)
	{
		Ptr<Integer> iStream = new Ptr<Integer>();
		// Despite its name, this holds the RTSP port from getRtspPort; a negative value means no
		// URL.
		final int iWebPort = getRtspPort(m_strUrlRoot, this);
		if (iWebPort < 0) return null;

		final String URL_ROOT = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot, iWebPort);
		int iChannel;
		if (getProvider().isDvr())
		{
			// DVR: Ch.# is split into a channel and a stream, with 1 and 2 passed as the defaults.
			iChannel = CameraUtils.getChannelAndStream(m_strCamInstance, iStream, 1, 2);					
		}
		else
		{
			// Non-DVR: the channel is fixed at 1 and Ch.# is the stream, with 2 as the fallback
			// value.
			iChannel = 1;
			iStream.set(StringUtils.toint(m_strCamInstance, 2));
		}
		// The channel is padded to two digits and stream 2 adds "_sub". Channel 1 with stream 2
		// gives "/ch01_sub.264", stream 1 gives "/ch01.264", and any other stream number is
		// treated like 1.
		final String URL = URL_ROOT + String.format(URL_PATH_RTSP, StringUtils.toStringMinDecimalPlaces(iChannel,2), iStream.get() == 2 ? "_sub" : "");
		return convertHttpUrlToRtspTcp(URL);
	}

    /**
     * iType picks the command family: this class uses 4 for presets, 3 for continuous moves, zoom,
     * focus and iris, and 5 for patrol. strOper is inserted verbatim as a JSON object, so it must
     * already be valid JSON.
     */
    static boolean sendPtzCmd(final String strUrlRoot, final CameraInterface ci, final String strCamInstance, int iType, final String strOper)
    {
		int iChannel;
		if (ci.getProvider().isDvr())
			iChannel = CameraUtils.getChannelAndStream(strCamInstance, null) - 1;
		else
			iChannel = 0;

		final String URL = strUrlRoot + "//goform//frmPTZ";

		final Ptr<String> strIp = new Ptr<String>();
		WebCamUtils.getHostAndPortFromUrl(URL, -1, strIp, null, null);

		final String COMPACT_NO_WHITESPACES = "{\"param\":{\"ip\":\"%1$s\",\"username\":\"%2$s\",\"pwd\":\"%3$s\"},\"data\":{\"type\":%4$d,\"ch\":%5$d,\"oper\":%6$s}}";
		final String DATA_JSON = String.format(COMPACT_NO_WHITESPACES, strIp.get(), ci.getUsername(), ci.getPassword(), iType, iChannel, strOper);
		final String text = WebCamUtils.postWebCamTextManual(URL, null, null, 15000, DATA_JSON);	
		// Success depends only on that substring being in the reply; any other result code gives
		// false.
		return StringUtils.contains(text, "\"result\":0");
	}

	@Override public boolean gotoPreset(int index)
	{
		// Presets use code 39 to recall and code 8 to store, and the caller's index is passed
		// through unchanged.
		final String DATA_JSON = String.format("{\"code\":39,\"idx\":%1$d}", index);
		return sendPtzCmd(m_strUrlRoot, this, m_strCamInstance, 4, DATA_JSON);
	}	

	@Override public boolean setPreset(int index)
	{
		final String DATA_JSON = String.format("{\"code\":8,\"idx\":%1$d}", index);
		return sendPtzCmd(m_strUrlRoot, this, m_strCamInstance, 4, DATA_JSON);
	}	
		
	/**
	 * Up, Down, Left and Right map to codes 21 to 24. Any other direction leaves code at -1, so
	 * nothing is sent and false is returned.
	 */
	@Override public boolean panKeyDown(PanDirection dir)
	{
		int code = -1;
        switch (dir)
        {
        	case Up: {code = 21;break;}
        	case Down: {code = 22;break;}
        	case Left: {code = 23;break;}
        	case Right: {code = 24;break;}
        }

        boolean b = false;
        if (code > 0)
        {
        	// start 0 begins the move at speed 5; panKeyUp ends it by sending the same code with
        	// start 1.
        	final String DATA_JSON = String.format("{\"code\":%1$d,\"start\":0,\"speed\":5}", code);
			b = sendPtzCmd(m_strUrlRoot, this, m_strCamInstance, 3, DATA_JSON);
        }
		return b;
	}

	@Override public boolean panKeyUp(PanDirection dir)
	{
		int code = -1;
        switch (dir)
        {
        	case Up: {code = 21;break;}
        	case Down: {code = 22;break;}
        	case Left: {code = 23;break;}
        	case Right: {code = 24;break;}
        }

        boolean b = false;
        if (code > 0)
        {
        	// Same code as panKeyDown, with start 1 to end the move.
        	final String DATA_JSON = String.format("{\"code\":%1$d,\"start\":1,\"speed\":5}", code);
    		b = sendPtzCmd(m_strUrlRoot, this, m_strCamInstance, 3, DATA_JSON);
        }
		return b;
	}

	@Override public boolean zoomKeyDown(CameraInterface.ZOOM zoom)
	{
		// IN maps to 11 and OUT to 12; any other value sends nothing.
		int code = -1;
        switch (zoom)
        {
        	case IN: {code = 11;break;}
        	case OUT: {code = 12;break;}
        }

        boolean b = false;
        if (code > 0)
        {
        	final String DATA_JSON = String.format("{\"code\":%1$d,\"start\":0,\"speed\":5}", code);
			b = sendPtzCmd(m_strUrlRoot, this, m_strCamInstance, 3, DATA_JSON);
        }
		return b;
	}

	@Override public boolean zoomKeyUp(CameraInterface.ZOOM zoom)
	{
		int code = -1;
        switch (zoom)
        {
        	case IN: {code = 11;break;}
        	case OUT: {code = 12;break;}
        }

        boolean b = false;
        if (code > 0)
        {
        	// Same code as zoomKeyDown, with start 1 to end the zoom.
        	final String DATA_JSON = String.format("{\"code\":%1$d,\"start\":1,\"speed\":5}", code);
			b = sendPtzCmd(m_strUrlRoot, this, m_strCamInstance, 3, DATA_JSON);
        }
		return b;
	}

	/**
	 * The position in this array is the index given to getExtraButtonLabel. PATROL_OPTIONS opens
	 * the g_extraLabelsPatrol sub-list.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[]{
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.FOCUS_INCR, 
		ExtraButtons.EXTRA_LABEL.IRIS_DECR, ExtraButtons.EXTRA_LABEL.IRIS_INCR, 
		ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS};	

	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol = new ExtraButtons.EXTRA_LABEL[]{
		ExtraButtons.EXTRA_LABEL.PATROL, 
		ExtraButtons.EXTRA_LABEL.STOP};

	@Override public  ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int i)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, i);
	}

	@Override public  ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel)
	{
		ExtraButtons.EXTRA_LABEL[] btns = null;
		// Only the PATROL_OPTIONS label has a sub-list; any other label yields null.
		if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel))
			btns = g_extraLabelsPatrol;
		return btns;
	}
	
	/**
	 * Here code is the command type passed to sendPtzCmd. Patrol uses type 5 with operation code 4
	 * on index 1, run 1 to start and run 0 to stop. A null label throws at the switch, and labels
	 * not listed send nothing and return false.
	 */
	@Override public boolean extraButtonKeyDown(final ExtraButtons.EXTRA_LABEL label)
	{
		int code = -1;
		String strParams = null;
		switch (label)
		{
			case PATROL:
			{
				code = 5;
				strParams = "{\"code\":4,\"idx\":1,\"run\":1}";
				break;
			}
			case STOP:
			{
				code = 5;
				strParams = "{\"code\":4,\"idx\":1,\"run\":0}";
				break;
			}			
			// Focus and iris use type 3 with start 0: focus decrease sends 14 and increase 13,
			// iris decrease sends 16 and increase 15.
			case FOCUS_DECR:
			{
				code = 3;
				strParams = "{\"code\":14,\"start\":0,\"speed\":5}";
				break;
			}
			case FOCUS_INCR:
			{
				code = 3;
				strParams = "{\"code\":13,\"start\":0,\"speed\":5}";
				break;
			}
			case IRIS_DECR:
			{
				code = 3;
				strParams = "{\"code\":16,\"start\":0,\"speed\":5}";
				break;
			}
			case IRIS_INCR:
			{
				code = 3;
				strParams = "{\"code\":15,\"start\":0,\"speed\":5}";
				break;
			}
		}

		boolean b = false;
		if (strParams != null)
			b = sendPtzCmd(m_strUrlRoot, this, m_strCamInstance, code, strParams);
		return b;
	}

    static final int CAPABILITIES = 37149;

	static final String URL_PATH_RTSP = "/ch%1$s%2$s.264";
}
