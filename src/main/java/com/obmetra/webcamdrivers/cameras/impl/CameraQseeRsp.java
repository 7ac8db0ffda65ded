/*
 * Pulls video frames from a DVR or camera over a framed JSON protocol on a separate media port.
 * getBitmap finds the port through an HTTP query in getPortInfo, which caches it per host. It then
 * opens a control socket and runs CONNECT, VERIFY and LOGIN on it. Next it opens a data socket for
 * CREATESTREAM and asks for live video on the control socket. readMediaVideo then reads one frame
 * per call from the data socket, sending rate-limited keepalives on the control socket. Both
 * sockets and the session live on the instance and are torn down by disconnect unless a foreground
 * frame was decoded.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.crypto.HmacUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public class CameraQseeRsp extends CameraStubMpeg4 {

    public final static String CAMERA_QSEE_QS458 = "Q-See QS458/558";
    public final static String CAMERA_QSEE_QS494 = "Q-See QS494/524";
    public final static String CAMERA_QSEE_QS4716 = "Q-See QS4716/4816";
    public final static String CAMERA_NIGHT_OWL_T_SERIES = "Night Owl T Series";
    public final static String CAMERA_NIGHT_OWL_X_SERIES = "Night Owl X Series";
    public final static String CAMERA_KGUARD_AR1621 = "KGuard AR1621";
    public final static String CAMERA_MAXSECURE_M2004I = "MaxSecure M2004i";
	public final static String CAMERA_NIGHT_OWL_PRO88500 = "Night Owl PRO-84500/88500";
	public final static String CAMERA_NIGHT_OWL_CAMIPPTHDW = "Night Owl CAM-IPPT-HDW";

    static final int CAPABILITIES = 17;

    /**
     * Declares one port override, "MEDIA", which getPortInfo reads by that name. getCid supplies
     * the CID value sent in the LOGIN command.
     */
    static public class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(final String make, final String model) {
            super(make, model, CAPABILITIES);
        }

        @Override
        public int getPortOverrideCount() {
            return 1;
        }

        @Override
        public String getPortOverrideName(int iIndex) {
            return "MEDIA";
        }

		int getCid() {
			return 101;
		} 
    }

	/**
	 * Variant that sends CID 0 at login and reports itself as a DVR for every make/model except
	 * the CAMIPPTHDW constant.
	 */
	static public class CameraProvider0 extends CameraProvider {
		public CameraProvider0(final String make, final String model) {
			super(make, model);
		}

        @Override
        public boolean isDvr() {
            return !CAMERA_NIGHT_OWL_CAMIPPTHDW.equals(getCameraMakeModel());
        }

		int getCid() {
            return 0;
        } 
	}

	/**
	 * Each entry maps another make/model onto one of the model constants declared above.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()	{
		CameraProviderInterface.CompatibleMakeModel[] as = 
		{
			new CameraProviderInterface.CompatibleMakeModel("Nichietsu", "Nichietsu HDR-16KE", CAMERA_MAXSECURE_M2004I),
			new CameraProviderInterface.CompatibleMakeModel("Keeper", "Keeper SV-8308H", CAMERA_MAXSECURE_M2004I),
			new CameraProviderInterface.CompatibleMakeModel("WeTrans", "WeTrans HD-SDI DVR", CAMERA_MAXSECURE_M2004I),
			new CameraProviderInterface.CompatibleMakeModel("Streamax", "Streamax 71xx NVR", CAMERA_MAXSECURE_M2004I),
			new CameraProviderInterface.CompatibleMakeModel("Night Owl", "Night Owl PE-DVR16", CAMERA_NIGHT_OWL_PRO88500),
			new CameraProviderInterface.CompatibleMakeModel("V-Streaming", "V-Streaming AHD DVR", CAMERA_MAXSECURE_M2004I),
		};
		return as;
	}

	/**
	 * The provider is cast to CameraProvider, so any other provider type makes this constructor
	 * throw ClassCastException.
	 */
	public CameraQseeRsp(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		setCodec(0, 0);
		_iCid = ((CameraProvider)provider).getCid();
	}

	/**
	 * The lookup runs under a lock on the shared per-host HostInfo, so concurrent instances for
	 * the same host query the device only once. Returns -1 when no positive port could be found.
	 */
	int getPortInfo() {
        int iRet = -1;
        final HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        synchronized (hostInfo) {
            iRet = hostInfo._iMediaPort;

            if (iRet <= 0) {
                // The JSON request travels in the query string with "?" placeholders, and the
                // username goes in a uid cookie.
                final String strUrl = m_strUrlRoot + "/getparameter.json?REQ={\"MODULE\":\"CONFIGMODEL\",\"OPERATION\":\"GET\",\"PARAMETER\":{\"NWSM\":{\"PORT\":{\"PORTLIST\":[\"?\",\"?\"]}}}";

                final ArrayList<Header> listHeaders = new ArrayList<Header>();
                listHeaders.add(new Header("Cookie", "uid=" + getUsername()));

				String str = WebCamUtils.loadWebCamTextManual(strUrl, null, null, listHeaders, 15000);
				// Takes the second entry of the port list: for a list 80,9000,554 the first cut
				// gives "80,9000,554", the second gives "9000,554", and the comma trim leaves
				// 9000.
				str = StringUtils.getValueBetween(str, "PORTLIST\":[", "]");
				str = StringUtils.getValueBetween(str, ",", null);
				if (str != null && str.contains(","))
					str = str.substring(0, str.indexOf(","));
				
				iRet = StringUtils.toint(str, -1);

                // A positive user override replaces the port the device reported, even when the
                // query failed. Only positive results are cached, so a failed lookup is retried on
                // the next call.
                final int iPort = StringUtils.toint(getPortOverrides().get("MEDIA"), -1);
                if (iPort > 0)
                    iRet = iPort;

                if (iRet > 0)
                    hostInfo._iMediaPort = iRet;
            }
        }
        return iRet;
    }

	/**
	 * Builds a 12-byte header and then the body in the platform default charset. Byte 0 is 8,
	 * bytes 4..7 hold the body length big-endian, byte 8 is 82 and the rest are zero. A 20-byte
	 * body yields a 32-byte packet with length bytes 00 00 00 14.
	 */
	void sendMediaCmdString(OutputStream os, String str) throws IOException {
        byte[] abBody = str.getBytes();
        int iLen = 4 + 8 + abBody.length;
        byte[] ab = new byte[iLen];
        Arrays.fill(ab, 0, 12, (byte) 0);
        ab[0] = 8;
        ab[8] = 82;
        ByteUtils.writeIntTo4BytesBigEndian(abBody.length, ab, 4);
        System.arraycopy(abBody, 0, ab, 12, abBody.length);
        os.write(ab, 0, ab.length);
    }

	String readMediaResponseString(InputStream is) throws IOException {
        // header: 8 0 0 0 len len len len 82 0 0 0, then the text body
        final byte[] abInput = new byte[2048];

        // Returns null on a short header, a bad marker, a length outside 0..2048 or a truncated
        // body. The body is read over the header bytes in the same buffer.
        if (ResourceUtils.readIntoBuffer(is, abInput, 0, 12) < 12)
            return null;

        if (abInput[0] != 8 || abInput[1] != 0 || abInput[2] != 0) {
            return null;
        }

        int iLen = ByteUtils.convert4BytesBigEndianToInt(abInput, 4);
        if (iLen < 0 || iLen > abInput.length)
            return null;

        if (abInput[8] != 82) {
            return null;
        }

        if (ResourceUtils.readIntoBuffer(is, abInput, 0, iLen) < iLen)
            return null;
        return new String(abInput, 0, iLen);
    }

	/**
	 * Reads at most 10 responses and throws away those without str, such as pending keepalive
	 * replies. Returns null if none matches or a read fails.
	 */
	String readSpecificMediaResponseString(InputStream is, String str) throws IOException {
        String strRet = null;
        for (int i = 0; i < 10; ++i) {
            String strTmp = readMediaResponseString(is);
            if (strTmp == null)
                break;
            if (strTmp.contains(str)) {
                strRet = strTmp;
                break;
            }
        }
        return strRet;
    }

	/**
	 * Sends at most one keepalive every 25 seconds, and the very first call always sends because
	 * the timestamp starts at 0. The true result tells the caller that a reply is now waiting on
	 * the control socket. The write locks the output stream so it cannot interleave with other
	 * writers.
	 */
	boolean sendKeepAlive() throws IOException {
        boolean bRet = false;
        final long lThen = System.currentTimeMillis();
        if (lThen - _lLastKeepAlive > 25000) {
            _lLastKeepAlive = lThen;
            bRet = true;

            OutputStream os = _sControl.getOutputStream();
            synchronized (os) {
                sendMediaCmdString(os, String.format("{\"MODULE\":\"CERTIFICATE\",\"OPERATION\":\"KEEPALIVE\",\"SESSION\":\"%1$s\"}\n", _strMediaSession));
            }
        }

        return bRet;
    }

	/**
	 * Each packet starts with a 16-byte header, and its length field covers the last 4 header
	 * bytes, hence the minus 4. Results: -1 on end or bad marker, -2 on a bad length, -3 on a
	 * failed skip, -5 on an oversized frame, -4 on a short read and -10 on cancel; otherwise the
	 * byte count.
	 */
	int readMediaVideo(InputStream is, byte[] abOut, int iBufSize) throws IOException {
        int iRet = -1;

        byte[] ab = ResourceUtils.getReadBuf();
        while (true) {
            final int iRead = ResourceUtils.readIntoBuffer(is, ab, 0, 16);
            if (iRead < 16 || ab[0] != 8)
                break;

            int iLen = ByteUtils.convert4BytesBigEndianToInt(ab, 4);
            if (iLen < 4) {
                iRet = -2;
                break;
            }
            iLen -= 4;

            // Byte 13 picks how the packet is handled. For example, a length of 1032 with type 51
            // leaves 1028 bytes, and after the 28-byte sub-header 1000 bytes of frame data are
            // copied.
            byte bLast = ab[13];

            if (bLast == 52) {
                ResourceUtils.skipBytes(is, iLen);
            } else if (bLast == 50 || bLast == 51) {
                // The keepalive goes out before the payload is read, and its reply is read only
                // after a complete frame has been copied.
                final boolean bSkipped = sendKeepAlive();
                final int iHeaderSize = bLast == 51 ? 28 : 40;
                if (ResourceUtils.skipBytes(is, iHeaderSize) < 0) {
                    iRet = -3;
                    break;
                }
                iLen -= iHeaderSize;
                if (iLen < 0 || iLen > iBufSize || iLen > abOut.length) {
                    iRet = -5;
                    break;
                }
                int iTmp = ResourceUtils.readIntoBuffer(is, abOut, 0, iLen);
                if (iTmp < iLen) {
                    iRet = -4;
                    break;
                }
                iRet = iTmp;
                if (bSkipped) {
                    // consume the keepalive reply on the control socket
                    synchronized (_sControl.getOutputStream()) {
                        readMediaResponseString(_sControl.getInputStream());
                    }
                }
                break;
            } else {
                ResourceUtils.skipBytes(is, iLen);
            }

            // Cancellation is checked only after skipped packets, because a video packet always
            // leaves the loop.
            if (WebCamUtils.isThreadCancelled()) {
                iRet = -10;
                break;
            }
        }

        // bytes 4..7 of each packet header hold the big-endian length
        return iRet;
    }

    /**
     * The do/while(false) lets any failed setup step break straight through to finally, where the
     * sockets are closed.
     */
    @Override
    public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
        Bitmap bitmap = null;

        try
        {
          do {
		    // Setup runs only when no control socket is open, so kept-open foreground connections
		    // reuse the current session.
		    if (_sControl == null) { 
                final int iPort = getPortInfo();
                if (iPort < 0)
                    break;

                final String strUrl = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, iPort);

                _sControl = WebCamUtils.createSocketAndConnect(strUrl, iPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                InputStream is = _sControl.getInputStream();
                OutputStream os = _sControl.getOutputStream();
                sendMediaCmdString(os, "{\"MODULE\":\"CERTIFICATE\",\"OPERATION\":\"CONNECT\",\"PARAMETER\":{\"MODE\":\"1\"},\"SESSION\":\"\"}\n");
                String strTmp = readMediaResponseString(is);
                // CONNECT returns a challenge S0 and a session id, and every later command carries
                // that session id.
                String strS0 = StringUtils.getValueBetween(strTmp, "S0\":\"", "\"");
                _strMediaSession = StringUtils.getValueBetween(strTmp, "SESSION\":\"", "\"");
                if (strS0 == null || _strMediaSession == null)
                    break;

                // VERIFY answers with an HMAC-MD5 of S0 computed with S0 as both arguments.
                String strMd5 = HmacUtils.generateHmacMd5ForPassword(strS0, strS0);
                sendMediaCmdString(os, String.format("{\"MODULE\":\"CERTIFICATE\",\"OPERATION\":\"VERIFY\",\"PARAMETER\":{\"S0\":\"%1$s\"},\"SESSION\":\"%2$s\"}\n", strMd5, _strMediaSession));
                strTmp = readMediaResponseString(is);
                if (!StringUtils.contains(strTmp, "SUCCESS"))
                    break;

                // The login password is an HMAC-MD5 of the user password and a fixed decoded
                // value, and the CID comes from the provider.
                String strPass = HmacUtils.generateHmacMd5ForPassword(EncodingUtils.decodeVar("_EncodedFBoHERIdDgAS"), getPassword());
                sendMediaCmdString(os, String.format("{\"MODULE\":\"CERTIFICATE\",\"OPERATION\":\"LOGIN\",\"PARAMETER\":{\"CID\":%1$d,\"MAC\":\"00-4c-f7-c2-81-2e\",\"PASSWD\":\"%2$s\",\"USER\":\"%3$s\"},\"SESSION\":\"%4$s\"}\n", _iCid, strPass, getUsername(),
                        _strMediaSession));
                strTmp = readMediaResponseString(is);
                if (!StringUtils.contains(strTmp, "SUCCESS")) {
                    // Records a 401 in the last URL response so a credentials error can be shown.
                    if (StringUtils.contains(strTmp, "NAME OR PW ERROR"))
                        WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
                    break;
                }

                // The reply to this keepalive stays unread; readSpecificMediaResponseString skips
                // it later. After a reconnect within 25 seconds of the last keepalive, this call
                // sends nothing.
                sendKeepAlive();

                _sData = WebCamUtils.createSocketAndConnect(strUrl, iPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                InputStream isData = _sData.getInputStream();
                // The stream name links the data socket created here to the STREAMNAME in the
                // later REQUESTALIVEVIDEO.
                _strMediaStreamName = Long.toString(System.currentTimeMillis());
                sendMediaCmdString(_sData.getOutputStream(), String.format(
                        "{\"MODULE\":\"CERTIFICATE\",\"OPERATION\":\"CREATESTREAM\",\"PARAMETER\":{\"DEVTYPE\":1,\"STREAMNAME\":\"%1$s\",\"VISION\":\"1.0.0\"},\"SESSION\":\"%2$s\"}\n",
                        _strMediaStreamName, _strMediaSession));
                strTmp = readMediaResponseString(isData);
                if (!StringUtils.contains(strTmp, "SUCCESS"))
                    break;

                Ptr<Integer> ptrSubChannel = new Ptr<Integer>();
                // channel is sent as a bitmask
                int iChannel = 1 << (CameraUtils.getChannelAndStream(m_strCamInstance, ptrSubChannel, 1, -1) - 1);
                int iStream = ptrSubChannel.get() > 0 ? ptrSubChannel.get() - 1 : 0;

                String strSend = String
                        .format("{\"MODULE\":\"MEDIASTREAMMODEL\",\"OPERATION\":\"REQUESTALIVEVIDEO\",\"PARAMETER\":{\"AUDIOVALID\":0,\"CHANNEL\":%1$d,\"CSRC\":\"123\",\"STREAMNAME\":\"%2$s\",\"STREAMTYPE\":%3$d},\"SESSION\":\"%4$s\"}\n",
                                iChannel, _strMediaStreamName, iStream, _strMediaSession);
                sendMediaCmdString(os, strSend);
                strTmp = readSpecificMediaResponseString(is, "REQUESTALIVEVIDEO");
                // On ANALYZE FAILED the request is retried once with audio turned on, and the
                // stream is accepted only if that retry succeeds.
                if (StringUtils.contains(strTmp, "ANALYZE FAILED")) {
                    strSend = strSend.replaceFirst("AUDIOVALID\":0", "AUDIOVALID\":1");
                    sendMediaCmdString(os, strSend);
                    strTmp = readSpecificMediaResponseString(is, "REQUESTALIVEVIDEO");
                    if (!StringUtils.contains(strTmp, "SUCCESS"))
                        break;
                } else if (!StringUtils.contains(strTmp, "SUCCESS"))
                    break;
            }
	
	        // A frame is read on every call, both right after a fresh setup and on reused sockets.
	        if (_sData != null )
	        {
	            InputStream is = _sData.getInputStream();
	            // The buffer asked for is 153600 bytes, and both the read limit and the bounds
	            // check use its array length.
	            final int iSize = 640 * 480 / 2;
	            final ByteBuffer byteBuffer = getVideoByteBuffer(iSize);
	            final byte[] abIn = byteBuffer.array();
	            final int iLen = readMediaVideo(is, abIn, abIn.length);
	            if (iLen >= 0)
	            {
	                bitmap = decodeVideoFrame(byteBuffer, 0, iLen, iWidth, iHeight);
	            }
	        }
          } while (false);
        }
        catch (OutOfMemoryError e)
        {
            // Clears the bitmap cache and requests GC so the next attempt has memory to work with.
            LastBitmapCache.clearCache();
            System.gc();
            Log.e(TAG, "OutOfMemoryError", e);
        }
        catch (Exception e)
        {
            Log.d(TAG, "failed to get frame", e);
        }
        finally 
        {
            // sockets stay open only after a decoded frame with bForeground set
            if (bitmap == null || !bForeground)
	            disconnect();
        }

        return bitmap;
    }

    /**
     * Closing both sockets and dropping the session forces the next getBitmap to run the full
     * handshake again. The keepalive timestamp is not reset here.
     */
    void disconnect() {
        CloseUtils.close(_sControl);
        _sControl = null;

        CloseUtils.close(_sData);
        _sData = null;
        _strMediaSession = null;
        // no sign out
    }

    @Override
    public void lostFocus() {
        disconnect();
        super.lostFocus();
    }

    @Override
    public void logout() {
        disconnect();
        super.logout();
    }

	/**
	 * _iCid comes from the provider; _lLastKeepAlive is in epoch millis; _sControl carries
	 * commands and keepalives; _sData carries video packets.
	 */
	int _iCid;
	long _lLastKeepAlive;
    Socket _sControl;
    Socket _sData;
    String _strMediaSession;
    String _strMediaStreamName;
}
