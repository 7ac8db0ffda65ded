/*
 * Pulls single frames from an NVR by sending an HTTP GET to /SDK/play with a 44-byte binary body
 * that names the channel and stream, then reading an MPEG program stream back on the same socket.
 * getBitmap connects, checks the HTTP reply and drops its body. It then calls getVideoPacket,
 * which uses getPacket to read packets, strips the PES headers from video packets and joins their
 * payloads into one H.264 unit for processFrame. The socket in _s is shared across calls and stays
 * open only while foreground calls keep returning frames, so the next call can continue the same
 * stream.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraHikvisionSdkPlayOld extends CameraStubMpeg4
{
  public static final String CAMERA_HIKVISION_SDKPLAY_OLD = "Hikvision DS-7108 NVR";

  static final int CAPABILITIES =
    17;

  final static String URL_PATH_VIDEO = "/SDK/play";

  /**
   * Open stream socket kept between getBitmap calls; null means the next call must reconnect,
   * resend the request and warm up again.
   */
  Socket _s = null;
  /**
   * Root after following any HTTP 302 redirect, resolved once and cached; it stays null while
   * resolution fails, so each call retries.
   */
  String _strRealUrlRoot;

  public CameraHikvisionSdkPlayOld(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword)
  {
    super(cameraProvider, strUrlRoot, strUsername, strPassword);
    setCodec(0, 0);
  }

  /**
   * Reads one packet: a 4-byte start code, an optional 2-byte length, then the body into abBuf at
   * the given offset. Returns the body length and sets piPacketType. It returns -1 for a short
   * read or nonzero leading bytes, -2 for a short length field, -9 when the body would not fit and
   * -10 for a short body.
   */
  int getPacket(InputStream is, byte[] abBuf, int iBufOffsetReadInto, Ptr<Integer> piPacketType)
    throws IOException
  {
    byte[] abSharedBuf = ResourceUtils.getReadBuf();

    if (ResourceUtils.readIntoBuffer(is, abSharedBuf, 0, 4) < 4
      || abSharedBuf[0] != 0
      || abSharedBuf[1] != 0)
    {
      return -1;
    }

    int iPacketType = ByteUtils.convert2BytesBigEndianToInt(abSharedBuf, 2);
    piPacketType.set(iPacketType);

    int iLen;
    // A pack header has a fixed 16-byte body and no length field; every other packet type carries
    // a 2-byte big-endian length.
    if (iPacketType == 0x1ba)
    {
      iLen = 0x10;
    }
    else
    {
      if (ResourceUtils.readIntoBuffer(is, abSharedBuf, 0, 2) < 2)
      {
        return -2;
      }
      iLen = ByteUtils.convert2BytesBigEndianToInt(abSharedBuf, 0);
    }

    if (iBufOffsetReadInto + iLen > abBuf.length)
    {
      return -9;
    }

    if (ResourceUtils.readIntoBuffer(is, abBuf, iBufOffsetReadInto, iLen) < iLen)
    {
      return -10;
    }

    return iLen;
  }

  /**
   * Gathers the payloads of consecutive video packets into abBuf from offset 0 and returns their
   * total length once a non-video packet follows them. Negative codes from getPacket are passed
   * through.
   */
  int getVideoPacket(InputStream is, byte[] abBuf)
    throws IOException
  {
    Ptr<Integer> piPacketType = new Ptr<>();

    int iBufOffsetReadInto = 0;
    while (!WebCamUtils.isThreadCancelled())
    {
      int iPacketLen = getPacket(is, abBuf, iBufOffsetReadInto, piPacketType);
      if (iPacketLen < 0)
      {
        return iPacketLen;
      }

      int iPacketType = piPacketType.get();

      if (iPacketType == 0x1e0)
      {
        if (iPacketLen < 3)
        {
          return -11;
        }
        // Byte 2 counts the optional header bytes that follow it, so 3 is added. For example, byte
        // 2 = 8 gives an 11-byte header, and a 100-byte packet leaves 89 payload bytes.
        int iPESHeaderLen = (abBuf[iBufOffsetReadInto + 2] & 0xff) + 3;
        if (iPESHeaderLen > iPacketLen)
        {
          return -11;
        }
        iPacketLen -= iPESHeaderLen;

        //skip PES header
        System.arraycopy(abBuf, iBufOffsetReadInto + iPESHeaderLen, abBuf, iBufOffsetReadInto, iPacketLen);
        // The next packet is read right after this payload, so the payloads of consecutive video
        // packets end up contiguous.
        iBufOffsetReadInto += iPacketLen;
      }
      else
      {
        // Non-video packets that arrive before any payload are read at offset 0 and later
        // overwritten, so they are skipped.
        if (iBufOffsetReadInto > 0)
        {
          return iBufOffsetReadInto;
        }
      }
    }

    // Reached only on cancellation, returning whatever was gathered, possibly 0.
    return iBufOffsetReadInto;
  }

  void disconnect()
  {
    CloseUtils.close(_s);
    _s = null;
  }

  @Override
  public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground)
  {
    if (_strRealUrlRoot == null)
    {
      _strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
      if (_strRealUrlRoot == null)
      {
        return null;
      }
    }

    Bitmap bitmapRet = null;

    try
    {
      // A fresh connection has to wait for a keyframe before the decoder can use it.
      boolean bDoWarmup = _s == null;

      if (_s == null)
      {
        // Binary request body, sent as exactly 44 bytes; byte 3 holds the same 44 as the
        // Content-Length header.
        byte[] abVideoBuf = new byte[1024];
        Arrays.fill(abVideoBuf, 0, 0x2c, (byte) 0);
        abVideoBuf[3] = (byte) 0x2c;
        abVideoBuf[13] = (byte) 0x3;

        Ptr<Integer> piChannel = new Ptr<>();
        int iStreamId = CameraUtils.getChannelAndStream(m_strCamInstance, piChannel, 1, 1);
        // Channel goes out zero-based and stream with 32 added; channel 3, stream 2 gives byte 39
        // = 2 and byte 35 = 34.
        abVideoBuf[35] = (byte) (iStreamId + 32);
        abVideoBuf[39] = (byte) (piChannel.get() - 1);
        abVideoBuf[42] = 0x4;

        StringBuilder sbRequest = new StringBuilder().append("GET ").append(URL_PATH_VIDEO).append(" HTTP/1.1\r\n")
          .append("HOST: " + new URL(_strRealUrlRoot).getHost() + "\r\n")
          .append("User-Agent: HIKVISION-HTTP/1.0\r\n")
          .append("Accept: text/html,application/xhtml+xml,application/xml;q=0.9,*.*;q=0.8\r\n")
          .append("Accept-Language: ZH-cn;zh;q=0.5\r\n")
          .append("Accept-Charset: gb2312,utf8;q=0.7,*;q=0.7\r\n")
          .append("Connection: keep-alive\r\n")
          .append("Content-Type: application/octet-stream\r\n")
          .append("Content-Length: 44\r\n");
        StringBuilder sbRequest2 = new StringBuilder();
        sbRequest2.append(sbRequest);

        String strAuthString = WebCamUtils.getBasicAuthString(getUsername(), getPassword());
        if (strAuthString != null)
        {
          sbRequest2.append("Authorization: Basic ");
          sbRequest2.append(strAuthString);
          sbRequest2.append("\r\n");
        }

        // The blank line ends the headers, and the 44-byte body follows directly.
        sbRequest2.append("\r\n");

        _s = WebCamUtils.createSocketAndConnect(_strRealUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, 15000);
        InputStream is = _s.getInputStream();
        OutputStream os = _s.getOutputStream();
        os.write(sbRequest2.toString().getBytes());
        os.write(abVideoBuf, 0, 44);

        int iStatusCode = WebCamUtils.readStatusCode(is, null);
        if (iStatusCode != 200)
        {
          return null;
        }
        String strHeaderBlock = WebCamUtils.readResponseHeaders(is);

        if (strHeaderBlock == null)
        {
          return null;
        }

        int iContentLength = StringUtils.toint(WebCamUtils.getHeaderValueFromHeaderBlock(strHeaderBlock, "Content-Length"), -1);
        // When no Content-Length header is present but the type is one of these binary ones, the
        // length is read as a 4-byte prefix instead.
        if (iContentLength < 0
          && (StringUtils.contains(strHeaderBlock, "Opaque/data") || StringUtils.contains(strHeaderBlock, "application/octet-stream")))
        {
          //no Content-Length header, length comes as a 4 byte prefix
          if (ResourceUtils.readIntoBuffer(is, abVideoBuf, 0, 4) == 4)
          {
            // The prefix counts its own 4 bytes; a prefix of 100 leaves 96 bytes to read.
            iContentLength = ByteUtils.convert4BytesBigEndianToInt(abVideoBuf, 0) - 4;
          }
        }

        if (iContentLength < 0)
        {
          return null;
        }

        // The reply body is read and dropped; the video stream follows it on the same socket.
        if (ResourceUtils.readIntoBuffer(is, abVideoBuf, 0, iContentLength) < iContentLength)
        {
          return null;
        }
      }


      if (_s == null)
      {
        return null;
      }

      InputStream is = _s.getInputStream();

      ByteBuffer iVideoByteBuffer = getVideoByteBuffer(400 * 896);
      byte[] abVideoBuf = iVideoByteBuffer.array();
      int iTries = 0;
      // At most 75 video units are read per call.
      while (iTries++ < 75
          && !Thread.currentThread().isInterrupted())
      {
        int iVideoPacketLen = getVideoPacket(is, abVideoBuf);
        if (iVideoPacketLen < 0)
        {
          return null;
        }

        // NAL type from byte 4, after a 4-byte start code: in H.264, 7 is SPS, 5 is an IDR slice
        // and 1 is a non-IDR slice.
        int iNalType = abVideoBuf[4] & 0x1f;
        if (bDoWarmup && iNalType == 1)
        {
          //skip non-keyframes for warmup
          continue;
        }

        // Any other NAL type is read and ignored.
        if (iNalType == 7 || iNalType == 5 || iNalType == 1)
        {
          if (processFrame(iVideoByteBuffer, 0, iVideoPacketLen, iWidth, iHeight))
          {
            // A stale frame is not returned; reading goes on.
            if (isVideoStale())
            {
              continue;
            }
            bitmapRet = grabCurrentFrame();
          }
        }

        if (bitmapRet != null)
        {
          break;
        }
      }

      // Once 75 attempts have been counted, the decoder is reset so the next call starts clean.
      if (iTries >= 75)
      {
        //too many tries, reset the decoder
        restartDecoder();
      }
    }
    catch (OutOfMemoryError oom)
    {
      LastBitmapCache.clearCache();
      System.gc();
      Log.e(TAG, "OutOfMemoryError", oom);
    }
    catch (Exception e)
    {
      Log.d(TAG, "failed to get frame", e);
    }
    finally
    {
      // The socket is kept only for a successful foreground call; failures, exceptions and
      // background calls close it, which forces a reconnect and warmup next time.
      if (bitmapRet == null || !bForeground)
      {
        disconnect();
      }
    }

    return bitmapRet;
  }

  @Override
  public void lostFocus()
  {
    // Dropping the socket makes the next getBitmap reconnect and wait for a keyframe.
    disconnect();
    super.lostFocus();
  }

  public static class CameraProvider extends CameraProviderInterface.ClassStub
  {
    public CameraProvider(String strMake, String strModel)
    {
      super(strMake, strModel, CAPABILITIES);
    }

    @Override
    public String getComment()
    {
      return "Enter 3,2 in Ch.# field for ch.3 and stream 2.";
    }
  }
}
