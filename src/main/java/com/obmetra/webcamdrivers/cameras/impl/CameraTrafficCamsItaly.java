/*
 * Italian motorway cameras look up their record in a shared JSON camera list and load a still
 * frame first. If no still frame loads, they grab one frame from the video stream. Sites on other
 * hosts, and instances whose stored value is already an https URL, go through the generic driver.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class CameraTrafficCamsItaly extends CameraTrafficCamsGeneric {
	/**
	 * Volatile so that the unsynchronized first check in getCamList sees values written under the
	 * lock.
	 */
	static volatile String g_strCamList;
	static volatile long g_lLastUpdateCamList;
	/**
	 * One camera list is shared by all instances and refreshed after 15 minutes. A failed
	 * load leaves null, so the next call tries again.
	 */
	static String getCamList() {
		if (g_strCamList == null
			|| System.currentTimeMillis() - g_lLastUpdateCamList > 15 * 60 * 1000
			)
		{
			// The check is repeated under the class lock so concurrent callers download the list
			// only once.
			synchronized (CameraTrafficCamsItaly.class) {
				if (g_strCamList == null
					|| System.currentTimeMillis() - g_lLastUpdateCamList > 15 * 60 * 1000
					)
				{
					String strList = WebCamUtils.loadWebCamTextManual("https://viabilita.autostrade.it/json/webcams.json?index=0.797441512248255",null,null,15000);
					if (strList != null) {
						g_lLastUpdateCamList = System.currentTimeMillis();
					}
					g_strCamList = strList;
				}
			}
		}
		return g_strCamList;
	}
	
	public
	CameraTrafficCamsItaly(Context c, CameraProviderInterface provider, String strRootUrl) {
		super(c, provider, strRootUrl);
	}

	@Override
	public
	Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		Bitmap bmp = null;
		TrafficCamUtils.RootUrlInfo rui = getRootInfo();
		if (rui == null)
			return null;
		String strCam = rui._camInstances.get(getCamInstance());
		if (rui._strRootUrl.startsWith("https://viabilita.autostrade.it/")
			&& !strCam.startsWith("https://")
			)
		{
			// The record is cut from the raw text rather than parsed. Instance value 42 takes the
			// text after {"c_tel":42, up to the next }}},, then the F_0 object inside it, then its
			// t_url.
			String strTarget = "{\"c_tel\":" + strCam + ",";
			String strAll = getCamList();
			// Checked after the possibly slow list download so a cancelled worker stops before any
			// image is fetched.
			if (WebCamUtils.isThreadCancelled())
				return null;
			String strCamInfo = StringUtils.getValueBetween(strAll, strTarget, "}}},");
			String strF_0 = StringUtils.getValueBetween(strCamInfo, "\"F_0\":{", "}");
			String strTUrl = StringUtils.getValueBetween(strF_0, "\"t_url\":\"", "\"");
			if (strTUrl != null) {
				bmp = WebCamUtils.loadWebCamBitmapManual(String.format("https://video.autostrade.it/video-frames/%1$s", strTUrl),
															null, null, getScaleState().getScaleDown(bForeground));
			}
			if (bmp == null) {
				// fall back to grabbing a frame from the video stream
				String strV = StringUtils.getValueBetween(strCamInfo, "\"V\":{", "}");
				strTUrl = StringUtils.getValueBetween(strV, "\"t_url\":\"", "\"");
				if (strTUrl != null) {
					String strUrl = String.format("https://video.autostrade.it/video-mp4_hq/%1$s", strTUrl);
					CameraProviderInterface provider = CameraFactory.getSingleton().getProvider(" Generic RTSP over UDP");
					// The temporary ffmpeg camera is disconnected and logged out in the finally
					// block even when the grab throws. An exception is swallowed and leaves bmp
					// null.
					CameraGenericUrlFfmpeg genericFfmpeg = new CameraGenericUrlFfmpeg(provider, strUrl, null, null);
					try {
						bmp = genericFfmpeg.getBitmap(iWidth, iHeight, bForeground);
					} catch (Exception e) {
					} finally {
						CameraUtils.disconnect(genericFfmpeg, true, true);
						CameraUtils.logout(genericFfmpeg);
					}
				}
			}
			if (bmp != null)
				delayIfNeeded(bmp, bForeground);
			return bmp;
		} else {
			// The generic path applies its own frame delay.
			return super.getBitmap(iWidth, iHeight, bForeground);
		}
	}

	public static class
	CameraProvider extends CameraTrafficCamsGeneric.CameraProvider {
		public
		CameraProvider(String strMake, String strModel) {
			super(strMake, strModel);
		}
	}
}
