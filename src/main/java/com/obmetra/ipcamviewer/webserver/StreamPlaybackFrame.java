/*
 * Serves one recorded JPEG frame named by the frameId parameter, after the viewer-level and
 * upgrade checks. frameId is screened for .. sequences and turned into a file path by
 * MotionEventMarkers, using RecordSettings' record path. The file is then streamed with long-lived
 * cache headers.
 */
package com.obmetra.ipcamviewer.webserver;

import android.content.Context;
import android.util.Log;

import com.obmetra.WebCamViewerCommon.webserver.BaseWebServer;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.ipcamviewer.R;
import com.obmetra.ipcamviewer.RecordSettings;
import com.obmetra.ipcamviewer.UpgradeUtils;
import com.obmetra.ipcamviewer.background.MotionEventMarkers;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;

public class StreamPlaybackFrame extends BaseWebServer.CommonGatewayInterface {
	public static final int FRAME_COMPRESSION	= 80;

	@Override 
	public NanoHTTPD.Response serve(BaseWebServer.WebRequestInfo info) {
		if( CgiAuthUtils.getAuthUser(info).getLevel() < CgiAuthUtils.USER_TYPE.VIEWER.getLevel() ) {
			NanoHTTPD.Response r = new NanoHTTPD.Response(NanoHTTPD.Response.Status.UNAUTHORIZED, 
							"text/html", "");
			CgiAuthUtils.addHeaderRequestAuth(r);
			return r;
		}

		Context ctx = IpCamWebServerSingleton.getApplicationContext();
		if( !UpgradeUtils.isUpgraded(ctx) ) {
			NanoHTTPD.Response r = new NanoHTTPD.Response(ctx.getString(R.string.determine_type_upgrade));
			return r;
		}

		RecordSettings recordSettings = RecordSettings.getSingleton(ctx);
		FileInputStream fis = null;
		String strFrameId = info.parms.get("frameId");
		String strError = null;
		// The checks reject an id that starts or ends with .. or contains ../, before any path is
		// built from it.
		if( StringUtils.isEmpty(strFrameId) ) {
			strError = "frameId is required";
		} else if( strFrameId.startsWith("..") ||
					strFrameId.endsWith("..") ||
					strFrameId.indexOf("../") >= 0 ) {
			strError = "frameId is invalid";
		}
		String strFramePath = null;
		File fFrame = null;
		if( strError == null ) {
			// Only a frame present on disk is served; a missing file gives the frame not found
			// message.
			strFramePath = MotionEventMarkers.getFramePathFromMotionEventMarker(recordSettings.getRecordPath(), strFrameId);
			fFrame = new File(strFramePath);
			if( !fFrame.exists() )
				strError = "frame not found";
		}
		NanoHTTPD.Response r = null;
		if( strError != null ) {
			r = new NanoHTTPD.Response(strError);
		} else {
			try{
				// On success the response owns the stream; it is closed here only if building the
				// response fails.
				fis = new FileInputStream(fFrame);
				r = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "image/jpeg", fis);
				// Expires is 365 * 24 * 60 * 60 * 1000 = 31,536,000,000 ms ahead, letting clients
				// cache the frame for a year. Last-Modified is the file's own time.
				r.addHeader("Expires", NanoHTTPD.Response.getDateFormatter().format(new Date(System.currentTimeMillis() + 1L * 365L * 24L * 60L * 60L * 1000L)));
				r.addHeader("Last-Modified", NanoHTTPD.Response.getDateFormatter().format(new Date(fFrame.lastModified())));
			} catch(Exception ex) {
				Log.e("StreamPlaybackFrame", "Failed to read frame", ex);
				CloseUtils.close(fis);
				r = new NanoHTTPD.Response(NanoHTTPD.Response.Status.INTERNAL_ERROR, "text/plain", "frame could not be read");
			}
		}
		return r;
	}
}
