/*
 * Adapts the base camera's controls to a fisheye model by overriding home, preset, pan, zoom and
 * display-mode actions, each of which sends a fisheye.cgi request. Preset names are fetched once
 * through CameraUtils and cached in _presetNames, and gotoPreset uses them to build the target
 * name. Except for the preset list and the display-mode lookup, requests are sent without reading
 * the reply, and a method returns true whenever it sent one.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraDLinkDcs6010 extends CameraApproLc74xx
{
	public CameraDLinkDcs6010(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cpi, strUrlRoot, strUsername, strPassword);
	}
	
	public static final String CAMERA_DLINK_DCS_6010 = "DLink DCS-6010";
	
	public static class CameraProvider extends CameraApproLc74xx.CameraProvider
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel);
		}
	}
	
	

	@Override
	public boolean gotoHomePosition()
	{
		// Reports success whether or not the request worked, because the reply is ignored.
		WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/cgi-bin/fisheye.cgi?action=gohome", getUsername(), getPassword(), null, 15000);
		return true;
	}
	
	@Override
	public boolean gotoPreset(int iPreset)
	{
		// A null result leaves the cache empty, so the next call fetches the names again.
		if (_presetNames == null)
		{
			_presetNames = CameraUtils.getPresetNames(m_strUrlRoot, getUsername(), getPassword(), CameraUtils.PRESETNAMES_TYPE.PTZ_DLINK_JS);
		}
		// Preset numbers start at 1, so preset 1 reads index 0 of the name list.
		String strPresetName = _presetNames == null ? null : _presetNames[iPreset-1];
		if (strPresetName == null || strPresetName.length() == 0)
		{
			strPresetName = Integer.toString(iPreset);
		}
		// The target is the number and name joined by a dash and URL-encoded; for example, preset
		// 2 named Door becomes "2-Door", and an unnamed preset 2 becomes "2-2".
		WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/cgi-bin/fisheye.cgi?action=goto&streamid=1&name=" + EncodingUtils.urlEncode(iPreset + "-" + strPresetName) + "&direction=point", getUsername(), getPassword(), 15000);
		return true;
	}
	
	@Override
	public boolean panKeyDown(PanDirection panDirection)
	{
		String strUrl = null;
		// A direction with no case leaves strUrl null, so the method returns false without sending
		// anything.
		switch (panDirection)
		{
			case Left:
			{
				strUrl = m_strUrlRoot + "/cgi-bin/fisheye.cgi?action=pan&direction=left";
			}
			break;
			case Right:
			{
				strUrl = m_strUrlRoot + "/cgi-bin/fisheye.cgi?action=pan&direction=right";
			}
			break;
			case Up:
			{
				strUrl = m_strUrlRoot + "/cgi-bin/fisheye.cgi?action=pan&direction=up";
			}
			break;
			case Down:
			{
				strUrl = m_strUrlRoot + "/cgi-bin/fisheye.cgi?action=pan&direction=down";
			}
			break;
		}
		if (strUrl != null)
		{
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			return true;
		}
		return false;
	}
	
	@Override
	public boolean panKeyUp(PanDirection panDirection)
	{
		// /cgi-bin/fisheye.cgi?action=pan&direction=stop
		String strUrl = m_strUrlRoot + "/cgi-bin/fisheye.cgi?action=pan&direction=stop";
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom)
	{
		String strUrl = null;
		switch (zoom)
		{
			case IN:
			{
				strUrl = m_strUrlRoot + "/cgi-bin/fisheye.cgi?action=zoom&direction=zoom_in";
			}
			break;
			case OUT:
			{
				strUrl = m_strUrlRoot + "/cgi-bin/fisheye.cgi?action=zoom&direction=zoom_out";
			}
			break;
		}
		if (strUrl != null)
		{
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			return true;
		}
		return false;
	}
	
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom)
	{
		// /cgi-bin/fisheye.cgi?action=zoom&direction=stop
		String strUrl = m_strUrlRoot + "/cgi-bin/fisheye.cgi?action=zoom&direction=stop";
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}
	
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] =
	{
		ExtraButtons.EXTRA_LABEL.MODE_INCR
	,	ExtraButtons.EXTRA_LABEL.MODE_DEFAULT
	};
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel)
	{
		String strUrl = null;
		switch (extraLabel)
		{
			case MODE_INCR:
			{
				String strText = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/var.js", getUsername(), getPassword(), 15000);
				// The current mode is read from the fish_mode value in var.js. The cycle goes 1O,
				// 1R, 1P2R, 1O3R, 4R, and 4R, a missing value or an unknown value all lead back to
				// 1O.
				String strCurrent = StringUtils.getValueBetween(strText, "fish_mode=GV(\"", "\"");
				String strNext = "1O"; // default
				if (StringUtils.equals(strCurrent, "1O"))
				{
					strNext = "1R";
				}
				else if (StringUtils.equals(strCurrent, "1R"))
				{
					strNext = "1P2R";
				}
				else if (StringUtils.equals(strCurrent, "1P2R"))
				{
					strNext = "1O3R";
				}
				else if (StringUtils.equals(strCurrent, "1O3R"))
				{
					strNext = "4R";
				}
				strUrl = m_strUrlRoot + "/cgi-bin/fisheye.cgi?displaymode=" + strNext;
				
			}
			break;
			case MODE_DEFAULT:
			{
				// The default-mode button always sets 1R, whatever the current mode is.
				String strNext = "1R";
				strUrl = m_strUrlRoot + "/cgi-bin/fisheye.cgi?displaymode=" + strNext;
			}
			break;
		}
		if (strUrl != null)
		{
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			return true;
		}
		return false;
	}
	
	/**
	 * Caches preset names from the first successful fetch for use by gotoPreset.
	 */
	String _presetNames[];
}
