/*
 * Gets video frames from a camera station server through its developer web-service port. On the
 * first frame request getBitmap opens a keep-alive control socket and makes four SOAP calls on it
 * in order: list recording sources to find the source token, read that source's capabilities, set
 * a stream profile, and ask for the stream URI. It then closes the control socket and builds
 * _streamUrl on the video port. Later frames go either to the embedded MJPEG handler or to the
 * inherited RTSP-over-HTTP code, and both read _streamUrl back through the URL getters.
 * _iVideoType records which path is live and must be set before the profile and URI calls.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Implements PathProvider so the MJPEG handler asks this object for its URL, which is the
 * _streamUrl found during setup.
 */
public class CameraAxisCameraStation extends CameraStubRtspManualOverHttp implements CameraStubMjpeg.PathProvider {
	static final int CAPABILITIES = 4113;
	
	public static final String CAMERA_AXIS_CAMERA_STATION = "Axis Camera Station";

	static final int DEFAULT_PORT = 50333;

	/**
	 * Control socket that carries the SOAP requests; it is open only during setup in getBitmap,
	 * and disconnect also closes it.
	 */
	Socket sControl = null;
	/**
	 * Setup in getBitmap runs only while this is null, and disconnect closes and clears it.
	 */
	Socket sData = null;
	
	
	public CameraAxisCameraStation(CameraProviderInterface c,String urlRoot,String for_username,String for_password) {
		super(c, urlRoot, for_username, for_password);
		setImageBufferKiloBytes(200);
		// The MJPEG handler gets the same camera settings and credentials, and registering this as
		// its path provider makes it stream from getMjpegUrl, i.e. _streamUrl.
		_mjpegHandler = new CameraStubMjpeg(c, urlRoot, for_username, for_password);
		_mjpegHandler.setPathProvider(this);
	}
	
	/**
	 * Registration data: port 50333 is the developer API port, and one port override named Video
	 * lets the stream port differ from the default of that port plus one.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake,String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}

		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}

		@Override
		public String getPortLabel() {
			return "Developer API port";
		}

		@Override
		public int getPortOverrideCount() {
			return 1;
		}
		@Override
		public String getPortOverrideName(int index) {
			return "Video";
		}
		@Override
		public String getComment() {
			return String.format("The default %1$s is %2$d. Assumes Video stream port is Dev port+1. Must enable Developer API in server.",getPortLabel(),getDefaultPort());
		}
		
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		
	}
	
	/**
	 * Both stream getters ignore the size and return the URL built in getBitmap, which is null
	 * until setup has succeeded.
	 */
	@Override
	public String getMjpegUrl(int iWidth, int iHeight, boolean bForeground) {
		return _streamUrl;
	}
	
	@Override
	protected String getRtspHttpUrl(int iWidth, int iHeight,boolean bForeground) {
		return _streamUrl;
	}

	/**
	 * There is no single-picture URL, so frames come only from the MJPEG or RTSP stream.
	 */
	@Override
	public String getJpegUrl(int iWidth, int iHeight,boolean bForeground) {
		return null;
	}
	
	/**
	 * The RTSP OPTIONS, DESCRIBE and PLAY requests all use the full stream URL as given; PLAY
	 * ignores bTcp and the content base.
	 */
	@Override
	protected String getRtspOptionsPath(String strUrl) {
		return strUrl;
	}
	@Override
	protected String getRtspDescribePath(String strUrl) {
		return getRtspOptionsPath(strUrl);
	}
	@Override
	protected String getRtspPlayPath(String strUrl,boolean bTcp,String strContentBase) {
		return getRtspOptionsPath(strUrl);
	}
	
	/**
	 * POST header with slots for path, SOAPAction suffix, body length, host and port. It ends
	 * without the blank line so that getSoapResponse can add an Authorization line first, and
	 * Keep-Alive lets all four setup calls share one socket.
	 */
	static final String REQUEST_HDR = "POST %1$s HTTP/1.1\r\n"+
			"Content-Type: text/xml; charset=utf-8\r\n"+
			"User-Agent: neurospeech.wsclient.android\r\n"+
			"SOAPAction: http://www.axis.com%2$s\r\n" + 
			"Content-Length: %3$d\r\n"+
			"Host: %4$s:%5$d\r\n" + 
			"Connection: Keep-Alive\r\n" +
			"";
	static final String SOAP_ENV = "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "+
			"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "+
			"xmlns:soap12=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap12:Body>%1$s</soap12:Body></soap12:Envelope>";
	static final String BODY_LIST_SOURCES = "<ListSources xmlns=\"http://www.axis.com/webservice/storage\">"+
											"<Skip>0</Skip><Take>100</Take></ListSources>";
	static final String BODY_GET_SOURCE_CAPABILITY = "<GetSourceCapability xmlns=\"http://www.axis.com/webservice/camerastation\">"+
			"<SourceToken>%1$s</SourceToken></GetSourceCapability>";
	/**
	 * Framerate 2.0 and compression 30 are fixed; the encoding and the WxH resolution are filled
	 * in from the chosen video type and capability.
	 */
	static final String BODY_SET_STREAM_PROFILE = "<SetStreamProfile xmlns=\"http://www.axis.com/webservice/camerastation\"><info>"+
			"<SourceToken xmlns=\"http://www.axis.com/webservice/camerastation/schema\">%1$s</SourceToken>"+
			"<VideoEncoding xmlns=\"http://www.axis.com/webservice/camerastation/schema\">%2$s</VideoEncoding>"+
			"<Framerate xmlns=\"http://www.axis.com/webservice/camerastation/schema\">2.0</Framerate>"+
			"<Compression xmlns=\"http://www.axis.com/webservice/camerastation/schema\">30</Compression>"+
			"<Resolution xmlns=\"http://www.axis.com/webservice/camerastation/schema\">%3$dx%4$d</Resolution>"+
			"</info></SetStreamProfile>";
	/**
	 * Asks for an HTTP URI over TCP, used when _iVideoType is 0; BODY_GET_RTSP_ID asks for RTSP
	 * tunneled in HTTP over TCP, used for type 1.
	 */
	static final String BODY_GET_MJPEG_ID = "<GetStreamUri xmlns=\"http://www.axis.com/webservice/camerastation\">"+
			"<SourceToken>%1$s</SourceToken>"+
			"<Transport><Protocol xmlns=\"http://www.axis.com/webservice/camerastation/schema\">HTTP</Protocol>"+
			"<Tunnel><Protocol xmlns=\"http://www.axis.com/webservice/camerastation/schema\">TCP</Protocol></Tunnel>"+
			"</Transport>"+
			"</GetStreamUri>"+
	"";
	static final String BODY_GET_RTSP_ID = "<GetStreamUri xmlns=\"http://www.axis.com/webservice/camerastation\">"+
			"<SourceToken>%1$s</SourceToken>"+
			"<Transport><Protocol xmlns=\"http://www.axis.com/webservice/camerastation/schema\">RTSP</Protocol>"+
			"<Tunnel><Protocol xmlns=\"http://www.axis.com/webservice/camerastation/schema\">HTTP</Protocol>"+
			"<Tunnel><Protocol xmlns=\"http://www.axis.com/webservice/camerastation/schema\">TCP</Protocol></Tunnel>"+
			"</Tunnel>"+
			"</Transport>"+
			"</GetStreamUri>"+
	"";
	
	/**
	 * Sends one SOAP request on an already open connection and returns the response body as text.
	 * It returns null when no status code is read or no Content-Length header is present. Reading
	 * exactly Content-Length bytes leaves the keep-alive socket at the start of the next response.
	 */
	String getSoapResponse(InputStream inStream,OutputStream outStream,String strPath,String strSoapAction,String strBody) throws Exception {
		strBody = String.format(SOAP_ENV, strBody);
		
		Ptr<String> pstrHost = new Ptr<String>();
		Ptr<Integer> pPort = new Ptr<Integer>();
		// Host and port come from m_strUrlRoot, with 50333 when it names no port, and fill the
		// Host header.
		WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, DEFAULT_PORT, pstrHost, pPort, null);
		
		
		String strRequest = String.format(REQUEST_HDR,strPath,strSoapAction,strBody.length(),pstrHost.get(),pPort.get());
		
		if (!StringUtils.isEmpty(getUsername())) {
			strRequest += "Authorization: Basic "+WebCamUtils.getBasicAuthString(getUsername(), getPassword())+"\r\n";
		}
		strRequest += "\r\n"+strBody;
		
		outStream.write(strRequest.getBytes());

		// read response
		int iHttpCode = WebCamUtils.readStatusCode(inStream, null);
		if (iHttpCode <= 0) {
			return null;
		}

		// handle auth error
		if (iHttpCode == 401) {
			// A 401 is recorded in the last URL response, but the body is still read so the socket
			// stays in step.
			WebCamUtils.getLastUrlResponse().set(null,401,-1,null);
		}
		
		// load header
		String strHeaderBlock = WebCamUtils.readResponseHeaders(inStream);
		
		int iContentLength = StringUtils.toint(WebCamUtils.getHeaderValueFromHeaderBlock(strHeaderBlock, "Content-Length"),-1);
		// Without Content-Length, for example in a chunked reply, the body length is unknown and
		// null is returned.
		if (iContentLength < 0) {
			return null;
		}
		byte[] ba = ResourceUtils.readFromInputStream(inStream, iContentLength);
		
		String ret = null;
		if (ba != null) {
			ret = new String(ba);
		}
		return ret;
	}
	
	/**
	 * Returns the token attribute of the RecordingSources entry whose index matches the zero-based
	 * channel, or null if none matches.
	 */
	String getCameraToken(InputStream inStream,OutputStream outStream) throws Exception {
		String strBody = BODY_LIST_SOURCES;
		String strSoapResp = getSoapResponse(inStream,outStream,"/webservice/Storage/StorageBasic","/webservice/storage/ListSources",strBody);
		
		Ptr<Integer> pStream = new Ptr<>();
		// The channel comes from m_strCamInstance, defaults to 1 and is made zero-based, so
		// channel 1 selects index 0.
		final int iChannel = CameraUtils.getChannelAndStream(m_strCamInstance, pStream, 1, 1) - 1;
		
		int iSourceIndex = 0;
		String strReturn = null;
		int iOfs = 0;
		
		while ((iOfs = StringUtils.indexOf(strSoapResp, "<RecordingSources ", iOfs,true)) > 0) {
			if (iSourceIndex == iChannel) {
				String str = strSoapResp.substring(iOfs);
				strReturn = StringUtils.getValueBetween(str, "token=\"", "\"");
				break;
			}
			iSourceIndex++;
		}
		
		return strReturn;
	}
	
	/**
	 * Returns the text of the first element named strNode: for <HasPtz>false</HasPtz> the first
	 * step yields >false and the second keeps what follows the >, giving false.
	 */
	String getNodeValue(String strResponse,String strNode) {
		// ex.: <HasPtz>false</HasPtz>
		String ret = StringUtils.getValueBetween(strResponse, "<"+strNode, "<");
		ret = StringUtils.getValueBetween(ret, ">", null);
		return ret;
	}
	
	/**
	 * Parsed capability data: the chosen width and height, which are -1 when no size was parsed,
	 * and flags for audio, PTZ, JPEG and H.264.
	 */
	class SourceCapability {
		int _iWidth;
		int _iHeight;
		boolean _bHasAudio;
		boolean _bHasPtz;
		boolean _bHasJpeg;
		boolean _bHasH264;
	}
	SourceCapability getCameraCapability(InputStream inStream,OutputStream outStream,String strToken,int iReqWidth,int iReqHeight) throws Exception {
		String strBody = String.format(BODY_GET_SOURCE_CAPABILITY,strToken);

		String str = getSoapResponse(inStream,outStream,"/webservice/CameraStation/DeviceManagement","/webservice/camerastation/GetSourceCapability",strBody);
		
		// Without a GetSourceCapabilityResult block, null is returned.
		str = StringUtils.getValueBetween(str, "<GetSourceCapabilityResult>", "</GetSourceCapabilityResult>");
		if (str != null) {
			SourceCapability o = new SourceCapability();
			o._bHasAudio = "true".equals(getNodeValue(str,"HasAudioIn"));
			o._bHasPtz = "true".equals(getNodeValue(str,"HasPtz"));
			// The match includes the > before each value and the closing VideoEncodings tag, so
			// JPEG and H264 are only found as whole values.
			o._bHasJpeg = StringUtils.contains(str, ">JPEG</VideoEncodings");
			o._bHasH264 = StringUtils.contains(str, ">H264</VideoEncodings");
			
			// find best size
			// ex.: <VideoResolutions>640x480</VideoResolutions>
			o._iWidth = o._iHeight = -1;
			int iOfs = 0;
			while ((iOfs = StringUtils.indexOf(str, "<VideoResolutions", iOfs,true)) > 0) {
				String strSize = str.substring(iOfs);
				strSize = StringUtils.getValueBetween(strSize, ">", "<");
				if (strSize != null) {
					int ix = strSize.indexOf('x');
					// ix > 0 skips values with no x or with an empty width part.
					if (ix > 0) {
						int iWidth = StringUtils.toint(strSize.substring(0,ix),-1);
						int iHeight = StringUtils.toint(strSize.substring(ix+1),-1);
						// The first parsed size is always taken, and a later one replaces it only
						// when it is wider than the current pick and narrower than iReqWidth. With
						// a request of 800 and a pick of 640x480, 720x576 replaces it but 1280x720
						// does not; if 1920x1080 came first it stays.
						if ( o._iWidth < 0 || (iWidth > o._iWidth && iWidth < iReqWidth) ) {
							o._iWidth = iWidth;
							o._iHeight = iHeight;
						}
					}
				}
			}
			return o;
		}
		
		return null;
	}
	
	boolean setCameraStreamProfile(InputStream inStream,OutputStream outStream,String strToken,SourceCapability src) throws Exception {
		// The encoding follows _iVideoType (JPEG for 0, H264 otherwise), so this must run after
		// the type is chosen; success means the reply holds a SetStreamProfileResponse element.
		String strBody = String.format(BODY_SET_STREAM_PROFILE,strToken,(_iVideoType==0?"JPEG":"H264"),src._iWidth,src._iHeight);

		String str = getSoapResponse(inStream,outStream,"/webservice/CameraStation/MediaConfiguration","/webservice/camerastation/SetStreamProfile",strBody);
		
		return StringUtils.contains(str, "<SetStreamProfileResponse");
	}
		
	// returns the stream path taken from the Uri node of the GetStreamUri response
	String getCameraStreamId(InputStream inStream,OutputStream outStream,String strToken) throws Exception {
		// The request body also depends on _iVideoType, so this call too must follow the type
		// choice.
		String strBody = String.format((_iVideoType==0?BODY_GET_MJPEG_ID:BODY_GET_RTSP_ID),strToken);

		String str = getSoapResponse(inStream,outStream,"/webservice/CameraStation/MediaConfiguration","/webservice/camerastation/GetStreamUri",strBody);
		
		// Takes the text after the first <Uri tag up to the next <, then keeps the part after its
		// >.
		str = StringUtils.getValueBetween(str, "<Uri ", "<");
		str = StringUtils.getValueBetween(str, ">", null);
		
		return str;
	}
	
	int _iVideoType = -1; // 0 = mjpeg, 1 = rtsp
	/**
	 * Stream URL built in getBitmap and read back by getMjpegUrl and getRtspHttpUrl.
	 */
	String _streamUrl;
	CameraStubMjpeg _mjpegHandler;
	
	/**
	 * Dispatches on _iVideoType: 0 goes to the MJPEG handler and 1 to the inherited RTSP-over-HTTP
	 * code, while -1 returns null, which makes getBitmap run setup.
	 */
	Bitmap getBitmapInternal(int iWidth, int iHeight,boolean bForeground) {
		Bitmap ret = null;
		if (_iVideoType == 0) {
			ret = _mjpegHandler.getBitmap(iWidth, iHeight,bForeground);
		} else if (_iVideoType == 1) {
			ret = super.getBitmap(iWidth, iHeight,bForeground);
		}
		return ret;
	}
	
	@Override 
	public Bitmap getBitmap(int iWidth, int iHeight,boolean bForeground) {
		// A stream that is already set up answers directly, and only a null frame leads to the
		// setup below.
		Bitmap ret = getBitmapInternal(iWidth, iHeight,bForeground);
		if (ret != null) {
			return ret;
		}
	
		try {
			if (sData == null) {
				// The type is reset first, so a failed setup leaves none and getBitmapInternal
				// returns null.
				_iVideoType = -1;
				
				Ptr<String> pstrHost = new Ptr<String>();
				Ptr<Integer> pPort = new Ptr<Integer>();
				Ptr<Boolean> pbSecure = new Ptr<Boolean>();
				WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, DEFAULT_PORT, pstrHost, pPort, pbSecure);

				// open control socket
				sControl = WebCamUtils.createSocketAndConnect(pstrHost.get(), pPort.get(), pbSecure.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

				InputStream inStream = sControl.getInputStream();
				OutputStream outStream = sControl.getOutputStream();

				// get camera token
				String strToken = getCameraToken(inStream,outStream);
				if (strToken == null) {
					return null;
				}
				
				// get camera capability
				SourceCapability src = getCameraCapability(inStream,outStream,strToken,iWidth,iHeight);
				if (src == null) {
					return null;
				} else if ((!src._bHasJpeg && !src._bHasH264) || src._iWidth < 0) {
					return null;
				}
				
				Ptr<Integer> pStream = new Ptr<>();
				// Only the stream number is used; it defaults to 1 and is made zero-based. Stream
				// 2 with H.264 picks RTSP, stream 2 without H.264 but with JPEG picks MJPEG, and
				// an H.264-only source on stream 1 returns null.
				CameraUtils.getChannelAndStream(m_strCamInstance, pStream, 1, 1);
				int iStreamNum = pStream.get()-1;

				// second stream uses H.264 when available, otherwise JPEG
				if (iStreamNum == 1 && src._bHasH264) {
					_iVideoType = 1;
				} else if (src._bHasJpeg) {
					_iVideoType = 0;
				} else {
					return null;
				}
				
				// set stream profile
				if (!setCameraStreamProfile(inStream, outStream, strToken, src)) {
					return null;
				}
				
				// get media url
				String strStreamId = getCameraStreamId(inStream, outStream, strToken);
				if (strStreamId == null) {
					return null;
				}
				
				
				// Media comes from another port, so the control socket is closed once the stream
				// id is known.
				CloseUtils.close(sControl);
				sControl = null;
				
				// The Video override wins; otherwise the API port plus one is used, e.g. 50333
				// gives 50334.
				final int iVideoPort = StringUtils.toint(getPortOverrides().get("Video"),(pPort.get()+1));
				final int iPort = WebCamUtils.getRealPort(iVideoPort,pbSecure);

				if (_iVideoType == 0) {
					_streamUrl = (!pbSecure.get()?"http://":"https://")+
							pstrHost.get() +":"+iPort+"/"+
							strStreamId;
					
					return getBitmapInternal(iWidth, iHeight,bForeground);
				} else if (_iVideoType == 1) {
					_streamUrl = (!pbSecure.get()?"http://":"https://")+
							pstrHost.get() +":"+iPort+"/"+
							strStreamId;
					// The inherited RTSP code takes the HTTP URL converted to its RTSP-over-HTTP
					// form.
					_streamUrl = convertHttpUrlToRtspHttp(_streamUrl);
					return getBitmapInternal(iWidth, iHeight,bForeground);
				}
			}
		} catch (OutOfMemoryError e) {
			// On memory exhaustion the bitmap cache is cleared and a collection is requested
			// before logging, and null is returned.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		} catch (Exception e) {
			Log.d(TAG,"failed to get frame",e);
			if (bForeground && ret != null) {
				return ret;
			}
		} finally {
			// ret is not assigned inside the try, so it is null here and disconnect runs after
			// every pass through setup, including the early returns.
			if (!bForeground || ret == null) {
				disconnect();
			}
		}
		return ret;
	}


	/**
	 * Closes and clears both sockets, so the sData check in getBitmap allows setup to start again.
	 */
	void disconnect() {
		CloseUtils.close(sData);
		sData = null;
		CloseUtils.close(sControl);
		sControl = null;
	}
	@Override
	public void lostFocus() {
		disconnect();
		_mjpegHandler.lostFocus();
		super.lostFocus();
	}

}
