/*
 * Grabs one still frame per call from a DVR. It resolves the URL root once, logs in to get a
 * thread id, and opens the channel's live stream with that id. It then saves one H.264 still
 * fragment to a borrowed temp file, decodes it natively to a BMP and loads that as a scaled
 * bitmap. Thread ids sit in a static map keyed by URL root and guarded by the class monitor. Every
 * getBitmap ends in lostFocus, which logs that id out and drops it, so the next call logs in
 * again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.util.HashMap;

public class CameraSpecoThDvr extends CameraInterface.Stub {
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Don't use admin account because only 1 admin accout is allowed online at a time.";
		}
	}

	public final static String CAMERA_OKINA_ECO = "Okina Eco H.264 DVR";
	public final static String CAMERA_DYNAMIC_CCTV_EZH = "Dynamic CCTV EZH/D DVR";
	public final static String CAMERA_GE_TRUVISION_30 = "GE Truvision 30 DVR";
	public final static String CAMERA_SPECO_TH_OLDER = "Speco Tech TH(older) DVR";
	public final static String CAMERA_Y3K_XVISION_X8D = "y3k XVision X8D";
	public final static String CAMERA_SPECO_DVR4TL250 = "Speco Tech DVR4TL250";
	final static int CAPABILITIES = 17;
	
	/**
	 * Thread id per configured URL root, shared by every instance; created lazily and filled or
	 * emptied only while holding the CameraSpecoThDvr.class monitor.
	 */
	static HashMap<String,String> m_hostInfo;
	/**
	 * Redirect-resolved root used for all requests, while the map stays keyed by m_strUrlRoot; it
	 * stays null after a failed resolution, so the next getBitmap retries.
	 */
	String _strRealUrlRoot;
	/**
	 * Returns the cached id, or logs in and takes the text between "ID=[" and the next ']':
	 * "...ID=[a1b2]..." yields "a1b2", which is cached. A null login response returns null and
	 * caches nothing.
	 */
	String getThreadId() throws InterruptedException 
	{
		synchronized(CameraSpecoThDvr.class) {
			if (m_hostInfo==null) m_hostInfo = new HashMap<String,String>();
			String threadId = m_hostInfo.get(m_strUrlRoot);
			if (threadId==null) {
				String strHtml = WebCamUtils.loadWebCamTextManual(_strRealUrlRoot + "/auth/login", getUsername(), getPassword(), WebCamUtils.getFirefoxRequestHeader(), 15000);
				if (strHtml!=null) {
					final String ID_START = "ID=[";					
					int pos1 = strHtml.indexOf(ID_START);
					// A match at position 0 is treated the same as no match. A "connecting full"
					// page records CUSTOM_HTTP_STATUS_CODE_DEVICE_CONN_MAXED on the last url response so the caller can report it.
					if (pos1<=0) {
						if (strHtml.contains("connecting full")) {
							WebCamUtils.getLastUrlResponse().set(null, WebCamUtils.CUSTOM_HTTP_STATUS_CODE_DEVICE_CONN_MAXED, -1, null);
						}
						return null;
					}
					pos1 += ID_START.length();
					int pos2 = strHtml.indexOf(']',pos1);
					threadId = strHtml.substring(pos1, pos2);
					m_hostInfo.put(m_strUrlRoot, threadId);
				}
			}
			return threadId;
		}
	}
	
	
	public CameraSpecoThDvr(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
		
		getScaleState().setInitialScaleDown(1, 1);
	}

	@Override
	public Bitmap getBitmap(int nWidth, int nHeight, boolean bForeground) {
		if (_strRealUrlRoot==null) _strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		if (_strRealUrlRoot==null) return null;		
		Bitmap bm = null;
		String tempFn = null;
		Socket socket = null;
		FileOutputStream fos = null;
		HostInfo hostInfo = null;
		try {			
			HostInfo info = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			// hostInfo is assigned only after access has started, so the finally block ends only
			// access this call actually began.
			if (info.startSynchronizedAccess()==null) return null;
			hostInfo = info;
			synchronized(hostInfo) {
				String threadId = getThreadId();
				if (threadId==null) {
					return null;
				}
				// The channel goes into the parameter name: camera instance 2 gives "&ch2=1".
				socket = WebCamUtils.createSocketManual(_strRealUrlRoot + "/video.vdo?action=live&ch" + getCamInstance() + "=1&THREAD_ID=" + threadId, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String)null);
				InputStream is = socket.getInputStream();
				WebCamUtils.readStatusCode(is, null);
				WebCamUtils.readResponseHeaders(is);
				tempFn = H264Utils.borrowTempCacheBitmapFilename();
				String tempRawFn = tempFn + ".raw";
				fos = new FileOutputStream(tempRawFn);
				if (!H264Utils.readAndWriteH264StillFragment(is, fos, 10000, 0)) {
					return null;
				}
				// The raw file and socket are closed before decoding so the whole fragment is on
				// disk for the native extractor.
				CloseUtils.close(fos);
				fos = null;
				CloseUtils.close(socket);
				socket = null;
				logout();
			}
			// Per-host access ends here, before the slow decode; clearing hostInfo keeps the
			// finally block from ending it a second time.
			hostInfo.endSynchronizedAccessViaUrlRoot();
			hostInfo = null;
			
			long now = System.currentTimeMillis();			
			String bmpTempFn = tempFn + ".bmp";
			File bmpTempFile = new File(bmpTempFn);
			// Removes any leftover BMP so the exists check below sees only this decode's output; a
			// native return code of 0 counts as success.
			bmpTempFile.delete();
			BitmapFactory.Options options = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bForeground));
			// serialize access to the native decoder
			synchronized(WebCamUtils.class) {
				if (NativeLib.getNativeLib().extractRawH264StillToBmp(tempFn+".raw", bmpTempFn, 0)==0) {
					if (bmpTempFile.exists()) {
						bm = BitmapFactory.decodeFile(bmpTempFn, options);
					}						
				}
			}
			// Pads the call to at least 2000 ms counted from the start of decoding: a 600 ms
			// decode sleeps 1400 ms, unless the thread is cancelled.
			long elapsed = System.currentTimeMillis() - now;
			if (elapsed<2000 && !WebCamUtils.isThreadCancelled()) {
				ThreadUtils.sleep(2000-elapsed);
			}
		} catch (OutOfMemoryError e) {
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG,"OutOfMemoryError", e);
		} catch (Exception e) {
			Log.d(TAG,"failed to get speco dvr image", e);
		} finally {
			if (hostInfo!=null) {
				hostInfo.endSynchronizedAccessViaUrlRoot();
				hostInfo = null;
			}
			CloseUtils.close(socket);
			socket = null;
			CloseUtils.close(fos);
			fos = null;
			if (tempFn!=null) {
				H264Utils.returnTempCacheBitmapFilename(tempFn);
				tempFn = null;
			}
			// Runs on every exit path, so the device session is logged out after each frame
			// attempt.
			lostFocus();
		}
		return bm;
	}
	
	
	/**
	 * Sends a Forcekick logout for the cached id, then removes it; only an exception from the
	 * request skips the removal.
	 */
	@Override
	public void lostFocus() {
		if (m_hostInfo!=null) {
			synchronized (CameraSpecoThDvr.class) {// guards the shared thread id map
				String threadId = m_hostInfo.get(m_strUrlRoot);
				if (threadId!=null) {
					String strUrl = _strRealUrlRoot + "/Forcekick.set?ITSELF&THREAD_ID=" + threadId + "&Logout=Logout";
					try {
						WebCamUtils.setIgnoreThreadCancelled(true);
						WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
					} finally {
						WebCamUtils.setIgnoreThreadCancelled(false);
					}
					m_hostInfo.remove(m_strUrlRoot);					
				}
			}
		}
	}
	@Override
	public boolean needsPossibleDeinterlace() {return true;}
}
