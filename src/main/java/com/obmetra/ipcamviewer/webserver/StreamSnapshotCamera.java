/*
 * Returns the JPEG stored at /sdcard/temp.jpg to callers of viewer level or above.
 */
package com.obmetra.ipcamviewer.webserver;

import com.obmetra.WebCamViewerCommon.webserver.BaseWebServer;
import com.obmetra.common.CloseUtils;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;

public class StreamSnapshotCamera extends BaseWebServer.CommonGatewayInterface {
	@Override public NanoHTTPD.Response serve(BaseWebServer.WebRequestInfo info) {
		if( CgiAuthUtils.getAuthUser(info).getLevel() < CgiAuthUtils.USER_TYPE.VIEWER.getLevel() ) {
			NanoHTTPD.Response r = new NanoHTTPD.Response(NanoHTTPD.Response.Status.UNAUTHORIZED, 
							"text/html", "");
			CgiAuthUtils.addHeaderRequestAuth(r);
			return r;
		}

		FileInputStream fis = null;
		NanoHTTPD.Response r = null;
		try {
			File f = new File("/sdcard/temp.jpg");
			// When the file is absent, no response is built and r stays null.
			if( f.exists() ) {
					fis = new FileInputStream(f);
					r = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "image/jpeg", fis);
			}
		} catch(Exception ex) {
			// On an open failure the stream is closed, and a 500 text response carries the
			// exception message.
			CloseUtils.close(fis);
			r = new NanoHTTPD.Response(NanoHTTPD.Response.Status.INTERNAL_ERROR, "text/plain", "Cannot read snapshot: " + ex.getMessage());
		}
		return r;
	}
}
