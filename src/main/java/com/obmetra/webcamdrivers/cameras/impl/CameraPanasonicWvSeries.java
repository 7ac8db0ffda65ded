/*
 * Panasonic WV, BL, BB and DG camera driver that serves frames over one of three paths: RTSP
 * tunnelled through HTTP when the camera instance is a positive number, an MJPEG socket stream, or
 * single JPEG snapshots. getBitmap shares state with adjustResolution and lostFocus:
 * m_iCamUrlScale picks the resolution, m_iUseMjpeg records which MJPEG URL works, and _s/_is hold
 * the open stream until lostFocus closes it. The first snapshot is timed to fix the scale mode,
 * and only then is MJPEG attempted. Pan, zoom, presets, relay, focus, patrol and motion each send
 * one HTTP request, and any non-null reply text counts as success.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.InputStream;

/**
 * Camera driver built on the manual RTSP-over-HTTP stub; several commands and the audio source
 * depend on the provider's make and model string.
 */
public class CameraPanasonicWvSeries extends CameraStubRtspManualOverHttp {
    
    
    /**
     * Capability bit set handed to the provider stub by CameraProvider below.
     */
    final static int CAPABILITIES = 54047;
    
    
    
    /**
     * Model names compared with getProvider().getCameraMakeModel() to choose the RTSP URL, the
     * fixed resolution, the audio class and the motion command.
     */
    public static final String CAMERA_WV_SERIES = "Panasonic WV Series";
    public static final String CAMERA_WV_SC385 = "Panasonic WV-SC385";
    public static final String CAMERA_WV_NS202 = "Panasonic WV-NS202";
    public static final String CAMERA_WV_NW964 = "Panasonic WV-NW964";
    public static final String CAMERA_PANASONIC_WV_SFV481 = "Panasonic WV-SFV481";
    public static final String CAMERA_PANASONIC_WV_SPW531 = "Panasonic WV-SPW531";
    
    public static final String CAMERA_PANASONIC_WV_SW155_175 = "Panasonic WV SW155/175";
    
    public static final String CAMERA_PANASONIC_WV_SF138 = "Panasonic WV-SF138";

    public static final String CAMERA_PANASONIC_WV_SW174 = "Panasonic WV SW174";
    public static final String CAMERA_PANASONIC_WV_ST165 = "Panasonic WV-ST165";
    public static final String CAMERA_PANASONIC_WV_SP305 = "Panasonic WV-SP305";
    public static final String CAMERA_PANASONIC_WV_SW559 = "Panasonic WV-SW559";

    public static final String CAMERA_PANASONIC_BL_VP101 = "Panasonic BL-VP101";
    public static final String CAMERA_PANASONIC_BL_VP104 = "Panasonic BL-VP104"; 
    public static final String CAMERA_PANASONIC_BL_VT164WU = "Panasonic BL-VT164";
    public static final String CAMERA_PANASONIC_BB_SC384 = "Panasonic BB-SC384";
    
    public static final String CAMERA_PANASONIC_BB_ST162 = "Panasonic BB-ST162";    
    public static final String CAMERA_DG_SC385 = "Panasonic DG-SC385";    
    
    
	/**
	 * In the MJPEG and snapshot templates, %1$d is the width and %2$d the height; URL_PATH_RTSP
	 * takes the camera instance string unchanged, so instance "2" gives stream_2.
	 */
	static final String URL_PATH_MJPEG = "/nphMotionJpeg?Resolution=%1$dx%2$d";
	static final String URL_PATH_IMAGE = "/SnapshotJPEG?Resolution=%1$dx%2$d";
	static final String URL_PATH_MJPEG_2 = "/cgi-bin/mjpeg?resolution=%1$dx%2$d&&framerate=5";
	static final String URL_PATH_RTSP = "/MediaInput/h264/stream_%1$s";
	
	
	/**
	 * Top-level buttons looked up by index; PATROL_OPTIONS and MOTION_OPTIONS open the sub-lists
	 * returned by getExtraButtonList.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = { ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.AUTO_FOCUS, ExtraButtons.EXTRA_LABEL.FOCUS_INCR, ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS, ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS };
    static final ExtraButtons.EXTRA_LABEL g_extraLabelsPatrol[] = { ExtraButtons.EXTRA_LABEL.PATROL, ExtraButtons.EXTRA_LABEL.PAN_HORZ, ExtraButtons.EXTRA_LABEL.AUTO_TRACK, ExtraButtons.EXTRA_LABEL.STOP };
			
    
    /**
     * The open MJPEG response and its stream, null when no stream is open; lostFocus closes both
     * and resets them so the next getBitmap reconnects.
     */
    InputStream _is;
    WebCamUtils.CreateSocketResponse _s;
    /**
     * Frame end marker taken from the stream's response headers, with END_MARKER as the fallback
     * passed in.
     */
    byte[] endMarker;
    
    int m_iCamUrlScale = -1;  // -1: not yet probed, decided by snapshot load time
    int m_iUseMjpeg = -1;
    /**
     * Set by setCamInstance; when true, foreground frames come from the RTSP path.
     */
    boolean _bUseRtsp = false;
    /**
     * Resolution fixed by the first adjustResolution call and -1 until then; nothing in this class
     * resets it afterwards.
     */
    int _iScreenWidth = -1, _iScreenHeight = -1;
    
    
    public CameraPanasonicWvSeries(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
     
    	super(cpi, strUrlRoot, strUsername, strPassword);
        
    	getScaleState().setInitialScaleDown(1,1);
    	_iRetryType = 2;
        
    }
    
    
    /**
     * Each entry pairs an extra make and model name with one of this class's model constants, so,
     * for example, WV-SFN130 is listed against the WV-SF138 constant.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels(){
    	return new CameraProviderInterface.CompatibleMakeModel[] {
    			new CameraProviderInterface.CompatibleMakeModel("Panasonic","Panasonic WV-SW158", CAMERA_PANASONIC_WV_SW155_175),
    	    	new CameraProviderInterface.CompatibleMakeModel("Panasonic","Panasonic WV-SFN130", CAMERA_PANASONIC_WV_SF138),
    	    	new CameraProviderInterface.CompatibleMakeModel("Panasonic", "Panasonic BB-SW172", CAMERA_PANASONIC_BB_ST162),
    			};
    }
    
    
    
    @Override
    public void setBitOptions(long lOptions) {
    	// Called on every options change, so a scale mode already chosen by the snapshot timing
    	// probe is overwritten here.
    	super.setBitOptions(lOptions);
    	   	
    	
    	// The WV-SFV481 is always held at 1280x960 (3). For other models PREFER_QUALITY_OVER_SPEED skips the
    	// timing probe (1), and without it the first snapshot decides (-1).
    	if(CAMERA_PANASONIC_WV_SFV481.equals(getProvider().getCameraMakeModel())) {
    		m_iCamUrlScale = 3;
    	}else{
	        m_iCamUrlScale = isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED) ? 1 : -1;
    	}
    	
    	
    }
    
    @Override
    public void setCamInstance(String strCamInstance) {
    	super.setCamInstance(strCamInstance);
    	
    	// Non-numeric, empty, zero or negative instances give false, so those cameras use MJPEG or
    	// snapshots; "2" selects RTSP stream 2.
    	_bUseRtsp = StringUtils.toint(strCamInstance, -1) > 0;
    }
    
    
    @Override
    protected String getRtspHttpUrl(int iScreenWidth, int iScreenHeight, boolean bForeground) {
    	String sUrl;
    	
    	if(CAMERA_PANASONIC_WV_SPW531.equals(getProvider().getCameraMakeModel())){
    		// maps stream number to the camera's ONVIF profile number
    		int i_arrCorProfiles[] = { 3, 4, 5, 1, 2 };
    		
    		// Defaults to profile 1 when the instance is not a number.
    		int iProfile = StringUtils.toint(m_strCamInstance, 1);
    		// Instances 1 to 5 are remapped, so "2" becomes profile 4; larger numbers such as 7
    		// are used as the profile directly.
    		if(iProfile <= i_arrCorProfiles.length )
    			iProfile = i_arrCorProfiles[iProfile-1];
    			
    		sUrl = m_strUrlRoot + String.format("/ONVIF/MediaInput?profile=3_def_profile%1$d&http", iProfile);
    	}else
    		sUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, getCamInstance());
    	
        // The HTTP URL is turned into the RTSP-over-HTTP form the base class connects with.
        return convertHttpUrlToRtspHttp(sUrl);
    }
    
    
    /**
     * Only the first call has an effect: it fixes _iScreenWidth and _iScreenHeight from
     * m_iCamUrlScale, and later calls return at once, so a new requested size or a rescaled mode
     * is ignored. For example, mode 2 gives 640x480 whatever size was asked for, while modes 1 and
     * -1 keep the requested size.
     */
    public void adjustResolution(int iScreenWidth, int iScreenHeight, boolean bForeground) {
    	
    	if(_iScreenWidth < 0) {
    		
    		switch(m_iCamUrlScale) {
		    	case 2:
		    		_iScreenWidth = 640;
		    		_iScreenHeight = 480;
		    		break;
		    	case 3:
		            _iScreenWidth = 1280;
		            _iScreenHeight = 960;
		            break;
		            
		    	default:
                    // use the requested resolution
		    		_iScreenWidth = iScreenWidth;
		    		_iScreenHeight = iScreenHeight;	    		
	    	}
    		getScaleState().setInitialScaleDown(1,1);
    		
    	}

    }
    
    
    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bForeground) {

        int iScaleDown;
    	
    	// RTSP frames are requested at the resolution fixed by adjustResolution, not the caller's
    	// size.
    	if(bForeground && _bUseRtsp) {
    		
    		adjustResolution(iScreenWidth,iScreenHeight,bForeground);
    		return super.getBitmap(_iScreenWidth,_iScreenHeight,bForeground);
    	}
    	
    	// MJPEG is tried only in the foreground, after the scale mode is known (m_iCamUrlScale >= 0)
    	// and while m_iUseMjpeg is not 0. m_iUseMjpeg is -1 when untried, 2 for the /cgi-bin/mjpeg
    	// stream, 1 for /nphMotionJpeg, and 0 for snapshots only.
    	if(bForeground && m_iCamUrlScale >= 0 && m_iUseMjpeg != 0) {
        	// True when this call opens a new connection and false when it reads from one already
        	// open; only new connections get the gray-frame check and the fallback below.
        	boolean bRetry = true;
        	Bitmap bm = null;
        	
    		if(_s == null){
    			
    			// Once the /nphMotionJpeg stream has worked (m_iUseMjpeg 1), reconnects skip the
    			// /cgi-bin/mjpeg attempt.
    			if(m_iUseMjpeg == -1 || m_iUseMjpeg == 2) {
    			
	    			adjustResolution(iScreenWidth,iScreenHeight,bForeground);
		            String sUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG_2, _iScreenWidth, _iScreenHeight);
		            
		            try {
    	    			_s = WebCamUtils.createSocketResponse(sUrl, getUsername(), getPassword(), WebCamUtils.getFirefoxRequestHeader(), WebCamUtils.READ_TIMEOUT, null, true);
    	    			_is = _s.getInputStream();
        	            endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
        	            m_iUseMjpeg = 2;
		            }catch(Exception e) {
		            	// Clears any partly opened socket so _s stays null and the next URL is
		            	// tried.
		            	lostFocus();
		            }
		            
    			}

	            // Reached when the first URL was skipped or failed.
	            if(_s == null){
	            	    			
	    			adjustResolution(iScreenWidth,iScreenHeight,bForeground);
					String sUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, _iScreenWidth, _iScreenHeight);
					
					try {
						
						_s = WebCamUtils.createSocketResponse(sUrl, getUsername(), getPassword(), WebCamUtils.getFirefoxRequestHeader(), WebCamUtils.READ_TIMEOUT, null, true);
                	    _is = _s.getInputStream();
                	    endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
                	    m_iUseMjpeg = 1;
                	    
                	    
					}catch(Exception e) {
						
						lostFocus();
		            	Log.d(TAG, "create mjpeg connection failed", e);
		            }
	
	            }
	            
				if(_s == null) {
					// no MJPEG stream available, fall back to snapshots
					m_iUseMjpeg = 0;
				}

            }else
            	bRetry = false;
            
            if(_s != null) {
            	// The current scale-down factor is passed to the MJPEG reader.
            	iScaleDown = getScaleState().getScaleDown(bForeground);
            	try {
            		
    	            bm = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
    	            
    	            if(bRetry && bm != null) {
    	            	
    	            	// discard a gray first frame from a new connection
    	            	if(CameraPanasonicBlKxSeries.isGray(bm))
    	            		bm = null;
    	            	
    	            }
    	            
            	}catch(Exception e) {
            		// treated as no frame
            	}

				// A missing frame or an interrupted thread closes the stream, so the next call
				// reconnects instead of reading a broken stream.
				if(bm == null || Thread.currentThread().isInterrupted()){
					lostFocus();
				}
				
            }
            
            // A read failure on an already open stream returns null without disabling MJPEG; the
            // stream was closed above, so the next call opens a new one.
            if(bm != null || !bRetry)
            	return bm;

        	// A freshly opened stream that gave no usable frame disables MJPEG for good, and the
        	// call repeats once on the snapshot path; the repeat cannot loop, because m_iUseMjpeg
        	// 0 skips the MJPEG block.
        	m_iUseMjpeg = 0;
			if(Thread.currentThread().isInterrupted())
				return null;
			
			return getBitmap(iScreenWidth,iScreenHeight,bForeground);
        }
        
		// This closes any open MJPEG socket before falling back to snapshots, for example when
		// bForeground is false.
		lostFocus();
		Bitmap bm;
        // The snapshot is scaled down by the same factor as the stream frames.
        iScaleDown = getScaleState().getScaleDown(bForeground);
        
        // The first snapshot is taken at the requested size and timed to choose the scale mode.
        // Over 4000 ms picks 640x480 (2), or 1280x960 (3) when PREFER_QUALITY_OVER_SPEED is set. Otherwise the
        // requested size is kept (1).
        if(m_iCamUrlScale < 0) {
        
            // The probe uses the caller's size, not _iScreenWidth, because adjustResolution has
            // not run yet.
            String sUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, iScreenWidth, iScreenHeight);
            long lStart = System.currentTimeMillis();
            bm = WebCamUtils.loadWebCamBitmapManual(sUrl, getUsername(), getPassword(), iScaleDown);
            // For example, a probe taking 5200 ms without PREFER_QUALITY_OVER_SPEED sets mode 2,
            // and later frames are 640x480; one taking 900 ms sets mode 1.
            if(System.currentTimeMillis() - lStart > 4000) {
                if(!isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED))
                	m_iCamUrlScale = 2;
                else
                    m_iCamUrlScale = 3;
            }else{
            	m_iCamUrlScale = 1;
            }
            
        }else {
        	
        	// Snapshots after the probe use the resolution fixed for the chosen mode.
        	adjustResolution(iScreenWidth,iScreenHeight,bForeground);
        	String sUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, _iScreenWidth, _iScreenHeight);
        	bm = WebCamUtils.loadWebCamBitmapManual(sUrl, getUsername(), getPassword(), iScaleDown);
        	
        }
        
        return bm;
    }

    
    @Override
    public void lostFocus(){
    	// Besides the base class cleanup, this drops the MJPEG stream so getBitmap starts a new
    	// connection.
    	super.lostFocus();
        CloseUtils.close(_is); _is = null;
        WebCamUtils.close(_s); _s = null;
    }

    
    @Override
    public boolean gotoHomePosition() {
        // Preset 0 is sent as the home position.
        String sText = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/cgi-bin/camctrl?preset=0&Language=0", getUsername(), getPassword(), 15000);
        return sText != null;
    }

    @Override
    public boolean gotoPreset(int iPosition) {
        String sText = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/cgi-bin/camctrl?preset=" + iPosition + "&Language=0", getUsername(), getPassword(), 15000);
        return sText != null;
    }

    @Override
    public boolean setPreset(int iPosition) {
    	String sPage = m_strUrlRoot + "/cgi-bin/set_preposi?Language=0";
    	
        // The form gives preno the position and preposiid_display the position minus one, so
        // position 3 posts preno=3&preposiid_display=2.
        String sUrl = String.format("preno=%1$d&preposiid_display=%2$d&preposiid=++++++++++++++++&maskarea=&Language=0", iPosition, iPosition-1);
        String sText = WebCamUtils.postWebCamTextManual(sPage, getUsername(), getPassword(), 15000, sUrl);
        return sText != null;
    }

    @Override
    public boolean panKeyDown(PanDirection eDirection) {

        int iPanStep = 1;
        int iTiltStep = 0;
        // Left sets pan to -1 and falls through to Right's break, so Left sends pan=-1 and Right
        // keeps pan=1, both with tilt 0.
        switch(eDirection) {
        case Left:
            iPanStep = -1;
        case Right:
            break;
        case Up:
            iTiltStep = -1;
            iPanStep = 0;
            break;
        case Down:
            iTiltStep = 1;
            iPanStep = 0;
            break;
        default:
        	return false;
        }
        String sText = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + String.format("/cgi-bin/camctrl?pan=%1$d&tilt=%2$d&Language=0", iPanStep, iTiltStep), getUsername(), getPassword(), 15000);
        return sText != null;
    }

    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM eDirection) {
    	int iZoom;
    	switch(eDirection) {
    	case IN:
    		// Each press sends one step of 2 in or -2 out.
    		iZoom = 2;
    		break;
    		
    	case OUT:
    		iZoom = -2;
    		break;
    		
    	default:
    		return false;
    	}
    	
    	
        String sText = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/cgi-bin/directctrl?zoom=" + iZoom, getUsername(), getPassword(), 15000);
        return sText != null;
    }
    
    
    
    
    @Override
    public boolean setRelay(int iRelayIndex, boolean bOpen) {
        // iRelayIndex is not used: open sends almtrm=nc and closed sends almtrm=no.
        String sText = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/cgi-bin/pioctrl?almtrm=" + (bOpen ? "nc" : "no"), getUsername(), getPassword(), 15000);
        return sText != null;
    }


	@Override
	public AudioStub createAudio() {
	
		// RTSP cameras take their audio from the base class.
		if(_bUseRtsp)
    		return super.createAudio();
		
		String sCameraMakeModel = getProvider().getCameraMakeModel();
		AudioStub a;
		
		
		// These models use the class that also takes an audio-out URL; of them, only WV-SW174 and
		// WV-SW559 set 2560 record bytes.
		if(CAMERA_PANASONIC_BL_VT164WU.equals(sCameraMakeModel)
				|| CAMERA_PANASONIC_BB_SC384.equals(sCameraMakeModel)
				|| CAMERA_PANASONIC_WV_SW174.equals(sCameraMakeModel)
				|| CAMERA_PANASONIC_BL_VP101.equals(sCameraMakeModel)
				|| CAMERA_PANASONIC_WV_SW559.equals(sCameraMakeModel)
				|| CAMERA_PANASONIC_BB_ST162.equals(sCameraMakeModel)
				|| CAMERA_PANASONIC_WV_SPW531.equals(sCameraMakeModel)
				) {
			
			String sUrl = m_strUrlRoot + "/cgi-bin/audio?connect=start&protocol=http&mode=in";
			String sAudioOut = m_strUrlRoot + "/cgi-bin/audio_out?Language=0";
			a = new AudioPanasonicWvBlSeries(sUrl, sAudioOut, getUsername(), getPassword(), 0);
			
			if(CAMERA_PANASONIC_WV_SW174.equals(sCameraMakeModel)
				|| CAMERA_PANASONIC_WV_SW559.equals(sCameraMakeModel)) {
				
				((AudioPanasonicWvBlSeries)a).setRecordBytes(2560);
				
			}
			
		}else if(CAMERA_WV_NS202.equals(sCameraMakeModel)
				|| CAMERA_PANASONIC_WV_SW155_175.equals(sCameraMakeModel)
				|| CAMERA_PANASONIC_WV_ST165.equals(sCameraMakeModel)
				|| CAMERA_PANASONIC_WV_SP305.equals(sCameraMakeModel)
				|| CAMERA_WV_SC385.equals(sCameraMakeModel)
				|| CAMERA_PANASONIC_WV_SF138.equals(sCameraMakeModel)) {
				
			// This group shares the same input URL but uses the other audio class with G726 left
			// packing.
			String sUrl = m_strUrlRoot + "/cgi-bin/audio?connect=start&protocol=http&mode=in";
			a = new AudioPanasonicWvNpSeries(sUrl, getUsername(), getPassword(), 0);
			
			((AudioPanasonicWvNpSeries)a).setPackingAlignment(NativeLib.G726_PACKING_LEFT);
				
		}else{
			
			// Any other model gets the mixed-mode stream with no packing set.
			String sUrl = m_strUrlRoot + "/nphAudio?Mode=Mixed";
			a = new AudioPanasonicWvNpSeries(sUrl, getUsername(), getPassword(), 0);
			
		}

		return a;
	}
	
	
	
	
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int index){
		// Maps a button index onto g_extraLabels.
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, index);
	}
	
	
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String label){
		if(ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(label)) return g_extraLabelsPatrol;
		if(ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(label)) return ExtraButtons.g_extraLabelsMotion;
		
		// Labels other than patrol and motion have no sub-buttons.
		return null;
	}
	
	
	
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL el) {
		
	    String strUrl = null;
	    switch(el){
	    
	    	case FOCUS_DECR:
	    		strUrl = m_strUrlRoot + "/cgi-bin/directctrl?focus=-3";
	    		break;
	    		
	    	case AUTO_FOCUS:
	    		strUrl = m_strUrlRoot + "/cgi-bin/camctrl?af=on";
	    		break;
	    		
	    	case FOCUS_INCR:
	    		strUrl = m_strUrlRoot + "/cgi-bin/directctrl?focus=3";
	    		break;    		   	
	    	
	        case PATROL:
	            strUrl = m_strUrlRoot + "/cgi-bin/camctrl?atmode=seq";
	            break;
	    	
			case PAN_HORZ:
	            strUrl = m_strUrlRoot + "/cgi-bin/camctrl?atmode=atpan";
	            break;

			case AUTO_TRACK:
	            strUrl = m_strUrlRoot + "/cgi-bin/camctrl?atmode=attrack";
	            break;
	            
			case STOP:
	            strUrl = m_strUrlRoot + "/cgi-bin/camctrl?atmode=off";
	            break;
	    	
	    	
	        case MOTION_ON:
	        case MOTION_OFF:
	            // One case handles both motion labels; bOn selects the value 1 or 0.
	            boolean bOn = el==ExtraButtons.EXTRA_LABEL.MOTION_ON;
	                        
	           String strMakeModel = getProvider().getCameraMakeModel();
	            // The same model group as the first branch of createAudio switches motion alerts
	            // through alarm_mail; other models use jpeg_alarm.
	            if(CAMERA_PANASONIC_BL_VT164WU.equals(strMakeModel)
	                        || CAMERA_PANASONIC_BB_SC384.equals(strMakeModel)
	                        || CAMERA_PANASONIC_WV_SW174.equals(strMakeModel)
	                        || CAMERA_PANASONIC_BL_VP101.equals(strMakeModel)
	                        || CAMERA_PANASONIC_WV_SW559.equals(strMakeModel)
	                        || CAMERA_PANASONIC_BB_ST162.equals(strMakeModel)
							|| CAMERA_PANASONIC_WV_SPW531.equals(strMakeModel)
	                        
	                        
	                        ) {
	                strUrl = m_strUrlRoot + String.format("/cgi-bin/alarm_mail?mail=%1$s", bOn ? "1" : "0");
	                      
	            }else{
	                
	                strUrl = m_strUrlRoot + String.format("/cgi-bin/jpeg_alarm?cmd_alarm=%1$s", bOn ? "1" : "0");
	                
	            }
	            
	            break;

	        default:
	            return false;

	    }

	  	if(strUrl == null)
	  		return false;
	              
	  	// Each button sends one GET, and any non-null reply counts as success.
	  	String sText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
	  	
		return sText != null;
		
	}
	 
	 
	
	
	/**
	 * Provider entry that creates this driver's metadata with CAPABILITIES; it reports that the
	 * device is not a DVR.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}
		@Override
		public boolean isDvr(){return false;}
		@Override
	    public String getComment(){
	    	// Setup hint for the user: the camera must send G726 32 kbps audio, and the Ch.# field
	    	// holds the stream number that setCamInstance reads.
	    	return "Select g726 32kbps audio in camera's settings. Enter stream number in Ch.# field.";
	    }
	}

}
