/*
 * Drives multi-view Axis cameras over MJPEG, where the Ch.# field picks a view and an optional
 * stream. getVideoModeSize parses that field once into the zero-based _iCamInstance and _iStream.
 * It then checks through param.cgi that the view exists, picks a resolution and caches it in
 * _size. getJpegUrl and getMjpegUrl build image.cgi and video.cgi URLs from this state. The PTZ,
 * preset and relay commands send camera=_iCamInstance+1, so they depend on getVideoModeSize having
 * set _iCamInstance first, and they succeed only on HTTP 200. Audio uses AudioAxisSeries for the
 * M3007/3027, and otherwise AudioFfmpeg, which receives this object as its PlaybackUrlCallback.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.Tuple;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraAxisPanoramic extends CameraStubMjpeg implements AudioFfmpeg.PlaybackUrlCallback {

	final static int	CAPABILITIES		= 54047;

	final static String	URL_PATH_MJPEG		= "/axis-cgi/mjpg/video.cgi?camera=%1$s&resolution=%2$dx%3$d&fps=3";
	final static String	URL_PATH_IMAGE		= "/axis-cgi/jpg/image.cgi?camera=%1$s&resolution=%2$dx%3$d&fps=3";

	/**
	 * Chosen frame size, assigned only once after a full successful lookup and reused by every
	 * later URL build.
	 */
	Tuple<Integer, Integer>	_size;

	/**
	 * -1 means the Ch.# field has not been parsed yet; after parsing it holds the zero-based view
	 * index.
	 */
	int						_iCamInstance		= -1;
	/**
	 * -1 means no fixed stream, so the size is chosen from the requested width and height.
	 */
	int						_iStream			= -1;

	public final static String	CAMERA_AXIS_M3007_3027	= "Axis M3007/3027";
	public final static String	CAMERA_AXIS_P3708		= "Axis P3708";
	public final static String	CAMERA_AXIS_P3717		= "Axis P3717";
	public final static String	CAMERA_AXIS_PANORAMIC	= "Axis Panoramic";

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			// Shown to the user and matches the "channel,stream" form parsed in getVideoModeSize.
			return "Enter video mode in Ch.# field (ie. 1=Overview, 2=Panorama, etc). Enter 3,2 in Ch.# field for ch.3 and stream 2.";
		}
	}

	public CameraAxisPanoramic(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);
	}

	Tuple<Integer, Integer> getVideoModeSize(int iForegroundWidth, int iForegroundHeight, boolean bForeground) {

		if(_iCamInstance < 0) {
			Ptr<Integer> streamOption = new Ptr<Integer>();
			// For example, "3,2" gives _iCamInstance 2. For a foreground request it also gives
			// _iStream 1. This is parsed only while _iCamInstance is negative.
			_iCamInstance = CameraUtils.getChannelAndStream(m_strCamInstance, streamOption, 1, -1) - 1;
			if(bForeground && streamOption.get() > 0) {
				_iStream = streamOption.get() - 1;
			}
		}

		if(_size == null) {
			// best to verify _iCamInstance
			{
				String strUrl = m_strUrlRoot + "/axis-cgi/param.cgi?action=list&group=Image.*.Name";
				String strImageName = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				// The view must appear as "root.Image.I<n>.Name" with the zero-based index.
				// Otherwise null is returned and _size stays null, so the next call repeats this
				// check.
				if(!StringUtils.contains(strImageName, String.format("root.Image.I%1$d.Name", _iCamInstance))) {
					return null;
				}
			}

			String strUrl = m_strUrlRoot + String.format("/axis-cgi/param.cgi?action=list&group=Properties.Image.I%1$d.Resolution", _iCamInstance);
			String strResolutionInfo = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

			strResolutionInfo = StringUtils.getValueBetween(strResolutionInfo, "=", null);
			if(strResolutionInfo == null) {
				return null;
			}
			Tuple<Integer, Integer> finalSize = null;
			// Walks the comma-separated "WxH" list in order. Example: "1920x1080,1280x720,640x360"
			// with a 1000x600 request and no stream takes 1920x1080, then 1280x720, and stops at
			// 640x360 because it is smaller. With _iStream 1 it stops at the second entry,
			// 1280x720. A malformed entry ends the walk and keeps the last size picked.
			String strSizes[] = strResolutionInfo.split(",");
			int iCurStream = 0;
			for(String strSize : strSizes) {
				String strXy[] = strSize.split("x");
				if(strXy == null || strXy.length != 2 || strXy[0] == null || strXy[1] == null) {
					break;
				}
				int iWidth = StringUtils.toint(strXy[0], -1);
				int iHeight = StringUtils.toint(strXy[1], -1);
				if(iWidth < 0 || iHeight < 0) {
					break;
				} else if(finalSize != null && _iStream < 0 && (iWidth < iForegroundWidth || iHeight < iForegroundHeight)) {
					break;
				}

				finalSize = new Tuple<Integer, Integer>(iWidth, iHeight);

				if(_iStream >= 0 && _iStream == iCurStream) {
					break;
				}

				++iCurStream;
			}
			if(finalSize == null) {
				return null;
			}

			_size = finalSize;
		}
		return _size;
	}

	@Override
	public String getJpegUrl(int iForegroundWidth, int iForegroundHeight, boolean bForeground) {
		Tuple<Integer, Integer> finalSize = getVideoModeSize(iForegroundWidth, iForegroundHeight, bForeground);
		if(finalSize == null) {
			return null;
		}

		// Converts back to the one-based channel number. On the P3717, index 4 (channel 5) is sent
		// as "quad".
		String strCamInstance = Integer.toString(_iCamInstance + 1);
		if(_iCamInstance == 4 && "Axis P3717".equals(getProvider().getCameraMakeModel())) {
			strCamInstance = "quad";
		}
		return m_strUrlRoot + String.format(URL_PATH_IMAGE, strCamInstance, finalSize.get(), finalSize.get2());
	}

	@Override
	public String getMjpegUrl(int iForegroundWidth, int iForegroundHeight, boolean bForeground) {
		Tuple<Integer, Integer> finalSize = getVideoModeSize(iForegroundWidth, iForegroundHeight, bForeground);
		if(finalSize == null) {
			return null;
		}

		String strCamInstance = Integer.toString(_iCamInstance + 1);
		if(_iCamInstance == 4 && "Axis P3717".equals(getProvider().getCameraMakeModel())) {
			strCamInstance = "quad";
		}
		return m_strUrlRoot + String.format(URL_PATH_MJPEG, strCamInstance, finalSize.get(), finalSize.get2());
	}

	@Override
	public boolean gotoHomePosition() {
		String strUrl = m_strUrlRoot + String.format("/axis-cgi/com/ptz.cgi?move=home&camera=%1$d", _iCamInstance + 1);
		return 200 == WebCamUtils.getStatusCode(strUrl, getUsername(), getPassword());
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		String strUrl = m_strUrlRoot + String.format("/axis-cgi/com/ptz.cgi?gotoserverpresetno=%1$d&camera=%2$d", iPreset, _iCamInstance + 1);
		return 200 == WebCamUtils.getStatusCode(strUrl, getUsername(), getPassword());
	}

	@Override
	public boolean setPreset(int iPreset) {
		String strUrl = m_strUrlRoot + String.format("/axis-cgi/com/ptzconfig.cgi?setserverpresetno=%1$d&camera=%2$d", iPreset, _iCamInstance + 1);
		return 200 == WebCamUtils.getStatusCode(strUrl, getUsername(), getPassword());
	}

	@Override
	public boolean panKeyDown(PanDirection directionKeyChange) {
		boolean ret = true;

		String strUrl = null;
		switch(directionKeyChange) {
			case Left:
				// The %1$d placeholders in these URLs are filled with the channel number when the
				// request is sent.
				strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=left&camera=%1$d";
				break;
			case Right:
				strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=right&camera=%1$d";
				break;
			case Up:
				strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=up&camera=%1$d";
				break;
			case Down:
				strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=down&camera=%1$d";
				break;
		}

		if(strUrl != null) {
			return 200 == WebCamUtils.getStatusCode(String.format(strUrl, _iCamInstance + 1), getUsername(), getPassword());
		} else {
			// Directions other than the four handled cases send nothing and report false.
			ret = false;
		}
		return ret;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoomKeyChange) {
		boolean ret = true;

		String strUrl = null;
		switch(zoomKeyChange) {
			case IN:
				// rzoom=1000 and rzoom=-1000 ask for a relative zoom step in and out.
				strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?rzoom=1000&camera=%1$d";
				break;
			case OUT:
				strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?rzoom=-1000&camera=%1$d";
				break;
		}

		if(strUrl != null) {
			return 200 == WebCamUtils.getStatusCode(String.format(strUrl, _iCamInstance + 1), getUsername(), getPassword());
		} else {
			ret = false;
		}
		return ret;
	}

	@Override
	public boolean setRelay(int iRelay, boolean bOn) {
		// bOn picks "/" and off picks "\\" after "1:" in the action parameter.
		String strUrl = m_strUrlRoot + String.format("/axis-cgi/io/output.cgi?action=1:%1$s&camera=%2$d", bOn ? "/" : "\\", _iCamInstance + 1);
		return 200 == WebCamUtils.getStatusCode(strUrl, getUsername(), getPassword());
	}

	@Override
	public String getRtspPlaybackUrl() {
		return CameraStubRtsp.convertHttpUrlToRtsp(m_strUrlRoot + "/axis-media/media.amp", getUsername(), getPassword(), false, true);
	}

	@Override
	public AudioStub createAudio() {
		AudioStub stub;
		// Only the M3007/3027 make/model uses the transmit.cgi and receive.cgi audio pair; all
		// others go through AudioFfmpeg.
		if(CAMERA_AXIS_M3007_3027.equals(getProvider().getCameraMakeModel())) {
			String stringUrloTalk = m_strUrlRoot + "/axis-cgi/audio/transmit.cgi";
			String strUrlFromTalk = m_strUrlRoot + "/axis-cgi/audio/receive.cgi?httptype=singlepart";
			stub = new AudioAxisSeries(strUrlFromTalk, stringUrloTalk, getUsername(), getPassword());
		} else {
			stub = new AudioFfmpeg(this, getUsername(), getPassword());
		}
		return stub;
	}
}
