/*
 * Extends the C50i driver for later Canon models that may accept control.cgi commands. Home,
 * preset, pan and zoom each first call isNewerControlApi and fall back to the parent's
 * CameraControl requests unless the probe reply selected the newer API. Under the newer API,
 * success is judged by whether the reply text contains a parameter name such as pan, tilt, zoom or
 * p:=, not merely by whether any reply came back. Relay and audio always use this class's own
 * URLs.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraCanonVbC60Series extends CameraCanonVbC50iSeries {
    public static final String CANON_VB_C60 = "Canon VB-C60 Series";
    public static final String CANON_VB_M40 = "Canon VB-M40";
    public static final String CANON_VB_M50B = "Canon VB-M50B";
    public static final String CANON_VB_M600 = "Canon VB-M600";
    public static final String CANON_VB_H_SERIES = "Canon VB-H Series";
    public static final String CANON_VB_S_SERIES = "Canon VB-S Series";
    public static final String CANON_VB_C500D = "Canon VB-C500D Series";
    static final int CAPABILITIES = 21263;

    static public class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strMake, String strModel) {
            super(strMake, strModel, CAPABILITIES);
        }
    }

    public CameraCanonVbC60Series(CameraProviderInterface provider, String strUrlRoot,
            String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
        
        // Only the H and S series get larger steps of 700, 500 and 500 in place of 500, 400 and
        // 400. At a multiplier of 0.25, a pan step becomes 175 instead of 125.
        String strMakeModel = getProvider().getCameraMakeModel();
        if (CameraCanonVbC60Series.CANON_VB_H_SERIES.equals(strMakeModel) || CameraCanonVbC60Series.CANON_VB_S_SERIES.equals(strMakeModel)) {
            _iPanOffset = 700;
            _iTiltOffset = 500;
            _zoomOffset = 500;
        }
    }

    /**
     * This is separate from the parent's field of the same name. The parent's gotoPreset fills
     * that one, while the newer-API branch here fills this one, so each path keeps its own cache.
     */
    String _arrPresets[];

    /**
     * -1 means not probed, 1 means newer API, 0 means older. The probe sends a stop command once,
     * and only a reply containing "pan:=stop" selects the newer API. Any other reply caches 0 and
     * the probe is never repeated; a failed request leaves it unprobed for the next call.
     */
    int _iNewerControlApi = -1;
    boolean isNewerControlApi() {
        if (_iNewerControlApi < 0) {
            String strUrl = m_strUrlRoot + "/-wvhttp-01-/control.cgi?pan=stop&tilt=stop";

            String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

            if (StringUtils.contains(strResult, "pan:=stop")) {
                _iNewerControlApi = 1;
            } else if (strResult != null) {
                _iNewerControlApi = 0;
            }
        }

        return (_iNewerControlApi == 1);
    }

    @Override
    public boolean gotoHomePosition() {
        // The probe runs at most once per instance after a reply arrives, and that probe itself
        // sends a stop to pan and tilt.
        if (!isNewerControlApi()) {
            return super.gotoHomePosition();
        } else {
            String strUrl = m_strUrlRoot + "/-wvhttp-01-/control.cgi?pan=0&tilt=0&zoom=6000";
            String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            return StringUtils.contains(str, "pan");
        }
    }

    @Override
    public boolean gotoPreset(int iIndex) {
        if (!isNewerControlApi()) {
            return super.gotoPreset(iIndex);
        } else {

            if (_arrPresets == null) {
                String strUrl = m_strUrlRoot + "/-wvhttp-01-/GetPresetList";

                String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);

                int iCount = StringUtils.toint(StringUtils.getValueBetween(str, "number_of_camera_positions=", "\n"), -1);

                // When the preset list can't be read, the index goes straight to control.cgi as
                // p=N, and success means the reply echoes p:=. Nothing is cached, so the list is
                // requested again next time.
                if (iCount < 0) {
                    String strUrl2 = m_strUrlRoot + String.format("/-wvhttp-01-/control.cgi?p=%1$d", iIndex);
                    String str2 = WebCamUtils.loadWebCamTextManual(strUrl2, getUsername(), getPassword(), 15000);
                    return StringUtils.contains(str2, "p:=");
                }

                _arrPresets = new String[iCount];

                for (int i=0;i<iCount;i++) {
                    String strStart = "position_" + (i + 1);
                    String strEnd = ((i + 1) < iCount) ? "position_" : null;

                    String strBlock = StringUtils.getValueBetween(str, strStart, strEnd);

                    if (strBlock != null) {
                        String strPan = StringUtils.getValueBetween(strBlock, "pan=", "\n");
                        String strTilt = StringUtils.getValueBetween(strBlock, "tilt=", "\n");
                        String strZoom = StringUtils.getValueBetween(strBlock, "zoom=", "\n");

                        StringBuilder sb = new StringBuilder();

                        if (strPan != null) {
                            StringUtils.appendWithSeparator(sb, "&", "pan=" + strPan);
                        }

                        if (strTilt != null) {
                            StringUtils.appendWithSeparator(sb, "&", "tilt=" + strTilt);
                        }

                        if (strZoom != null) {
                            StringUtils.appendWithSeparator(sb, "&", "zoom=" + strZoom);
                        }

                        _arrPresets[i] = sb.toString();
                    }
                }
            }

            // Sanity.
            if (iIndex > _arrPresets.length) {
                return false;
            }

            // Presets are one-based here too: preset 3 reads entry 2, which holds the pan, tilt
            // and zoom query parsed from position_3.
            String strValue = _arrPresets[iIndex - 1];

            if (strValue != null) {
                String strUrl = m_strUrlRoot + "/-wvhttp-01-/control.cgi?" + strValue;
                String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
                // A reply counts as success if it mentions either pan or tilt, so a preset that
                // holds only zoom is judged by those words alone.
                return StringUtils.contains(str, "pan") || StringUtils.contains(str, "tilt");
            } else {
                return false;
            }
        }
    }
    
    @Override
    public boolean panKeyDown(PanDirection pd) {
        if (!isNewerControlApi()) {
            return super.panKeyDown(pd);
        } else {
            // The multiplier still comes from GetCameraInfo, so pan and tilt steps shrink or grow
            // with zoom on this path as well.
            float fMultiplier = getPanTiltMultiplier();

            String strUrl = null;

            switch (pd) {
            case Left:
                strUrl = m_strUrlRoot + "/-wvhttp-01-/control.cgi?pan=d-" + (int)(_iPanOffset * fMultiplier);
                break;

            case Right:
                strUrl = m_strUrlRoot + "/-wvhttp-01-/control.cgi?pan=d+" + (int)(_iPanOffset * fMultiplier);
                break;

            case Up:
                strUrl = m_strUrlRoot + "/-wvhttp-01-/control.cgi?tilt=d+" + (int)(_iTiltOffset * fMultiplier);
                break;

            case Down:
                strUrl = m_strUrlRoot + "/-wvhttp-01-/control.cgi?tilt=d-" + (int)(_iTiltOffset * fMultiplier);
                break;
            }

            boolean result = false;

            if (strUrl != null) {
                String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),  15000);
                result = StringUtils.contains(str, "pan") ||StringUtils.contains(str, "tilt");
            }

            return result;
        }
    }

    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
        if (!isNewerControlApi()) {
            return super.zoomKeyDown(zoom);
        } else {
            String strUrl = null;

            // Unlike the parent, this path sends the fixed step with no GetCameraInfo refresh and
            // no clamping to the zoom limits.
            switch (zoom) {
            case OUT:

                strUrl = m_strUrlRoot + "/-wvhttp-01-/control.cgi?zoom=d+" + _zoomOffset;
                break;

            case IN:

                strUrl = m_strUrlRoot + "/-wvhttp-01-/control.cgi?zoom=d-" + _zoomOffset;
                break;
            }

            if (strUrl != null) {
                String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),getPassword(), 15000);
                return StringUtils.contains(str, "zoom");
            } else {
                return false;
            }
        }
    }

    @Override
    public boolean setRelay(int iIndex, boolean bState) {
        // The state is carried on a 160x120 JPEG image.cgi request, and any reply counts as
        // success.
        String strUrl = m_strUrlRoot + "/-wvhttp-01-/image.cgi?v=jpg:160x120&b=" + (bState ? "ON" : "OFF");
        String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),getPassword(), null, 15000);
        return (str != null);
    }

    @Override
    public AudioStub createAudio() {
        // This matches the parent's audio setup except that the send URL adds c=g711ulaw.
        String strAudioSendUrl = m_strUrlRoot + "/-wvaudio-01-/send?t=win-n-300&c=g711ulaw";
        String strAudioRecordUrl = m_strUrlRoot + "/-wvaudio-01-/recv?t=win-a-300&l=100";

        AudioCanonVbc60 audioStub = new AudioCanonVbc60(strAudioSendUrl, getUsername(), getPassword());

        AudioCanonVbc60.RecordPart recordingPart = new AudioCanonVbc60.RecordPart(audioStub, strAudioRecordUrl, getUsername(), getPassword());
        audioStub.setRecordOnlyDelegate(recordingPart);

        return audioStub;
    }
};
