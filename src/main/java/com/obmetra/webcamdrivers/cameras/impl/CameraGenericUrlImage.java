package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.jsputils.ParamUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraCapability;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class CameraGenericUrlImage extends CameraInterface.Stub
{
	// ok, this one is not a normal driver. just enter url for the image,
	// including prefix and suffix
	public static final String CAMERA_MAKE_MODEL = " Generic URL (e.g. http://x.com/image.jpg)";

	int _iAccessMethod = 0; // 0 for mjpeg stream, 1 for single image, 2 adds referer header, 3 also adds firefox user agent
	/**
	 * -1 means no metering. Otherwise it is seconds between fetches, capped at 10.
	 */
	int _iRefreshRate = -1;
	boolean _bIsTl = false;
	/**
	 * -1 means not yet known, 0 means HTTP 1.0 works, and 1 means the server answered 505 so HTTP
	 * 1.1 is used. It is decided once, on the first failed request.
	 */
	int _iHttp10NotSupported = -1;
	
	/**
	 * Includes the HAS_WAKE_ON_LAN bit, which getBitmap tests before sending wake on lan.
	 */
	final static int CAPABILITIES = 65537;

	public static class CameraProvider extends CameraProviderInterface.Stub
	{
		public boolean supportsCamera(String makeModel)
		{
			// This is a suffix match, so the make/model with or without its leading space both
			// select this provider.
			return CAMERA_MAKE_MODEL.endsWith(makeModel);
		}

		public CameraInterface createCamera(Context ctx, String cameraName,
				String urlRoot, String username, String password,
				String camInstance)
		{
			// A URL that looks like a known camera or a streaming scheme gets its specific driver.
			// Only when none matches does it fall back to this generic driver.
			CameraInterface ci = findSpecificDriverIfPossible(cameraName, urlRoot, username, password, camInstance);
			if(ci == null)
				ci =  new CameraGenericUrlImage(this, urlRoot, username, password);
			return ci;
		}

		public boolean hasCapability(int capability)
		{
			return CameraCapability.hasCapability(CAPABILITIES,capability); 
		}

		public PROTOCOL getProtocol()
		{
			return PROTOCOL.GENERIC_URL;
		}

		public String getCameraMakeModel()
		{
			return CAMERA_MAKE_MODEL;
		}

		public String getCategory()
		{
			return " Generic URL";
		}

		public String getComment()
		{
			return "Enter the full URL to an image or mjpeg stream (eg. http://x.com:9000/image.jpg). Add 'refreshrate' parameter to slow update (eg. '.../image.jpg?refreshrate=2' for 2 second updates).";
		}

		public int getPortOverrideCount()
		{
			return 0;
		}

		public String getPortOverrideName(int iIndex)
		{
			return null;
		}

		public String getDriverProblemString()
		{
			return null;
		}

	}
		

	public CameraGenericUrlImage(CameraProviderInterface cameraProvider,
			String urlRoot, String username, String password)
	{
		super(cameraProvider, urlRoot, username, password);

		// gif, png and tif are fetched as single images
		if (m_strUrlRoot.contains(".gif"))
			_iAccessMethod = 1;
		else if (m_strUrlRoot.contains(".png"))
			_iAccessMethod = 1;
		else if (m_strUrlRoot.contains(".tif"))
			_iAccessMethod = 1;

		String strRefreshRate = ParamUtils.getParameterValue(m_strUrlRoot,
				"refreshrate");
		if (strRefreshRate != null)
		{
			// The current -1 is passed as the fallback for a value that can't be read.
			_iRefreshRate = StringUtils.toint(strRefreshRate, _iRefreshRate);
			
			// For example, refreshrate=30 becomes 10, while refreshrate=2 stays 2.
			_iRefreshRate = Math.min(_iRefreshRate,10); // 10 max
			
			getScaleState().setInitialScaleDown(1, 1); // start out with 1/1
		}
		else
		{
			// no refreshrate, use default scale down
			getScaleState().setInitialScaleDown(2, 4);
		}
		
		// special case for urls needing a pubtoken
		if(StringUtils.contains(getUrlRoot(), EncodingUtils.decodeVar("_.-*fOVT/mBS47MV0MSDskNUkLDyw6NUEJSCw5OQ==") ))
		{
			// The token in this URL is replaced with a fresh one on every fetch.
			_bIsTl = true;
			_iRefreshRate = 2; // force 2 sec refresh
		}
	}

	
	@Override
	public Bitmap getBitmap(int iScaledWidth, int iScaledHeight, boolean bForeground)
	{		
		// resolve http 302 redirects once
		if(_strRealUrlRoot == null)
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(getUrlRoot());
		
		// Resolution failed. Returning null leaves the field null, so the next call tries to
		// resolve again.
		if(_strRealUrlRoot == null)
			return null;

		// meter refresh rate
		if (_iRefreshRate > 0)
		{
			long lLastBitmapTime = LastBitmapCache.getLastBitmapTime(_strRealUrlRoot);
			long lNow = System.currentTimeMillis();
			// This is the time elapsed since the last bitmap, not the time remaining.
			long lMSUntilNextBitmap = lNow - lLastBitmapTime;

			// For example, with refreshrate=2 and the last bitmap 500 ms ago, 500 < 2000, so it
			// sleeps 1500 ms.
			if (lMSUntilNextBitmap < _iRefreshRate * 1000)
			{
				// it's not time yet, return what we had before if anything
				Bitmap b = LastBitmapCache.getLastBitmap(_strRealUrlRoot);
				if (b != null)
				{
					// still within refresh rate and we have a bitmap, hold off
					// until it's time for a new one
					lMSUntilNextBitmap = _iRefreshRate * 1000 - lMSUntilNextBitmap;

					// never sleep more than 10 seconds
					if (lMSUntilNextBitmap > 10000)
						lMSUntilNextBitmap = 10000;
					
					// sleep unless cancelled
					if(!WebCamUtils.isThreadCancelled())
						ThreadUtils.sleep(lMSUntilNextBitmap);
					
					if( Thread.currentThread().isInterrupted() )
						return null;
					
					// still within refresh rate, return the last bitmap
					lNow = System.currentTimeMillis();
					// After a full sleep the interval has usually passed, so this falls through to
					// a real fetch. The cached bitmap is returned only if the sleep was cut short.
					if (lNow - lLastBitmapTime < _iRefreshRate * 1000)
					{
						b = LastBitmapCache.getLastBitmap(_strRealUrlRoot);
						if(b != null)
							return b;
					}
				}
			}
		}

		// Work on a local copy so the cached root keeps its original token text.
		String strUrlRoot = _strRealUrlRoot;

		// replace the pubtoken in the url with a fresh one
		if (_bIsTl)
		{
			// get camera id
			String strWebId = StringUtils.getValueBetween(strUrlRoot,"&webid=","&pubtoken=");
			int iWebId = StringUtils.toint(strWebId,-1);
			if(iWebId > 0)
			{
				String strPubToken = TrafficLandUtils.getPubToken(iWebId);
				if(strPubToken != null)
				{
					// set system to pub and put the new pubtoken in place
					int iIndex = StringUtils.indexOf(strUrlRoot, "?system=", 0, true);
					if(iIndex > 0)
					{
						int iWebIdIndex = StringUtils.indexOf(strUrlRoot, "&webid=", iIndex, false);
						if(iWebIdIndex > 0)
						{
							// The system value becomes "pub" and everything from &webid= on is
							// kept. The next line cuts at &pubtoken= and appends the fresh token.
							strUrlRoot = strUrlRoot.substring(0, iIndex) + "pub" + strUrlRoot.substring(iWebIdIndex);
							strUrlRoot = strUrlRoot.substring(0,StringUtils.indexOf(strUrlRoot, "&pubtoken=", 0, true)) + strPubToken;
						}
					}
				}
			}
		}
		
		// support wake on lan if enabled
		if (_is == null
				&& getWakeOnLanInfo()._bEnabled
				&& getProvider().hasCapability(CameraCapability.HAS_WAKE_ON_LAN))
		{
			WebCamUtils.sendWakeOnLan(_strRealUrlRoot,
					getWakeOnLanInfo()._strMacAddress);
			if(WebCamUtils.isThreadCancelled())
				return null;
		}
		
		int iScaleDownForThisBitmap = getScaleState().getScaleDown(bForeground);
		
		if (_iAccessMethod > 0)
		{
			// single image mode, don't cache connection
			lostFocus(); 
			
			Bitmap b = null;
			ArrayList<Header> listHeaders = null;
			if (_iAccessMethod >= 2)
			{
				listHeaders = new ArrayList<Header>();
				listHeaders.add(new Header("Referer", ""));
				if (_iAccessMethod >= 3)
				{
					listHeaders.add(new Header("User-Agent",
							"Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.6) Gecko/20100625 Firefox/3.6.6"));
				}
			}
			
			try
			{
				// use http 1.1 if the server rejected http 1.0 with 505
				if(_iHttp10NotSupported == 1)
				{
					// The version is thread-local and is reset in finally, so other requests on
					// this thread stay on HTTP 1.0.
					WebCamUtils.setThreadLocalHttpVersion("1.1");
				}
				
				b = WebCamUtils.loadWebCamBitmapManual(strUrlRoot, 
						getUsername(), getPassword(), iScaleDownForThisBitmap, 
						CameraInterface.END_MARKER_NONE, listHeaders);
			}
			finally 
			{
				// reset http version back
				if(_iHttp10NotSupported == 1)
				{
					WebCamUtils.setThreadLocalHttpVersion("1.0");
				}
			}
			
			// did we get a 505 response? (only checked once)
			if(b == null && _iHttp10NotSupported < 0)
			{
				// Because the flag leaves -1 here, this recursion for 505 happens at most once.
				_iHttp10NotSupported = (WebCamUtils.getLastUrlResponse().getStatusCode() == 505) ? 1 : 0;
				if(_iHttp10NotSupported == 1)
				{
					// try again with http 1.1
					return getBitmap(iScaledWidth,iScaledHeight,bForeground);
				}
			}

			// if failed, retry once with firefox user agent
			if (b == null && !WebCamUtils.isThreadCancelled())
			{
				// Mode 0 never gets here. Mode 3 is not retried, so the recursion stops after one
				// Firefox attempt.
				if (_iAccessMethod == 1 || _iAccessMethod == 2)
				{
					_iAccessMethod = 3;
					b = getBitmap(iScaledWidth, iScaledHeight, bForeground);
				}
			}

			return b;
		}

		// now make sure we are connected
		// do we need to (re)connect?
		boolean bReconnected = false;
		int iLength = -1;
		if (_is == null)
		{
			bReconnected = true;
			try
			{
				// use http 1.1 if the server rejected http 1.0 with 505
				if(_iHttp10NotSupported == 1)
				{
					WebCamUtils.setThreadLocalHttpVersion("1.1");
				}
								
				_s = WebCamUtils.createSocketResponse(strUrlRoot,
						getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT,
						(String) null, true);
				_is = _s.getInputStream();

				// try again with http 1.1 on 505 response (only checked once)
				if(_iHttp10NotSupported < 0)
				{
					// On 505 the half-open stream is dropped before recursing, so the retry
					// reconnects with HTTP 1.1.
					_iHttp10NotSupported = (WebCamUtils.getLastUrlResponse().getStatusCode() == 505) ? 1 : 0;
					if(_iHttp10NotSupported == 1)
					{
						lostFocus();
						
						return getBitmap(iScaledWidth,iScaledHeight,bForeground);
					}
				}
				
				// get the end marker from the response headers
				endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER_BINARY);

				iLength = _s.getContentLength();
				// content length means a single image, not a stream
				if (iLength > 0)
					_iAccessMethod = 1;

				// forbidden, try again with referer header
				if (_s.getStatusCode() == 403)
					_iAccessMethod = 2;

			}
			catch (Exception e)
			{
				// eat it, probably not authorized
				Log.d(TAG, "create mjpeg connection failed", e);
				// From now on every call goes down the single image path. The recursion below then
				// takes that path as well.
				_iAccessMethod = 1; // use single image access from now on
			}
			finally
			{
				// restore http version if 505 was in use
				if(_iHttp10NotSupported == 1)
				{
					WebCamUtils.setThreadLocalHttpVersion("1.0");
				}
	
			}
		}

		// we now have a connection to mjpeg stream, pull out next frame
		Bitmap b = null;
		// Read from a local copy, because lostFocus can null the field.
		InputStream is = _is;
		if (is != null)
		{
			try
			{
				b = WebCamUtils.readBitmapFromInputStreamMjpeg(is, false,
						iScaleDownForThisBitmap, endMarker, null, iLength);
				
				// after reconnect, if the stream has nothing more to read,
				// it is a single image and not mjpeg (sniff it)
				if(b != null && bReconnected)
				{
					try
					{
						// Read one byte and reset to put it back, so the next frame starts intact.
						// Streams without mark support throw on reset and land in the catch.
						is.mark(1);
						
						int iRead = is.read();
						
						if(iRead < 0 || is.available() <= 0)
							_iAccessMethod = 1;
						
						is.reset();
					}
					catch(Exception e)
					{
						// mark not supported so give up
						_iAccessMethod = 1;
					}
				}
			}
			catch (Exception e)
			{
				// eat it
				Log.d(TAG, "read mjpeg bitmap failed", e);
			}
		}

		// drop the connection on error or slow refresh rate
		if (b == null || _iRefreshRate > 2)
			lostFocus();

		// we failed to connect, recurse to get single image
		if (b == null && bReconnected)
		{
			// The switch to mode 1 before recursing means the nested call takes the single image
			// path and does not reconnect the stream.
			if (_iAccessMethod == 0)
				_iAccessMethod = 1;

			if( !Thread.currentThread().isInterrupted() )
				b = getBitmap(iScaledWidth, iScaledHeight, bForeground);
			else
				b = null;
		}

		return b;
	}	

	// close the stream and socket
	@Override
	public void lostFocus()
	{
		CloseUtils.close(_is);
		_is = null;
		
		WebCamUtils.close(_s);
		_s = null;
	}
	
	String _strRealUrlRoot = null;
	WebCamUtils.CreateSocketResponse _s = null;
	InputStream _is = null;
	byte[] endMarker;

	/**
	 * Returns null when no specific driver fits. Exceptions, such as a malformed URL, are logged
	 * and also give null.
	 */
	static CameraInterface findSpecificDriverIfPossible(String cameraName, String url,
			String username, String password, String camInstance)
	{
		CameraInterface ci = null;
		try
		{
			// Tested before the plain schemes so secure RTSP gets the TCP/SSL driver.
			if (url.startsWith("rtsps://"))
			{
				CameraProviderInterface cpi = CameraFactory.getSingleton().getProvider(" Generic RTSP over TCP (w/SSL)");
				ci=  new CameraStubRtspManualOverTcp(cpi, url, username, password);
			}
			else if (url.startsWith("mmsh://") || url.endsWith(".asf") || url.startsWith("rtsp://") || url.startsWith("rtmp://") || url.endsWith(".m3u8") || url.endsWith(".flv") || url.endsWith(".ogg") || url.endsWith(".wmv"))
			{
				CameraProviderInterface cpi = CameraFactory.getSingleton().getProvider(" Generic RTSP over UDP");
				ci = new CameraGenericUrlFfmpeg(cpi, url, username, password);
			}

			if (ci == null && StringUtils.startsWith(url, "http"))
			{
				URL u = new URL(url);
				String strPath = u.getPath();
				if (strPath != null)
				{
					String strQuery = u.getQuery();

					String strRootRel = url.substring(0, url.indexOf(strPath));

					// AXIS
					if((strPath.startsWith("/axis-cgi/") || strPath.startsWith("/mjpg/video.mjpg"))
							&& (strQuery==null || (strQuery.contains("resolution=") && !strQuery.contains("704x576") ) ))
					{
						CameraProviderInterface cpi = CameraFactory.getSingleton().getProvider("Axis Web Cam");
						ci = new CameraAxis(cpi, strRootRel, username, password);
					}
					// PANASONIC BL-SERIES
					else if (strPath.startsWith("/nphMotionJpeg")
							|| strPath.startsWith("/SnapshotJPEG"))
					{
						CameraProviderInterface cpi = CameraFactory.getSingleton().getProvider("Panasonic BL Series");
						ci = new CameraPanasonicBlKxSeries(cpi, strRootRel, username, password);
					}
					// CANON
					else if (strPath.toLowerCase().startsWith("/-wvhttp-01-/getoneshot"))
					{
						CameraProviderInterface cpi = CameraFactory.getSingleton().getProvider("Canon Public WebCam");
						ci = new CameraCanonSharedCam(cpi, strRootRel, username, password);
					}
					else if (strPath.toLowerCase().startsWith("/-wvhttp-01-/getstillimage"))
					{
						CameraProviderInterface cpi = CameraFactory.getSingleton().getProvider("Canon Public WebCam");
						ci = new CameraCanonSharedCam(cpi, strRootRel, username, password).useGetStillImage();
					}
					// Sony
					else if (strPath.startsWith("/oneshotimage.jpg")  // loose match for oneshotimage1,2,3
							|| (strPath.startsWith("/image") && strQuery!=null && strQuery.contains("speed=")))
						
					{
						CameraProviderInterface cpi = CameraFactory.getSingleton().getProvider("Sony Web Cam");
						ci = new CameraSony(cpi, strRootRel, username, password);
					}
					// NUSPECTRA
					else if (strPath.toLowerCase().startsWith("/vid.cgi"))
					{
						CameraProviderInterface cpi = CameraFactory.getSingleton().getProvider("NuSpectra Type 3");
						CameraNuSpectraType3 camera = new CameraNuSpectraType3(cpi, strRootRel, username, password);
						camera.setCamInstance(camInstance);

						ci = camera;
					}
				}
			}
		}
		catch (Exception e)
		{
			// eat most exceptions since this is just a find better driver
			// method
			Log.e(TAG,
					"exception trying to determine better driver for generic url",
					e);
		}

		return ci;
	}


}
