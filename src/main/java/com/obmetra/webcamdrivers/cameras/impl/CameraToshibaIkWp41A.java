/*
 * Drives a Toshiba IK-WP41A network camera: still images, PTZ moves and presets, infrared light
 * modes, patrol moves and audio, all over HTTP CGI requests. Background calls to getBitmap fetch a
 * single JPEG each time, while foreground calls read successive parts from an MJPEG stream held
 * open in socketResponse across calls. lostFocus closes that stream, and getBitmap also calls it
 * after a failed frame, so the next foreground call reconnects. Extra buttons are two-level:
 * getExtraButtonLabel exposes two group labels, getExtraButtonList maps each group to its items,
 * and extraButtonKeyDown sends the request for an item.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.MjpegUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

//------------------------------------------------------------------------------
public class CameraToshibaIkWp41A 
extends CameraInterface.Stub 
{
	static final String TAG = "CameraToshibaIkWp41A";
	static final int CAPABILITIES = 37133;
	
	static final String URL_PATH_JPEG = "/cgi-bin/ipcam/livejpeg";
	static final String URL_PATH_MJPEG = "/cgi-bin/mjpg/getstream.cgi";
	
	//--------------------------------------------------------------------------
	public static class CameraProvider
		extends CameraProviderInterface.ClassStub
		{
			//----------------------------------------------------------------------
			public CameraProvider(
				String strMake
			,	String strModel
			){
				super(
				 strMake
				,strModel
				,CAPABILITIES
				);
			}
		}
	
	public static final String CAMERA_TOSHIBA_IK_WP41A = "Toshiba IK-WP41A";

	/**
	 * Top-level extra buttons; their order fixes the index that getExtraButtonLabel resolves, and
	 * each entry is a group whose items come from getExtraButtonList.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = new ExtraButtons.EXTRA_LABEL[]{
		ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS,
		ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS
	};
	
	/**
	 * Items of the patrol group; PAN_HORZ, PAN_VERT and STOP each map to a PTZ Type in
	 * extraButtonKeyDown.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabelsPatrol[] = new ExtraButtons.EXTRA_LABEL[]{
		ExtraButtons.EXTRA_LABEL.PAN_HORZ,
		ExtraButtons.EXTRA_LABEL.PAN_VERT,
		ExtraButtons.EXTRA_LABEL.STOP
	};
	
	/**
	 * Items of the light group; extraButtonKeyDown sends each as an IR image setting.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabelsLight[] = new ExtraButtons.EXTRA_LABEL[]{
		ExtraButtons.EXTRA_LABEL.LIGHT_OFF,
		ExtraButtons.EXTRA_LABEL.LIGHT_ON,
		ExtraButtons.EXTRA_LABEL.LIGHT_AUTO
	};
	
	/**
	 * Open MJPEG connection reused by foreground getBitmap calls; null means the next foreground
	 * call must open a new one.
	 */
	WebCamUtils.CreateSocketResponse socketResponse;
	/**
	 * Boundary marker used to split the MJPEG stream into frames; set each time the stream is
	 * opened.
	 */
	byte[] endMarker;
	
	//--------------------------------------------------------------------------
	public CameraToshibaIkWp41A(
		CameraProviderInterface cpi
	,	String strUrlRoot
	,	String strUserName
	,	String strPassword
	){
		super(cpi, strUrlRoot, strUserName, strPassword);
	}
	
	//--------------------------------------------------------------------------
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground)
	{
		Bitmap bitmap = null;
		// Without bForeground, a single JPEG is fetched per call. With it, frames are read from
		// a kept-open MJPEG stream.
		if(!bForeground){
			int nScaleDown = getScaleState().getScaleDown(bForeground);
			
			byte[] buffer = WebCamUtils.loadWebCamBinaryManual(
				m_strUrlRoot + URL_PATH_JPEG
			,	getUsername()
			,	getPassword()
			);
				
			// Replies of 500 bytes or fewer are not decoded. Before decoding, the buffer's first
			// two bytes are copied over offsets 34 and 35, and decoding starts at offset 34, so
			// the first 34 bytes are skipped.
			if(buffer != null && buffer.length > 500){
		        System.arraycopy(buffer, 0, buffer, 34, 2);
		        bitmap = WebCamUtils.decodeBitmapFromBuf(buffer, 34, nScaleDown);
			}
		}else{
			// Opens the stream only when none is held, so consecutive foreground calls keep
			// reading frames from one connection.
			if(socketResponse == null){
				String strUrl = m_strUrlRoot + 
					String.format(URL_PATH_MJPEG, getUsernameUrlEncoded(), getPasswordUrlEncoded());
				try{
					socketResponse = WebCamUtils.createSocketResponse(
							strUrl
						,	getUsername()
						,	getPassword()
						,	null
						,	WebCamUtils.READ_TIMEOUT
						,	(String) null
						,	true
					);
					
					// The marker is taken from the response headers, with END_MARKER_BINARY passed
					// as the default; a failure in either step is logged and leaves the stream
					// unset or unusable.
					endMarker = CameraUtils.getEndMarkerFromHeaders(socketResponse.getResponseHeadersMap(), END_MARKER_BINARY);
				}catch(Exception e){
					Log.d(TAG, "create mjpeg connection failed" , e);
				}
			}
			
			if(socketResponse != null){
				InputStream is = socketResponse.getInputStream();
				int nScaleDown = getScaleState().getScaleDown(bForeground);
				
				try{
					Ptr<String> contentType = new Ptr<String>();
					// Reads the next part up to the end marker; errors while reading are swallowed
					// and leave bitmap null.
					ByteArrayOutputStream baos = MjpegUtils.getNextBoundaryBlock(is, endMarker, 153600, contentType);
					if(baos != null){
						byte[] buffer = baos.toByteArray();
				        // The same two-byte copy and offset-34 decode as the single-JPEG path,
				        // applied to each stream part.
				        System.arraycopy(buffer, 0, buffer, 34, 2);
				        bitmap = WebCamUtils.decodeBitmapFromBuf(buffer, 34, nScaleDown);
					}
				}catch(Exception e){
				}

				// On a failed frame or an interrupted thread the connection is closed, so the next
				// call reopens it instead of reading from a stream in an unknown position.
				if(bitmap == null || Thread.currentThread().isInterrupted() || !bForeground){
					lostFocus();
				}
			}
		}
		
		return bitmap;
	}

	//--------------------------------------------------------------------------
	@Override
	public void lostFocus() 
	{
		// Closes and forgets the stream; safe to call repeatedly, since the next foreground
		// getBitmap reopens it when it finds null.
		WebCamUtils.close(socketResponse);
		socketResponse = null;
	}

	//--------------------------------------------------------------------------
	@Override
	public boolean gotoPreset(int nNumber) 
	{
		// The preset number is sent shifted two bytes up: preset 3 gives Type=196608, unlike
		// setPreset, which shifts one byte. The reply is ignored and true is returned.
		WebCamUtils.loadWebCamTextManual(
				m_strUrlRoot + "/cgi-bin/remotecon_ptz.cgi?Type=" + nNumber*256*256
			,	getUsername()
			,	getPassword()
			,	15000
			);
		
		return true;
	}

	//--------------------------------------------------------------------------
	@Override
	public boolean setPreset(int nNumber) 
	{
		// Preset 3 gives Type=768; the reply is not checked.
		WebCamUtils.loadWebCamTextManual(
				m_strUrlRoot + "/cgi-bin/remotecon_ptz.cgi?Type=" + nNumber*256
			,	getUsername()
			,	getPassword()
			,	15000
			);
		
		return true;
	}

	//--------------------------------------------------------------------------
	@Override
	public boolean panKeyDown(PanDirection pd) 
	{
		String strUrl = null;
		// Only the four straight directions map to a request, each with Pan=1 and Tilt=3; any
		// other direction returns false without contacting the camera.
		switch(pd){
			case Up:
				strUrl = m_strUrlRoot + "/cgi-bin/remotecon_ptz.cgi?Type=1&Pan=1&Tilt=3";
				break;
			case Down:
				strUrl = m_strUrlRoot + "/cgi-bin/remotecon_ptz.cgi?Type=2&Pan=1&Tilt=3";
				break;
			case Left:
				strUrl = m_strUrlRoot + "/cgi-bin/remotecon_ptz.cgi?Type=3&Pan=1&Tilt=3";
				break;
			case Right:
				strUrl = m_strUrlRoot + "/cgi-bin/remotecon_ptz.cgi?Type=4&Pan=1&Tilt=3";
				break;
		}
		
		if(strUrl != null){
			WebCamUtils.loadWebCamTextManual(
					strUrl
				,	getUsername()
				,	getPassword()
				,	15000
			);
			return true;
		}
		return false;
	}

	//--------------------------------------------------------------------------
	@Override
	public boolean panKeyUp(PanDirection pd) 
	{
		// Type=9 is the same request that zoomKeyUp and the STOP extra button send, so releasing
		// any pan key sends one request regardless of direction.
		String strUrl = m_strUrlRoot + "/cgi-bin/remotecon_ptz.cgi?Type=9";
		WebCamUtils.loadWebCamTextManual(
				strUrl
			,	getUsername()
			,	getPassword()
			,	15000
		);
		return true;
	}

	//--------------------------------------------------------------------------
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) 
	{
		String strUrl = null;
		// IN and OUT map to Type 10 and 11; zooming is then held until zoomKeyUp sends Type=9.
		switch(zoom){
			case IN:
				strUrl = m_strUrlRoot + "/cgi-bin/remotecon_ptz.cgi?Type=10";
				break;
			case OUT:
				strUrl = m_strUrlRoot + "/cgi-bin/remotecon_ptz.cgi?Type=11";
				break;
		}
		
		if(strUrl != null){
			WebCamUtils.loadWebCamTextManual(
					strUrl
				,	getUsername()
				,	getPassword()
				,	15000
			);
			return true;
		}
		return false;
	}

	//--------------------------------------------------------------------------
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom) 
	{
		String strUrl = m_strUrlRoot + "/cgi-bin/remotecon_ptz.cgi?Type=9";
		WebCamUtils.loadWebCamTextManual(
				strUrl
			,	getUsername()
			,	getPassword()
			,	15000
		);
		
		return true;
	}

	//--------------------------------------------------------------------------
	@Override
	public AudioStub createAudio() 
	{
		// Audio is read from a separate CGI stream by AudioToshibaIkWp41A, which receives the same
		// credentials.
		String strAudioUrl = m_strUrlRoot + "/cgi-bin/ipcam/getstreamaudio.cgi"; 
		AudioStub audio = new AudioToshibaIkWp41A(
				strAudioUrl
			,	getUsername()
			,	getPassword()
			);
		return audio;
	}

	//--------------------------------------------------------------------------
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int index) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, index);
	}

	//--------------------------------------------------------------------------
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) 
	{
		// Maps a group label back to its item list; any other label, including null, gives null.
		if(ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel)){
			return g_extraLabelsPatrol; 
		}else if(ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)){
			return g_extraLabelsLight; 
		}
		
		return null;
	}
	
	//--------------------------------------------------------------------------
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) 
	{
		String strUrl = null;
		// Patrol items go to the PTZ CGI, while light items set the IR image parameter through the
		// admin CGI (1 off, 3 on, 2 auto). Labels outside both groups return false.
		switch(label){
			case PAN_HORZ:
				strUrl = m_strUrlRoot + "/cgi-bin/remotecon_ptz.cgi?Type=14";
				break;
			case PAN_VERT:
				strUrl = m_strUrlRoot + "/cgi-bin/remotecon_ptz.cgi?Type=17";
				break;
			case STOP:
				strUrl = m_strUrlRoot + "/cgi-bin/remotecon_ptz.cgi?Type=9";
				break;
				
			case LIGHT_OFF:
				strUrl = m_strUrlRoot + "/cgi-bin/admin/param.cgi?type=Set&Image.ImageBasic.IR=1";
				break;
			case LIGHT_ON:
				strUrl = m_strUrlRoot + "/cgi-bin/admin/param.cgi?type=Set&Image.ImageBasic.IR=3";
				break;
			case LIGHT_AUTO:
				strUrl = m_strUrlRoot + "/cgi-bin/admin/param.cgi?type=Set&Image.ImageBasic.IR=2";
				break;
		}
		
		if(strUrl != null){
			WebCamUtils.loadWebCamTextManual(
					strUrl
				,	getUsername()
				,	getPassword()
				,	15000
			);
			return true;
		}
		return false;
	}	
	
	//--------------------------------------------------------------------------
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		// Returns true because background calls fetch single JPEGs while foreground calls read
		// from the held MJPEG stream.
		return true;
	}
}
