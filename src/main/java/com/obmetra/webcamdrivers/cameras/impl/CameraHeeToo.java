/*
 * Fetches still frames from a camera's video stream and sends pan, tilt, zoom, preset and
 * extra-button commands as HTTP requests. getBitmap opens a socket to the stream path, or reuses
 * the open one, and reads packets through getPacket into a shared video buffer. When a qualifying
 * packet arrives it decodes everything gathered so far, and lostFocus closes the socket so the
 * next call reconnects. Every command method first asks getPtzType, which probes the camera's
 * pages once and caches one of four URL dialects, 0 to 3. Each method then sends the URL for that
 * dialect, and the key-down and key-up methods wrap the request with the base class's down/up
 * command calls.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.HexUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class CameraHeeToo extends CameraStubMpeg4 {
    final static String TAG = CameraHeeToo.class.getSimpleName();

    /**
     * Model name string; it matches the third field of each entry returned by
     * getCompatibleMakeModels.
     */
    public static final String CAMERA_HEETOO_HT8260     = "HeeToo HT8260";

    /**
     * Each entry pairs a make and model with this driver's model name, so those cameras are
     * handled by this class.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CameraProviderInterface.CompatibleMakeModel[] {
                new CameraProviderInterface.CompatibleMakeModel("Longse", "Longse LNBIR24", "HeeToo HT8260"),
                new CameraProviderInterface.CompatibleMakeModel(" Unknown Brand", "STR9100", "HeeToo HT8260"),
        };
    }

    /**
     * Capability flags handed to the base provider stub by CameraProvider.
     */
    final static int CAPABILITIES = 33037;

    /**
     * Appended to m_strUrlRoot to form the stream URL that getBitmap opens.
     */
    final static String URL_PATH_MPEG4 = "/vdata.v";

    /**
     * Cached dialect from getPtzType: -1 means not probed yet, and after probing it holds 0 to 3
     * for the rest of this object's life.
     */
    int _iPtzType           = -1;

    /**
     * Open stream connection kept between getBitmap calls; it is created lazily in getBitmap, and
     * only lostFocus closes and clears it.
     */
    WebCamUtils.CreateSocketResponse socketResponse   = null;

    /**
     * The order of this array fixes which label each extra-button index maps to in
     * getExtraButtonLabel.
     */
    final static ExtraButtons.EXTRA_LABEL[] g_extraLabels =
    {
        ExtraButtons.EXTRA_LABEL.IRIS_DECR,
        ExtraButtons.EXTRA_LABEL.IRIS_INCR,
        ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
        ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
        ExtraButtons.EXTRA_LABEL.AUTO_SCAN,
        ExtraButtons.EXTRA_LABEL.STOP,
    };

    /**
     * Registers this driver under a make and model with the fixed CAPABILITIES value.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String make, String model) {
            super(make, model, CAPABILITIES);
        }
    }

    public CameraHeeToo(CameraProviderInterface regInfo, String strUrlRoot, String strUsername, String strPassword) {
        super(regInfo, strUrlRoot, strUsername, strPassword);
    }

    // reads first packet (returns -1 if header can't be read)
    int getPacket(InputStream inputStream, byte[] buf, int iBufPos, Ptr<Integer> pPacketType) throws IOException {
        // Return codes: the payload length on success; -1 if fewer than 16 header bytes arrive; -2
        // on a bad start marker; -9 if the payload would overrun buf; -3 if the payload read comes
        // up short.
        int iRtn = -1;

        byte[] headerBuf = ResourceUtils.getReadBuf();
        // Each packet starts with a fixed 16-byte header, and its payload follows directly in the
        // stream.
        int iReadSize = ResourceUtils.readIntoBuffer(inputStream, headerBuf, 0, 16);
        if (iReadSize >= 16) {
            // The header must begin with the bytes 00 00 01 A5, otherwise the stream is not at a
            // packet boundary.
            if (headerBuf[0] == 0 && headerBuf[1] == 0 && headerBuf[2] == 1 && headerBuf[3] == (byte)0xa5) {
                // The payload length is little-endian in header bytes 5 and 6. For example, 0x10
                // and 0x02 give 0x0210 = 528 bytes, so the length is at most 65535.
                int iLen = (headerBuf[5] & 0xff) | ((headerBuf[6] & 0xff) << 8);
                // The packet type is header byte 8, read as a signed byte and handed back to the
                // caller through pPacketType.
                int iFrame = headerBuf[8];
                pPacketType.set(iFrame);

                // The payload is written at iBufPos, so packets append after earlier ones. A
                // length that would pass the end of buf is refused without reading it, which
                // leaves the stream mid-packet.
                if (iBufPos + iLen <= buf.length) {
                    iReadSize = ResourceUtils.readIntoBuffer(inputStream, buf, iBufPos, iLen);
                    // A zero-length payload still counts as success and returns 0, so the caller's
                    // position does not move.
                    if (iReadSize >= iLen)
                        iRtn = iLen;
                    else
                        iRtn = -3;
                }
                else
                    iRtn = -9;
            }
            else
                iRtn = -2;
        }

        return iRtn;
    }
    
	@Override
	public Bitmap getBitmap(int iMaxWidth, int iMaxHeight, boolean bForeground) {
		Bitmap bitmapRtn = null;

		try {
			try {
				if (socketResponse == null)
					socketResponse = WebCamUtils.createSocketResponse(m_strUrlRoot + URL_PATH_MPEG4, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);
				if (socketResponse != null) {
					InputStream inputStream = socketResponse.getInputStream();

					// Packets pile up in this buffer's backing array, and the array's length
					// bounds how much one call can gather.
					ByteBuffer byteBuf = getVideoByteBuffer(100*1024);
					byte[] byteBuffer = byteBuf.array();

					Ptr<Integer> pPacketType = new Ptr<Integer>();

					int iBufLen = 0;
					// Reading stops when the buffer is full, a packet fails, a frame decodes or
					// the thread is interrupted.
					while (iBufLen < byteBuffer.length && !Thread.currentThread().isInterrupted()) {
						int iFrameLen = getPacket(inputStream, byteBuffer, iBufLen, pPacketType);
						// Any negative code from getPacket ends the attempt, so bitmapRtn stays
						// null and the finally block closes the connection.
						if (iFrameLen < 0)
							break;

						iBufLen += iFrameLen;

						// A decode is tried only when a packet of type 0x65 or 0x29 arrives and
						// that packet alone is under 1024 bytes. Larger packets of those types
						// just keep accumulating.
						if ((pPacketType.get() == 0x65 || pPacketType.get() == 0x29) && iFrameLen < 1024) {
							if (!Thread.currentThread().isInterrupted()) {
								// The decode always covers the whole buffer from offset 0,
								// including every earlier packet gathered since the last reset.
								bitmapRtn = decodeVideoFrame(byteBuf, 0/*iOffset*/, iBufLen, iMaxWidth, iMaxHeight);
								if (bitmapRtn != null)
									break;
								// decode failed, start collecting from the beginning of the buffer again
								iBufLen = 0;
							}
							else
								break;
						}
					}
				}
			}
			catch (OutOfMemoryError err) {
				// *** WARNING: catching this prevents a crash, so do full cleanup
				LastBitmapCache.clearCache();
				System.gc();

				Log.e(TAG, "OutOfMemoryError", err);
			}
			catch (Exception e) {
				// Any other failure, such as an I/O error while reading, is only logged. The null
				// result then makes the finally block drop the connection.
				Log.d(TAG, "failed to get frame", e);
			}
		}
		finally {
			// The connection survives only for foreground requests with a decoded frame. A failure or
			// a background request closes it, so the next call reconnects to a fresh stream.
			if (bitmapRtn == null || !bForeground)
				lostFocus();
		}

		// Null when no frame could be decoded, for example after a timeout, a bad header or a full
		// buffer without a successful decode.
		return bitmapRtn;
	}

	@Override
	public void lostFocus() {
		// Clearing the field after closing is what makes the next getBitmap open a fresh
		// connection instead of reading from a closed stream.
		WebCamUtils.close(socketResponse);
		socketResponse = null;
	}

    int getPtzType() {
        // The probe runs once; every later call returns the cached value without any network
        // traffic.
        if (_iPtzType < 0) {
            // This is set to 0 before probing, so if no probe page matches, or they all fail, the
            // camera stays in dialect 0 and is not probed again.
            _iPtzType = 0;

            // The probes run in order and stop at the first match: the ptz_en.html marker gives 1,
            // the ptz_ptz.html marker gives 2, and the root page marker gives 3. Each probe is a
            // separate request.
            String strPtzEnFComplete = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/ptz_en.html", getUsername(), getPassword(), 15000);
            if (StringUtils.contains(strPtzEnFComplete, "\"ptzcmd=\" + ")) {
                _iPtzType = 1;
            }
            else {
                String strPtzPtz = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/ptz_ptz.html", getUsername(), getPassword(), 15000);
                if (StringUtils.contains(strPtzPtz, "wiwa&kyup")) {
                    _iPtzType = 2;
                }
                else {
                    String strLongSe = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/", getUsername(), getPassword(), 15000);
                    if (StringUtils.contains(strLongSe, "\"ptzcmd&baud=\" + BAUDRATE + \"n81&cmd=\" + PTZCmd")) {
                        _iPtzType = 3;
                    }
                }
            }
        }

        return _iPtzType;
    }

    @Override
    public boolean gotoPreset(int iPreset) {
        // The result only says whether a URL was built; the HTTP response is ignored.
        boolean bRtn = true;

        String strUrl = null;

        if (getPtzType() == 3) {
            // The preset byte and a derived check byte are appended as lowercase hex. For example,
            // preset 3 gives bytes 3 and 11. The (byte) casts wrap values above 255, so preset 250
            // gives bytes 250 and 2.
            byte[] presetBuf = new byte[] { (byte)iPreset, (byte)(iPreset + 8) };
            String strHex = HexUtils.bytesToHexStr(presetBuf, 0, presetBuf.length, false).toLowerCase();
            strUrl = m_strUrlRoot + "/ptzcmd&baud=9600n81&cmd=0xff01000700" + strHex;
        }
        else {
            // Dialects 0 and 1 share the param1=165 form, so every dialect gets a recall URL.
            if (getPtzType() == 2)
                strUrl = m_strUrlRoot + "/wiwa&psgo" + StringUtils.toStringMinDecimalPlaces(iPreset, 2);
            else
                strUrl = m_strUrlRoot + "/ptzcmd&param1=165&param2=" + iPreset;
        }

        if (strUrl != null)
            WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        else
            bRtn = false;

        return bRtn;
    }

    @Override
    public boolean setPreset(int iPreset) {
        // Dialects 0 and 1 build no URL here, so setting a preset returns false for them.
        boolean bRtn = true;

        String strUrl = null;

        if (getPtzType() == 3) {
            // Same layout as in gotoPreset, but the second byte is preset + 4. For example, preset
            // 3 gives bytes 3 and 7.
            byte[] presetBuf = new byte[] { (byte)iPreset, (byte)(iPreset + 4) };
            String strHex = HexUtils.bytesToHexStr(presetBuf, 0, presetBuf.length, false).toLowerCase();
            strUrl = m_strUrlRoot + "/ptzcmd&baud=9600n81&cmd=0xff01000300" + strHex;
        }
        else {
            if (getPtzType() == 2)
                strUrl = m_strUrlRoot + "/wiwa&pset" + StringUtils.toStringMinDecimalPlaces(iPreset, 2);
        }

        if (strUrl != null)
            WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        else
            bRtn = false;

        return bRtn;
    }
    
    @Override
    public boolean panKeyDown(PanDirection panDirection) {
        // Returns false only when the direction has no case in the chosen dialect's switch.
        boolean bRtn = true;

        String strUrl = null;

        if (getPtzType() == 3) {
            switch (panDirection) {
                case Left:  strUrl = m_strUrlRoot + "/ptzcmd&baud=9600n81&cmd=0xff0100043f0044";   break;
                case Right: strUrl = m_strUrlRoot + "/ptzcmd&baud=9600n81&cmd=0xff0100023f0042";   break;
                case Up:    strUrl = m_strUrlRoot + "/ptzcmd&baud=9600n81&cmd=0xff010008003f48";   break;
                case Down:  strUrl = m_strUrlRoot + "/ptzcmd&baud=9600n81&cmd=0xff010010003f50";   break;
            }
        }
        else {
            if (getPtzType() == 2) {
                switch (panDirection) {
                    case Left:  strUrl = m_strUrlRoot + "/wiwa&kylf";  break;
                    case Right: strUrl = m_strUrlRoot + "/wiwa&kyrt";  break;
                    case Up:    strUrl = m_strUrlRoot + "/wiwa&kyup";  break;
                    case Down:  strUrl = m_strUrlRoot + "/wiwa&kydn";  break;
                }
            }
            else {
                if (getPtzType() == 1) {
                    switch (panDirection) {
                        case Left:  strUrl = m_strUrlRoot + "/ptzcmd=4";  break;
                        case Right: strUrl = m_strUrlRoot + "/ptzcmd=8";  break;
                        case Up:    strUrl = m_strUrlRoot + "/ptzcmd=1";  break;
                        case Down:  strUrl = m_strUrlRoot + "/ptzcmd=2";  break;
                    }
                }
                else {
                    // Dialect 0 uses one param1 code per direction, and the matching stop code in
                    // panKeyUp is one higher. For example, Left is 146 and its stop is 147.
                    if (getPtzType() == 0) {
                        switch (panDirection) {
                            case Left:  strUrl = m_strUrlRoot + "/ptzcmd&param1=146&param2=8";  break;
                            case Right: strUrl = m_strUrlRoot + "/ptzcmd&param1=148&param2=8";  break;
                            case Up:    strUrl = m_strUrlRoot + "/ptzcmd&param1=142&param2=8";  break;
                            case Down:  strUrl = m_strUrlRoot + "/ptzcmd&param1=144&param2=8";  break;
                        }
                    }
                }
            }
        }

        if (strUrl != null) {
        	// The base class's downCmdStart and downCmdEnd wrap the request, including the
        	// repeated send for dialect 1, so both sends count as one key press.
        	downCmdStart();

            WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

            if (getPtzType() == 1) {
                // *** NOTE: this PTZ type gets the command sent twice
                WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            }
            
            downCmdEnd(true);
        }
        else
            bRtn = false;

        return bRtn;
    }

    @Override
    public boolean panKeyUp(PanDirection panDirection) {
        boolean bRtn = true;

        String strUrl = null;

        // Dialects 1 to 3 send a single stop URL whatever the direction; only dialect 0 needs a
        // stop per direction.
        if (getPtzType() == 3)
            strUrl = m_strUrlRoot + "/ptzcmd&baud=9600n81&cmd=0xff010000000001";
        else {
            if (getPtzType() == 2)
                strUrl = m_strUrlRoot + "/wiwa&kyst";
            else {
                if (getPtzType() == 1)
                    strUrl = m_strUrlRoot + "/ptzcmd=0";
                else {
                    if (getPtzType() == 0) {
                        switch (panDirection) {
                            case Left:  strUrl = m_strUrlRoot + "/ptzcmd&param1=147&param2=8"; break;
                            case Right: strUrl = m_strUrlRoot + "/ptzcmd&param1=149&param2=8"; break;
                            case Up:    strUrl = m_strUrlRoot + "/ptzcmd&param1=143&param2=8"; break;
                            case Down:  strUrl = m_strUrlRoot + "/ptzcmd&param1=145&param2=8"; break;
                        }
                    }
                }
            }
        }

        if (strUrl != null) {
            // upCmdStart(250) is called before the stop request is sent, unlike key-down, which
            // calls downCmdEnd after its request.
            upCmdStart(250);
            WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        }
        else
            bRtn = false;

        return bRtn;
    }

    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
        // This follows the same dialect order as panKeyDown. In dialect 0, zoom-in is 150 and
        // zoom-out is 152, and their stops in zoomKeyUp are 151 and 153.
        boolean bRtn = true;

        String strUrl = null;

        if (getPtzType() == 3) {
            switch (zoom) {
                case IN:    strUrl = m_strUrlRoot + "/ptzcmd&baud=9600n81&cmd=0xff010020000021";   break;
                case OUT:   strUrl = m_strUrlRoot + "/ptzcmd&baud=9600n81&cmd=0xff010040000041";   break;
            }
        }
        else {
            if (getPtzType() == 2) {
                switch (zoom) {
                    case IN:  strUrl = m_strUrlRoot + "/wiwa&zadd";  break;
                    case OUT:  strUrl = m_strUrlRoot + "/wiwa&zsub";  break;
                }
            }
            else {
                if (getPtzType() == 1) {
                    switch (zoom) {
                        case IN:  strUrl = m_strUrlRoot + "/ptzcmd=16";  break;
                        case OUT:  strUrl = m_strUrlRoot + "/ptzcmd=32";  break;
                    }
                }
                else {
                    if (getPtzType() == 0) {
                        switch (zoom) {
                            case IN:    strUrl = m_strUrlRoot + "/ptzcmd&param1=150&param2=8";  break;
                            case OUT:  strUrl = m_strUrlRoot + "/ptzcmd&param1=152&param2=8";  break;
                        }
                    }
                }
            }
        }

        // Unlike panKeyDown, dialect 1 sends the zoom command only once.
        if (strUrl != null) {
        	downCmdStart();
            WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            downCmdEnd(true);
        }
        else
            bRtn = false;

        return bRtn;
    }

    @Override
    public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
        boolean bRtn = true;

        String strUrl = null;

        if (getPtzType() == 3)
            strUrl = m_strUrlRoot + "/ptzcmd&baud=9600n81&cmd=0xff010000000001";
        else {
            if (getPtzType() == 2)
                strUrl = m_strUrlRoot + "/wiwa&kyst";
            else {
                if (getPtzType() == 1)
                    strUrl = m_strUrlRoot + "/ptzcmd=0";
                else {
                    // Dialect 0 needs the stop code that matches the zoom direction; the other
                    // dialects reuse the shared stop URL.
                    if (getPtzType() == 0) {
                        switch (zoom) {
                            case IN:  strUrl = m_strUrlRoot + "/ptzcmd&param1=151&param2=8"; break;
                            case OUT:  strUrl = m_strUrlRoot + "/ptzcmd&param1=153&param2=8"; break;
                        }
                    }
                }
            }
        }

        if (strUrl != null) {
            upCmdStart(250);
            WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        }
        else
            bRtn = false;

        return bRtn;
    }

    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButtonIndex) {
        // The ExtraButtons helper looks up the index in g_extraLabels.
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, iButtonIndex);
    }

    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL button) {
        // Dialect 3 has no extra-button URLs, and dialect 1 only has focus URLs, so the other
        // buttons return false there. No downCmdStart/downCmdEnd wrapping is used for these
        // buttons.
        boolean bRtn = true;

        String strUrl = null;

        switch (button) {
            case IRIS_DECR: {
                if (getPtzType() == 2)
                    strUrl = m_strUrlRoot + "/wiwa&isub";
                else {
                    if (getPtzType() == 0)
                        strUrl = m_strUrlRoot + "/ptzcmd&param1=156&param2=8";
                }
            }
            break;

            case IRIS_INCR: {
                if (getPtzType() == 2)
                    strUrl = m_strUrlRoot + "/wiwa&iadd";
                else {
                    if (getPtzType() == 0)
                        strUrl = m_strUrlRoot + "/ptzcmd&param1=154&param2=8";
                }
            }
            break;

            case FOCUS_DECR: {
                if (getPtzType() == 2)
                    strUrl = m_strUrlRoot + "/wiwa&fsub";
                else {
                    if (getPtzType() == 1)
                        strUrl = m_strUrlRoot + "/ptzcmd=64";
                    else {
                        if (getPtzType() == 0)
                            strUrl = m_strUrlRoot + "/ptzcmd&param1=160&param2=8";
                    }
                }
            }
            break;

            case FOCUS_INCR: {
                if (getPtzType() == 2)
                    strUrl = m_strUrlRoot + "/wiwa&fadd";
                else {
                    if (getPtzType() == 1)
                        strUrl = m_strUrlRoot + "/ptzcmd=128";
                    else {
                        if (getPtzType() == 0)
                            strUrl = m_strUrlRoot + "/ptzcmd&param1=158&param2=8";
                    }
                }
            }
            break;

            case AUTO_SCAN: {
                if (getPtzType() == 2)
                    strUrl = m_strUrlRoot + "/wiwa&auto";
                else {
                    if (getPtzType() == 0)
                        strUrl = m_strUrlRoot + "/ptzcmd&param1=162&param2=8";
                }
            }
            break;

            case STOP: {
                if (getPtzType() == 2)
                    strUrl = m_strUrlRoot + "/wiwa&kyst";
                else {
                    if (getPtzType() == 0)
                        strUrl = m_strUrlRoot + "/ptzcmd&param1=163&param2=8";
                }
            }
            break;
        }

        // The result only reflects whether the button has a URL in the current dialect, not
        // whether the camera accepted the request.
        if (strUrl != null)
            WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        else
            bRtn = false;

        return bRtn;
    }

    @Override
    public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL button) {
        // AUTO_SCAN and STOP have no key-up case, so releasing them sends nothing and returns
        // false. In dialect 0 each release code is the press code plus one, for example IRIS_DECR
        // 156 then 157.
        boolean bRtn = true;

        String strUrl = null;

        switch (button) {
            case IRIS_DECR: {
                if (getPtzType() == 2)
                    strUrl = m_strUrlRoot + "/wiwa&kyst";
                else {
                    if (getPtzType() == 0)
                        strUrl = m_strUrlRoot + "/ptzcmd&param1=157&param2=8";
                }
            }
            break;

            case IRIS_INCR: {
                if (getPtzType() == 2)
                    strUrl = m_strUrlRoot + "/wiwa&kyst";
                else {
                    if (getPtzType() == 0)
                        strUrl = m_strUrlRoot + "/ptzcmd&param1=155&param2=8";
                }
            }
            break;

            case FOCUS_DECR: {
                if (getPtzType() == 2)
                    strUrl = m_strUrlRoot + "/wiwa&kyst";
                else {
                    if (getPtzType() == 1)
                        strUrl = m_strUrlRoot + "/ptzcmd=0";
                    else {
                        if (getPtzType() == 0)
                            strUrl = m_strUrlRoot + "/ptzcmd&param1=161&param2=8";
                    }
                }
            }
            break;

            // Dialect 2 releases every button with the same stop URL, and dialect 1 stops focus
            // with ptzcmd=0, the same URL it uses to stop panning.
            case FOCUS_INCR: {
                if (getPtzType() == 2)
                    strUrl = m_strUrlRoot + "/wiwa&kyst";
                else {
                    if (getPtzType() == 1)
                        strUrl = m_strUrlRoot + "/ptzcmd=0";
                    else {
                        if (getPtzType() == 0)
                            strUrl = m_strUrlRoot + "/ptzcmd&param1=159&param2=8";
                    }
                }
            }
            break;
        }

        if (strUrl != null)
            WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        else
            bRtn = false;

        return bRtn;
    }

    @Override
    public boolean canConnect(NetworkUtils.TcpPortProbeInfo info) {
        // The connection probe is handed to the base class's canConnectPort with fixed arguments.
        return canConnectPort(info, -1, true, false, true);
    }
}
