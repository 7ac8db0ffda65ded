/*
 * Drives Panasonic BL, KX and BB series network cameras. It fetches frames and sends pan, tilt,
 * zoom, focus, relay, preset and privacy commands as HTTP requests to the camera's CGI paths, and
 * it picks an audio class. getBitmap picks one of three frame sources: the parent RTSP path for
 * foreground fetches on channel 2 with native code loaded; a long-lived MJPEG stream held in _s
 * and _is across foreground calls; or a single JPEG snapshot. The stream is opened lazily and its
 * first frame is checked with isGray. If that first attempt yields nothing, MJPEG is switched off
 * for this instance and the call repeats as a snapshot. lostFocus closes the stream so that the
 * next foreground MJPEG call opens a new one.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.ScaleState;

import java.io.InputStream;

/**
 * Panasonic BL Series<br/>
 * Panasonic KX Series<br/>
 * Bugs:<br/>
 * <li>When paging (SnapshotJPEG) to the next snapshot, a grey image is periodically returned.</li>
 * Workarounds:<br/>
 * <li>MJPEG streaming, with the first frame of a new stream checked for grey.</li>
 */
public class CameraPanasonicBlKxSeries extends CameraStubRtsp {
    /**
     * Compared against the provider's make-model string: BL picks the BL audio class, BB-HCM547
     * starts with the nph zoom commands, and KX adds a digital-output request in setRelay.
     */
    public static final String CAMERA_BL = "Panasonic BL Series";
    public static final String CAMERA_KX = "Panasonic KX Series";
    public static final String CAMERA_BB = "Panasonic BB Series";
    public static final String CAMERA_BB_HCM547 = "Panasonic BB-HCM547";
    
    /**
     * Formatted with width then height, so 640 and 480 give "/SnapshotJPEG?Resolution=640x480".
     */
    static final String URL_PATH_IMAGE="/SnapshotJPEG?Resolution=%1$dx%2$d";
    static final String URL_PATH_MJPEG = "/nphMotionJpeg?Resolution=%1$dx%2$d";
    /**
     * Passed to the provider superclass as this driver's capability value.
     */
    static final int CAPABILITIES = 54047;
    
    /**
     * Top-level extra buttons, indexed by getExtraButtonLabel. PATROL_OPTIONS, MORE_OPTIONS and
     * LIGHT_OPTIONS open the sub-lists returned by getExtraButtonList.
     */
    static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = new ExtraButtons.EXTRA_LABEL[] {
        ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
        ExtraButtons.EXTRA_LABEL.AUTO_FOCUS,
        ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
        ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR,
        ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR,
        ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS,
        ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
        ExtraButtons.EXTRA_LABEL.MORE_OPTIONS,
    };
    
    static final ExtraButtons.EXTRA_LABEL g_extraLabelsPatrol[] = new ExtraButtons.EXTRA_LABEL[] {
        ExtraButtons.EXTRA_LABEL.PAN_HORZ,
        ExtraButtons.EXTRA_LABEL.PAN_VERT,
    };
    
    static final ExtraButtons.EXTRA_LABEL g_extraLabelsMore[] = new ExtraButtons.EXTRA_LABEL[] {
        ExtraButtons.EXTRA_LABEL.ALARM,
        ExtraButtons.EXTRA_LABEL.PRIVACY_OFF,
        ExtraButtons.EXTRA_LABEL.PRIVACY_ON,
        ExtraButtons.EXTRA_LABEL.REBOOT,
    };
    
    /**
     * Cleared when the first frame of a newly opened MJPEG stream fails. Nothing in this class
     * sets it back, so later foreground fetches use snapshots.
     */
    boolean m_bUseMjpeg = true;
    /**
     * Open MJPEG stream state. Set when getBitmap opens a connection and cleared to null by
     * lostFocus.
     */
    InputStream _is;
    WebCamUtils.CreateSocketResponse _s;
    /**
     * Channel parsed in setBitOptions. It holds the int default 0 until that runs, so earlier
     * calls never take the RTSP path.
     */
    int _iCamInstance;
    /**
     * Frame delimiter for the MJPEG reader, taken from the stream's response headers with
     * END_MARKER passed as the fallback.
     */
    byte[] endMarker;
    /**
     * True selects the nphControlCamera zoom URLs. It is set at construction for BB-HCM547, and
     * zoomKeyDown sets it after a failed Set?Func=Zoom request.
     */
    boolean m_nphZoomCommands;
    /**
     * True only for the BL series make-model. It makes createAudio use AudioPanasonicBlSeries on
     * plain /nphAudio instead of the mixed-mode WV/NP audio.
     */
    boolean m_bDisableTalkToCamera;

    public CameraPanasonicBlKxSeries(CameraProviderInterface provider, String strUrlRoot, String username, String password) {
        super(provider, strUrlRoot, username, password);
        String makeModel = provider.getCameraMakeModel();
        m_bDisableTalkToCamera = CAMERA_BL.equals(makeModel);
        m_nphZoomCommands = CAMERA_BB_HCM547.equals(makeModel);
        
        ScaleState ss = getScaleState();
        ss.setInitialScaleDown(1,1);
    }
        
    /**
     * Treats a frame as grey if its width is exactly 160 or its top-left pixel equals one of two
     * fixed ARGB values. getPixel is read only when the width test fails. getBitmap checks only
     * the first frame of a new MJPEG stream.
     */
    public static boolean isGray(Bitmap bitmap) {
        boolean gray=bitmap.getWidth()==160;
        if (!gray) {
            int px=bitmap.getPixel(0,0);
            gray=(px==-5131855)||(px==-5066062);
        }
        return gray;
    }

    @Override
    public void setBitOptions(long bitOptions) {
        super.setBitOptions(bitOptions);
        // Channel 1 is the fallback value given to StringUtils.toint.
        _iCamInstance = StringUtils.toint(m_strCamInstance,1);
        if (_iCamInstance==2) {
            if (m_strUrlRoot.startsWith("https:")) {
                // mpeg4 over https is not supported, fall back to channel 1
                _iCamInstance=1;
            }
        }
    }
    
    @Override
    protected String getRtspUrl(int width, int height, boolean bForeground) {
        // Wider requests are clamped to 640x480 whatever height was asked. For example 1280x720
        // becomes 640x480, while 320x240 or 640x720 pass through unchanged.
        int w=width;
        int h=height;
        if (w>640) {
            w=640;
            h=480;
        }
        String urlStr = m_strUrlRoot + String.format("/rtpOverHttp?Url=nphMpeg4/nil-%1$dx%2$d", w,h);
        // Credentials are put into the URL itself, not sent as a separate header.
        return CameraStubRtsp.addAuthToHttpUrl(urlStr, getUsername(), getPassword());
    }
    
    @Override
    public Bitmap getBitmap(int width, int height, boolean bForeground) {
        Bitmap ret = null;
        
        // The RTSP parent path needs all three conditions. Background fetches on channel 2 still
        // fall through to a snapshot.
        if (bForeground&&(_iCamInstance==2) && isNativeLoaded()) {
            ret = super.getBitmap(width, height, bForeground);
        }
        else {
            // Background fetches always take a single snapshot, as does every foreground fetch once
            // MJPEG has been given up.
            boolean tryMjpeg = bForeground&&m_bUseMjpeg;

            if (tryMjpeg) {
                boolean initial=false;
                // A null _s means no stream is open. One is opened here, and initial marks this
                // call so that its first frame is checked and a failure can disable MJPEG.
                if (_s==null) {
                    initial=true;
                    String url = m_strUrlRoot + 
                            String.format(URL_PATH_MJPEG, width,height);
                    try {
                        _s = WebCamUtils.createSocketResponse(url, this.getUsername(), this.getPassword(),
                            WebCamUtils.getFirefoxRequestHeader(), WebCamUtils.READ_TIMEOUT, null, true);
                        _is = _s.getInputStream();
                        endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
                    } catch (Exception e) {
                        // If the connection call throws, _s stays null, no frame is read, and the
                        // fallback below runs.
                        Log.d(TAG, "create mjpeg connection failed", e);
                    }
                }
                if (_s!=null) {
                    int nScale = this.getScaleState().getScaleDown(bForeground);
                    try {
                        ret = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, nScale, endMarker, null, 0);
                        // Only the first frame of a fresh stream is checked. A grey frame becomes
                        // null, which closes the stream below and triggers the snapshot fallback.
                        if (initial&&(ret!=null)) {
                            try {
                                if (isGray(ret))
                                    ret=null;
                            } catch (Exception e) {
                                // keep the frame if it can't be checked
                            }
                        }
                    } catch (Exception e) {
                        ret=null;
                    }
                    // Any missing frame or thread interrupt closes the stream. If MJPEG is still
                    // enabled, the next foreground call opens it again.
                    if ((ret==null)||Thread.currentThread().isInterrupted()) {
                        this.lostFocus();
                    }
                }
                // A failure on an already-running stream only closes it. Only a failure on a
                // just-opened stream disables MJPEG. The recursive call then takes the snapshot
                // branch because m_bUseMjpeg is false, so it goes one level deep, and it is
                // skipped when the thread is interrupted.
                if ((ret==null)&&initial) {       // could be camera hasn't warmed up 
                    m_bUseMjpeg=false;      // make a note, only try once
                    if (!Thread.currentThread().isInterrupted())
                        ret = this.getBitmap(width, height, bForeground);
                }
            }
            else {  // bitmap
                // Any open stream is closed first, so a background fetch also ends a foreground
                // MJPEG stream.
                this.lostFocus();
                int nScale = this.getScaleState().getScaleDown(bForeground);
                String url = m_strUrlRoot + String.format(URL_PATH_IMAGE, width,height);
                ret = WebCamUtils.loadWebCamBitmapManual(url, this.getUsername(), this.getPassword(),nScale);
            }
        }
        return ret;
    }
        
    /**
     * Called by getBitmap after a failed frame and before every snapshot. Nulling both fields
     * makes the next MJPEG fetch reconnect.
     */
    public void lostFocus() {
        CloseUtils.close(_is);_is=null;
        WebCamUtils.close(_s);_s=null;
    }

    /**
     * Success only means a non-null reply within the 15000 timeout. The reply text is not
     * inspected, and the same holds for the other command methods here.
     */
    public boolean gotoHomePosition() {
        
        String url = m_strUrlRoot + "/nphControlCamera?Direction=HomePosition&Sync=1";
        String text = WebCamUtils.loadWebCamTextManual(url, this.getUsername(), this.getPassword(), 15000);
        return text!=null;
    }
    
    public boolean gotoPreset(int nbr) {
        // http://192.168.1.24/nphControlCamera?Direction=Preset&PresetOperation=Move&Data=1&Sync=1
       
        String url = m_strUrlRoot + "/nphControlCamera?Direction=Preset&PresetOperation=Move&Data="+nbr+"&Sync=1";
        // nbr is placed in the Data parameter as given, with no range check.
        String text = WebCamUtils.loadWebCamTextManual(url, this.getUsername(), this.getPassword(), 15000);
        return text!=null;
    }
    
    @Override
    public boolean setPreset(int nbr) {
        String urlStr = m_strUrlRoot + "/nphPresetName";
        // %1$d fills both fields with the same number, so nbr 3 gives
        // "Data=3&presetSelect=3&PreSave=Save".
        String postData = String.format("Data=%1$d&presetSelect=%1$d&PreSave=Save", nbr);
        String ret = WebCamUtils.postWebCamTextManual(urlStr, this.getUsername(), this.getPassword(), 15000, postData);
        return ret!=null;
    }

    @Override
    public boolean panKeyDown(PanDirection panDirection) {
        boolean status=false;
        String url = null;
        // Directions other than these four leave url null and return false without any request.
        switch (panDirection) {
            case Left:
                url = m_strUrlRoot + "/nphControlCamera?Direction=PanLeft&Sync=1";
                break;
            case Right:
                url = m_strUrlRoot + "/nphControlCamera?Direction=PanRight&Sync=1";
                break;
            case Up:
                url = m_strUrlRoot + "/nphControlCamera?Direction=TiltUp&Sync=1";
                break;
            case Down:
                url = m_strUrlRoot + "/nphControlCamera?Direction=TiltDown&Sync=1";
                break;
        }
        if (url!=null) {
            String text = WebCamUtils.loadWebCamTextManual(url, this.getUsername(), this.getPassword(), 15000);
            status=text!=null;
        }
        return status;
    }

    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
        boolean status=false;
        String url = null;
        switch (zoom) {
            case IN:
                if (m_nphZoomCommands) 
                    url = m_strUrlRoot + "/nphControlCamera?Direction=ZoomTele";
                else
                    url = m_strUrlRoot + "/Set?Func=Zoom&Kind=0&ZoomMode=4";
                break;
            case OUT:
                if (m_nphZoomCommands)
                    url = m_strUrlRoot + "/nphControlCamera?Direction=ZoomWide";
                else
                    url = m_strUrlRoot + "/Set?Func=Zoom&Kind=0&ZoomMode=6";
                break;
        }
        if (url!=null) {
            String text = WebCamUtils.loadWebCamTextManual(url, this.getUsername(), this.getPassword(),15000);
            status=text!=null;
            // When the legacy zoom request gets no reply or its reply contains "Return:-", the nph
            // commands are latched on for this instance and the zoom is retried once. The retry
            // cannot recurse again because the flag is now true.
            if (!m_nphZoomCommands && (text==null || text.contains("Return:-")))  {
                m_nphZoomCommands=true;     // use new zoom commands on this camera henceforth
                status=this.zoomKeyDown(zoom);
            }
        }
        return status;
    }

//    http://192.168.1.21/nphControlCamera?OutputName=Open&OutputType=1
//    http://192.168.1.21/nphControlCamera?OutputName=Short&OutputType=2
    
    @Override
    public boolean setRelay(int relay, boolean on) {
        // On gives "OutputType=2&OutputName=Short" and off gives "OutputType=1&OutputName=Open".
        String urlStr = m_strUrlRoot+"/nphControlCamera?OutputType="+(on?"2&OutputName=Short":"1&OutputName=Open");
        String ret = WebCamUtils.loadWebCamTextManual(urlStr, getUsername(),getPassword(), 15000);
        boolean status=ret!=null;
        
        // This literal equals CAMERA_KX.
        if ("Panasonic KX Series".equals(getProvider().getCameraMakeModel())) {
            
            // KX series also needs the digital output set
            int bit = on?1:0;
            String digitalOut = m_strUrlRoot+String.format("/nphManipulateCamera?PAGE=DigitalOutputControl&DigitalOutput=%1$d&Save=Save",bit);
            String ret1 = WebCamUtils.loadWebCamTextManual(digitalOut, getUsername(),getPassword(), 15000);
            // Status is OR-ed, so setRelay reports success if either request got a reply.
            status|=ret1!=null;
        }
        
        return status;
    }

    @Override
    public AudioStub createAudio() {
        // Same channel and native-code test as getBitmap, but with no foreground condition.
        if ((_iCamInstance==2) && isNativeLoaded()) {
            return super.createAudio();
        }
        
        AudioStub a;
        if (m_bDisableTalkToCamera) {
            String audioUrl = m_strUrlRoot + "/nphAudio";
            a=new AudioPanasonicBlSeries(audioUrl, getUsername(), getPassword());
        }
        else {
            String audioUrl = m_strUrlRoot + "/nphAudio?Mode=Mixed";
            a = new AudioPanasonicWvNpSeries(audioUrl, getUsername(), getPassword(), 0);
        }
        return a;
    }
    
    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int i) {
        // Looks up index i in the top-level list through the ExtraButtons helper.
        return ExtraButtons.getExtraButtonLabel(g_extraLabels,i);
    }

    @Override
    public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
        // Returns null for any label other than the three option groups.
        ExtraButtons.EXTRA_LABEL[] extras=null;
        if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel))
            extras = g_extraLabelsPatrol;
        else if (ExtraButtons.EXTRA_LABEL.MORE_OPTIONS.getLabel().equals(strLabel))
            extras = g_extraLabelsMore;
        else if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
            extras = ExtraButtons.g_extraLabelsLight;
        return extras;
    }

    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL btn) {
        boolean status=false;
        String url = null;
        // REBOOT and the two privacy cases POST directly and leave url null, so the shared GET at
        // the end is skipped for them. Buttons not listed return false.
        switch (btn) {
            case PAN_HORZ:
                url = m_strUrlRoot + "/nphControlCamera?Direction=PanScan";
                break;
            case PAN_VERT:
                url = m_strUrlRoot + "/nphControlCamera?Direction=TiltScan";
                break;
            case AUTO_FOCUS:
                url = m_strUrlRoot + "/nphControlCamera?Direction=FocusAuto";
                break;
            case LIGHT_OFF:
                url = m_strUrlRoot + "/nphControlCamera?Direction=BacklightOff";
                break;
            case LIGHT_ON:
                url = m_strUrlRoot + "/nphControlCamera?Direction=BacklightOn";
                break;
            case BRIGHTNESS_DECR:
                url = m_strUrlRoot + "/nphControlCamera?Direction=Darker";
                break;
            case BRIGHTNESS_INCR:
                url = m_strUrlRoot + "/nphControlCamera?Direction=Brighter";
                break;
            case FOCUS_DECR:
                url = m_strUrlRoot + "/nphControlCamera?Direction=FocusNear";
                break;
            case FOCUS_INCR:
                url = m_strUrlRoot + "/nphControlCamera?Direction=FocusFar";
                break;
            case ALARM:
                url = m_strUrlRoot + "/nphControlCamera?Direction=Sound";
                break;
            case REBOOT:
                String postPage = m_strUrlRoot+"/CgiRestart";
                String text = "Language=0&Restart=+++Restart+++";
                String text1 = WebCamUtils.postWebCamTextManual(postPage,
                        this.getUsername(), this.getPassword(), 15000, text);
                status=text1!=null;
                break;
            case PRIVACY_OFF:
                String postPageOff1 = m_strUrlRoot+"/CgiPowerDown";
                url = null;
                // Privacy off and privacy on POST different form bodies to the same CgiPowerDown
                // page.
                String textOff1 = "Language=0&PowerDownExec=4&Go=Disable+Privacy+Mode";
                String textOff1a = WebCamUtils.postWebCamTextManual(postPageOff1,this.getUsername(), 
                       this.getPassword(), 15000, textOff1);
                status=textOff1a!=null;
                break;
            case PRIVACY_ON:
                String postPageOn = m_strUrlRoot+"/CgiPowerDown";
                url = null;
                String textOn1 = "page=PowerDown&Language=0&Enable=0&PowerDownExec=3&Save=++++Save++++";
                String textOn1a = WebCamUtils.postWebCamTextManual(postPageOn,this.getUsername(), 
                       this.getPassword(), 15000, textOn1);
                status=textOn1a!=null;
                break;
        }
        if (url!=null) {
            String text = WebCamUtils.loadWebCamTextManual(url, this.getUsername(), this.getPassword(), 15000);
            status=text!=null;
        }
        return status;
    }

    
public static class CameraProvider extends CameraProviderInterface.ClassStub {
        
        public CameraProvider(String make, String makeModel) {
            super(make,makeModel, CAPABILITIES);
        }
    
    /**
     * The hint shown to the user follows setBitOptions: channel 2 selects the MPEG-4 path, and
     * over https that path drops back to channel 1.
     */
    public String getComment() {
        return "Enter 2 in Ch.# field for mpeg4."
                +" Camera's HTTPS requires TLSv1.1 to be disabled in App Settings.";
    }
        
    public boolean isDvr() {
        return false;
    }
}
}
