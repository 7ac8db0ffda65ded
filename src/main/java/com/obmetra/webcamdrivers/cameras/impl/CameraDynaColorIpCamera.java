/*
 * Reads MJPEG frames over a socket on its own port, while audio comes from an RTSP stream decoded
 * by AudioFfmpeg. Unless quality is preferred, that decoder also retrieves video, and getBitmap
 * returns its last frame before touching the MJPEG socket. The constructor derives m_strMjpegUrl
 * from the root's host and port. getBitmap opens _s and _is lazily and keeps them across calls,
 * and lostFocus closes both so the next call reconnects.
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
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.InputStream;
import java.net.URL;

public class CameraDynaColorIpCamera extends CameraInterface.Stub
{
    public static final String CAMERA_DYNACOLOR_HAWK="DynaColor DynaHawk Camera";
    public static final String CAMERA_PROCCTV_CAMVIEW_FH="PROCCTV CamView FH Series";
    public static final String CAMERA_OPENEYE_CM710="OpenEye CM-710";
    public static final String CAMERA_ECL_IP55MP="ECL-IP55MP";
    public static final String CAMERA_LEVELONE_FCS5051="LevelOne FCS-5051";    
    public static final String CAMERA_PLANET_ICA_HM131="Planet ICA-HM131";

    static final int DEFAULT_PORT=8008;
    static final int CAPABILITIES=4113;
    /**
     * Default frame boundary, passed as the fallback to getEndMarkerFromHeaders when the stream is
     * opened.
     */
    static final byte[] END_MARKER="--nes".getBytes();
    
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strMake,String strModel)
        {
            super(strMake,strModel,CAPABILITIES);
        }
        
        public boolean isDvr()
        {
            return false;
        }
        
        public String getComment()
        {
            return "Lower resolution/framerate and select H264+H264+MJPEG mode in camera settings. Audio uses RTSP port 554.";
        }
        
        public PROTOCOL getProtocol()
        {
            return PROTOCOL.CUSTOM_PORT;
        }
        
        public int getDefaultPort()
        {
            return DEFAULT_PORT;
        }
        
        public String getPortLabel()
        {
            return "MJPEG Port";
        }
        
        public int getPortOverrideCount()
        {
            return 1;
        }
        
        public String getPortOverrideName(int i)
        {
            return "RTSP";
        }        
    }
    
    /**
     * Stays null if the root URL could not be parsed, and getBitmap then always returns null.
     */
    String m_strMjpegUrl; 
    
    WebCamUtils.CreateSocketResponse _s;
    InputStream _is;
    byte[] endMarker;

    public CameraDynaColorIpCamera(CameraProviderInterface camProvider,String strUrlRoot,String strUsername,String strPassword)
    {
        super(camProvider,strUrlRoot,strUsername,strPassword);
        
        try
        {
            URL u=new URL(m_strUrlRoot);
            String strHost=u.getHost();
            int nPort=u.getPort();
            if (nPort<0)
            {
                nPort=DEFAULT_PORT;
                String strCam=camProvider.getCameraMakeModel();
                if (strCam.equals(CAMERA_OPENEYE_CM710))
                {
                    nPort=5400;
                }
                else
                if (strCam.equals(CAMERA_PROCCTV_CAMVIEW_FH))
                {
                    nPort=5400;
                }
            }
            m_strMjpegUrl="http://"+strHost+":"+nPort+"/";
        }
        catch (Exception e)
        {
            Log.e("rc_commons","failed to create mjpeg url",e);
        }        
    }

    public Bitmap getBitmap(int nWidth,int nHeight,boolean bForeground)
    {
        // A frame already decoded by the audio stream avoids a separate MJPEG request.
        Bitmap bitmap=getLastFrameFromAudioFfmpeg();
        if (bitmap!=null)
        {
            return bitmap;
        }
        
        String strUrl;
        strUrl=m_strMjpegUrl;
        if (strUrl==null)
            return null;
        // A failed connect is only logged; _is stays null, this call returns null, and the next
        // call tries again.
        if (_is==null)
        {
            try
            {
                _s=WebCamUtils.createSocketResponse(strUrl,getUsername(),getPassword(),null,WebCamUtils.READ_TIMEOUT,(String)null,true);
                _is=_s.getInputStream();
                endMarker=CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(),END_MARKER);
            }
            catch (Exception e)
            {
                Log.d(TAG,"create mjpeg connection failed",e);
            }
        }
        if (_is!=null)
        {
            // The scale-down factor depends on whether the view is in the foreground and is
            // applied while decoding.
            int nScaleDown=getScaleState().getScaleDown(bForeground);
            try
            {
                // A read that throws leaves bitmap null, which closes the connection below.
                bitmap=WebCamUtils.readBitmapFromInputStreamMjpeg(_is,false,nScaleDown,endMarker,null,0);
            }
            catch (Exception e)
            {
            }
            // The socket stays open only after a successful foreground read on a thread
            // that was not interrupted. Otherwise it is closed and the next call reconnects.
            if (!bForeground||bitmap==null||Thread.currentThread().isInterrupted())
            {
                lostFocus();
            }
            
        }
        return bitmap;
    }
    
    /**
     * Closes the stream before the socket response object and nulls both, so getBitmap's null
     * check on _is triggers a reconnect.
     */
    public void lostFocus()
    {
        CloseUtils.close(_is);
        _is=null;
        WebCamUtils.close(_s);
        _s=null;
    }

    public AudioStub createAudio()
    {
        // Channel 1, or an empty or unparsable channel, uses "/h264" and any other uses "/h264_2";
        // the RTSP port comes from the "RTSP" override, defaulting to 554.
        int nIndex=StringUtils.toint(m_strCamInstance,1)-1;
        String strRtspUrl=WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot+(nIndex==0?"/h264":"/h264_2"),StringUtils.toint(getPortOverrides().get("RTSP"),554));
        strRtspUrl=CameraStubRtsp.convertHttpUrlToRtsp(strRtspUrl,getUsername(),getPassword(),true,false);
        AudioFfmpeg audio=new AudioFfmpeg(strRtspUrl,getUsername(),getPassword());
        // Unless PREFER_QUALITY_OVER_SPEED is set, the audio stream also decodes video, which getBitmap prefers.
        if (!isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED))
        {
            audio.setRetrieveVideo(true);
        }
        return audio;
    }
    
}
