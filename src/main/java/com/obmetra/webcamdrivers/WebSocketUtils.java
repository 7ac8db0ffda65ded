/*
 * Implements the client side of the WebSocket protocol over an HTTP socket obtained from
 * WebCamUtils. A connection is opened with an HTTP/1.1 upgrade request that must be answered with
 * status 101. After that, messages travel as frames that WebSocketFrame builds and parses, and
 * every outgoing frame is masked with the four-byte g_arrMask. readMessage joins continuation
 * frames into one buffer and answers pings on the way, and WebSocketInputStream turns successive
 * binary messages into one byte stream. connect must succeed before any send or read, since all of
 * them use the socket response it stores.
 */
package com.obmetra.webcamdrivers;

import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WebSocketUtils {
    public static final String LOG_TAG = WebSocketUtils.class.getSimpleName();

    /**
     * Holds one upgraded connection. _socketResponse is set by connect and supplies both the
     * output stream for sending and the input stream for reading.
     */
    public static class WebSocketConn {
        String _strUrl;
        String _strUsername;
        String _strPassword;
        String _strProtocol;

        WebCamUtils.CreateSocketResponse _socketResponse;

        /**
         * Stores the parameters, then performs the upgrade handshake. Returns true only when the
         * server answers 101 with a non-empty Sec-WebSocket-Accept header; an IOException is
         * logged and gives false. _socketResponse may be set even when false is returned, and the
         * static connect relies on this to close it.
         */
        public boolean connect(String strUrl, String strUsername, String strPassword, String strProtocol) {
            _strUrl = strUrl;
            _strUsername = strUsername;
            _strPassword = strPassword;
            _strProtocol = strProtocol;

            List<Header> listAddtlHeaders = new ArrayList<Header>();
            listAddtlHeaders.add( new Header( "Connection", "Upgrade") );
            listAddtlHeaders.add( new Header( "Upgrade", "websocket") );
            String strOrigin = getOrigin(_strUrl);
            listAddtlHeaders.add(new Header("Origin", strOrigin));
            listAddtlHeaders.add( new Header( "Sec-WebSocket-Version", "13") );
            listAddtlHeaders.add( new Header( "Sec-WebSocket-Key", "yEyJHDhF+For8XxCb1Vd2Q==") );
            listAddtlHeaders.add( new Header( "Sec-WebSocket-Protocol", _strProtocol) );

            boolean bSuccess = false;
            try {
                // The upgrade needs an HTTP/1.1 request line, so the thread-local version is
                // raised here and set back to 1.0 in the finally block whether or not the request
                // fails.
                WebCamUtils.setThreadLocalHttpVersion("1.1");

                _socketResponse = WebCamUtils.createSocketResponse(
                        null, _strUrl, _strUsername, _strPassword,
                        listAddtlHeaders, 15000, (String)null, false);

                if (_socketResponse.getStatusCode() == 101) {
                    //    also should be header "Sec-WebSocket-Accept"
                    if (!StringUtils.isEmpty(WebCamUtils.getHeaderValue(_socketResponse.getResponseHeadersMap(), "Sec-WebSocket-Accept"))) {
                        bSuccess = true;
                    }
                }

            } catch (IOException e) {
                Log.d(LOG_TAG, "failed to get connect to url: " + _strUrl, e);
            } finally {
                WebCamUtils.setThreadLocalHttpVersion("1.0");
            }

            return bSuccess;
        }

        /**
         * Releases the socket response through WebCamUtils.close; the static connect also calls it
         * after a failed handshake.
         */
        public void close() {
            WebCamUtils.close(_socketResponse);
        }

        /**
         * Keeps the URL up to the slash found by the second search, or the whole URL when that
         * search finds none. Returns null when the scheme separator search does not give an index
         * above 0.
         */
        public static String getOrigin(String strUrl) {
            String strOrigin = null;
            int i = StringUtils.indexOf(strUrl, "://", 0, true);
            if (i > 0) {
                int j = StringUtils.indexOf(strUrl, "/", i, false);
                if (j > 0) {
                    strOrigin = strUrl.substring(0, j);
                } else {
                    strOrigin = strUrl;
                }
            }
            return strOrigin;
        }

        /**
         * Sends the whole payload as one final frame, always masked with g_arrMask. When
         * bDataModifiable is true the mask is applied inside the caller's array; otherwise it is
         * applied in a buffer the frame owns.
         */
        protected void sendMessage(int iOpCode, byte[] bufData, int iDataOffset, int iDataLength, boolean bDataModifiable) throws IOException {
            WebSocketFrame frame = new WebSocketFrame();
            frame.setHeaderInfo(true, iOpCode, true, g_arrMask);
            frame.setDataFrom(bufData, iDataOffset, iDataLength, bDataModifiable);
            OutputStream os = _socketResponse.getOutputStream();
            frame.writeFrame(os);
        }
        protected void sendMessageBinary(byte[] bufData, int iDataOffset, int iDataLength, boolean bDataModifiable) throws IOException {
            sendMessage(2, bufData, iDataOffset, iDataLength, bDataModifiable);
        }
        public void sendMessageString(String strMessage) throws IOException {
            // The bytes come from the platform default charset and belong only to this call, so
            // they are passed as modifiable and masked in place.
            byte[] bufBytes = strMessage.getBytes();
            sendMessage(1, bufBytes, 0, bufBytes.length, true);
        }

        /**
         * Reads frames until a complete data message has been assembled, answering pings
         * and skipping pongs along the way.
         * @return the message data, or null if the stream ended before the final frame
         */
        protected ByteArrayOutputStream readMessage(Ptr<Integer> out_iOpCode) throws IOException {
            InputStream in = _socketResponse.getInputStream();
            ByteArrayOutputStream baDecodedStream = ResourceUtils.getBaBuf();

            // One frame object is reused for every frame read here, so its payload buffer is kept
            // and grown across reads instead of being allocated per frame.
            WebSocketFrame frame = new WebSocketFrame();
            while (frame.readFrame(in)) {
                // A ping is answered at once with a pong that carries the same payload. Masking
                // that payload in place is allowed because the ping's buffer is overwritten by the
                // next read anyway.
                if (frame._iOpCode == 0x9) {
                    // ping
                    OutputStream out = _socketResponse.getOutputStream();
                    WebSocketFrame frameResponse = new WebSocketFrame();
                    frameResponse.setHeaderInfo(true, 0xA, true, g_arrMask);
                    frameResponse.setDataFrom(frame._bufData, frame._iDataOffset, frame._iDataLength, true);
                    frameResponse.writeFrame(out);

                } else if (frame._iOpCode == 0xA) {
                    // pong
                } else {
                    // Continuation frames keep the opcode of the first frame, so after a
                    // fragmented text message out_iOpCode is still 1.
                    if ( frame._iOpCode != 0 ) {
                        // 0 == continuation frame
                        out_iOpCode.set(frame._iOpCode);
                    }
                    // Empty frames add nothing, because appendDataTo skips zero-length payloads.
                    frame.appendDataTo(baDecodedStream);

                    if ( frame._bFinal ) {
                        // last frame
                        return baDecodedStream;
                    }
                }
            }

            // Also reached when a frame announces a length that does not fit in a non-negative
            // int, or when its payload arrives short.
            return null;
        }

        /**
         * Returns the message only when it was binary (opcode 2). A text message is still consumed
         * from the stream and gives null.
         */
        public ByteArrayOutputStream readMessageBinary() throws IOException {
            Ptr<Integer> ptrOpCode = new Ptr<Integer>();
            ByteArrayOutputStream baBuf = readMessage(ptrOpCode);
            if ( baBuf != null && ptrOpCode.get().intValue() == 2 )
                return baBuf;
            return null;
        }

        /**
         * Returns text only for opcode 1 messages, converting the bytes with StringUtils.toString.
         * A binary message is consumed and gives null.
         */
        public String readMessageString() throws IOException {
            Ptr<Integer> ptrOpCode = new Ptr<Integer>();
            ByteArrayOutputStream baBuf = readMessage(ptrOpCode);
            if ( baBuf != null && ptrOpCode.get().intValue() == 1 )
                return StringUtils.toString(baBuf.toByteArray());
            return null;
        }
    }

    /**
     * _bufLast holds a copy of the current message, _iBufOffset is the next byte to return and
     * _iBufBytesLeft is how many bytes remain.
     */
    public static class WebSocketInputStream extends InputStream {
        WebSocketConn _ws;
        byte[] _bufLast;
        int _iBufOffset;
        int _iBufBytesLeft;

        public WebSocketInputStream(WebSocketConn ws) {
            _ws = ws;

            _bufLast = null;
            _iBufOffset = 0;
            _iBufBytesLeft = 0;
        }

        /**
         * Fetches the next message only when the current one is used up. A missing or non-binary
         * message throws instead of signalling end of stream. A zero-length binary message leaves
         * nothing to read, so the callers report -1 for it.
         */
        boolean readFrameIfNeeded() throws IOException {
            if ( _iBufBytesLeft == 0 ) {
                ByteArrayOutputStream baOut = _ws.readMessageBinary();
                if ( baOut == null )
                    throw new IOException("stream error");

                byte[] bufTmp = baOut.toByteArray();
                // _bufLast is replaced only when it is too small, so it may be longer than the
                // current message; _iBufBytesLeft, not the array length, marks the end.
                if ( _bufLast == null || _bufLast.length < bufTmp.length )
                    _bufLast = new byte[bufTmp.length];
                System.arraycopy(bufTmp, 0, _bufLast, 0, bufTmp.length);
                _iBufOffset = 0;
                _iBufBytesLeft = bufTmp.length;
            }
            return _iBufBytesLeft > 0;
        }

        @Override
        public int read() throws IOException {
            if ( !readFrameIfNeeded() )
                return -1;
            // Masking with 0xff maps the byte to 0..255, so a byte of value 0xFF is not confused
            // with the -1 end marker.
            byte b = _bufLast[_iBufOffset++];
            --_iBufBytesLeft;
            return b & 0xff;
        }

        @Override
        public int read(byte[] bufIn, int iOut, int iBytesWanted) throws IOException {
            int iBytesReadTotal = 0;
            do {
                if ( !readFrameIfNeeded() )
                    return iBytesReadTotal > 0 ? iBytesReadTotal : -1;

                int iBytesRead = Math.min(iBytesWanted, _iBufBytesLeft);
                System.arraycopy(_bufLast, _iBufOffset, bufIn, iOut, iBytesRead);
                iOut += iBytesRead;
                iBytesWanted -= iBytesRead;
                _iBufOffset += iBytesRead;
                _iBufBytesLeft -= iBytesRead;
                iBytesReadTotal += iBytesRead;
            } while ( iBytesWanted != 0 );
            return iBytesReadTotal;
        }
    }

    /**
     * Mask key written into the header of every frame this class sends.
     */
    static final byte[] g_arrMask = new byte[]{ (byte)0xaa, (byte)0xe8, (byte)0xf3, (byte)0xd4 };

    /**
     * Describes one frame in either direction. setHeaderInfo and setDataFrom prepare it for
     * writeFrame, while readFrame fills every field from a stream. _bufAllocated is the frame's
     * own buffer; it is reused between calls and holds received payloads.
     */
    static class WebSocketFrame {
        boolean _bFinal;
        int _iOpCode;
        boolean _bMasked;
        byte[] _bufMask;

        byte[] _bufData;
        int _iDataOffset;
        int _iDataLength;

        boolean _bDataModifiable;
        byte[] _bufAllocated;

        void setHeaderInfo(boolean bFinal, int iOpCode, boolean bMasked, byte[] bufMask) {
            _bFinal = bFinal;
            _iOpCode = iOpCode;
            _bMasked = bMasked;
            _bufMask = bufMask;
        }

        void setDataFrom(byte[] bufData, int iDataOffset, int iDataLength, boolean modifiable) {
            _bufData = bufData;
            _iDataOffset = iDataOffset;
            _iDataLength = iDataLength;
            _bDataModifiable = modifiable;
        }

        /**
         * Writes the payload, masked when _bMasked is set, and returns its length. Returns -1
         * without writing when there is no payload, or when a masked frame has no mask.
         */
        private int writeEncodedIfNeededData(OutputStream out) throws IOException {
            byte[] bufData = _bufData;
            if ( _bufData != null && _iDataLength > 0 ) {
                if (!_bMasked) {
                    out.write(_bufData, _iDataOffset, _iDataLength);
                    return _iDataLength;
                } else if (_bufMask != null) {
                    if (!_bDataModifiable) {
                        // data isn't ours to play with so use our own temp buffer to store encoded content
                        if (_bufAllocated == null || _bufAllocated.length < _iDataLength)
                            _bufAllocated = new byte[_iDataLength];
                        bufData = _bufAllocated;
                    } // else data is modifiable so we can change it
                    // Masked bytes always go to index 0 of the chosen buffer, which is why the
                    // write below starts at 0 rather than at _iDataOffset. Byte i uses mask byte i
                    // % 4, so byte 5 uses mask byte 1.
                    for (int i = 0; i < _iDataLength; ++i) {
                        bufData[i] = (byte) (_bufData[_iDataOffset + i] ^ _bufMask[i % 4]);
                    }
                    out.write(bufData, 0, _iDataLength);
                    return _iDataLength;
                }
            }

            return -1;
        }

        void writeFrame(OutputStream out) throws IOException {
            // The shared buffer from ResourceUtils holds the header, which is at most 14 bytes: 2
            // bytes, then up to 8 length bytes, then 4 mask bytes.
            byte[] bufReadBuf = ResourceUtils.getReadBuf();
            byte b;

            // The first byte is the FIN bit 0x80 plus the opcode in the low bits; the reserved
            // bits stay zero.
            b = (byte) (_iOpCode | (_bFinal ? 0x80 : 0));
            bufReadBuf[0] = b;

            int iHeaderLength = 0;
            b = (byte)(!_bMasked ? 0 : 0x80);
            // Header is 2 bytes up to 125, 2 plus a 2-byte length up to 65535, else 2 plus an
            // 8-byte length; masking adds 4, so 300 bytes masked gives 2+2+4 = 8 header bytes.
            if ( _iDataLength <= 125 ) {
                iHeaderLength = 2;
                b |= _iDataLength;
            } else if ( _iDataLength <= 65535 ) {
                iHeaderLength = 4;
                b |= 126;
            } else {
                iHeaderLength = 10;
                b |= 127;
            }
            bufReadBuf[1] = b;

            if ( _iDataLength > 125 ) {
                // put length here as 2 or 8 bytes long
                if ( _iDataLength <= 65535 )
                    ByteUtils.writeIntTo2BytesBigEndian(_iDataLength, bufReadBuf, 2);
                else {
                    // Lengths above 65535 use the 8-byte form. An int never needs the upper four
                    // bytes, so they are zeroed and the value goes in the low four.
                    Arrays.fill(bufReadBuf, 2, 6, (byte) 0);
                    ByteUtils.writeIntTo4BytesBigEndian(_iDataLength, bufReadBuf, 6);
                }
            }

            if ( _bMasked ) {
                // The mask key follows the length bytes, at offset 2, 4 or 10.
                System.arraycopy(_bufMask, 0, bufReadBuf, iHeaderLength, 4);
                iHeaderLength += 4;
            }

            out.write(bufReadBuf, 0, iHeaderLength);

            // The return value is ignored, so a frame with no payload goes out as a header alone.
            writeEncodedIfNeededData(out);
        }

        /**
         * Reads _iDataLength payload bytes into _bufAllocated and returns how many arrived.
         * Unmasking happens only after a complete read.
         */
        private int readData(InputStream in) throws IOException {
            // _bufAllocated here if the data can be const or not; either way we will allocate a buffer to decode the data into
            // and since the buffer belongs to us at this point, no copy is necessary
            // the buffer grows as the data actually arrives rather than up front from the announced length
            if ( _bufAllocated == null )
                _bufAllocated = new byte[Math.min(_iDataLength, 65536)];
            int iRead = 0;
            while ( iRead < _iDataLength ) {
                if ( _bufAllocated.length <= iRead ) {
                    // Growth is capped at the announced length, and the long arithmetic keeps
                    // iRead * 2 from overflowing. A 100000-byte payload starts at 65536 and grows
                    // once to min(100000, max(131072, 65536)) = 100000.
                    long lNewLength = Math.min((long) _iDataLength, Math.max(iRead * 2L, 65536L));
                    _bufAllocated = Arrays.copyOf(_bufAllocated, (int) lNewLength);
                }
                int iWanted = Math.min(_bufAllocated.length, _iDataLength) - iRead;
                int iChunk = ResourceUtils.readIntoBuffer(in, _bufAllocated, iRead, iWanted);
                // A chunk of 0 or fewer bytes, or one shorter than requested, ends the loop. iRead
                // then stays below the length, and readFrame reports failure.
                if ( iChunk <= 0 )
                    break;
                iRead += iChunk;
                if ( iChunk < iWanted )
                    break;
            }
            // Received payloads always start at 0 in the frame's own buffer. That is why they are
            // marked modifiable, and why a ping payload can be masked in place when echoed.
            _bufData = _bufAllocated;
            _iDataOffset = 0;
            _bDataModifiable = true;

            if (iRead == _iDataLength && _bMasked) {
                for (int i = 0; i < _iDataLength; ++i) {
                    _bufData[i] ^= _bufMask[i % 4];
                }
            }
            return iRead;
        }

        /**
         * Parses the header fields, the extended length and the mask key, then the payload.
         * Returns false on any short read, and on an 8-byte length that does not fit in a
         * non-negative int.
         */
        boolean readFrame(InputStream in) throws IOException {
            byte[] bufReadBuf = ResourceUtils.getReadBuf();

            int iRead = ResourceUtils.readIntoBuffer(in, bufReadBuf, 0, 2);
            if ( iRead != 2 )
                return false;
            _bFinal = (bufReadBuf[0] & 0x80) != 0;
            // Only the low four bits are the opcode; the reserved bits in the same byte are
            // ignored.
            _iOpCode = bufReadBuf[0] & 0xF;

            _bMasked = (bufReadBuf[1] & 0x80) != 0;
            _iDataLength = (bufReadBuf[1] & 0x7F);
            if ( _iDataLength == 126 ) {
                iRead = ResourceUtils.readIntoBuffer(in, bufReadBuf, 0, 2);
                if ( iRead != 2 )
                    return false;
                // A length of 126 means the real length follows as an unsigned 16-bit big-endian
                // value.
                _iDataLength = ByteUtils.convert2BytesBigEndianToInt(bufReadBuf, 0);
            } else if ( _iDataLength == 127 ) {
                iRead = ResourceUtils.readIntoBuffer(in, bufReadBuf, 0, 8);
                if ( iRead != 8 )
                    return false;
                // Lengths that do not fit in an int are rejected.
                if ( bufReadBuf[0] != 0 || bufReadBuf[1] != 0 || bufReadBuf[2] != 0 || bufReadBuf[3] != 0 )
                    return false;
                _iDataLength = ByteUtils.convert4BytesBigEndianToInt(bufReadBuf, 4);
                if ( _iDataLength < 0 )
                    return false;
            }

            if ( _bMasked ) {
                // The key is read into the frame's own array, which is created once and reused
                // when the same frame object reads again.
                if ( _bufMask == null )
                    _bufMask = new byte[4];
                iRead = ResourceUtils.readIntoBuffer(in, _bufMask, 0, 4);
                if ( iRead != 4 )
                    return false;
            }

            iRead = readData(in);
            return iRead == _iDataLength;
        }

        /**
         * Copies only the valid range, so a reused buffer longer than the payload adds nothing
         * extra. Returns -1 and writes nothing for an empty payload or a null stream.
         */
        int appendDataTo(ByteArrayOutputStream baOut) {
            if ( _bufData != null && _iDataLength > 0 && baOut != null ) {
                baOut.write(_bufData, _iDataOffset, _iDataLength);
                return _iDataLength;
            }
            return -1;
        }
    }

    /**
     * Returns the unmasked payload of the first frame in the range, or null if the frame is
     * incomplete or on an I/O error.
     */
    public static byte[] decodeFrame(byte[] bufEncodedData, int iDataOffset, int iDataLength) {
        // Because the frame is new, the returned array is exactly the payload length; a
        // zero-length frame gives an empty array. Bytes after the first frame are ignored.
        ByteArrayInputStream baEncodedData = new ByteArrayInputStream(bufEncodedData, iDataOffset, iDataLength);

        WebSocketFrame frame = new WebSocketFrame();
        try {
            if ( !frame.readFrame(baEncodedData) )
                return null;
            return frame._bufData;
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Returns an open connection, or null after closing whatever socket response a failed
     * handshake left behind.
     */
    public static WebSocketConn connect(
            String strUrl,
            String strUsername,
            String strPassword,
            String strProtocol) {

        WebSocketUtils.WebSocketConn conn = new WebSocketUtils.WebSocketConn();
        boolean bSuccess = conn.connect(strUrl, strUsername, strPassword, strProtocol);
        if (!bSuccess) {
            if (conn._socketResponse != null)
                conn.close();
            return null;
        }

        return conn;
    }

    /**
     * Accepts null, matching the null that connect returns on failure.
     */
    public static void close( WebSocketConn conn ) {
        if ( conn != null )
            conn.close();
    }
}
