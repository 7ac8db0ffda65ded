/*
 * Returns frames from a camera that serves HTTP snapshots and an RTSP stream, and lets the user
 * pick display modes through extra buttons. getBitmap prefers the last frame from the audio
 * player. Otherwise it loads a snapshot from the admin CGI, and if that fails it switches
 * permanently to a second path. createAudio hands this object to AudioFfmpeg as its
 * PlaybackUrlCallback, and getRtspPlaybackUrl asks the camera for its RTSP port. getMoreLabels
 * builds the mode buttons lazily by relabelling shared sound labels, and lostFocus undoes that
 * relabelling.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

public class CameraLevelOneFcs3091 extends CameraInterface.Stub implements AudioFfmpeg.PlaybackUrlCallback
{
	public static final String CAMERA_LEVELONE_FCS3091 = "LevelOne FCS-3091";
	public static final String CAMERA_AIRLIVE_FE200 = "AirLive FE-200";
    public static final String CAMERA_LEVELONE_FCS0071 = "LevelOne FCS-0071";
    public static final String CAMERA_PLANET_ICAHM830 = "Planet ICA-HM830";
	static final int CAPABILITIES = 4113;

	static public CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CompatibleMakeModel[] {
				new CompatibleMakeModel("OmniSec", "OmniSec CVYC-I261", CAMERA_AIRLIVE_FE200),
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
			return "Enter stream number in Ch.# field.";
		}
	
		public int getPortOverrideCount()
		{
			return 1;
		}
		
		public String getPortOverrideName(int index)
		{
			return "RTSP";
		}

		public boolean isDvr()
		{
			return false;
		}
		
	}

	static final String URL_PATH_IMAGE = "/cgi-bin/admin/snapshot.cgi";
	static final String URL_PATH_IMAGE_MOBILE = "/tmp/snap.jpg";

	public CameraLevelOneFcs3091(CameraProviderInterface ccl, String strUrlRoot, String strUsername, 
			String strPassword)
	{
		super(ccl, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Set after the first failed admin snapshot and never cleared, so from then on only
	 * /tmp/snap.jpg is used.
	 */
	boolean _bUseMobile;

	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground)
	{
		 Bitmap b = getLastFrameFromAudioFfmpeg();
		 if (b != null)
			 return b;
		
		String strUrl = m_strUrlRoot + (_bUseMobile ? URL_PATH_IMAGE_MOBILE : URL_PATH_IMAGE);
		
		int iScaleDown = getScaleState().getScaleDown(bForeground);
		b = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		// The fallback retry happens only once, because with _bUseMobile now true the recursive
		// call cannot reach this branch again. An interrupted thread skips the retry and returns
		// null.
		if (!_bUseMobile && b == null) {
			_bUseMobile = true;
			if (!Thread.currentThread().isInterrupted())
				return getBitmap(iWidth, iHeight, bForeground);
		}

		return b;
	}

    public void lostFocus()
    {
    	// The labels are shared enum constants, so their description overrides are cleared here;
    	// otherwise the mode names would stay on them. Nulling _moreLabels makes getMoreLabels
    	// rebuild them on next use.
    	if (_moreLabels != null) {
    		for (ExtraButtons.EXTRA_LABEL extraLabel : _moreLabels) {
    			extraLabel.setDescriptionOverride(null);
    		}
    		_moreLabels = null;
    	}
    	super.lostFocus();
    }
    
    /**
     * Returns null when neither the camera's reply nor the port override gives a port, and a
     * positive override replaces the camera's value. Instance n maps to /v0 followed by n-1, so
     * "2" gives /v01. An empty instance also gives /v01, and a non-numeric one counts as 1 and
     * gives /v00.
     */
    public String getRtspPlaybackUrl() {
		String strUrl = null;
		
		int iPort = -1;
		do {
			// query RTSP port (Network.RTSP.Port)
			strUrl = m_strUrlRoot + "/cgi-bin/admin/param.cgi?actions=list&Network.RTSP.Port";
			String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			// Keeps the text between "Port=" and the end of that line. Text that does not parse as
			// a number leaves iPort at -1.
			strText = StringUtils.getValueBetween(strText, "Port=", "\n");	
			iPort = StringUtils.toint(strText, -1);
			
			String strPort = getPortOverrides().get("RTSP");
			int iPortOverride = StringUtils.toint(strPort, -1);
			if (iPortOverride > 0)
				iPort = iPortOverride;
		} while (false);
		
		if (iPort < 0)
			return null;
		
		String strEnd;
		if (!StringUtils.isEmpty(m_strCamInstance)) {
			int iInstance = StringUtils.toint(m_strCamInstance, 1);
			strEnd = String.format("/v0%1$d", iInstance - 1);
		}
		else
			strEnd = "/v01";

		strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot + strEnd, iPort);
		strUrl = CameraStubRtsp.convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);

		return strUrl;
	}
	
    public AudioStub createAudio() {
    	AudioFfmpeg audioFfmpeg = new AudioFfmpeg(this, getUsername(), getPassword());
        audioFfmpeg.setRetrieveVideo(true);
    	return audioFfmpeg;
	}
    
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.MORE_OPTIONS,
		};
	static final String g_modeLabels[] = new String [] {
			"original",
			"panorama",
			"quad_source",
			"triple",
		};
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}
	
    ExtraButtons.EXTRA_LABEL _moreLabels[];
    
    /**
     * Only MORE_OPTIONS opens a sub-list, the display-mode labels; any other label returns null.
     */
    public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		ExtraButtons.EXTRA_LABEL el[] = null;
		do {
			if (ExtraButtons.EXTRA_LABEL.MORE_OPTIONS.getLabel().equals(strLabel)) {
				el = getMoreLabels();
				break;	
			}
		} while (false);
		
		return el;
	}

	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) {
		String strUrl = null;
		do {
			// Only the four sound labels send a command, using the label's description as the cmd
			// value. getMoreLabels sets those descriptions to mode names such as "panorama". Any
			// other label returns false without a request.
			switch (extraLabel) {
			case SOUND1:
			case SOUND2:
			case SOUND3:
			case SOUND4:
				String strValue = extraLabel.getDescription(null, (Object[]) null);
				strUrl = m_strUrlRoot + "/cgi-bin/admin/fe.cgi?action=display_mode&cmd=" + strValue;
				break;
			default:
				break;
			}
		} while (false);	
		boolean bOk = false;
		if (strUrl != null) {
			String strResponse = null;
			strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			// Any non-null response within 15 seconds counts as success.
			if (strResponse != null)
				bOk = true;
		}
		
		return bOk;
	}

    /**
     * Built once, pairing the sound labels in order with the mode names, so g_extraLabelsSounds
     * must hold at least as many entries as g_modeLabels. Each label is a shared constant changed
     * in place, not a copy.
     */
    ExtraButtons.EXTRA_LABEL[] getMoreLabels()
    {
        if (_moreLabels == null) {
            ExtraButtons.EXTRA_LABEL[] eArray = ExtraButtons.g_extraLabelsSounds;
            String strArray[] = g_modeLabels;
            _moreLabels = new ExtraButtons.EXTRA_LABEL[strArray.length];
            int iIndex = 0;
            for (String strLabel : strArray) {
                _moreLabels[iIndex] = eArray[iIndex];
                _moreLabels[iIndex].setDescriptionOverride(strLabel);
                iIndex++;
            }
        }
        return _moreLabels;
    }


}
