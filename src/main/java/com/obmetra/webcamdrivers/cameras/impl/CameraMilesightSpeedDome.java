/*
 * Builds snapshot and RTSP URLs for a Milesight speed dome on the camera's ONVIF port, which is
 * fetched from the device's web service and cached. getJpegUrl and getRtspPlaybackUrl both call
 * getOnvifPort first and return null while no port is known. createAudio hands this object to an
 * ffmpeg audio source as its playback URL callback.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

public class CameraMilesightSpeedDome extends CameraStubMjpeg implements AudioFfmpeg.PlaybackUrlCallback
{
    public static final String CAMERA_MILESIGHT_SPEEDDOME = "Milesight SpeedDome";
	final static String TAG = "CameraMilesightSpeedDome";
		
	final static int CAPABILITIES = 4113;

	final static String URL_PATH_JPEG = "_.-*QyVbMXfhY4FCQ+fio4Az0SIRwx ";
	final static String URL_PATH_RTSP = "/channel=%1$d;stream=%2$d";  

	/**
	 * Cached ONVIF port, where -1 means not yet known, so getOnvifPort queries the device again on
	 * the next call.
	 */
	int _iOnvifPort = -1;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}
		@Override public int getPortOverrideCount() { return 1; }
		@Override public String getPortOverrideName(int iIndex) { return "ONVIF"; }
		@Override public boolean isDvr() { return false; }
		@Override public String getComment() { return "Enter stream number in Ch.# field. Lower resolution/framerate if audio stutters."; }
	}
	
	public CameraMilesightSpeedDome(CameraProviderInterface camera_provider, String strUrl, String strUsername, String strPassword)
	{
		super(camera_provider, strUrl, strUsername, strPassword);
	}
	int getOnvifPort() 
	{ 
		if ( _iOnvifPort < 0 ) {
			// The request carries the user name and the MD5 hex of the password in the query, plus
			// the current time in milliseconds as date.
			String strPassMD5 = EncodingUtils.md5EncodeHex(getPassword());
			String strUrl = String.format("%1$s/AipstarWebService?824ec5=%2$s&5aa765=%3$s&date=%4$d",
					m_strUrlRoot, getUsername(), strPassMD5, System.currentTimeMillis());			
			String strResponse = WebCamUtils.postWebCamTextManual(strUrl, null, null, 15000, 
					"<?xml version=\"1.0\" encoding=\"UTF-8\"?><Envelope><Header><cmd>ExtraCfg</cmd><cmd_type>get</cmd_type><err_flag>0</err_flag></Header></Envelope>");
			// Takes the text between iCenterPort> and the next <; if that is not a number, toint
			// falls back to -1 and the query is repeated later.
			String strPort = StringUtils.getValueBetween(strResponse, "iCenterPort>", "<");
			_iOnvifPort = StringUtils.toint(strPort, -1);
			// A positive ONVIF override from the provider replaces the reported port (override
			// 8080 wins over a reported 80), and it is applied only when the port is fetched.
			int iPortOverride = StringUtils.toint(getPortOverrides().get("ONVIF"), -1);
			if ( iPortOverride > 0 ) {
				_iOnvifPort = iPortOverride;
			}
		}
		return _iOnvifPort; 
	}
	
	@Override
	public String getJpegUrl(int iWidth, int iHeight, boolean bForeground)
	{
		int iPort = getOnvifPort();
		if ( iPort < 0 ) {
			return null;
		}
		String strUrl = m_strUrlRoot + EncodingUtils.decodeVar(URL_PATH_JPEG);
		strUrl = WebCamUtils.changeToOptionalHttpAndPort(strUrl, iPort);

		return strUrl;
	}

	@Override
	public String getRtspPlaybackUrl()
	{
		int iPort = getOnvifPort();
		if ( iPort < 0 ) {
			return null;
		}
		Ptr<Integer> iStream = new Ptr<Integer>();
		// Channel and stream are parsed from the camera instance and each reduced by one, so
		// channel 1 stream 2 gives /channel=0;stream=1.
		int iChannel = CameraUtils.getChannelAndStream(m_strCamInstance, iStream);
		int iChannel1Based = iChannel-1;
		int iStream1Based = iStream.get()-1;
		String strPath = String.format(URL_PATH_RTSP, (Integer)iChannel1Based, (Integer)iStream1Based);
		String strUrl = m_strUrlRoot + strPath;
		strUrl = WebCamUtils.changeToOptionalHttpAndPort(strUrl, iPort);
		strUrl = CameraStubRtsp.convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), false, true);
		return strUrl;
	}
	
	@Override
	public AudioStub createAudio()
	{
		AudioFfmpeg aimpl = new AudioFfmpeg(this, getUsername(), getPassword());
		// Unless the camera prefers quality over speed, the audio source is also set to retrieve
		// video.
		if (!isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED) ) {
			aimpl.setRetrieveVideo(true);
		}
		return aimpl;
	}	
}
