/*
 * Drives Vivotek VT-2000/3000/6000 series cameras and the rebadged models listed below as a single
 * camera without channels. Frames come from the ffmpeg audio when it has one, otherwise from the
 * /cgi-bin/video.jpg snapshot. Pan, zoom, focus, iris and patrol go through camctrl.cgi. Presets
 * are recalled by name from a list fetched on first use, in a format the constructor picks from
 * the model. Command methods return whether any reply arrived, except setRelay, which always
 * returns true.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraInterface.ZOOM;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.CameraUtils.PRESETNAMES_TYPE;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraVivotekVt2000n3000n6000Series extends CameraInterface.Stub
{
	public static final String CAMERA_PLANEX_CS_WMV02 = "Planex CS-WMV02";
	public static final String CAMERA_LEVEL1_1030 = "LevelOne 1030/2030";
	public static final String CAMERA_LEVEL1_1040 = "LevelOne 1040/2040";
	public static final String CAMERA_LEVEL1_1060 = "LevelOne 1060/2060";
	public static final String CAMERA_LEVEL1_1070_2070 = "LevelOne 1070/2070";
	public static final String CAMERA_ABUS_7k = "ABUS Digi-Lan TV7230";
	public static final String CAMERA_ABUS_7204 = "ABUS Digi-Lan TV7204";
	public static final String CAMERA_OVISLINK_OC = "OvisLink OC-600/800";
	public static final String CAMERA_EYSEO_7k = "Eyseo TV7230, TV7240";
	public static final String CAMERA_VIVOTEK_236K = "Vivotek VT-2000/3000/6000 Series";
	public static final String CAMERA_4XEM_W_SERIES = "4XEM W Series";
	public static final String CAMERA_VIVOTEK_TC5331 = "Vivotek TC5331";
	public static final String CAMERA_VIVOTEK_713x = "Vivotek PT7131/PT7135/PT7137";
	public static final String CAMERA_TELEFONICA_71x7 = "Telefonica IP71x7";
	
	static final String URL_PATH_IMAGE = "/cgi-bin/video.jpg";
	
	static final int CAPABILITIES = 4879;

	static final EXTRA_LABEL[] g_extraLabels = new EXTRA_LABEL[]{EXTRA_LABEL.FOCUS_DECR, EXTRA_LABEL.FOCUS_INCR, EXTRA_LABEL.IRIS_DECR, EXTRA_LABEL.IRIS_INCR, EXTRA_LABEL.PATROL, EXTRA_LABEL.STOP};
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strCameraMakeModel)
		{
			super(strMake, strCameraMakeModel, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			return "For audio, select GSM-AMR MONO and enable RTSP '/live.sdp' in camera settings.";
		}
	}
	
	/**
	 * Maps two further models onto the OvisLink OC-600/800 entry, which also selects its preset
	 * name format.
	 */
	public static CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CompatibleMakeModel[]{new CompatibleMakeModel("OvisLink", "OvisLink OC80W", CAMERA_OVISLINK_OC),
				new CompatibleMakeModel("Otima", "Otima ANC-808G", CAMERA_OVISLINK_OC)};
	}
	
	/**
	 * Chosen once in the constructor from the make/model string and passed to
	 * CameraUtils.getPresetNames.
	 */
	PRESETNAMES_TYPE _presetsType;
	/**
	 * Cached preset names; stays null if fetching fails, so the fetch is tried again on the next
	 * preset call.
	 */
	String[] _presetNames;

	public CameraVivotekVt2000n3000n6000Series(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		String str = provider.getCameraMakeModel();

		// These three models read preset names via PUBINFO_CGI; all others use LEFTMAIN_PZ_VSPX.
		if(CAMERA_VIVOTEK_713x.equals(str) || CAMERA_LEVEL1_1060.equals(str) || CAMERA_OVISLINK_OC.equals(str))
			_presetsType = PRESETNAMES_TYPE.PUBINFO_CGI;
	    else
	    	_presetsType = PRESETNAMES_TYPE.LEFTMAIN_PZ_VSPX;
	}

	@Override
	public Bitmap getBitmap(int nWidth, int nHeight, boolean bForeground) 
	{
		Bitmap b = getLastFrameFromAudioFfmpeg();
		if(b!=null)
			return b;
		
		String str = m_strUrlRoot + URL_PATH_IMAGE;
		int scaleDown = getScaleState().getScaleDown(bForeground);
		// The snapshot URL has no size parameter, so the width and height arguments are unused and
		// only the scale-down applies.
		b = WebCamUtils.loadWebCamBitmapManual(str, getUsername(), getPassword(), scaleDown);
		return b;
	}
	
	@Override
	public boolean gotoHomePosition()
	{
		String str = m_strUrlRoot + "/cgi-bin/camctrl.cgi?move=home";
		return WebCamUtils.loadWebCamTextManual(str, getUsername(), getPassword(), 15000)!=null;
	}

	@Override
	public boolean gotoPreset(int nPresetID)
	{
		if(_presetNames==null)
			_presetNames = CameraUtils.getPresetNames(m_strUrlRoot, getUsername(), getPassword(), _presetsType);
		
		// Preset IDs are 1-based, so preset 2 reads _presetNames[1]. A missing or empty name falls
		// back to the number itself, "2".
		String strName = (_presetNames==null) ? null : _presetNames[nPresetID - 1];
		if(strName==null || strName.length()==0)
			strName = Integer.toString(nPresetID);
		
		String str = m_strUrlRoot + "/cgi-bin/recall.cgi?recall=" + strName;
		return WebCamUtils.loadWebCamTextManual(str, getUsername(), getPassword(), 15000)!=null;
	}
	
	@Override
	public boolean panKeyDown(PanDirection panDirection)
	{
		String str = null;
		switch(panDirection)
		{
		case Left:
			str = m_strUrlRoot + "/cgi-bin/camctrl.cgi?move=left";
			break;
		case Right:
			str = m_strUrlRoot + "/cgi-bin/camctrl.cgi?move=right";
			break;
		case Up:
			str = m_strUrlRoot + "/cgi-bin/camctrl.cgi?move=up";
			break;
		case Down:
			str = m_strUrlRoot + "/cgi-bin/camctrl.cgi?move=down";
			break;
		}
		if(str!=null)
			return WebCamUtils.loadWebCamTextManual(str, getUsername(), getPassword(), 15000) != null;
		return false;
	}

	@Override
	public boolean zoomKeyDown(ZOOM zoom)
	{
		String str = null;
		switch(zoom)
		{
		case IN:
			str = m_strUrlRoot + "/cgi-bin/camctrl.cgi?zoom=tele";
			break;
		case OUT:
			str = m_strUrlRoot + "/cgi-bin/camctrl.cgi?zoom=wide";
			break;
		}
		if(str!=null)
			return WebCamUtils.loadWebCamTextManual(str, getUsername(), getPassword(), 15000) != null;
		return false;
	}
	
	@Override
	public boolean setRelay(int nRelayIndex, boolean bOn)
	{
		String strUrl = m_strUrlRoot;
		// The relay index is ignored; the single output is driven high ("h") or low ("l").
		strUrl += "/cgi-bin/setdo.cgi?do=" + ((bOn) ? "h" : "l");
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		// The reply is not checked, unlike the other commands.
		return true;
	}

	@Override
	public AudioStub createAudio()
	{
		// RTSP port needs to be opened.
		String str = m_strUrlRoot + "/live.sdp";
		AudioStub audio = new AudioRtspFfmpeg(str, getUsername(), getPassword());
		((AudioRtspFfmpeg)audio).setRetrieveVideo(true);
		return audio;
	}

	@Override
	public EXTRA_LABEL getExtraButtonLabel(int nIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, nIndex);
	}
	
	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL extraButton)
	{
		String str = null;
		switch(extraButton)
		{
		case FOCUS_DECR:
			str = m_strUrlRoot + "/cgi-bin/camctrl.cgi?focus=near";
			break;
		case FOCUS_INCR:
			str = m_strUrlRoot + "/cgi-bin/camctrl.cgi?focus=far";
			break;
		case IRIS_DECR:
			str = m_strUrlRoot + "/cgi-bin/camctrl.cgi?iris=close";
			break;
		case IRIS_INCR:
			str = m_strUrlRoot + "/cgi-bin/camctrl.cgi?iris=open";
			break;
		case PATROL:
			str = m_strUrlRoot + "/cgi-bin/camctrl.cgi?auto=patrol";
			break;
		case STOP:
			str = m_strUrlRoot + "/cgi-bin/camctrl.cgi?auto=stop";
			break;
		}
		// Labels with no case above, including any not in g_extraLabels, return false without a
		// request.
		if(str!=null)
			return WebCamUtils.loadWebCamTextManual(str, getUsername(), getPassword(), 15000)!=null;
		return false;
	}
}
