/*
 * Logs in to a recorder's web API, looks up the GUID of the configured channel, and returns frames
 * either as a single snapshot for background calls or from a long-lived streaming socket for
 * foreground calls. The stream is a run of blocks, each with a 0x38-byte header whose first four
 * bytes tag the payload type and whose little-endian length sits at offset 0x34. Each foreground
 * call reads up to 50 blocks, stops at the first image or video frame, and hands audio blocks to
 * an AudioPushBlocks player. The socket in _s survives between calls until lostFocus closes it.
 * The audio encoding read from the stream decides what createAudio builds, so audio can be created
 * only after a stream audio block has been seen.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class CameraQnapQvrPro extends CameraStubMpeg4 {
    public static class CameraProvider
            extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strMake, String strModel) {
            super(strMake, strModel, CAPABILITIES);
        }

        @Override
        public String getComment() {
            return "Enter 3,2 in Ch.# field for ch.3 and stream 2.";
        }
    }

    public static final String CAMERA_QNAP_QVR_PRO = "QNAP QVR Pro";

    static final int CAPABILITIES = 4113;

    static final String URL_PATH_IMAGE = "/qvrpro/apis/getliveimage.cgi?sid=%1$s&guid=%2$s";

    /**
     * stream_id receives _iStream, which is already zero-based.
     */
    static final String URL_PATH_STREAM = "/qvrpro/streaming/getstream.cgi?sid=%1$s&ch_sid=%2$s&stream_id=%3$d&audio=0&utc=1";

    /**
     * _strAuthId and _strCamGuid are set together in doLogin, and only when a GUID is found; a
     * non-null GUID means login is done.
     */
    String _strAuthId;
    String _strCamGuid;

    int _iCamInstance;
    /**
     * Zero-based stream index; it stays -1 until setCamInstance runs.
     */
    int _iStream = -1;

    /**
     * Streaming connection kept open across foreground getBitmap calls; it is null when no
     * connection is open.
     */
    WebCamUtils.CreateSocketResponse _s;

    /**
     * Set from the first audio block that names a known encoding; createAudio depends on it.
     */
    AudioPushBlocks.ENCODING _audioEncoding;

    public CameraQnapQvrPro(CameraProviderInterface cpParent, String strUrl, String strUsername, String strPassword) {
        super(cpParent, strUrl, strUsername, strPassword);
    }

    @Override
    public void setCamInstance(String strCamInstance) {
        super.setCamInstance(strCamInstance);
        Ptr<Integer> pStream = new Ptr<>();
        // Channel and stream are parsed from the Ch.# text and made zero-based, so 3,2 gives
        // _iCamInstance 2 and _iStream 1.
        _iCamInstance = CameraUtils.getChannelAndStream( strCamInstance, pStream, 1, 1 )-1;
        _iStream = pStream.get() - 1;
    }

    boolean doLogin() {



        // Once a GUID is known, the method returns true without any network traffic.
        if( _strCamGuid == null ) {
            HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
            // Locking the per-host info object serialises logins by cameras with the same root URL
            // and class.
            synchronized (hi) {
                String strSid = hi._strSessionKey;
                if (strSid == null) {
                    // The password is Base64-encoded and then URL-encoded before it goes into the
                    // pwd query value.
                    String strPass = EncodingUtils.urlEncode(EncodingUtils.base64Encode(getPassword().getBytes()));
                    String strUrl = m_strUrlRoot + String.format("/cgi-bin/authLogin.cgi?user=%1$s&pwd=%2$s&serviceKey=1&service=1&force_to_check_2sv=1", getUsernameUrlEncoded(), strPass);

                    // Credentials travel in the query string, so no HTTP auth is passed to the
                    // request.
                    String strContent = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);

                    //<authSid><![CDATA[xxxxxxxx]]></authSid>

                    strSid = StringUtils.getValueBetween(strContent, "<authSid><![CDATA[", "]]>");

                }

                if (strSid != null) {
                    String strUrl = m_strUrlRoot + String.format("/qvrpro/cfg/Config?section=channel&sid=%1$s", strSid);
                    String strContent = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);

                    // The channel config holds keys guid0=, guid1= and so on; the key for
                    // _iCamInstance is looked up, so channel index 2 reads the value after guid2=
                    // up to the next &.
                    String strCamGuid = StringUtils.getValueBetween(strContent, String.format("guid%1$d=", _iCamInstance), "&");
                    if( strCamGuid != null )
                    {
                        _strAuthId = strSid;
                        _strCamGuid = strCamGuid;
                    }
                }
            }
        }

        return _strCamGuid != null;
    }

    byte[] readBlockHeader(InputStream is_, Ptr<Integer> pBlockLen_) throws IOException {

        // The header goes into the array from ResourceUtils.getReadBuf, and that same array is
        // returned; the audio branches later overwrite its first 8 bytes.
        byte[] abHeader = ResourceUtils.getReadBuf();
        int iRead = ResourceUtils.readIntoBuffer( is_, abHeader, 0, 0x38 );
        // A short read, such as end of stream, returns null, and that ends the caller's block
        // loop.
        if( iRead < 0x38 )
            return null;

        // The length counts the bytes after the 0x38-byte header, including any 0x30-byte
        // sub-header, because callers skip or read exactly that many bytes.
        int iBlockLen = ByteUtils.convert4BytesLittleEndianToInt( abHeader, 0x34  );
        pBlockLen_.set( iBlockLen );

        return abHeader;
    }


    @Override
    public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {

        // Both the snapshot URL and the stream URL need the session id and GUID, so login must
        // succeed first.
        if( !doLogin() )
            return null;

        // Background requests use the snapshot URL and never touch the stream socket.
        if( !bForeground ){
            String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, _strAuthId, _strCamGuid);
            return WebCamUtils.loadWebCamBitmapManual( strUrl, null, null, getScaleState().getScaleDown(bForeground) );
        }

        // Only a foreground call made while no socket is open creates the stream connection.
        if( _s == null ) {

            String strUrl = m_strUrlRoot + String.format(URL_PATH_STREAM, _strAuthId, _strCamGuid,_iStream);
            try {
                _s = WebCamUtils.createSocketResponse( strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true );

                int iCode = _s.getStatusCode();
                // A reply other than 200 closes the socket and the host session through lostFocus.
                if( iCode != 200 ) {
                    lostFocus();
                    return null;
                }

                InputStream is = _s.getInputStream();

                //filter out initial html data
                for( int ix = 0; ix < 256; ix ++ ) {
                    // Consumes the first text line of the body, up to 256 bytes, so block parsing
                    // starts right after the newline.
                    int iChar = is.read();
                    if( iChar < 0 )
                        return null;

                    if( WebCamUtils.isThreadCancelled() ) {
                        lostFocus();
                        return null;
                    }

                    if( iChar == '\n' )
                        break;
                }

            }
            catch( Exception e ) {
                Log.d( TAG, "create connection failed", e );
            }
        }


        Bitmap bmp = null;

        if( _s != null ) {
            try {
                InputStream is = _s.getInputStream();

                Ptr<Integer> pBlockLen = new Ptr<>();

                // At most 50 blocks are read per call; audio blocks and unknown blocks are
                // consumed and the loop goes on, while the first image or video block ends it.
                for( int iBlocks = 0; iBlocks < 50; iBlocks ++ ) {
                    if( WebCamUtils.isThreadCancelled() )
                        break;

                    byte[] abHeader = readBlockHeader( is, pBlockLen );
                    if( abHeader == null )
                        break;

                    // The tag check accepts the first letter in either case.
                    if( (abHeader[0] == 'q' || abHeader[0] == 'Q') && abHeader[1] == 'I' && abHeader[2] == 'V' && abHeader[3] == 'G' ) {
                        int iSkip = ResourceUtils.skipBytes( is, 0x30 );
                        if( iSkip < 0x30 )
                            break;

                        // Image length is the block length minus the 0x30-byte sub-header just
                        // skipped, so a block length of 20048 leaves 20000 image bytes.
                        int iJpegLen = pBlockLen.get() - iSkip;
                        bmp = WebCamUtils.readBitmapFromInputStream( is, false, getScaleState().getScaleDown(bForeground), null, null, iJpegLen );

                        break;
                    } else if( (abHeader[0] == 'q' || abHeader[0] == 'Q') && abHeader[1] == '2' && abHeader[2] == '6' && abHeader[3] == '4' ) {
                        // The codec is set once, by the first video block type met: codec 0 here
                        // and codec 1 for QMP4 blocks.
                        if( !isCodecInited() )
                            setCodec(0,0 );

                        // The buffer asked for is 153600 bytes; a block whose data exceeds the
                        // array length ends the loop with no frame.
                        ByteBuffer buf = getVideoByteBuffer( 153600 );

                        int iSkip = ResourceUtils.skipBytes( is, 0x30 );
                        // A short skip here ends the loop without a frame, so the lostFocus check
                        // below closes the socket.
                        if( iSkip != 0x30 )
                            break;

                        int iDataLen = pBlockLen.get() - iSkip;
                        if( iDataLen < 0 || iDataLen > buf.array().length )
                            break;
                        int iDataRead = ResourceUtils.readIntoBuffer( is, buf.array(), 0, iDataLen );
                        if( iDataRead > 0 ) {
                            int iLen = iDataRead;
                            bmp = decodeVideoFrame(buf, 0, iLen, iWidth, iHeight);
                        }
                        break;
                    }else if( abHeader[0] == 'F' && abHeader[1] == 'A' && abHeader[2] == 'A' && abHeader[3] == 'C' ) {
                        // AAC audio blocks are not played, skip them
                        ResourceUtils.skipBytes( is, pBlockLen.get() );

                    } else if( abHeader[0] == 'Q' && abHeader[1] == 'M' && abHeader[2] == 'P' && abHeader[3] == '4' ) {
                        if( !isCodecInited() )
                            setCodec(1,0 );

                        // QMP4 blocks ask for a 102400-byte buffer and are otherwise handled like
                        // the q264 branch.
                        ByteBuffer buf = getVideoByteBuffer( 102400 );

                        int iSkip = ResourceUtils.skipBytes( is, 0x30 );
                        if( iSkip != 0x30 )
                            break;

                        int iDataLen = pBlockLen.get() - iSkip;
                        if( iDataLen < 0 || iDataLen > buf.array().length )
                            break;
                        int iDataRead = ResourceUtils.readIntoBuffer( is, buf.array(), 0, iDataLen );
                        if( iDataRead > 0 ) {
                            int iLen = iDataRead;
                            bmp = decodeVideoFrame(buf, 0, iLen, iWidth, iHeight);
                        }
                        break;

                    }else if( abHeader[0] == 'G' && abHeader[1] == '7' && abHeader[2] == '2' && abHeader[3] == '6' ) {
                        // audio sub-header, byte 4 holds the encoding
                        if( ResourceUtils.readIntoBuffer( is, abHeader, 0, 8 ) < 8 )
                            break;

                        // The 8-byte sub-header counts toward the block length, so a 328-byte
                        // block carries 320 audio bytes.
                        int iLen = pBlockLen.get() - 8;

                        // Only audio blocks seen while no encoding is set can choose one; tag
                        // values 3, 4 and 0x10 map to the encodings below, and any other value
                        // leaves it unset so a later block can set it.
                        if( _audioEncoding == null ){
                            if( abHeader[4] == 3 )
                                _audioEncoding = AudioPushBlocks.ENCODING.G726_24K;
                            else if( abHeader[4] == 4 )
                                _audioEncoding = AudioPushBlocks.ENCODING.G726_32K;
                            else if( abHeader[4] == 0x10 )
                                _audioEncoding = AudioPushBlocks.ENCODING.PCM_16BIT;
                        }

                        if( iLen < 0 )
                            break;

                        // A break inside this synchronized block exits the whole block loop, not
                        // just the lock.
                        synchronized (_audioLock) {
                            // With an AudioPushBlocks player, the payload is read into its input
                            // buffer and queued; without one, the bytes are skipped so the next
                            // header lines up.
                            if( _audio != null && _audio instanceof AudioPushBlocks ){
                                AudioPushBlocks apb = (AudioPushBlocks)_audio;
                                byte[] byBuf = apb.getPlaybackInBuf();
                                if( byBuf == null || iLen > byBuf.length )
                                    break;
                                if( ResourceUtils.readIntoBuffer( is, byBuf, 0, iLen ) != iLen )
                                    break;

                                apb.addPlaybackBlock(byBuf, 0, iLen);
                            }else {
                                ResourceUtils.skipBytes(is, iLen);
                            }
                        }

                    } else if( abHeader[0] == 'G' && abHeader[1] == '7' && abHeader[2] == '1' && abHeader[3] == '1' ) {
                        if( ResourceUtils.readIntoBuffer( is, abHeader, 0, 8 ) < 8 )
                            break;

                        int iLen = pBlockLen.get() - 8;

                        if( _audioEncoding == null ){
                            // G.711 blocks set the encoding without checking the sub-header byte.
                            _audioEncoding = AudioPushBlocks.ENCODING.G711;
                        }

                        if( iLen < 0 )
                            break;

                        synchronized (_audioLock) {
                            if( _audio != null && _audio instanceof AudioPushBlocks ){
                                AudioPushBlocks apb = (AudioPushBlocks)_audio;
                                byte[] byBuf = apb.getPlaybackInBuf();
                                if( byBuf == null || iLen > byBuf.length )
                                    break;
                                if( ResourceUtils.readIntoBuffer( is, byBuf, 0, iLen ) != iLen )
                                    break;

                                apb.addPlaybackBlock(byBuf, 0, iLen);
                            }else {
                                ResourceUtils.skipBytes(is, iLen);
                            }
                        }

                    } else{
                        // Unknown tags are skipped by their full length; a short skip means the
                        // stream ended, so the loop stops.
                        int iSkip = ResourceUtils.skipBytes( is, pBlockLen.get() );
                        if( iSkip < pBlockLen.get() )
                            break;
                    }
                }



            } catch (Exception e) {
                // Any read error yields no frame. A foreground call then also drops the connection
                // below.
                bmp = null;
            }

            if( bForeground ) {
                // A missing frame or an interrupted thread closes the socket, so the next
                // foreground call opens a new one.
                if (bmp == null ||
                        Thread.currentThread().isInterrupted()
                ) {
                    lostFocus();
                }
            }

        }

        return bmp;
    }

    @Override
    public void lostFocus() {
        // Clearing _s makes the next foreground getBitmap open a new stream; HostInfo.close is
        // also called for this root URL.
        WebCamUtils.close( _s);
        _s = null;

        HostInfo.close(m_strUrlRoot);

        super.lostFocus();
    }

    @Override
    public AudioStub createAudio() {
        // Size of the playback input buffer; audio payloads larger than the player's buffer end
        // the read loop in getBitmap.
        int iPlaybackInBufSize = 4132;

        // Returns null until a stream audio block has set _audioEncoding.
        return _audioEncoding != null ? new AudioPushBlocks( _audioEncoding, iPlaybackInBufSize ) : null;
    }

    @Override
    public boolean isBackgroundForegroundBitmapMethodsDifferent() {
        // Foreground frames come from the stream socket and background frames from the snapshot
        // URL, so the two paths differ.
        return true;
    }
}
