/*
 * Camera driver that streams over RTSP on top of the Dahua HTTP driver. getRtspUrl gets a port
 * from getRtspPort, builds the realmonitor path with a zero-based stream number, moves the URL
 * onto that port and converts it to an rtsp URL with credentials. getRtspPort caches the port in
 * the per-host HostInfo. For the Amcrest IPM-722 it reads the port through an RPC2 login; for
 * other models it reads the UPnP map table. A user "RTSP" port override replaces a discovered
 * port.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

public class CameraDahuaIpRtsp4 extends CameraDahuaIpHttp2
{
	public final static String CAMERA_DAHUA_CAMERA_RTSP_4 = "Dahua Camera RTSP (4)";
	public static final String CAMERA_AMCREST_IPM722 = "Amcrest IPM-722"; 
	
	public static class CameraProvider extends com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub
	{
		public CameraProvider( String strCategory, String strCameraMakeModel ) { super( strCategory, strCameraMakeModel, CAPABILITIES ); }
	
		public boolean isDvr() { return( false ); }
		public String getComment() { return( "Enter stream number in Ch.# field." ); }

		/**
		 * The single override is named "RTSP", the same key getRtspPort reads from
		 * getPortOverrides().
		 */
		public int getPortOverrideCount() { return( 1 ); }
		public String getPortOverrideName( int iIndex ) 
		{
			return( "RTSP" );
		} 
	}

	static final int CAPABILITIES = 54045;

	static final String URL_PATH_IMAGE = "_.-*xToploVzcIGUENETpAAwIOCCcHHxhBGzMG";
	/**
	 * The zero-based stream index fills %1$d, so Ch.# 2 gives subtype=1.
	 */
	static final String URL_PATH_RTSP = "/cam/realmonitor?channel=1&subtype=%1$d";

	public CameraDahuaIpRtsp4( CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword )
	{
		super( cpi, strUrlRoot, strUsername, strPassword );
	}

	int getRtspPort()
	{
		HostInfo hi = HostInfo.getHostInfo( m_strUrlRoot, getClass() );
		if( hi._iMediaPort <= 0 )
		{
			int iPort = -1;
			
			String strCamMakeModel = getProvider().getCameraMakeModel();
			if( CAMERA_AMCREST_IPM722.equals( strCamMakeModel ) )
			{
				// A failed login returns -1 without caching anything, so the next call probes
				// again.
				if( !loginRpc2() )
				{
        			return( -1 );
				}

				iPort = CameraDahuaDvrRtsp.WebService30Helper.postGetRtspPort( m_strUrlRoot, hi._headers );

				int iPortRtsp = StringUtils.toint(getPortOverrides().get("RTSP"), -1 );
				if( iPortRtsp > 0 )
				{
					iPort = iPortRtsp;
				}

				// Logs out only on this failure path; after success the session stays open.
				if( iPort <= 0 )
				{
					logoutRpc2();
        			return( -1 );
				}
				hi._iMediaPort = iPort;
			}
		}

		// With no port cached, this is reached only for models other than the IPM-722, because
		// that branch either stores a port or returns.
		if( hi._iMediaPort <= 0 )
		{
        	String strUrl = m_strUrlRoot + "/cgi-bin/configManager.cgi?action=getConfig&name=UPnP";

			String strResults = WebCamUtils.loadWebCamTextManual( strUrl, getUsername(), getPassword(), 15000 );
			if( StringUtils.contains( strResults, "ServiceName=RTSPService" ) )
			{
				// Checks map entries 0 to 4, and each value ends at "\r". For example, entry 2
				// with ServiceName=RTSPService and OuterPort=554 yields 554 unless overridden. An
				// unparsable port stores -1, and the next call probes again.
				for( int i = 0 ; i < 5 ; i++ )
				{
					if( hi._iMediaPort > 0 )
					{
						break;
					}
					
					String strServiceName = String.format("table.UPnP.MapTable[%1$d].ServiceName=", i );
					String strService = StringUtils.getValueBetween( strResults, strServiceName, "\r" );
					if( StringUtils.equals( strService, "RTSPService" ) )
					{
						String strPort = String.format("table.UPnP.MapTable[%1$d].OuterPort=", i );
						String strServicePort = StringUtils.getValueBetween( strResults, strPort, "\r" );
						int iPort = StringUtils.toint( strServicePort, -1 );

						int iPortRtsp = StringUtils.toint(getPortOverrides().get("RTSP"), -1 );
						if( iPortRtsp > 0 )
						{
							iPort = iPortRtsp;
						}

						hi._iMediaPort = iPort;
						break;
					}
				}
			}
		}

		return( hi._iMediaPort );
	}

	@Override
	protected String getRtspUrl( int widthMax, int heightMax, boolean bIsVisible )
	{
		String strUrl = null;

		int iRtspPort = getRtspPort();
		if( iRtspPort > 0 )
		{
			// Turns "1" into 0; a missing or unparsable instance defaults to 1 and so also gives
			// 0.
			int iCameraInstance = StringUtils.toint( m_strCamInstance, 1 ) - 1;
			
			CameraDahuaIpRtsp.setH264CodecIfNeeded( m_strUrlRoot, iCameraInstance, getUsername(), getPassword() );
			
			String strUrlPathRtsp = String.format( URL_PATH_RTSP, iCameraInstance );
			strUrl = m_strUrlRoot + strUrlPathRtsp;
			// Replaces the HTTP port in the URL with the RTSP port before the scheme is converted.
			strUrl = WebCamUtils.changePort( strUrl, iRtspPort );

			String strRtspUrl = convertHttpUrlToRtsp( strUrl, getUsername(), getPassword(), true, false );
			strUrl = strRtspUrl;
		}

		return( strUrl );
	}

	@Override
	public Bitmap getBitmap( int widthMax, int heightMax, boolean bIsVisible )
	{
		Bitmap bitmapReturn = null;

		if( bitmapReturn == null )
		{
			// Only when not visible does it try the snapshot URL first; when visible, or if the
			// snapshot fails, it uses the parent's method.
			if( !bIsVisible )
			{
        		String strUrlImage = m_strUrlRoot + EncodingUtils.decodeVar( URL_PATH_IMAGE );
				int scaleDown = getScaleState().getScaleDown(bIsVisible );
				bitmapReturn = WebCamUtils.loadWebCamBitmapManual( strUrlImage, getUsername(), getPassword(), scaleDown );
				if( bitmapReturn != null )
				{
					return( bitmapReturn );
				}
			}

			if( bitmapReturn == null )
			{
				bitmapReturn = super.getBitmap(widthMax, heightMax, bIsVisible);
			}
		}
		
		return bitmapReturn;
	}

	/**
	 * True because getBitmap fetches differently depending on visibility.
	 */
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() 
	{
		return( true ); 
	}
}
