/*
 * Connects to a Vivotek camera through an HTTP front end on a client port. When the provider's
 * model is ND8422 it streams RTSP over HTTP; otherwise it returns ffmpeg-decoded frames or single
 * JPEG snapshots. getChannelId posts a GetNodeInfo XML request once per host and caches the reply
 * in the shared HostInfo._miscString. It parses the numbers after "<Name>C_" and maps the user's
 * Ch.# entry to a channel id and a zero-based stream id. getRtspHttpUrl, getBitmap and createAudio
 * build their URLs from those two fields, and logout drops the cached reply.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.util.ArrayList;
import java.util.Collections;

public class CameraVivotekSt7501 extends CameraStubRtspManualOverHttp {
	public static final String CAMERA_VIVOTEK_ND8422 = "Vivotek ND8422";
	public static final String CAMERA_VIVOTEK_ND8301 = "Vivotek ND8301";
	public static final String CAMERA_VIVOTEK_ST7501 = "Vivotek ST7501";

	/**
	 * %1$d is the channel id and %2$d is the stream id, which is inserted as stored and not
	 * shifted to one-based.
	 */
	static final String URL_PATH_JPEG = "/CamConfig/C_%1$d/cgi-bin/viewer/video.jpg?streamid=%2$d&channel=0";

	/**
	 * The constructor merges this port into the root URL, and the provider reports it as the
	 * default Client Port.
	 */
	static final int DEFAULT_PORT = 3454;

	/**
	 * A value of -1 means unresolved, and getChannelId repeats its lookup on every call while the
	 * value stays negative.
	 */
	int _iChannelId = -1;
	/**
	 * Zero-based; the Media/Live URLs add 1 for streamindex.
	 */
	int _iStreamId;
	/**
	 * Decided once, from the provider's make/model at construction.
	 */
	boolean _bUseRtsp;
	
	public CameraVivotekSt7501(CameraProviderInterface provider, String urlRoot,
			String username, String password) {
		super(provider, WebCamUtils.replaceDefaultPort(urlRoot, DEFAULT_PORT), username, password);
		_bUseRtsp = CAMERA_VIVOTEK_ND8422.equals(provider.getCameraMakeModel());
	}

	/**
	 * Resolves the channel lazily and returns -1 while the reply is missing or the Ch.# entry
	 * points past the channel list.
	 */
	int getChannelId() {
		if (_iChannelId < 0) {
			HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			// Locking the per-host HostInfo lets cameras on the same host share one posted request
			// and its cached text.
			synchronized (hi) {
				String strText = hi._miscString;
				if (strText == null) {
					String strPath = String.format("/Tunnel/Message.aspx");
					String strUrl = m_strUrlRoot + strPath;
					final String req = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><GetNodeInfo><Node>__allcams__</Node></GetNodeInfo>"; 
					strText = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), null, 25000, req);
					// Only a non-null reply is cached, so a failed post is tried again on the next
					// call.
					if (strText != null)
						hi._miscString = strText;
				}
				if (strText != null) {
					ArrayList<Integer> arrayListOfChannelIds = new ArrayList<Integer>();
					Ptr<Integer> ptr = new Ptr<Integer>();
					ptr.set(0);
					// The loop stops when getValueBetween returns null, and ptr carries the search
					// position between calls.
					for (;;) {
						String strChannelId = StringUtils.getValueBetween(strText, "<Name>C_", "<", ptr);
						if (strChannelId == null)
							break;
						int iChannelId = StringUtils.toint(strChannelId);
						arrayListOfChannelIds.add(iChannelId);
					}
					// Sorting makes Ch.# count from the lowest channel number. For example, a
					// reply naming C_7, C_3 and C_5 gives [3,5,7], so entry 2 selects channel 5.
					Collections.sort(arrayListOfChannelIds);
					
					// ND8301 defaults to stream 2, other models to stream 1
					String strMakeModel = getProvider().getCameraMakeModel();
					int iDefaultForStream = CAMERA_VIVOTEK_ND8301.equals(strMakeModel) ? 2 : 1;
					Ptr<Integer> ptriStream = new Ptr<Integer>();
					// Entry "3,2" yields 3 and stream 2, which is stored as stream id 1. A bare
					// "3" uses the default stream: 2 for ND8301, otherwise 1.
					int iChannelAndStream = CameraUtils.getChannelAndStream(m_strCamInstance, ptriStream, 1, iDefaultForStream);
					int iArrayIndex = iChannelAndStream-1;
					// If the index is out of range, _iChannelId stays -1 and callers get null.
					if (iArrayIndex >= 0 && iArrayIndex < arrayListOfChannelIds.size()) {
						_iChannelId = arrayListOfChannelIds.get(iArrayIndex);
						_iStreamId = ptriStream.get()-1;
					}
				}
			}
		}
		return _iChannelId;
	}
	
	@Override
	protected String getRtspHttpUrl(int iWidth, int iHeight, boolean bForeground) {
		int iChannelId = getChannelId();
		if (iChannelId < 0)
			return null;
		// The stored zero-based stream id becomes one-based here; for example, id 1 gives
		// streamindex=2.
		String path = String.format("/Media/Live/Normal?camera=C_%1$d&streamindex=%2$d", _iChannelId, _iStreamId+1);
		String u = m_strUrlRoot + path;
		return convertHttpUrlToRtspHttp(u);
	}
	
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		// RTSP frames are serialized per host. A null token from startSynchronizedAccess yields no
		// frame, and the finally block always releases access.
		if (_bUseRtsp) {
			HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			Object o = hi.startSynchronizedAccess();
			if (o == null)
				return null;
			Bitmap b = null;
			try {
				synchronized (hi) {
					b = super.getBitmap(iWidth, iHeight, bForeground);
				}
			} finally {
				hi.endSynchronizedAccessViaUrlRoot();
			}
			return b;
		}
		
		int iChannelId = getChannelId();
		if (iChannelId < 0)
			return null;
		
		// createAudio turns on video retrieval, so a frame decoded by that ffmpeg stream is
		// preferred over a new JPEG request.
		Bitmap b = getLastFrameFromAudioFfmpeg();
		if (b != null)
			return b;
		
		// Widths of 320 or less force streamid=2. Wider requests use the stored id, for example
		// streamid=0 for stream 1.
		int iStreamId = iWidth > 320 ? _iStreamId : 2;
		String path = String.format(URL_PATH_JPEG, iChannelId, iStreamId);
		String u = m_strUrlRoot + path;
		int iScaleDown = getScaleState().getScaleDown(bForeground);
		return WebCamUtils.loadWebCamBitmapManual(u, getUsername(), getPassword(), iScaleDown);
	}
	
	@Override
	public void logout() {
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hi) {
			// Any later getChannelId that still needs to resolve a channel posts the request again
			// instead of reusing the old text.
			hi._miscString = null;
		}
		super.logout();
	}
	

	@Override
	public AudioStub createAudio() {
		// ND8422 uses the base class's audio.
		if (_bUseRtsp)
			return super.createAudio();
		
		// Same URL as getRtspHttpUrl, built from the channel and stream resolved by getChannelId.
		int iChannelId = getChannelId();
		String path = String.format("/Media/Live/Normal?camera=C_%1$d&streamindex=%2$d", iChannelId, _iStreamId+1);
		String u = m_strUrlRoot + path;
		
		// The ffmpeg reader also pulls video, and that video is the source for
		// getLastFrameFromAudioFfmpeg above.
		AudioRtspFfmpeg a = new AudioRtspFfmpeg(u, getUsername(), getPassword());
		
		a.setRetrieveVideo(true);
		
		return a;
	}
	
	/**
	 * Capability flags passed to ClassStub.
	 */
	static final int CAPABILITIES = 4113;
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}
		@Override
		public String getComment() {
			// The help text takes its port label and default port from the two overrides below.
			return String.format("The default %1$s is %2$d. Enter 3 in Ch.# for Channel 3 using default stream. Enter 3,2 for Channel 3 and stream 2.",
					getPortLabel(), getDefaultPort());
		}
		@Override
		public PROTOCOL getProtocol() {return PROTOCOL.CUSTOM_PORT;}
		@Override
		public int getDefaultPort() {return DEFAULT_PORT;}
		@Override
		public String getPortLabel() {return "Client Port";}
	}
}
