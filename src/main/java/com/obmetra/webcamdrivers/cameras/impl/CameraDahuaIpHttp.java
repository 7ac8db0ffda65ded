/*
 * Streams MJPEG and still JPEG from paths that are stored encoded and decoded on each call. Pan,
 * zoom, preset, relay and audio-port requests go out as JSON-RPC through
 * CameraDahuaDvrRtsp.WebService30Helper. Session headers are cached in the HostInfo fetched for
 * the URL root and this class. Each RPC method first calls loginRpc2, which logs in only when no
 * headers are cached. On any failure the method calls logoutRpc2 to drop the headers, so the next
 * call starts a fresh session. Audio comes from an AudioFfmpeg that is given this object as its
 * callback and gets its stream from getRtspPlaybackUrl, which uses the session to learn the RTSP
 * port.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

public class CameraDahuaIpHttp extends CameraStubMjpeg
    implements AudioFfmpeg.PlaybackUrlCallback
{
	/////////////////////////////
	// camera consts
	public static final String CAMERA_DAHUA_IP_CAM_HTTP = "Dahua Camera HTTP";
	static final String TAG = "CameraDahuaIpHttp";


	//////////////////////////////////
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Winic", "Winic W-IPSD3282D", CAMERA_DAHUA_IP_CAM_HTTP),
		};
	}

	/////////////////////////////
	// constants
	final static int CAPABILITIES = 4877;

	/////////////////////////////
	// paths
	static final String URL_PATH_MJPEG = "_.-*htyA4YRxUBKEd0CxMQblkzGBNWN109DRtXIlMw";
	static final String URL_PATH_IMAGE = "_.-*xToploVzcIGUENETpAAwIOCCcHHxhBGzMG";

	// ptz request templates
	static final String RPC_PTZ_START = "{\"method\" : \"ptz.start\", \"session\" : %1$s,\"params\" : {\"channel\" : %2$d, \"code\" : \"%3$s\",\"arg1\" : %4$d,\"arg2\" : 0,\"arg3\" : 0},\"id\" : 33}";
	static final String RPC_PTZ_STOP = "{\"method\" : \"ptz.stop\", \"session\" : %1$s,\"params\" : {\"channel\" : %2$d, \"code\" : \"%3$s\",\"arg1\" : %4$d,\"arg2\" : 0,\"arg3\" : 0},\"id\" : 34}";
	/**
	 * Here %1$d fills Mode in the AlarmOut table and %2$s fills the session.
	 */
	static final String RPC_SET_ALARM_OUT = "{\"method\" : \"configManager.setConfig\", \"params\":{\"name\":\"AlarmOut\",\"table\":[{\"Mode\":%1$d,\"Name\":\"Noname\"}],\"options\":\"\"}, \"session\" : %2$s, \"id\" : 44}";

	//////////////////////////////////
	public CameraDahuaIpHttp(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);

        // our best image is half the field of view and double width and height
        getScaleState().setInitialScaleDown(2, 4);
	}

	/////////////////////////////'
	@Override
	public String getJpegUrl(int iWidth, int iHeight, boolean bForeground)
	{
		// The path constant is passed through EncodingUtils.decodeVar on every call before it is
		// appended to the root, and getMjpegUrl does the same.
		return m_strUrlRoot + EncodingUtils.decodeVar(URL_PATH_IMAGE);
	}

	@Override
	public String getMjpegUrl(int iWidth, int iHeight, boolean bForeground)
	{
        return m_strUrlRoot + EncodingUtils.decodeVar(URL_PATH_MJPEG);
	}

    @Override
	public void logout() {
        // The RPC session is ended before the base class logs out.
        logoutRpc2();

        super.logout();
    }

    /////////////////////////////'
    boolean loginRpc2()
    {
        // No login happens while headers are cached. postLogin2 is tried first and postLogin only
        // if it returns null; null after both means failure.
        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());

        // logon when needed
        if(hostInfo._headers == null)
            hostInfo._headers = CameraDahuaDvrRtsp.WebService30Helper.postLogin2(m_strUrlRoot, getUsername(), getPassword());
        if(hostInfo._headers == null)
            hostInfo._headers = CameraDahuaDvrRtsp.WebService30Helper.postLogin(m_strUrlRoot, getUsername(), getPassword());

        boolean rc = (hostInfo._headers != null);

        return rc;
    }

    ///////////////////////////////////////////
    void logoutRpc2()
    {
        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());

        if(hostInfo._headers != null) {
            try
            {
                // logout should be able to complete
                WebCamUtils.setIgnoreThreadCancelled(true);
                CameraDahuaDvrRtsp.WebService30Helper.postLogout(m_strUrlRoot, hostInfo._headers);
            }
            finally
            {
                // Restored in finally so that a throwing postLogout does not leave thread
                // cancellation ignored.
                WebCamUtils.setIgnoreThreadCancelled(false);
            }

            // Headers are cleared once postLogout returns, whatever it returned, so the next
            // loginRpc2 logs in again.
            hostInfo._headers = null;
        }
    }

	///////////////////////////////
	@Override
	public boolean gotoPreset(int iPresetNumber)
	{
        boolean rc = false;

        // The preset number goes on unchanged for channel 0 with the start template. Any failure,
        // including a failed login, drops the cached session.
        rc = loginRpc2();
        if(rc)
		{
            HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());

            rc = CameraDahuaDvrRtsp.WebService30Helper.gotoPreset(m_strUrlRoot, hostInfo._headers,
                    RPC_PTZ_START, 0, iPresetNumber);
		}
		// failed
		if(!rc)
        {
            logoutRpc2();
		}

        return rc;
	}

	///////////////////////////////
	@Override
	public boolean panKeyDown(PanDirection direction)
	{
        // Key-down sends the start template on channel 0 and passes 3 as the last argument;
        // panKeyUp sends the stop template with the same values.
        boolean rc = false;

        rc = loginRpc2();
        if(rc)
		{
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			rc = CameraDahuaDvrRtsp.WebService30Helper.panKey(m_strUrlRoot, hostInfo._headers,
                    RPC_PTZ_START, 0, direction, 3);
		}
        // failed
        if(!rc)
        {
            logoutRpc2();
        }

        return rc;
	}

	///////////////////////////////
	@Override
	public boolean panKeyUp(PanDirection direction) {
        boolean rc = false;

        rc = loginRpc2();
        if(rc)
		{
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			rc = CameraDahuaDvrRtsp.WebService30Helper.panKey(m_strUrlRoot, hostInfo._headers,
                    RPC_PTZ_STOP, 0, direction, 3);
		}
        // failed
        if(!rc)
        {
            logoutRpc2();
        }

        return rc;
	}

	///////////////////////////////
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
        // Zoom passes 1 where pan passes 3, and zoomKeyUp sends the same values with the stop
        // template.
        boolean rc = false;

        rc = loginRpc2();
        if(rc)
		{
            HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			rc = CameraDahuaDvrRtsp.WebService30Helper.zoomKey(m_strUrlRoot, hostInfo._headers,
                    RPC_PTZ_START, 0, zoom, 1);
		}
        // failed
        if(!rc)
        {
            logoutRpc2();
        }

        return rc;
	}

    @Override
    public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
        boolean rc = false;

        rc = loginRpc2();
        if(rc)
        {
            HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
            rc = CameraDahuaDvrRtsp.WebService30Helper.zoomKey(m_strUrlRoot, hostInfo._headers,
                    RPC_PTZ_STOP, 0, zoom, 1);
        }
        // failed
        if(!rc)
        {
            logoutRpc2();
        }

        return rc;
    }

    ///////////////////////////////
	@Override
	public boolean setRelay(int iIndex, boolean bOnOrOff) {
		boolean rc = false;

		rc = loginRpc2();
		if(rc)
		{
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			// The helper receives the AlarmOut template together with the relay index and the
			// on/off state.
			rc = CameraDahuaDvrRtsp.WebService30Helper.setRelay(m_strUrlRoot, hostInfo._headers,
					RPC_SET_ALARM_OUT, iIndex, bOnOrOff);
		}
		// failed
		if(!rc)
        {
            logoutRpc2();
		}

		return rc;
	}

    /////////////////////////////////
    // for audio
    /////////////////////////////////
    @Override
    public String getRtspPlaybackUrl()
    {
        // A session is needed only to ask for the RTSP port. A port of 0 or less drops the session
        // and returns null.
        boolean rc = false;

        rc = loginRpc2();
        if(!rc)
            return null;

        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());

        int port = CameraDahuaDvrRtsp.WebService30Helper.postGetRtspPort(m_strUrlRoot, hostInfo._headers);
        if(port <= 0)
        {
            logoutRpc2();
            return null;
        }

        /////////////////////
        // format url
        String webParams = "";
        // With username "u" and password "p", "u:p" encodes to dTpw and the query gains
        // &authbasic=dTpw. An empty username adds nothing.
        if(!StringUtils.isEmpty(getUsername()))
        {
            String authText = StringUtils.toString(getUsername());
            authText += ":";
            authText += StringUtils.toString(getPassword());
            webParams = "&authbasic=" + EncodingUtils.base64Encode(authText.getBytes());
        }
        int stream = 1;
        // Channel and subtype are both fixed at 1 here whatever the instance text, for example
        // /cam/realmonitor?channel=1&subtype=1&authbasic=dTpw.
        String authority = String.format("/cam/realmonitor?channel=%1$d&subtype=%2$d%3$s",1, stream, webParams);

        String urlText = m_strUrlRoot + authority;
        // The port from the RPC is applied first, and convertHttpUrlToRtsp then rewrites the URL
        // with the credentials.
        String newUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(urlText, port);

        String strRtspUrl = CameraStubRtsp.convertHttpUrlToRtsp(newUrl, getUsername(), getPassword(),
                true, false);

        return strRtspUrl;
    }

    @Override
    public AudioStub createAudio() {
        // this is passed as the PlaybackUrlCallback that the class implements, which links the
        // audio driver to getRtspPlaybackUrl.
        AudioFfmpeg audDriver = new AudioFfmpeg(this, getUsername(), getPassword());

        // have video driver supply the playback url unless PREFER_QUALITY_OVER_SPEED is set
        if(!isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED))
            audDriver.setRetrieveVideo(true);

        return audDriver;
    }

    //////////////////////////////////
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel) {
            super(strMake, strModel, CAPABILITIES);
        }
	}

}
