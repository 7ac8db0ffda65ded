/*
 * Fetches one frame per call from a camera over a raw TCP stream, and passes its audio to a
 * push-based player along the way. getBitmap opens the socket once, sends a 128-byte login block
 * and checks the reply. It then reads framed packets through getDataPacket until a video packet
 * decodes or 75 packets have gone by. Audio packets are fed to the AudioPushBlocks built by
 * createAudio. The socket stays in _sData between calls, and lostFocus closes it after a pass that
 * ends with no bitmap, so the next call logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraActiAcm1431 extends CameraStubMpeg4 {

  static final String TAG = CameraActiAcm1431.class.getSimpleName();

  public static final String CAMERA_ACTI_ACM1431 = "ACTI ACM1431";
  public static final String CAMERA_ACTI_CAM7200 = "ACTI CAM-7200";
  public static final String CAMERA_TOPICA_TIP303EZ = "Topica TIP-303EZ";

  static final int CAPABILITIES = 4113;

  static final int DEFAULT_PORT = 6002;

  /**
   * Stays open across getBitmap calls so only the first call does the login; null means the next
   * call reconnects.
   */
  Socket _sData;

  /**
   * Maps one other make and model onto the Topica TIP-303EZ name so that this driver also serves
   * it.
   */
  public static CompatibleMakeModel[] getCompatibleMakeModels() {
    return new CompatibleMakeModel[] {
            new CompatibleMakeModel("GE", "GE GEC-IPDM-1500", CAMERA_TOPICA_TIP303EZ)
    };
  }

  public CameraActiAcm1431(CameraProviderInterface a_iface, String a_strUrlRoot, 
                            String a_strUsername, String a_strPassword) { 	    
    super(a_iface, a_strUrlRoot, a_strUsername, a_strPassword);
  }

  /**
   * Reads one packet and returns its payload length, or -1 for a short or unrecognised 12-byte
   * header, -3 if the extra header is cut short, or -9 if the payload would exceed a_iPutBufLimit.
   * The type is stored in a_puType before the size check, so it is set even when -9 comes back.
   */
  int getDataPacket(InputStream a_instream, byte[] a_putBuf, int a_iPutBufLimit, Ptr<Integer> a_puType) throws IOException {
    byte[] hdr = ResourceUtils.getReadBuf();
    int iCount = ResourceUtils.readIntoBuffer(a_instream, hdr, 0, 12);
    // 12 byte header: 00 00 01 B2, packet type at [4], packet size at [8]
    if (iCount < 12 ||
        hdr[0] != 0 ||
        hdr[1] != 0 ||
        hdr[2] != 1 ||
        hdr[3] != (byte)0xB2) {
      return -1;
    }

    int iPacketSize = ByteUtils.convert4BytesLittleEndianToInt(hdr, 8);
    int iPacketType = hdr[4];

    a_puType.set(iPacketType);

    // The declared size counts these extra header bytes, so they are subtracted after skipping,
    // e.g. a type 1 packet of size 1032 leaves 1000 payload bytes to read. Other types have no
    // extra header.
    int iExtraHeaderSize = 0;
    if (iPacketType == 1 || iPacketType == 5) {
      iExtraHeaderSize = 32;
    } else if (iPacketType == 2 || iPacketType == 6 || iPacketType == 7) {
      iExtraHeaderSize = 16;
    }

    if (iExtraHeaderSize != 0) {
      // skip extra header
      iCount = ResourceUtils.skipBytes(a_instream, iExtraHeaderSize);
      if (iCount < iExtraHeaderSize) {
        return -3;
      }
      iPacketSize -= iCount;
    }

    // Checked after the subtraction, so only the payload has to fit.
    if (iPacketSize > a_iPutBufLimit) {
      return -9;
    }

    return ResourceUtils.readIntoBuffer(a_instream, a_putBuf, 0, iPacketSize);
  }

  @Override
  public Bitmap getBitmap(int a_iWidth, int a_iHeight, boolean bForeground) {
    Bitmap ret = null;
    try {
      if (_sData == null) {
        _sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
        InputStream instream = _sData.getInputStream();
        OutputStream outstream = _sData.getOutputStream();
        byte[] buf = ResourceUtils.getReadBuf();

        // Zero-filling the block leaves the username at offset 0 and the password at offset 64,
        // padded with zeros.
        Arrays.fill(buf, 0, 128, (byte)0);
        byte[] ufield = getUsername().getBytes();
        byte[] pfield = getPassword().getBytes();
        System.arraycopy(ufield, 0, buf, 0, ufield.length);
        System.arraycopy(pfield, 0, buf, 64, pfield.length);

        // The Ch.# field defaults to 1 and is sent zero-based, so channel 1 goes out as 0.
        buf[60] = (byte)(StringUtils.toint(m_strCamInstance, 1) - 1);

        outstream.write(buf, 0, 128);

        // The reply must be a full 128 bytes with bytes 0, 1 and 3 equal to zero; byte 2 is not
        // checked.
        int iCount = ResourceUtils.readIntoBuffer(instream, buf, 0, 128);
        if (iCount < 128 ||
            buf[0] != 0x00 ||
            buf[1] != 0x00 ||
            buf[3] != 0x00) {
          return null;
        }

      }

      if (_sData != null) {
        InputStream instream = _sData.getInputStream();
        // Packets longer than this array are rejected by getDataPacket with -9 instead of being
        // read.
        ByteBuffer buf = getVideoByteBuffer(640*480);
        byte[] bytebuf = buf.array();
        Ptr<Integer> puType = new Ptr<Integer>();

        int iCount;
        // At most 75 packets per call, ending early if the thread is cancelled; any negative
        // packet result ends the call with null.
        for (int iIter = 0; iIter < 75 && !WebCamUtils.isThreadCancelled(); iIter++) {
          iCount = getDataPacket(instream, bytebuf, bytebuf.length, puType);
          if (iCount < 0) {
            return null;
          }
          int iType = puType.get();
          // A null decode does not stop the loop; reading goes on until a later video packet gives
          // a bitmap.
          if (iType == 1) {
            // video
            ret = decodeVideoFrame(buf, 0, iCount, a_iWidth, a_iHeight);
            if (ret != null) {
              break;
            }
          } else if (iType == 2) {

            // audio - pcm 16-bit
            if (_audio != null) {
              // _audio is checked again after taking the lock, so a player that was cleared in the
              // meantime is not used.
              synchronized (_audioLock) {
                if (_audio != null) {
                  AudioPushBlocks audioPushBlocks = (AudioPushBlocks)_audio;
                  if (!audioPushBlocks.isInitialized()) {
                    // The encoding is set from the first audio packet seen and is not changed by
                    // later packets.
                    audioPushBlocks.initialize(AudioPushBlocks.ENCODING.PCM_16BIT, 1024);
                  }
                  audioPushBlocks.addPlaybackBlock(bytebuf, 0, iCount);
                }
              }
            }
          } else if (iType == 6 || iType == 7) {

            // audio - G.711
            if (_audio != null) {
              synchronized (_audioLock) {
                if (_audio != null) {
                  AudioPushBlocks audioPushBlocks = (AudioPushBlocks)_audio;
                  if (!audioPushBlocks.isInitialized()) {
                    // Type 6 selects G711a and type 7 selects G711.
                    audioPushBlocks.initialize(iType == 6 ? AudioPushBlocks.ENCODING.G711a : AudioPushBlocks.ENCODING.G711, 1024);
                  }
                  audioPushBlocks.addPlaybackBlock(bytebuf, 0, iCount);
                }
              }
            }
          } else if (iType == 5) {
            // Type 5 packets initialise the codec with setCodec(0, 0) the first time one is seen,
            // then decode like type 1.
            if (!isCodecInited()) {
              setCodec(0, 0);
            }
            ret = decodeVideoFrame(buf, 0, iCount, a_iWidth, a_iHeight);
            if (ret != null) {
              break;
            }
          }
        }
      }
    } catch (Exception e) {
      Log.d(TAG, "failed to get frame", e);
    }
    if (ret == null) {
      lostFocus();
    }
    return ret;
  }

  @Override
  public void lostFocus() {
    CloseUtils.close(_sData);
    _sData = null;
  }

  @Override
  public AudioStub createAudio() {
    // getBitmap casts _audio to AudioPushBlocks, so the two must match.
    return new AudioPushBlocks();
  }

  @Override
  public boolean canConnect(NetworkUtils.TcpPortProbeInfo a_probeInfo) {
    // The probe uses DEFAULT_PORT, the same port that getBitmap connects to.
    return canConnectPort(a_probeInfo, DEFAULT_PORT, false, false, true);
  }

  /**
   * Describes the driver to the user: a custom-port protocol with the streaming port and the Ch.#
   * hint in its comment, and not a DVR.
   */
  public static class CameraProvider extends CameraProviderInterface.ClassStub {
    public CameraProvider(String a_strMake, String a_strModel) { super(a_strMake, a_strModel, CAPABILITIES); }
    @Override
    public PROTOCOL getProtocol() { return PROTOCOL.CUSTOM_PORT; }
    @Override
    public String getComment() {
      return String.format("The default %1$s is %2$d. Enter stream number in Ch.# field.", getPortLabel(), getDefaultPort());
    }
    @Override
    public int getDefaultPort() { return DEFAULT_PORT; }
    @Override
    public String getPortLabel() { return "Streaming Port"; }
    @Override
    public boolean isDvr() { return false; }
  }
}
