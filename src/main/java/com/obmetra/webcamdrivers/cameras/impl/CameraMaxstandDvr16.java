/*
 * Fetches frames from a DVR over a raw TCP socket that stays open between successful foreground
 * calls. On the first call getBitmap logs in with the password and selects a channel derived from
 * the camera instance. It then reads length-prefixed packets through getPacket and decodes each
 * one as a video frame. _sData is the shared state: lostFocus closes and clears it, so the next
 * getBitmap has to log in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public class CameraMaxstandDvr16 extends CameraStubMpeg4
{
  public static final String CAMERA_MAXSTAND_DVR16 = "Maxstand DVR16";
  static final int CAPABILITIES = 17;
  static final int DEFAULT_PORT = 2000;

  public static class CameraProvider extends CameraProviderInterface.ClassStub
  {

    public CameraProvider(String strMake, String strModel)
    {
      super(strMake, strModel, CAPABILITIES);
    }

    @Override
    public int getDefaultPort()
    {
      return DEFAULT_PORT;
    }

    @Override
    public String getPortLabel()
    {
      return "TCP Port";
    }

    @Override
    public String getComment()
    {
      // With the values above this yields "The default TCP Port is 2000. Username is ignored.",
      // and getBitmap indeed sends only the password.
      return String.format(
        "The default %1$s is %2$d. Username is ignored.", getPortLabel(),
        getDefaultPort());
    }

    @Override
    public CameraProviderInterface.PROTOCOL getProtocol()
    {
      return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
    }
  }

  public CameraMaxstandDvr16(CameraProviderInterface provider,
    String strUrlRoot, String strUsername, String strPassword)
  {
    super(provider, strUrlRoot, strUsername, strPassword);

    setCodec(0, 0);
  }

  /**
   * Connection reused across calls; after getBitmap returns it is non-null only if a foreground
   * call produced a bitmap.
   */
  Socket _sData;

  /**
   * Reads an 8-byte header, checks its two marker bytes, takes the big-endian length at offset 4
   * and reads that many bytes into readBuf. It returns the byte count read, -1 for a short or
   * unmarked header, or -9 if the payload would not fit.
   */
  int getPacket(InputStream is, byte[] readBuf) throws IOException
  {
    int nRet = -1;
    byte[] headerBuf = ResourceUtils.getReadBuf();

    // read header first
    int nReadBytes = ResourceUtils.readIntoBuffer(is, headerBuf, 0, 8);
    if (nReadBytes >= 8)
    {
      if (headerBuf[0] == 'T' && headerBuf[1] == 'q')
      {
        int nDataLength = ByteUtils.convert4BytesBigEndianToInt(headerBuf, 4);
        // Lengths above 255 are taken to include the 8-byte header; for example, 1008 reads 1000
        // bytes, while 20 reads all 20.
        if (nDataLength > 0xFF)
        {
          nDataLength -= 8;
        }

        if (nDataLength <= readBuf.length)
        {
          nRet = ResourceUtils.readIntoBuffer(is, readBuf, 0, nDataLength);
        }
        else
        {
          nRet = -9;
        }
      }
    }

    return nRet;
  }

  /**
   * Template of 28 bytes; getBitmap copies it into the work buffer and overlays the password at
   * offset 20.
   */
  static final byte[] DATA_LOGIN =
  {0x54, 0x71, 0x02, 0x01, 0x00, 0x00, 0x00, 0x14, 0x01, 0x00, 0x00, 0x00, 0x00,
    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
    0x00, 0x00, 0x00};

  /**
   * Bytes 10 and 11 of this template are overwritten with the channel bit mask before sending.
   */
  static final byte[] DATA_SET_CHANNEL =
  {0x54, 0x71, 0x03, 0x01, 0x00, 0x00, 0x00, 0x0C, 0x00, 0x00, 0x00, 0x00,
    0x64, (byte)0xde, 0x11, 0x00, 0x11, 0x01, 0x00, 0x01};

  @Override
  public Bitmap getBitmap(int nWidth, int nHeight, boolean bForeground)
  {
    Bitmap bitmap = null;
    try
    {
      // Runs only once; the loop exists so that break can leave early, and the finally block still
      // runs.
      for (;;)
      {
        try
        {
          if (_sData == null)
          {
            _sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot,
              DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT,
              WebCamUtils.READ_TIMEOUT);

            InputStream in = _sData.getInputStream();
            OutputStream out = _sData.getOutputStream();

            byte[] writeBuf = ResourceUtils.getReadBuf();
            // Request and reply share one array, so each reply overwrites the request just sent.
            byte[] readBuf = writeBuf;

            // send login
            System.arraycopy(DATA_LOGIN, 0, writeBuf, 0, DATA_LOGIN.length);
            byte[] password = getPassword().getBytes();
            // password goes at offset 20 of the login packet
            System.arraycopy(password, 0, writeBuf, 20, password.length);
            // Only 28 bytes go out, so at most the first 8 password bytes reach the device.
            out.write(writeBuf, 0, 28);

            // Login succeeds only with a reply of at least 16 bytes whose byte 8 is non-zero; a
            // zero there is recorded as HTTP 401.
            if (getPacket(in, readBuf) < 16 || readBuf[8] == 0)
            {
              if (readBuf[8] == 0)
              {
                // bad password/username
                WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
              }
              break;
            }

            // set channel

            System.arraycopy(DATA_SET_CHANNEL, 0, writeBuf, 0,
              DATA_SET_CHANNEL.length);

            // Instance numbers are 1-based and default to 1; instance 3 gives 1 << 2 = 4, a
            // one-hot channel mask.
            int nLne = StringUtils.toint(m_strCamInstance, 1) - 1;
            nLne = 1 << nLne;

            ByteUtils.writeIntTo2BytesBigEndian(nLne, writeBuf, 10);

            out.write(writeBuf, 0, DATA_SET_CHANNEL.length);
          }

          if (_sData == null)
          {
            bitmap = null;
            break;
          }

          InputStream in = _sData.getInputStream();

          // Frames over 102400 bytes make getPacket return -9, which ends the attempt.
          ByteBuffer buf = getVideoByteBuffer(102400);
          byte[] imgBuf = buf.array();
          bitmap = null;

          // Reads up to 20 packets, stopping at the first one that decodes or when the thread is
          // cancelled.
          for (int nAttempt = 0; nAttempt < 20
            && !WebCamUtils.isThreadCancelled(); nAttempt++)
          {
            int nJpegEnd = getPacket(in, imgBuf);
            if (nJpegEnd >= 0)
            {
              bitmap = decodeVideoFrame(buf, 0, nJpegEnd, nWidth, nHeight);
              if (bitmap != null)
              {
                break;
              }
            }
            else if (bitmap != null && bForeground)
            {
              // got part, return it
              break;
            }
            else
            {
              // A failed read leaves bitmap null, so the finally block closes the socket.
              bitmap = null;
              break;
            }
          }
        }
        catch (OutOfMemoryError err)
        {
          // Frees cached bitmaps so that a later call has memory to decode into; this call returns
          // null.
          LastBitmapCache.clearCache();
          System.gc();
          Log.e(TAG, "OutOfMemoryError", err);
        }
        catch (Exception ex)
        {
          Log.d(TAG, "failed to get frame", ex);
        }
        break;
      }
    }
    finally
    {
      // The socket stays open only for a successful foreground call. Any failure, or a background
      // request, forces a fresh login on the next call.
      if (bitmap == null || !bForeground)
      {
        lostFocus();
      }
    }
    return bitmap;
  }

  @Override
  public void lostFocus()
  {
    CloseUtils.close(_sData);
    _sData = null;
    super.lostFocus();
  }

  @Override
  public boolean canConnect(NetworkUtils.TcpPortProbeInfo tpi)
  {
    // Probes the fixed DVR port rather than an HTTP port.
    return canConnectPort(tpi, DEFAULT_PORT, false, false, true);
  }
}
