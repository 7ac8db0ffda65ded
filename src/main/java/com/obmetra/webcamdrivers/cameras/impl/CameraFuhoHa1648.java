/*
 * Grabs one still from the DVR per call. It opens a control socket, sends a fixed header block and
 * an instance-select request, and checks two 8-byte replies. It then saves the H.264 fragment that
 * follows to a temporary file. Native code turns that file into a bitmap file, which is decoded
 * with scale-down options. Each call opens and closes its own socket and borrows a temporary
 * filename that the finally block hands back. The nested provider supplies the port label and the
 * default port used when the URL has no port.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

public class CameraFuhoHa1648 extends CameraInterface.Stub
{
	public static final String CAMERA_FUHO_HA1648 = "Fuho HA-1648";
	public static final String CAMERA_UNKNOWN_HD128S = "HD-128S";
	
    static final int CAPABILITIES = 17;
	static final String TAG = CameraFuhoHa1648.class.getSimpleName();
	static final int DEFAULT_PORT = 8670;


	static final byte [] HEADER_BLOCK = new byte [] { (byte) 0x61, (byte) 0x78, (byte) 0xda, (byte) 0xb5, (byte) 0xd3, (byte) 0x8e, (byte) 0x43, (byte) 0xdb, (byte) 0x9e, (byte) 0xd7, (byte) 0xf2, (byte) 0x20, (byte) 0x78, (byte) 0x36, (byte) 0x18, (byte) 0x79, 1, 2, 0, 0 };
	static final byte [] CONTROL_HEADER_BLOCK = new byte [] { 0, 0, 0, 12, 0, 0, (byte) 39, 19, 0, (byte) 44, 1, 0 };
	static final byte [] CONTROL_END_DATA = new byte [] { 0, 0, 0, 16, 0, 0, (byte) 39, 24, 0, (byte) 57, 1, 0, 0, 0, 0, (byte) 0xad };
    	

	
	/**
	 * Lists three extra make/model entries, all mapped to CAMERA_FUHO_HA1648.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
    {        
		ArrayList<CameraProviderInterface.CompatibleMakeModel> listCompatible  = new ArrayList<CameraProviderInterface.CompatibleMakeModel>();

		listCompatible.add(new CameraProviderInterface.CompatibleMakeModel("SHENZHEN HAWELL", "SHENZHEN HAWELL HW-SVR7300", CAMERA_FUHO_HA1648));
		listCompatible.add(new CameraProviderInterface.CompatibleMakeModel("Elro", "Elro DVR 504", CAMERA_FUHO_HA1648));
		listCompatible.add(new CameraProviderInterface.CompatibleMakeModel("Android", "TMeye", CAMERA_FUHO_HA1648));

		return listCompatible.toArray(new CameraProviderInterface.CompatibleMakeModel[listCompatible.size()]);
    }

	
	public CameraFuhoHa1648(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}


	@Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
    {
    	Bitmap bitmap = null;

		Socket sCtrl = null;
		OutputStream osTmpFrame = null;
		String strTempBmpFilename = null;

    	try
    	{
    		URL url = new URL(m_strUrlRoot);
    		
    		String strIp = url.getHost();
    		// URL.getPort gives -1 when the URL has no explicit port, which selects DEFAULT_PORT.
    		int iPort = url.getPort();
    		if (iPort < 0)
    		{
    			iPort = DEFAULT_PORT;
    		}

        	// Locked on the class, so at most one capture across all instances talks to a DVR at a
        	// time.
        	synchronized (CameraFuhoHa1648.class)
        	{
	    		sCtrl = WebCamUtils.createSocketAndConnect(strIp, iPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
	            
        		InputStream isCtrl = sCtrl.getInputStream();
				OutputStream osCtrl = sCtrl.getOutputStream();

	    		byte [] buf = ResourceUtils.getReadBuf();
				System.arraycopy(HEADER_BLOCK, 0, buf, 0, HEADER_BLOCK.length);
				buf[17] = 2;			// sending hi res
				osCtrl.write(buf, 0, HEADER_BLOCK.length);

				// this will only connect to the instance they asked for instead of the first available one.
				int iInstanceNum = StringUtils.toint(m_strCamInstance, 1);			// convert 1 based to 0 based
				// An instance of "3" is sent as 2.
				iInstanceNum--;
				
				// The request is 80 bytes (12 + 4 + 64): the control header, then zeros, with the instance number set.
				Arrays.fill(buf, 0, CONTROL_HEADER_BLOCK.length + 4 + 64, (byte) 0);
				System.arraycopy(CONTROL_HEADER_BLOCK, 0, buf, 0, CONTROL_HEADER_BLOCK.length);
				buf[1] = (byte) iInstanceNum;

				osCtrl.write(buf, 0, CONTROL_HEADER_BLOCK.length + 4 + 64);
				

				int iAmt;

		        iAmt = ResourceUtils.readIntoBuffer(isCtrl, buf, 0, 8);

				// The first reply must begin with 0 and the second with 'b'; otherwise nothing is
				// written and null is returned.
				if (iAmt >= 0 && buf[0] == 0)
				{
					iAmt = ResourceUtils.readIntoBuffer(isCtrl, buf, 0, 8);
					if (iAmt >= 0 && buf[0] == 'b')
					{
						strTempBmpFilename = H264Utils.borrowTempCacheBitmapFilename();
						// The raw fragment goes to the borrowed name plus ".raw", and the
						// extracted image goes to the name plus ".bmp".
						String strTempH264Filename = strTempBmpFilename + ".raw";
						osTmpFrame = new FileOutputStream(strTempH264Filename);

				        if (H264Utils.readAndWriteH264StillFragment(isCtrl, osTmpFrame))
				        {
				        	String strTempBmpExtractedFilename = strTempBmpFilename + ".bmp";

				        	File fTmpBmp = new File(strTempBmpExtractedFilename);
				        	// Deleting any earlier .bmp first means the exists check below
				        	// reflects only this extraction.
				        	fTmpBmp.delete();

				        	// The scale factor comes from the scale state for the current
				        	// visibility.
				        	BitmapFactory.Options options = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bIsVisible));

							synchronized (WebCamUtils.class)		// limit native extraction to one thread at a time
							{
								NativeLib nativeLib = NativeLib.getNativeLib();
								// A bitmap is decoded only when the native call returns 0 and the
								// .bmp file exists.
								if (nativeLib.extractRawH264StillToBmp(strTempH264Filename, strTempBmpExtractedFilename, 0) == 0 && fTmpBmp.exists())
								{
			            			bitmap = BitmapFactory.decodeFile(strTempBmpExtractedFilename, options);
								}
							}
				    	}
					}
				}
        	}
    	}
    	catch (Exception e)
    	{
    		Log.d(TAG, "failed to get h264", e);
    	}
        finally
        {

        	// These run on every path, including after an exception; the temp name is handed back
        	// only if one was borrowed.
        	CloseUtils.close(osTmpFrame);
			CloseUtils.close(sCtrl);
			
			if (strTempBmpFilename != null)
        	{
        		H264Utils.returnTempCacheBitmapFilename(strTempBmpFilename);
        	}
       }

    	return bitmap;
    }
    
    
    @Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo)
	{
		// Reachability is probed on DEFAULT_PORT.
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}


	/**
	 * Describes the driver as a custom-port protocol labelled "Control Port 1" with default 8670,
	 * and passes CAPABILITIES to the stub.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CameraFuhoHa1648.CAPABILITIES);
		}

		
		@Override
		public String getComment()
		{
			return "Will not work if already logged in using IE Active-X interface. Default Control Port 1 is " + CameraFuhoHa1648.DEFAULT_PORT;
		}

		
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol()
		{
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}


		@Override
		public String getPortLabel()
		{
			return "Control Port 1";
		}


		@Override
		public int getDefaultPort()
		{
			return CameraFuhoHa1648.DEFAULT_PORT;
		}
	}

}
