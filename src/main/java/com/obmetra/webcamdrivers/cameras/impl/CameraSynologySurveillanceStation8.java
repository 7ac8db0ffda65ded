/*
 * Connects to a Synology Surveillance Station server, logs in once per server address and shares
 * that session, then returns camera frames either as single snapshots or from a continuous
 * multipart stream that carries H.264 video, JPEG images and PCMU audio. getSessionId finds the
 * API paths and picks a login flow from the server build. It stores the session cookie and token
 * on the shared HostInfo and builds this instance's request headers, which getBitmap,
 * logoutIfSessionIsInvalid and logout then reuse. getBitmap looks up the camera id from the
 * server's camera list on first use, takes snapshots while the microphone is off and reads the
 * stream while it is on. The open stream stays in fields between calls until lostFocus closes it,
 * and a failed frame triggers a session check that can clear the session so the next call logs in
 * again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.MjpegUtils;

import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class CameraSynologySurveillanceStation8 extends CameraStubMpeg4 {
    public final static String CAMERA_SYNOLOGY_SURVEILLANCE_STATION_8 = "Synology Surveillance Station 8";
    /**
     * Cookie and X-SYNO-TOKEN headers built from the shared session; null means they must be
     * rebuilt, which getSessionId does whenever the host already holds a session key.
     */
    protected List<Header> _headers;
    /**
     * Server-side camera id, found once by getBitmap and reused; getSessionId clears it only when
     * a fresh login starts.
     */
    String _strCamId;

    //------------------------------------------------------------------------------------------
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        /**
         * Help text for the Ch.# field; getBitmap parses that field with
         * CameraUtils.getChannelAndStream for both the camera index and the camStm stream number.
         */
        public @Override String getComment() {
            return "Enter 3 in Ch.# field for ch.3 with default stream. Enter 3,2 for ch.3 and stream 2.";
        }

        public CameraProvider(String strMake, String strModel) {
            super(strMake, strModel, CAPABILITIES);
        }
    }

    //------------------------------------------------------------------------------------------
    final static int CAPABILITIES = 4113;

    //------------------------------------------------------------------------------------------
    public CameraSynologySurveillanceStation8(CameraProviderInterface cameraProvider, String strIp, String strUserAccount, String strPassword) {
        super(cameraProvider, strIp, strUserAccount, strPassword);
    }

    //------------------------------------------------------------------------------------------
    class ExtraData {
        String _strSynoToken;
        String _strWebMan;
        String _strSurveillanceStationPath;
    }

    //------------------------------------------------------------------------------------------
    public String getSessionId() throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        // HostInfo is looked up by URL root and class, so instances for one server share a
        // session; the lock lets only one thread log in at a time.
        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        synchronized (hostInfo) {
            // Logs in only when no session is cached; otherwise the code skips down and just
            // builds headers from the cached session.
            if (hostInfo._strSessionKey == null) {
                ExtraData data = new ExtraData();
                hostInfo._miscData = data;
                // The API info reply lists each API with its cgi path; each path is read as the
                // first "path" value after the API name and before the next closing brace.
                String str = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/webapi/query.cgi?api=SYNO.API.Info&method=query&version=1&query=all", null, null, 15000);
                String strPath = StringUtils.getValueBetween(StringUtils.getValueBetween(str, "SYNO.API.Encryption", "}"), "path\":\"", "\"");
                String strSurviellancePath = StringUtils.getValueBetween(StringUtils.getValueBetween(str, "SYNO.SurveillanceStation.Info", "}"), "path\":\"", "\"");
                // Without either path neither login flow can be addressed, so null is returned
                // with the new, empty ExtraData already attached.
                if (strPath == null || strSurviellancePath == null)
                    return null;
                String strUrl = m_strUrlRoot + String.format("/webapi/%1$s?api=SYNO.SurveillanceStation.Info&method=GetInfo&version=1", strSurviellancePath);
                str = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
                // The first "path" value in the GetInfo reply, with one trailing slash removed, is
                // stored as _miscString once login succeeds.
                String strWebManPath = StringUtils.getValueBetween(str, "path\":\"", "\"");
                if (strWebManPath != null && strWebManPath.endsWith("/"))
                    strWebManPath = strWebManPath.substring(0, strWebManPath.length() - 1);
                String strBuild = StringUtils.getValueBetween(str, "build\":\"", "\"");
                // Builds 7301 and above use the SYNO.API.Auth version 7 login; lower builds use
                // the RSA-encrypted login.cgi flow. For example, build "7321" takes the first
                // branch and "6200" takes the second.
                boolean bUseNewLogin = StringUtils.toint(strBuild) >= 7301 ? true : false;
                data._strWebMan = "/webman";
                _strCamId = null;
                if (bUseNewLogin) {
                    String strUrl2 = m_strUrlRoot + String.format("/webapi/%1$s?api=SYNO.API.Auth", strSurviellancePath);
                    ArrayList<Header> headers = new ArrayList<>();
                    String strPost = String.format("api=SYNO.API.Auth&version=7&method=login&session=webui&enable_syno_token=yes&ik_message=Y&account=%1$s&passwd=%2$s&logintype=local&otp_code=&enable_device_token=no&rememberme=0&client=browser" , EncodingUtils.urlEncode(getUsername()), EncodingUtils.urlEncode(getPassword()));
                    // The empty headers list is passed in to receive the response headers, and the
                    // session cookie and token are read from it below.
                    str = WebCamUtils.postWebCamTextManual(strUrl2, null, null, null, 15000, strPost, headers);
                    if (!StringUtils.contains(str, "\"success\":true")) {
                        // Records a 401 as the last URL response so callers see an authentication
                        // failure rather than a network error.
                        WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
                        return null;
                    }
                    String strSessionKey = WebCamUtils.getCookie(headers);
                    String strToken = WebCamUtils.getHeaderValue(headers, "X-SYNO-TOKEN");
                    // The session is stored only when both cookie and token are present; otherwise
                    // the host keeps no key, the headers are not built, and null is returned.
                    if(strSessionKey != null && strToken != null) {
                        hostInfo._strSessionKey = strSessionKey;
                        hostInfo._miscString = strWebManPath;
                        data._strSurveillanceStationPath = strSurviellancePath;
                        data._strSynoToken = strToken;
                        _headers = null;
                    }
                } else {
                    String strUrl2 = m_strUrlRoot + "/webapi/encryption.cgi";
                    String strPost = "format=module&api=SYNO.API.Encryption&method=getinfo&version=1";

                    String strResponse = WebCamUtils.postWebCamTextManual(strUrl2, null, null, 15000, strPost);
                    String strCipherKey = StringUtils.getValueBetween(strResponse, "cipherkey\":\"", "\"");
                    String strCipherToken = StringUtils.getValueBetween(strResponse, "ciphertoken\":\"", "\"");
                    String strPublicKey = StringUtils.getValueBetween(strResponse, "public_key\":\"", "\"");
                    String strTimeStamp = StringUtils.getValueBetween(strResponse, "server_time\":", "}");
                    if (strCipherKey == null || strCipherToken == null || strPublicKey == null || strTimeStamp == null)
                        return null;
                    // nOffset is server time minus local time in seconds. If the server reports
                    // 1000 and the local clock reads 990, nOffset is 10, so the cipher-token field
                    // below carries local time plus 10 (the server's clock), while client_time
                    // keeps local time.
                    long nOffset = Long.valueOf(strTimeStamp) - (System.currentTimeMillis() / 1000);
                    long nTimeStamp = (System.currentTimeMillis() / 1000);

                    // These plaintext login parameters, including a field named by the server's
                    // cipher token, are RSA-encrypted below rather than sent in the clear.
                    String strLoginInfo = String.format("username=%1$s&passwd=%2$s&client_time=%3$d&rememberme=1&%4$s=%5$d",
                            EncodingUtils.urlEncode(getUsername()), EncodingUtils.urlEncode(getPassword()), nTimeStamp, strCipherToken, (System.currentTimeMillis() / 1000) + nOffset);
                    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                    BigInteger biModulus;
                    // A 1024-character key is taken as the hex modulus (1024 hex digits are 512
                    // bytes). Any other length is base64-decoded and 512 bytes starting at offset
                    // 33 become the modulus; the signum of 1 keeps it positive even when its top
                    // bit is set.
                    if (strPublicKey.length() == 1024)
                        biModulus = new BigInteger(strPublicKey, 16);
                    else {
                        byte[] decoded = EncodingUtils.base64Decode(strPublicKey);

                        byte[] bytes = new byte[512];
                        System.arraycopy(decoded, 33, bytes, 0, 512);
                        biModulus = new BigInteger(1, bytes);
                    }
                    // The public exponent is fixed at 0x10001 rather than read from the server.
                    BigInteger biExponent = new BigInteger("10001", 16);
                    RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(new RSAPublicKeySpec(biModulus, biExponent));
                    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    cipher.init(Cipher.ENCRYPT_MODE, publicKey);
                    // PKCS#1 v1.5 padding caps plaintext at the modulus size minus 11 bytes, which
                    // is 501 bytes for a 512-byte modulus; longer login text makes doFinal throw
                    // to the caller.
                    byte[] encoded = cipher.doFinal(strLoginInfo.getBytes());

                    String encrypted = EncodingUtils.base64Encode(encoded);
                    // The ciphertext is base64-encoded, URL-encoded and posted under the parameter
                    // name the server gave as its cipher key.
                    strPost = String.format("%1$s=%2$s&client_time=%3$d", strCipherKey, EncodingUtils.urlEncode(encrypted), nTimeStamp);
                    strUrl2 = m_strUrlRoot + data._strWebMan + "/login.cgi?enable_syno_token=yes";
                    ArrayList<Header> headers = new ArrayList<>();
                    strResponse = WebCamUtils.postWebCamTextManual(strUrl2, null, null, null, 15000, strPost, headers);
                    // This reply is matched with spaces around the colon, unlike the compact
                    // "success":true check in the new-login branch.
                    String strResult = StringUtils.getValueBetween(strResponse, "result\" : \"", "\"");
                    if (!StringUtils.equals(strResult, "success")) {
                        WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
                        return null;
                    }
                    String strSessionKey = WebCamUtils.getCookie(headers);
                    String strToken = WebCamUtils.getHeaderValue(headers, "X-SYNO-TOKEN");
                    if(strSessionKey != null && strToken != null) {
                        hostInfo._strSessionKey = strSessionKey;
                        hostInfo._miscString = strWebManPath;
                        data._strSurveillanceStationPath = strSurviellancePath;
                        data._strSynoToken = strToken;
                        _headers = null;
                    }
                }
            }
            // This also runs when another instance made the session, so each instance builds its
            // own headers from the shared cookie and token.
            if (hostInfo._strSessionKey != null && _headers == null) {
                _headers = new ArrayList<>();
                _headers.add(new Header("Cookie", hostInfo._strSessionKey));
                ExtraData data = (ExtraData) hostInfo._miscData;
                _headers.add(new Header("X-SYNO-TOKEN", data._strSynoToken));
            }
            return hostInfo._strSessionKey;
        }
    }

    //------------------------------------------------------------------------------------------
    WebCamUtils.CreateSocketResponse _s;
    /**
     * Stream of the open live connection in _s; it stays open between getBitmap calls until
     * lostFocus closes it.
     */
    InputStream _is;
    /**
     * Boundary marker that separates multipart parts, taken from the stream's response headers.
     */
    byte[] endMarker;
    /**
     * Returns one decoded frame, or null when login, connection or decoding fails.
     */
    @Override public Bitmap getBitmap(int nWidth, int nHeight, boolean bForeground) {
        Bitmap bitmap = null;
        String strSessionKey;

        try {
            strSessionKey = getSessionId();
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "get session failed", e);
            return null;
        }
        if (strSessionKey == null)
            return null;
        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        ExtraData data = (ExtraData) hostInfo._miscData;

        if (_strCamId == null) {
            // Lists up to 100 cameras with the session headers; the reply is scanned for camera
            // ids below.
            String str = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + String.format("/webapi/%1$s?start=0&limit=100&needMask=true&blSkipLoadGblStore=null&blFromCamList=true&blIncludeDeletedCam=false&privCamType=3&basic=true&streamInfo=true&blPrivilege=false&camStm=1&blServerChecked=true&ownerDsId=0&blIncludeCamList=true&api=SYNO.SurveillanceStation.Camera&method=List&version=8", data._strSurveillanceStationPath), null, null, _headers, 15000);
            if (str != null) {
                // Removes spaces so the "id": pattern matches however the server formats the JSON.
                str = str.replaceAll(" ", "");
                // The Ch.# channel is 1-based, so subtracting 1 gives the index. For "3,2" the
                // index is 2, and the loop reads three successive "id" values and keeps the third;
                // with fewer ids the value stays null and the raw camera instance string is used
                // instead.
                int nChannel = CameraUtils.getChannelAndStream(m_strCamInstance, null, 1, 2) - 1;
                Ptr<Integer> ptrIndex = new Ptr<>(0);

                for (int i = 0; i <= nChannel; ++i) {
                    String strCamId = StringUtils.getValueBetween(str, "\"id\":", ",", ptrIndex);
                    if (strCamId == null)
                        break;
                    if (i == nChannel)
                        _strCamId = strCamId;
                }
            }
            if (_strCamId == null)
                _strCamId = getCamInstance();
        }
        // With the microphone off, any open stream is closed and a single snapshot is fetched
        // instead.
        if (isMicrophoneOn() == false) {
            lostFocus();
            Ptr<Integer> ptrChannel = new Ptr<>();
            // ptrChannel receives the stream part of the Ch.# field, which is sent as camStm.
            CameraUtils.getChannelAndStream(m_strCamInstance, ptrChannel, 1, 2);

            // The token is sent in the query as SynoToken as well as in the X-SYNO-TOKEN header.
            String strUrl = m_strUrlRoot + String.format("/webapi/entry.cgi?api=SYNO.SurveillanceStation.Camera&method=GetSnapshot&version=1&cameraId=%1$s&timestamp=1488576467&preview=true&camStm=%2$d&SynoToken=%3$s", _strCamId, ptrChannel.get(), data._strSynoToken);
            bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, null, null, getScaleState().getScaleDown(bForeground), null, _headers);
            // A cancelled thread also yields null, so the session is only checked when the load
            // was not cancelled.
            if (bitmap == null && !WebCamUtils.isThreadCancelled()) {
                logoutIfSessionIsInvalid();
            }
            return bitmap;
        } else {
            // Only a freshly opened stream waits; an already open stream decodes whatever part
            // comes next.
            boolean bWaitForIFrame = _is == null ? true : false;
            if (_is == null) {
                String strUrl = m_strUrlRoot + String.format("/webapi/_______________________________________________________entry.cgi?api=SYNO.SurveillanceStation.Player.LiveviewSrc&method=Play&version=1&isFromPlugin=1&camera=%1$s", _strCamId);
                try {
                    // On failure the exception is logged and _is stays null, so the method falls
                    // through to the null-bitmap path at the end.
                    _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), _headers, WebCamUtils.READ_TIMEOUT, (String)null, true);
                    _is = _s.getInputStream();

                    // END_MARKER_BINARY is passed as the default when the headers give no marker.
                    endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER_BINARY);
                } catch (Exception ex) {
                    Log.d(TAG, "create mjpeg connection failed", ex);
                }
            }
            if (_is != null) {
                // buf is the byte array behind byteBuffer, so bytes read into buf are the ones
                // decodeVideoFrame sees.
                ByteBuffer byteBuffer = getVideoByteBuffer(614400);
                byte[] buf = byteBuffer.array();

                // Reads at most 60 parts per call; audio parts and skipped video parts count
                // toward the 60.
                for (int i = 0; i < 60 && bitmap == null && !WebCamUtils.isThreadCancelled(); ++i) {
                    try {
                        // seek to the next "Content-Type" part header
                        if (!ResourceUtils.skipUntilMarker(_is, 512, (byte) 'C', (byte) 'o', (byte) 'n', (byte) 't')) {
                            break;
                        }
                        Ptr<String> ptrHeaders = ThreadLocalVariables.getPtrString();
                        // A negative length means no complete part could be read, which ends this
                        // call's reading.
                        int nLength = MjpegUtils.getNextBoundaryBlock(_is, endMarker, buf, 0x200000, ptrHeaders);
                        if(nLength < 0){
                            break;
                        }
                        String strTemp = ptrHeaders.get();
                        strTemp = StringUtils.getValueBetween(strTemp, "ent-Type: ", "\n");
                        if(strTemp.startsWith("image/H264")){
                            // The decoder is set up lazily on the first H.264 part.
                            if(isCodecInited() == false) {
                                setCodec(0, 0);
                            }
                            // bWaitForIFrame stays true for the rest of this call, so on a new
                            // stream only parts whose byte 4 is 0x67 or 0x27 get decoded; all
                            // others are skipped.
                            if(bWaitForIFrame && buf[4] != 0x67 && buf[4] != 0x27) {
                                //skip
                                continue;
                            } else {
                                //skip header
                                int nOffset = buf[4] == 0x09 ? 6 : 0;
                                // When byte 4 is 0x09 the first 6 bytes are dropped; a 5000-byte
                                // part is then decoded as 4994 bytes from offset 6.
                                bitmap = decodeVideoFrame(byteBuffer, nOffset, nLength - nOffset, nWidth, nHeight);
                                if(bitmap != null) {
                                    break;
                                }
                            }

                        } else if(strTemp.startsWith("audio/PCMU")){
                            // Checked again under _audioLock because _audio can be cleared between
                            // the first check and taking the lock.
                            if(_audio != null) {
                                synchronized (_audioLock) {
                                    if(_audio != null) {
                                        AudioPushBlocks audio = (AudioPushBlocks) _audio;
                                        if(audio.isInitialized() == false) {
                                            // The player is set up lazily for G.711 the first time
                                            // an audio part arrives.
                                            audio.initialize(AudioPushBlocks.ENCODING.G711, 2048);
                                        }
                                        audio.addPlaybackBlock(buf, 0, nLength);
                                    }
                                }
                            }
                        } else if (strTemp.startsWith("image/jpeg")) {
                            // JPEG parts are decoded straight from buf, scaled for foreground or
                            // background use.
                            bitmap = WebCamUtils.decodeBitmapFromBuf(buf, getScaleState().getScaleDown(bForeground));
                            if(bitmap != null) {
                                break;
                            }
                        }
                    } catch (Exception ex) {
                        Log.d(TAG, "read frame failed", ex);
                        break;
                    }
                }
                // Closing on failure or interruption makes the next call reconnect and wait for a
                // frame whose byte 4 matches before decoding again.
                if (bitmap == null || Thread.currentThread().isInterrupted()) {
                    lostFocus();
                }
            }
        }
        // Only the streaming path reaches here, since the snapshot path returns earlier.
        if (bitmap == null && !WebCamUtils.isThreadCancelled()) {
            logoutIfSessionIsInvalid();
        }
        return bitmap;
    }

    //------------------------------------------------------------------------------------------
    public void lostFocus() {
        // Closes the stream and then the socket and nulls both, so the next streaming getBitmap
        // opens a new connection.
        CloseUtils.close(_is);
        _is = null;
        WebCamUtils.close(_s);
        _s = null;
        super.lostFocus();
    }

    //------------------------------------------------------------------------------------------
    void logoutIfSessionIsInvalid(){
        // Sends a small authenticated POST as a probe; a null reply or any reply without
        // "success":true clears the shared session key and these headers, so the next getSessionId
        // logs in again.
        if(_headers != null) {
            HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
            synchronized (hostInfo) {
                String url = "/webapi/entry.cgi";
                url = m_strUrlRoot + url;
                String strCmd = "blRefresh=false&api=SYNO.SurveillanceStation.AddOns&method=GetUpdateInfo&version=2";
                String strResponse = WebCamUtils.postWebCamTextManual(url, null, null, _headers, 15000, strCmd);
                if (strResponse == null || !strResponse.contains("\"success\":true")) {
                    hostInfo._strSessionKey = null;
                    _headers = null;
                }
            }
        }
    }

    /**
     * Uses the stored token to end the server session, then closes the shared HostInfo and drops
     * the headers; thread cancellation is ignored during the request so a cancelled thread still
     * sends it, and finally restores that setting.
     */
    public void logout() {
        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        synchronized(hostInfo) {
            if (hostInfo._strSessionKey != null) {
                try {
                    WebCamUtils.setIgnoreThreadCancelled(true);
                    ExtraData data = (ExtraData) hostInfo._miscData;
                    WebCamUtils.loadWebCamTextManual(m_strUrlRoot + String.format("/webman/3rdparty/SurveillanceStation/cgi/logout.cgi?SynoToken=%1$s", data._strSynoToken), null, null, _headers, 15000);
                    hostInfo.close();
                    _headers = null;
                } finally {
                    WebCamUtils.setIgnoreThreadCancelled(false);
                }
            }
        }
        super.logout();
    }

    /**
     * getBitmap casts _audio to AudioPushBlocks when it feeds it PCMU blocks from the stream.
     */
    public AudioStub createAudio() {
        return new AudioPushBlocks();
    }
}
