/*
 * Fetches frames from a camera that uses three TCP links: a control port, a second control port
 * and a data port. getBitmap holds per-host access through HostInfo. On the first call it logs in
 * on the control link with MD5 hex of the credentials, sends a start request on the data and
 * control 2 links, and sends a keepalive. It then gathers video packets from the data link until
 * one decodes. The sockets persist across calls. lostFocus closes all three when a call yields no
 * bitmap, and a keepalive goes out on control 2 once more than 10 packets have passed since the
 * last one.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraActiAcm51x0 extends CameraStubMpeg4 {

  static final String TAG = CameraActiAcm51x0.class.getSimpleName();

  public static final String CAMERA_ACTI_ACM51x0 = "ACTi CAM-51x0";

  static final int CAPABILITIES = 1;

  static final int DEFAULT_PORT = 6000;

  Socket _sControl;
  Socket _sControl2;
  Socket _sData;

  /**
   * Sent as the opening message; its first four bytes are also copied to the start of every later
   * command.
   */
  static final byte[] CONTROL_WELCOME_PACKET = { 0x41, 0x43, 0x54, 0x69, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

  /**
   * Counts data packets read since the last keepalive; above 10, a keepalive is written before the
   * next read and its reply is consumed after it.
   */
  int _iFramesWithoutKeepAlive;

  public CameraActiAcm51x0(CameraProviderInterface a_iface, String a_strUrlRoot, 
                            String a_strUsername, String a_strPassword) { 	    
    super(a_iface, a_strUrlRoot, a_strUsername, a_strPassword);
  }

  /**
   * Header is 12 bytes, with the type at offset 4 and the payload size at offset 8, both
   * little-endian ints. Returns the payload length, -1 for a bad header, or -9 when
   * a_iPutBufOffset plus the size passes a_iPutBufLimit, e.g. offset 3000 with size 2000 and limit
   * 4096. a_puPacketType may be null.
   */
  int getPacket(InputStream a_instream, byte[] a_putBuf, int a_iPutBufOffset, int a_iPutBufLimit, Ptr<Integer> a_puPacketType) throws IOException {
    // NOTE: even if a_iPutBufOffset=0, a_iPutBufLimit is always relative to a_putBuf[0]. not a_iPutBufOffset.
    byte[] hdr = ResourceUtils.getReadBuf();
    int iCount = ResourceUtils.readIntoBuffer(a_instream, hdr, 0, 12);
    if (iCount < 12 ||
        hdr[0] != 0x41 ||
        hdr[1] != 0x43 ||
        hdr[2] != 0x54 ||
        hdr[3] != 0x69) {
      return -1; // all packets have ACTi prepended to a 4 byte packet type
    }

    int iPacketSize = ByteUtils.convert4BytesLittleEndianToInt(hdr, 8);
    int iPacketType = ByteUtils.convert4BytesLittleEndianToInt(hdr, 4);

    if (a_puPacketType != null) {
      a_puPacketType.set(iPacketType);
    }

    if (a_iPutBufOffset + iPacketSize > a_iPutBufLimit) {
      return -9;
    }

    return ResourceUtils.readIntoBuffer(a_instream, a_putBuf, a_iPutBufOffset, iPacketSize);
  }

  @Override
  public Bitmap getBitmap(int a_iWidth, int a_iHeight, boolean bForeground) {
    Bitmap ret = null;
    HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
    // A null result means access to this host was not granted, so the call returns before touching
    // any socket.
    Thread startSynchronizedAccess = hostInfo.startSynchronizedAccess();
    if (startSynchronizedAccess == null) {
      return null;
    }
    try {
      // Locks the HostInfo shared for this URL root and class, so handshakes and reads for one
      // host do not interleave.
      synchronized (hostInfo) {
        try {
            if (_sControl == null) {
              _sControl = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
              InputStream instreamControl = _sControl.getInputStream();
              OutputStream outstreamControl = _sControl.getOutputStream();

              int iControlPort = 0;
              int iDataPort = 0;
              {
                Ptr<String> host = new Ptr<String>();
                Ptr<Integer> portfield = new Ptr<Integer>(); Ptr<Boolean> boSsl = new Ptr<Boolean>();
                WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, DEFAULT_PORT, host, portfield, boSsl);
                // Control 2 is the URL's port plus one (6001 when the URL uses 6000) unless a
                // "Control 2" override is set; the data port below is plus two unless overridden
                // as "Data".
                iControlPort = portfield.get() + 1;
                iControlPort = StringUtils.toint(getPortOverrides().get("Control 2"), iControlPort);
                iControlPort = WebCamUtils.getRealPort(iControlPort, boSsl);

                _sControl2 = WebCamUtils.createSocketAndConnect(host.get(), iControlPort, boSsl.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                InputStream instreamControl2 = _sControl2.getInputStream();
                OutputStream outstreamControl2 = _sControl2.getOutputStream();

                iDataPort = portfield.get() + 2;
                iDataPort = StringUtils.toint(getPortOverrides().get("Data"), iDataPort);
                iDataPort = WebCamUtils.getRealPort(iDataPort, boSsl);

                _sData = WebCamUtils.createSocketAndConnect(host.get(), iDataPort, boSsl.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                InputStream instreamData = _sData.getInputStream();
                OutputStream outstreamData = _sData.getOutputStream();

                outstreamControl.write(CONTROL_WELCOME_PACKET);
                byte[] buf = ResourceUtils.getReadBuf();
                Ptr<Integer> puPacketType = new Ptr<Integer>();

                // The welcome reply must have type 0x00010000 and at least 4 bytes; its first four
                // payload bytes become command, which is echoed in the login and in both start
                // requests.
                int iTotal = getPacket(instreamControl, buf, 0, buf.length, puPacketType);
                if (iTotal < 4 || puPacketType.get() != 0x00010000) {
                  return null;
                }

                byte[] command = new byte[4];
                System.arraycopy(buf, 0, command, 0, 4);

                // Login block of 132 bytes: the prefix, byte 4 = 1, byte 8 = 0x78, lowercase MD5
                // hex of the username at 12 and of the password at 52, byte 109 = 2, command at
                // 116, four fixed bytes at 120 and byte 128 = 1.
                Arrays.fill(buf, 0, 132, (byte)0);
                System.arraycopy(CONTROL_WELCOME_PACKET, 0, buf, 0, 4);
                buf[4] = (byte)1;
                buf[8] = (byte)0x78;

                byte[] userField = EncodingUtils.md5EncodeHex(getUsername()).toLowerCase().getBytes();
                System.arraycopy(userField, 0, buf, 12, userField.length);
                byte[] passwordField = EncodingUtils.md5EncodeHex(getPassword()).toLowerCase().getBytes();
                System.arraycopy(passwordField, 0, buf, 52, passwordField.length);
                buf[109] = (byte)2;

                System.arraycopy(command, 0, buf, 116, 4);

                buf[120] = (byte)0x59;
                buf[121] = (byte)0x4a;
                buf[122] = (byte)0x3d;
                buf[123] = (byte)0x79;

                buf[128] = (byte)0x1;

                outstreamControl.write(buf, 0, 132);

                // The login reply must have type 0x00010001; a first payload byte other than 1
                // records HTTP 401 as the last URL response, so the failure is reported as an
                // authorization error.
                iTotal = getPacket(instreamControl, buf, 0, buf.length, puPacketType);
                if (iTotal < 8 || puPacketType.get() != 0x00010001) {
                  return null;
                }
                int iAuthResult = buf[0];
                if (iAuthResult == 1) { // normal response code
                  // do nothing.
                } else {
                  WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, -1, null);
                  return null;
                }

                // data start
                Arrays.fill(buf, 0, 16, (byte)0);
                System.arraycopy(CONTROL_WELCOME_PACKET, 0, buf, 0, 4);
                buf[4] = (byte)2;
                buf[8] = (byte)4;
                System.arraycopy(command, 0, buf, 12, 4);

                outstreamData.write(buf, 0, 16);

                iTotal = getPacket(instreamData, buf, 0, buf.length, puPacketType);
                if (iTotal < 8 || puPacketType.get() != 0x00010002) {
                  return null;
                }
                iAuthResult = buf[0];
                if (iAuthResult == 1) { // normal response code
                  // do nothing.
                } else {
                  return null;
                }

                // control 2 start
                Arrays.fill(buf, 0, 16, (byte)0);
                System.arraycopy(CONTROL_WELCOME_PACKET, 0, buf, 0, 4);
                buf[4] = (byte)2;
                buf[8] = (byte)4;
                System.arraycopy(command, 0, buf, 12, 4);

                outstreamControl2.write(buf, 0, 16);

                iTotal = getPacket(instreamControl2, buf, 0, buf.length, puPacketType);
                if (iTotal < 8 || puPacketType.get() != 0x00010002) {
                  return null;
                }
                iAuthResult = buf[0];
                if (iAuthResult == 1) { // normal response code
                  // do nothing.
                } else {
                  return null;
                }

                // send keepalive on control 2
                Arrays.fill(buf, 0, 12, (byte)0);
                System.arraycopy(CONTROL_WELCOME_PACKET, 0, buf, 0, 4);
                buf[4] = (byte)0x21;

                outstreamControl2.write(buf, 0, 12);

                _iFramesWithoutKeepAlive = 0;
              }
            }

            if (_sData == null) {
            	return ret;
            }

            InputStream instream = _sData.getInputStream();
            // Every part of an intra frame is stacked into this one array, so the whole frame must
            // fit within its length.
            final int ALLOCCED_FRAME_SIZE = 320*240*2;
            ByteBuffer buf = getVideoByteBuffer(ALLOCCED_FRAME_SIZE);
            byte[] bytebuf = buf.array();
            int iIntraFrameOffset = 0;
            boolean boInIframe = false;
            Ptr<Integer> puPacketType = new Ptr<Integer>();
            int iCount;
            // At most 20 data packets are read per call, ending early if the thread is cancelled.
            for (int iIter = 0; iIter < 20 && !WebCamUtils.isThreadCancelled(); iIter++) {
              // The periodic keepalive uses 3 at byte 4; it is sent before the data read and its
              // reply is read after it, e.g. on the pass after 11 packets.
              if (_iFramesWithoutKeepAlive > 10) { // periodic keepalive on control 2
                byte[] keepaliveCommand = ResourceUtils.getReadBuf();
                Arrays.fill(keepaliveCommand, 0, 12, (byte)0);
                System.arraycopy(CONTROL_WELCOME_PACKET, 0, keepaliveCommand, 0, 4);
                keepaliveCommand[4] = (byte)3;
                OutputStream outstreamControl2 = _sControl2.getOutputStream();
                outstreamControl2.write(keepaliveCommand, 0, 12);
              }
              iCount = getPacket(instream, bytebuf, iIntraFrameOffset, bytebuf.length, puPacketType);
              if (iCount < 0) {
                if (ret != null) {
                  return ret;
                }

                return null;
              }
              if (_iFramesWithoutKeepAlive > 10) {
                // get response from keepalive
                _iFramesWithoutKeepAlive = 0;
                byte[] keepaliveCommand = ResourceUtils.getReadBuf();
                InputStream instreamControl2 = _sControl2.getInputStream();
                getPacket(instreamControl2, keepaliveCommand, 0, keepaliveCommand.length, puPacketType);
              }
              _iFramesWithoutKeepAlive++;

              int iType = puPacketType.get();
              // A 0x00010021 part is kept and the next packet is appended after it. A 0x00010022
              // that follows it is appended too and clears the flag. The next 0x00010022 then
              // decodes everything stacked plus itself. Other types are skipped but still counted
              // toward the keepalive.
              if (iType == 0x00010021) {
                iIntraFrameOffset += iCount;
                boInIframe = true;
              } else if (iType == 0x00010022) {
                if (boInIframe) {
                  iIntraFrameOffset += iCount;
                  boInIframe = false;
                } else {
                  ret = decodeVideoFrame(buf, 0, iIntraFrameOffset + iCount, a_iWidth, a_iHeight);
                  if (ret != null) {
                    return ret;
                  }

                  // After a failed decode, stacking starts again at the front of the buffer.
                  iIntraFrameOffset = 0;
                }
              }
            }
        } catch (Exception e) {
          Log.d(TAG, "failed to get frame", e);
        } finally {
          // Runs on every exit from the try, early returns included, so a pass without a bitmap
          // closes all the sockets and the next call does the full handshake again.
          if (ret == null) {
            lostFocus();
          }
        }
      }
    } finally {
      // Releases the host access granted above on every path after it was granted.
      hostInfo.endSynchronizedAccessViaUrlRoot();
    }
    return ret;
  }

  @Override
  public void lostFocus() {
    // Closes in the reverse of the order the sockets were opened and nulls each field, so
    // getBitmap sees _sControl as null and reconnects.
    CloseUtils.close(_sData);
    _sData = null;
    CloseUtils.close(_sControl2);
    _sControl2 = null;
    CloseUtils.close(_sControl);
    _sControl = null;
  }

  @Override
  public boolean canConnect(NetworkUtils.TcpPortProbeInfo a_probeInfo) {
    // The probe checks only the main control port, not control 2 or the data port.
    return canConnectPort(a_probeInfo, DEFAULT_PORT, false, false, true);
  }

  public static class CameraProvider extends CameraProviderInterface.ClassStub {
    public CameraProvider(String a_strMake, String a_strModel) { super(a_strMake, a_strModel, CAPABILITIES); }
    @Override
    public PROTOCOL getProtocol() { return PROTOCOL.CUSTOM_PORT; }
    @Override
    public String getComment() {
      return String.format("The default %1$s is %2$d.", getPortLabel(), getDefaultPort());
    }
    @Override
    public int getDefaultPort() { return DEFAULT_PORT; }
    @Override
    public String getPortLabel() { return "Control Port"; }
    /**
     * These override names are the keys that getBitmap reads from getPortOverrides.
     */
    @Override
    public int getPortOverrideCount() { return 2; }
    @Override
    public String getPortOverrideName(int a_iWhichPort) {
      switch (a_iWhichPort) {
      case 0:
        return "Control 2";
      case 1:
        return "Data";
      default:
        return null;
      }
    }
  }
}
