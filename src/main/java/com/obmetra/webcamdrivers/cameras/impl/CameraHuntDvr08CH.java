/*
 * Captures a still from a multi-channel H.264 recorder. getBitmap streams the selected channel
 * over HTTP and reads a 10-byte session value from the stream head. It uses that value to enable
 * the channel through a URL prepared by setCamInstance, then saves one H.264 fragment to a
 * temporary raw file. The native decoder turns that file into a bitmap. Without setCamInstance,
 * channel 0 is requested and no enable request is sent. Network access per host is serialized
 * through HostInfo, and decoding through a lock on WebCamUtils.class.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CameraHuntDvr08CH extends CameraInterface.Stub {

	static final String TAG = "CameraHuntDvr08CH";
	
	public static final String  CAMERA_HUNT_DVR08CH = "Hunt DVR-08CH";
	public static final String  CAMERA_DEFENDER_SN500_old = "Defender SN500 DVR (old)";
	public static final String CAMERA_MERIT_LILIN_DVR204 = "Merit Lilin DVR204";
	public static final String CAMERA_APOSONIC_DVR = "Aposonic H.264 DVR";
	public static final String CAMERA_SVAT_CV500 = "SVAT CV500";
	
	
	static final int CAPABILITIES = 17;
	
	

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String a_strMake, String a_strModel) {
			super(a_strMake, a_strModel, CAPABILITIES);
		}
		@Override
		public String getComment() { return("Driver does not switch channels reliably. Leave Ch.# blank to rotate channels.");  }
	}

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		CameraProviderInterface.CompatibleMakeModel  res[] = {
			new CameraProviderInterface.CompatibleMakeModel("Astak", "Astak CM-818DVR4V", CAMERA_SVAT_CV500),
			new CameraProviderInterface.CompatibleMakeModel("Active Vision", "Active Vision SX-1200", CAMERA_SVAT_CV500),
		};
		return(res);
	}

	static final String URL_PATH_IMAGE = "/GetStream.cgi?Video=%1$d";
	
	
	
	int _iCamInstance;
	public CameraHuntDvr08CH(CameraProviderInterface a_provider, String a_strBaseUrl, String a_strUsername, String a_strPassword) {
		super(a_provider, a_strBaseUrl, a_strUsername, a_strPassword);
		getScaleState().setInitialScaleDown(1, 1);
	}
	
	@Override
	public void setCamInstance(String a_strInstance) {
		super.setCamInstance(a_strInstance);
		// Channels are entered 1-based and stored 0-based, with 1 passed as the fallback, so "3"
		// becomes 2.
		_iCamInstance = StringUtils.toint(a_strInstance, 1) - 1;
		
		// mark the selected channel in the CH_ENABLE mask
		byte[] readBuf = ResourceUtils.getReadBuf();
		System.arraycopy(SET_CHANNEL, 0, readBuf, 0, SET_CHANNEL.length);
		// The CH_ENABLE mask starts at index 46. Channel "3" (index 2) therefore writes '1' at 48,
		// giving 0010000000000000. The shared read buffer is edited so SET_CHANNEL stays
		// unchanged.
		readBuf[_iCamInstance + 46] = '1';
		this.m_strSetChannelUrl = this.m_strUrlRoot + new String(readBuf, 0, SET_CHANNEL.length);
	}

	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean a_bIVisibleToUser) {
		Bitmap res = null;
		WebCamUtils.CreateSocketResponse sockResponse = null;
		OutputStream out = null;
		String tempFilename = null;
		String strMorgue = null;
		try {
			int wTimeout = WebCamUtils.READ_TIMEOUT;
			HostInfo hi = HostInfo.getHostInfo(this.m_strUrlRoot, this.getClass());
			Thread thread = hi.startSynchronizedAccess();
			// If there is no access slot for this host, null is returned before any network use.
			if(thread == null) {
				return(res);
			}
			String strRawFilename;
			try {
				synchronized(hi) {
					String strPath = String.format(URL_PATH_IMAGE, _iCamInstance);
					sockResponse = WebCamUtils.createSocketResponse(this.m_strUrlRoot+strPath, getUsername(), this.getPassword(), null, wTimeout, (String)null, true);
					InputStream in = sockResponse.getInputStream();
					// On a 401, null is returned and the outer finally still closes the socket.
					if(sockResponse.getStatusCode() == 401) {
						return(res=null);
					}
			        byte[] readBuf = ResourceUtils.getReadBuf();
			        int iRead = ResourceUtils.readIntoBuffer(in, readBuf, 0, 10);
			        if(iRead < 0) return(res=null);        //invalid image
			        String strChannel = new String(readBuf, 0, 10);
			        	
					if(this.m_strSetChannelUrl != null) {
						// Only the session field holds 0123456789, since the mask has just 0s and
						// 1s, so replace swaps in the session value alone.
						String strChannelInjected = this.m_strSetChannelUrl.replace("0123456789", strChannel);
						WebCamUtils.loadWebCamTextManual(strChannelInjected, getUsername(), getPassword(), 15*1000);
					}
			        ResourceUtils.skipBytes(in, 288);
			        
			        tempFilename = H264Utils.borrowTempCacheBitmapFilename();
			        strRawFilename = tempFilename+".raw";
			        out = new FileOutputStream(strRawFilename);
			                
			        if(H264Utils.readAndWriteH264StillFragment(in, out) == false) {
			        	return(res=null);       //invalid image
			        }
			        // The file and socket are closed while the host lock is held, before the next
			        // request to this host starts.
			        CloseUtils.close(out); out = null;
			        WebCamUtils.close(sockResponse); sockResponse = null;
				}
			}
			finally {
        		hi.endSynchronizedAccessViaUrlRoot();
        	}
    
	        strMorgue = tempFilename + ".bmp";
	        File morgueFile2 = new File(strMorgue);
	        // A leftover bmp is deleted so that the exists() check only sees output from this
	        // extraction.
	        morgueFile2.delete();
	        BitmapFactory.Options	opts = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(a_bIVisibleToUser));
	
	        // Native decoding is serialized across all cameras by locking on WebCamUtils.class.
	        synchronized(WebCamUtils.class) {
				int iExtractRes = NativeLib.getNativeLib().extractRawH264StillToBmp(strRawFilename, strMorgue, 0);
				if((iExtractRes == 0) && morgueFile2.exists()) {
					res = BitmapFactory.decodeFile(strMorgue, opts);
				}
		    }
	        if(res != null && res.getHeight() >= 480) {
	        	res = WebCamUtils.removeBottomHalfOfFrame(res, true);
	        }
		}
		catch(OutOfMemoryError ex) {
			// The bitmap cache is emptied and a collection is requested, and null is returned.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", ex);
		}
		catch(Exception ex) {
			Log.d(TAG, "failed to get hunt dvr image", ex);
		}
		finally {
			WebCamUtils.close(sockResponse);
			CloseUtils.close(out);	
			// The borrowed temp name is returned on every exit path after borrowing, including
			// early null returns.
			if(tempFilename != null) {
				H264Utils.returnTempCacheBitmapFilename(tempFilename);
			}
		}
		return(res);
	}
	
	//the DVR doesn't switch channels reliably, so the channel is enabled explicitly
	String m_strSetChannelUrl;
	/**
	 * The session placeholder is replaced per image in getBitmap, and one digit of the 16-digit
	 * mask is set in setCamInstance.
	 */
	static final byte[] SET_CHANNEL = "/SetCHEnable.cgi?session=0123456789&CH_ENABLE=0000000000000000&&AUDIO_ENABLE=0".getBytes();
	
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo a_probeInfo) {
		return(canConnectPort(a_probeInfo, -1, true, false, true));
	}

	@Override
	public boolean needsPossibleDeinterlace() { return(true); } 

}
