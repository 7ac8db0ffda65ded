/*
 * Serves the most recently cached bitmap of one camera as a single JPEG through the embedded
 * NanoHTTPD server. serve checks that the caller is at least a viewer, then finds the camera row
 * by id, by name or by position in the list fetched with fetchAllRows(true), using the three
 * lookup helpers. It builds a camera object only to get its URL root, which is the key used to
 * read LastBitmapCache. Each helper reads WebCamCamerasDbCache first and opens the database only
 * on a miss, and the mjpeg handler reuses the name and id helpers. Errors collect in one string,
 * and each later step runs only while it is still null.
 */
package com.obmetra.ipcamviewer.webserver;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.WebCamViewerCommon.webserver.BaseWebServer;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdatabase.WebCamCamerasDbCache;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.List;

public class StreamLastFrame extends BaseWebServer.CommonGatewayInterface {
	public static final int FRAME_COMPRESSION	= 80;

	/**
	 * Returns the matching row or null. On a cache miss the database is opened and closed around a
	 * single query, and an exception from close is swallowed so the fetched row is still returned.
	 */
	public static CameraRow getCameraRowByNameFromCacheFirst(Context context, String strFind) {
		CameraRow cr = WebCamCamerasDbCache.fetchRowByCameraName(strFind);
		if( cr == null ) {
			WebCamCamerasDb db = new WebCamCamerasDb(context);
			try {
				db.open();
				cr = db.fetchRowByCameraName(strFind);
			} finally {
				try {
					db.close();
				} catch( Exception ex ) {
				}
			}
		}
		return cr;
	}

	/**
	 * Same cache-then-database order as the name lookup, keyed by row id instead.
	 */
	public static CameraRow getCameraRowByIdFromCacheFirst(Context context, int iId) {
		CameraRow cr = WebCamCamerasDbCache.fetchRow(iId);
		if( cr == null ) {
			WebCamCamerasDb db = new WebCamCamerasDb(context);
			try {
				db.open();
				cr = db.fetchRow(iId);
			} finally {
				try {
					db.close();
				} catch( Exception ex ) {
				}
			}
		}
		return cr;
	}

	/**
	 * Returns the element at iIndex, or null when iIndex is outside 0..size-1; with three rows,
	 * index 3 gives null.
	 */
	public static CameraRow getCameraRowByEnabledIndexFromCacheFirst(Context context, int iIndex) {
		List<CameraRow> list = WebCamCamerasDbCache.fetchAllRows(true);
		// Only a null list falls back to the database, so an empty cached list gives null for
		// every index.
		if( list == null ) {
			WebCamCamerasDb db = new WebCamCamerasDb(context);
			try {
				db.open();
				list = db.fetchAllRows(true);
			} finally {
				try {
					db.close();
				} catch( Exception ex ) {
				}
			}
		}
		if( iIndex >= 0 && iIndex < list.size() )
			return list.get(iIndex);
		return null;
	}

	@Override public NanoHTTPD.Response serve(BaseWebServer.WebRequestInfo info) {
		// Callers below viewer level get 401 plus the header that asks the client for credentials.
		if( CgiAuthUtils.getAuthUser(info).getLevel() < CgiAuthUtils.USER_TYPE.VIEWER.getLevel() ) {
			NanoHTTPD.Response r = new NanoHTTPD.Response(NanoHTTPD.Response.Status.UNAUTHORIZED, 
							"text/html", "");
			CgiAuthUtils.addHeaderRequestAuth(r);
			return r;
		}

		Context ctx = IpCamWebServerSingleton.getApplicationContext();

		// The id is parsed with a default of -1. A non-negative id wins; otherwise name is tried,
		// and enabledIndex only when name is empty.
		int iId = StringUtils.toint(info.parms.get("id"), -1);
		NanoHTTPD.Response r = null;
		String strError = null;
		CameraRow cr = null;
		if( iId < 0 ) {
			String strFind = info.parms.get("name");
			if( StringUtils.isEmpty(strFind) ) {
				int iEnabledIndex = StringUtils.toint(info.parms.get("enabledIndex"), -1);
				if( iEnabledIndex < 0 )
					strError = "camera name, id, or enabledIndex is required";
				else
					cr = getCameraRowByEnabledIndexFromCacheFirst(ctx, iEnabledIndex);
			} else {
				cr = getCameraRowByNameFromCacheFirst(ctx, strFind);
				if( cr != null )
					iId = cr._id;
			}
		} else {
			cr = getCameraRowByIdFromCacheFirst(ctx, iId);
		}

		// Runs only when no earlier error exists, so the missing-parameter message is never
		// replaced by camera not found.
		if( strError == null ) {
			if( cr == null )
				strError = "camera not found";
			else if( !Boolean.valueOf(cr.enabled) )
				strError = "camera not enabled";
		}
		ByteArrayInputStream bais = null;
		ByteArrayOutputStream baos = null;

		String strUrlRoot = null;
		Bitmap bmp = null;
		if( strError == null ) {
			// The camera object is needed only for getUrlRoot, the key under which LastBitmapCache
			// keeps this camera's frames.
			CameraInterface ci = CameraFactory.getSingleton().
									createCamera(ctx, cr.type,
												  cr.url, cr.username, cr.password,
												  cr.camInstance);
			if( ci == null )
				strError = "failed to create camera";
			else
				strUrlRoot = ci.getUrlRoot();
		}
		long lLastFrameMillis = 0;
		if( strUrlRoot != null ) {
			long lNowMillis = System.currentTimeMillis();
			bmp = LastBitmapCache.getLastBitmap(strUrlRoot);
			lLastFrameMillis = LastBitmapCache.getLastBitmapTime(strUrlRoot);

			//what is the max age to allow?
			if( bmp == null || lNowMillis - lLastFrameMillis > 5 * 60 * 1000 )
				strError = "stale frame, please retry";
		}

		if( strError == null ) {
			try {
				baos = new ByteArrayOutputStream();
				// Compresses at quality 80 into memory, and the bytes are then wrapped as the
				// response body.
				bmp.compress(Bitmap.CompressFormat.JPEG, FRAME_COMPRESSION, baos);
				bais = new ByteArrayInputStream(baos.toByteArray());
				r = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "image/jpeg", bais);
			
				// max-age=1 lets clients reuse the image for one second, and Last-Modified carries
				// the frame's cache time rather than the request time.
				r.addHeader("Cache-Control", "public, max-age=1");
				r.addHeader("Last-Modified", NanoHTTPD.Response.getDateFormatter().format(new Date(lLastFrameMillis)));
			} catch(Exception ex) {
				// On failure the input stream is closed here because no response owns it; baos is
				// closed in finally in every case, since its bytes were already copied.
				CloseUtils.close(bais);
				r = new NanoHTTPD.Response(NanoHTTPD.Response.Status.INTERNAL_ERROR, "text/plain", "frame could not be read");
			} finally {
				CloseUtils.close(baos);
			}
		} else
			r = new NanoHTTPD.Response(strError);
		return r;
	}
}
