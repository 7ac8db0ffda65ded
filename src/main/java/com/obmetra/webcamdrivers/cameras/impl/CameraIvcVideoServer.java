/*
 * Drives a relay server that exposes several cameras under /video and /control paths keyed by a
 * feed id. On its first call, getRtspUrl loads the server inventory and caches the feed id, the
 * server's RTSP port and whether the feed takes continuous PTZ. It then returns an RTSP URL or an
 * MP4-over-HTTP URL, depending on which provider class created the object. The preset, pan and
 * zoom methods read those cached fields, so they depend on getRtspUrl having run first. Continuous
 * feeds get velocity commands that their key-up methods stop; other feeds get fixed-distance step
 * commands.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraIvcVideoServer extends CameraStubRtsp {
    public final static String CAMERA_IVC_VIDEO_SERVER = "IVC Relay Server";
    public final static String CAMERA_IVC_VIDEO_SERVER_RTSP = "IVC Relay Server (RTSP)";

    final static String URL_PATH_VIDEO = "/video/%1$s/0/format=mp4";
    final static String URL_PATH_RTSP = "/video/%1$s/0";

    final static int CAPABILITIES = 4383;

    public CameraIvcVideoServer(CameraProviderInterface provider, String url, String user, String password) {
        super(provider, url, user, password);

        // The transport is chosen by provider type alone; only the RTSP provider adds a port
        // override.
        _bUseRtsp = provider instanceof CameraIvcVideoServer.CameraProviderRtsp; // check for subclass

        // Stays -1 until the inventory reports an RTSP port.
        _iServerRtspPort = -1;
    }

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String make, String model) {
            super(make, model, CAPABILITIES);
        }

        @Override
        public String getComment() {
            return "Enter camera name or id into Ch.# field.";
        }
    }

    /**
     * Adds a single RTSP port override to the base provider; objects created with this provider
     * stream over RTSP.
     */
    public static class CameraProviderRtsp extends CameraProvider {
        public CameraProviderRtsp(String make, String model) {
            super(make, model);
        }

        @Override
        public int getPortOverrideCount() {
            return 1;
        }

        @Override
        public String getPortOverrideName(int index) {
            return "RTSP";
        }
    }

    /**
     * Feed id used in every /video and /control path; it is null until getRtspUrl resolves it and
     * is then reused for the life of the object.
     */
    String _strCameraId;

    /**
     * True only when the matched feed's ptzControlUIOption is continuous; it stays false when Ch.#
     * matched no feed name.
     */
    boolean _bContinuousPtz;
    boolean _bUseRtsp;
    
    int _iServerRtspPort;

    @Override
    protected String getRtspUrl(int width, int height, boolean bForeground) {
        // Resolution runs only while no id is cached; once an id is set, later calls skip the
        // inventory request.
        if (_strCameraId == null) { {
                String firstCameraId = null;
                int cameraIndex = 0;

                {
                    String szUrl = m_strUrlRoot + "/info/0/getvar&ivcinventory";
                    String webText = WebCamUtils.loadWebCamTextManual(szUrl, getUsername(), getPassword(), 15000);
                    if (webText != null) {
                        // The server's RTSP port comes from the same inventory and stays -1 if it
                        // is missing or not numeric.
                        _iServerRtspPort = StringUtils.toint(StringUtils.getValueBetween(webText, "<rtsphttpport>", "</rtsphttpport>"), -1);
                        
                        String objectInfo = StringUtils.getValueBetween(webText, "<feedList", "</feedList>");
                        // Each slice runs from where the previous slice ended up to the closing
                        // feed position returned by the search, so the name, id and PTZ fields are
                        // looked up inside that slice.
                        int begIndex = StringUtils.indexOf(objectInfo, "<feed>", 0, false);
                        while (begIndex >= 0) {
                            int endIndex = StringUtils.indexOf(objectInfo, "</feed>", begIndex, true);
                            if (endIndex < 0)
                                break;

                            {
                                String curObjectInfo = objectInfo.substring(begIndex, endIndex);

                                String objectName = StringUtils.getValueBetween(curObjectInfo, "<name>", "</name>");
                                String objectId = StringUtils.getValueBetween(curObjectInfo, "<id>", "</id>");
                                String objectCaps = StringUtils.getValueBetween(curObjectInfo, "<ptzControlUIOption>", "</ptzControlUIOption>");

                                // The first feed's id is kept as the fallback used when Ch.# is
                                // empty.
                                if (cameraIndex == 0)
                                    firstCameraId = objectId;

                                // A feed whose name equals Ch.# supplies the id and PTZ mode and
                                // ends the scan.
                                if (StringUtils.equals(objectName, m_strCamInstance)) { {
                                        _strCameraId = objectId;
                                        _bContinuousPtz = StringUtils.equals(objectCaps, "continuous");
                                        break;
                                    }
                                }

                                cameraIndex++;
                            }

                            // next feed is parsed from the end of the current one
                            begIndex = endIndex;
                        }
                    }
                }

                // With no name match, a non-empty Ch.# is taken as the id itself; otherwise the
                // first listed feed is used. For example, Ch.# 7 with no feed named 7 gives the
                // path /video/7/0.
                if (_strCameraId == null) { {
                        if (!StringUtils.isEmpty(m_strCamInstance))
                            _strCameraId = getCamInstance();
                        else
                            _strCameraId = firstCameraId;
                    }
                }
            }
        }

        if (_bUseRtsp) {
            String portOverride = getPortOverrides().get("RTSP");
            // A parseable RTSP override sets the port; without one, the port from the inventory is
            // used.
            int rtspPort = StringUtils.toint(portOverride, _iServerRtspPort);
            
            // Example: feed id 7 gives /video/7/0 on the server root, which is then rewritten to
            // an rtsp URL on the chosen port with the credentials.
            String url = m_strUrlRoot + String.format(URL_PATH_RTSP, _strCameraId);
            url = convertHttpUrlToRtsp(WebCamUtils.changeToOptionalRtspTcpUdpAndPort(url, rtspPort), getUsername(), getPassword(), true, false);

            return url;
        }

        // The HTTP variant requests the MP4 format of the same feed, with the credentials added to
        // the URL.
        String url = m_strUrlRoot + String.format(URL_PATH_VIDEO, _strCameraId);
        return addAuthToHttpUrl(url, getUsername(), getPassword());
    }

    @Override
    public boolean gotoHomePosition() {
        // Home is preset 0; a reply containing "not supported" counts as failure, just like no
        // reply.
        String szUrl = m_strUrlRoot + String.format("/control/%1$s/cmd=dir&dir=p&presetnumber=0", _strCameraId);
        String webText = WebCamUtils.loadWebCamTextManual(szUrl, getUsername(), getPassword(), 15000);
        if (webText != null && !StringUtils.contains(webText, "not supported"))
            return true;
        return false;
    }

    @Override
    public boolean gotoPreset(int presetIndex) {
        // presetIndex is sent unchanged, so index 0 does the same as gotoHomePosition.
        String szUrl = m_strUrlRoot + String.format("/control/%1$s/cmd=dir&dir=p&presetnumber=%2$d", _strCameraId, presetIndex);
        String webText = WebCamUtils.loadWebCamTextManual(szUrl, getUsername(), getPassword(), 15000);
        if (webText != null && !StringUtils.contains(webText, "not supported"))
            return true;
        return false;
    }

    @Override
    public boolean panKeyDown(PanDirection dir) {
        String url = null;

        // Continuous feeds take a velocity vector in which negative x is left and negative y is
        // up; motion continues until panKeyUp sends 0,0.
        if (_bContinuousPtz) {
            switch (dir) {
            case Left:
                url = m_strUrlRoot + String.format("/control/%1$s/cmd=c&xy=-5000,0", _strCameraId);
                break;
            case Right:
                url = m_strUrlRoot + String.format("/control/%1$s/cmd=c&xy=5000,0", _strCameraId);
                break;

            case Up:
                url = m_strUrlRoot + String.format("/control/%1$s/cmd=c&xy=0,-5000", _strCameraId);
                break;
            case Down:
                url = m_strUrlRoot + String.format("/control/%1$s/cmd=c&xy=0,5000", _strCameraId);
                break;
            }
        } else {
            // Step feeds move a fixed distance of 0.5 per press, so panKeyUp has nothing to stop.
            switch (dir) {
            case Left:
                url = m_strUrlRoot + String.format("/control/%1$s/cmd=dir&dir=l&dist=0.5", _strCameraId);
                break;
            case Right:
                url = m_strUrlRoot + String.format("/control/%1$s/cmd=dir&dir=r&dist=0.5", _strCameraId);
                break;
            case Up:
                url = m_strUrlRoot + String.format("/control/%1$s/cmd=dir&dir=u&dist=0.5", _strCameraId);
                break;
            case Down:
                url = m_strUrlRoot + String.format("/control/%1$s/cmd=dir&dir=d&dist=0.5", _strCameraId);
                break;
            }
        }

        // A direction outside the four cases leaves url null and returns false without sending a
        // request.
        if (url != null) { {
                String webText = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
                if (webText != null)
                    return true;
            }
        }

        return false;
    }

    @Override
    public boolean panKeyUp(PanDirection dir) {
        String url = null;

        // In step mode there is no motion to stop, so key-up returns true without sending a
        // request.
        if (_bContinuousPtz)
            url = m_strUrlRoot + String.format("/control/%1$s/cmd=c&xy=0,0", _strCameraId);

        if (url != null) { {
                String webText = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
                if (webText != null)
                    return true;
            }
        } else {
            return true;
        }

        return false;
    }

    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
        String url = null;

        // Continuous feeds get z=-5000 for in and 5000 for out, which run until zoomKeyUp sends
        // z=0.
        if (_bContinuousPtz) {
            switch (dir) {
            case IN:
                url = m_strUrlRoot + String.format("/control/%1$s/cmd=c&z=-5000", _strCameraId);
                break;
            case OUT:
                url = m_strUrlRoot + String.format("/control/%1$s/cmd=c&z=5000", _strCameraId);
                break;
            }
        } else {
            // Step feeds send dir=z with dist 11 for in and dist 0 for out.
            switch (dir) {
            case IN:
                url = m_strUrlRoot + String.format("/control/%1$s/cmd=dir&dir=z&dist=11", _strCameraId);
                break;
            case OUT:
                url = m_strUrlRoot + String.format("/control/%1$s/cmd=dir&dir=z&dist=0", _strCameraId);
                break;
            }
        }

        if (url != null) { {
                String webText = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
                if (webText != null)
                    return true;
            }
        }

        return false;
    }

    @Override
    public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
        String url = null;

        // As with panning, only continuous feeds need a stop request; step mode returns true at
        // once.
        if (_bContinuousPtz)
            url = m_strUrlRoot + String.format("/control/%1$s/cmd=c&z=0", _strCameraId);

        if (url != null) { {
                String webText = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
                if (webText != null)
                    return true;
            }
        } else {
            return true;
        }

        return false;
    }

}
