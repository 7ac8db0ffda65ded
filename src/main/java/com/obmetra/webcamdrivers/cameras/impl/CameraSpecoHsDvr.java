/*
 * Drives Speco-type DVRs over RTSP on a raw TCP socket and adds a binary handshake carried in
 * GET_PARAMETER bodies. After the parent's SETUP succeeds, it sends a login body built from
 * REAL_SETUP with XOR-masked username and password, and it needs a 200 reply. After the parent's
 * PLAY it sends REAL_PLAY, and sendKeepAlive sends KEEP_ALIVE, with _iKeepAliveMillis set to 5000.
 * All three use the _sData socket, _requestHeaders and _rtspState of the parent, so they share its
 * connection and RTSP state.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.mpeg4.RtspUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CameraSpecoHsDvr extends CameraStubRtspManualOverTcp {
    final static String TAG = CameraSpecoHsDvr.class.getSimpleName();
    public final static String CAMERA_SPECO_D4_DVR = "Speco Tech D4/8/16V";
    final static int CAPABILITIES = 4113;
    static final String URL_PATH_RTSP = "/Live/Channel=%1$d"; // 0=Cam1, 1=Cam2 etc.

    public static class CameraProvider extends CameraStubRtsp.CameraProvider {
        public CameraProvider(String strMake, String strModel) {
            super(strMake, strModel, CAPABILITIES);
        }

        public String getPortLabel() {
            return "Network Port";
        }
    }

    /**
     * Both entries map onto CAMERA_SPECO_D4_DVR.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {return new CameraProviderInterface.CompatibleMakeModel[]{
            new CameraProviderInterface.CompatibleMakeModel("Speco Tech", "Speco Tech HS DVR", CAMERA_SPECO_D4_DVR),
            new CameraProviderInterface.CompatibleMakeModel("VisionQuest", "VisionQuest HD-SDI", CAMERA_SPECO_D4_DVR),
    };
    }

    public CameraSpecoHsDvr(CameraProviderInterface cg, String strUrlRoot, String strUsername, String strPassword) {
        super(cg, strUrlRoot, strUsername, strPassword);
        _iKeepAliveMillis = 5000;
    }

    /**
     * Appends a 0 byte to the username and XORs the result with the 9 bytes at offset 46 of
     * REAL_SETUP; e.g. "admin" gives the 6 bytes a,d,m,i,n,0 before masking, and an empty name
     * gives a single 0 byte.
     */
    public static byte[] encodeUsername(String strUsername) {
        // mask taken from the setup template
        byte[] abUsernameXor = new byte[ 9 ];
        System.arraycopy(REAL_SETUP, 46, abUsernameXor, 0, abUsernameXor.length);
        byte[] abTmp = new byte[ strUsername.length() + 1 ];
        int iTmp = abTmp.length;
        // Copies length-1 bytes from getBytes() in the platform default charset, which leaves the
        // last slot free for the terminator.
        System.arraycopy(strUsername.getBytes(), 0, abTmp, 0, iTmp - 1);
        abTmp[iTmp-1] = 0; // null terminated

        abTmp = EncodingUtils.arrayXor(abTmp, abUsernameXor);
        return  abTmp;
    }

    /**
     * Uses the same scheme as encodeUsername, with the mask at offset 51, which overlaps the last
     * four bytes of the username mask (46..54 against 51..59).
     */
    public static byte[] encodePassword(String strPassword) {
        // mask taken from the setup template
        byte[] abMask = new byte[ 9 ];
        System.arraycopy(REAL_SETUP, 51, abMask, 0, abMask.length);
        byte[] abTmp = new byte[ strPassword.length() + 1 ];
        int iTmp = abTmp.length;
        System.arraycopy(strPassword.getBytes(), 0, abTmp, 0, iTmp - 1);
        abTmp[iTmp-1] = 0; // null terminated
        abTmp = EncodingUtils.arrayXor(abTmp, abMask);
        return  abTmp;
    }

    @Override
    protected String getRtspUrl(int iDesiredWidth, int iDesiredHeight, boolean bForeground) {
        // Ch.# counts from 1 but the DVR channel counts from 0: Ch.# 3 gives /Live/Channel=2, and
        // a Ch.# that does not parse falls back to 1, which gives Channel=0.
        int iCamNum = StringUtils.toint(m_strCamInstance, 1) - 1;
        String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, iCamNum);
        strUrl = convertHttpUrlToRtspTcp(strUrl);
        return strUrl;
    }

    /**
     * A 60-byte template for the login body; doCmdSetup patches a copy of it and never writes to
     * it directly.
     */
    static final byte[] REAL_SETUP = new byte[]{
            0x55,0x4d,0x53,0x43,0x3c,0x00,0x00,0x00,0x10,0x02,0x14,0x00,(byte)0xcf,0x61,0x24,0x4e,
            (byte)0x94,0x6c,(byte)0x95,(byte)0x95,(byte)0x9a,0x02,(byte)0xf4,(byte)0xd8,(byte)0xaa, //username
            (byte)0xbe,0x5e,0x48,0x02,(byte)0x98,0x4e,(byte)0xe1,0x1f,(byte)0xf0,(byte)0xe7,(byte)0xee,
            0x52,(byte)0xac,(byte)0x9e,(byte)0x93, //password
            (byte)0xbe,0x5e,0x48,0x02,(byte)0x98,0x4e,(byte)0xe1,0x1f,(byte)0xf0,(byte)0xe7,(byte)0xee,
            0x67,(byte)0x99,(byte)0xa8,(byte)0xaa,(byte)0xbe,0x5e,0x48,0x02,(byte)0x88,
    };
    static final byte[] REAL_PLAY = new byte[]{
            0x55,0x4d,0x53,0x43,0x14,0x00,0x00,0x00,0x16,0x02,0x14,0x00,(byte)0xcf,0x61,0x24,0x4e,
            (byte)0xe0,0x1f,(byte)0xf0,(byte)0xe7,
    };
    static final byte[] KEEP_ALIVE = new byte[]{
            0x55,0x4d,0x53,0x43,0x10,0x00,0x00,0x00,0x13,0x02,0x14,0x00,(byte)0xcf,0x61,0x24,0x4e,
    };

    boolean doCmdSetup(String strUrlRoot, String strContentBase) throws IOException {

        // Both streams are taken before the parent's SETUP runs, so _sData must already be set and
        // usable when this is called.
        InputStream is = _sData.getInputStream();
        OutputStream os = _sData.getOutputStream();

        boolean bDidIt = super.doCmdSetup(strUrlRoot, strContentBase);
        if(bDidIt == true) {
            byte[] abRequest = new byte[ REAL_SETUP.length ];
            System.arraycopy(REAL_SETUP, 0, abRequest, 0, abRequest.length);
            byte[] abUsername = encodeUsername(getUsername());
            // The encoded username overwrites the template from offset 0x10 (16) and the password
            // from 0x24 (36).
            System.arraycopy(abUsername, 0, abRequest, 0x10, abUsername.length);

            byte[] abPassword = encodePassword(getPassword());
            System.arraycopy(abPassword, 0, abRequest, 0x24, abPassword.length);

            String strUrl = _strRtspUrl;
            RtspUtils.RtspRequest rtspreq = new RtspUtils.RtspRequest("GET_PARAMETER", strUrl);
            // Content-Length counts only the binary body, which is written right after the text
            // header on the same stream.
            rtspreq.addRequestHeader("Content-Length", Integer.toString(abRequest.length));
            rtspreq.addRequestHeaders(_requestHeaders);
            String strRequest = rtspreq.getRequestAsString(_rtspState);
            os.write(strRequest.getBytes());
            os.write(abRequest);

            // A null reply or a non-200 status makes the whole SETUP fail, even though the
            // parent's SETUP succeeded.
            RtspUtils.RtspResponse rtspresponse = RtspUtils.RtspResponse.readResponse(is);
            if(rtspresponse != null && rtspresponse.getStatusCode() == 200)
                ;
            else
                bDidIt = false;
        }
        return bDidIt;
    }

    boolean doCmdPlay(String strUrlRoot, RtspUtils.SdpResponse sdpresp) throws IOException {

        InputStream is = _sData.getInputStream();
        OutputStream os = _sData.getOutputStream();

        boolean bDidIt = super.doCmdPlay(strUrlRoot, sdpresp);

        if(bDidIt == true) {
            // the rtsp header for :play
            String strUrl = _strRtspUrl;
            RtspUtils.RtspRequest rtspreq = new RtspUtils.RtspRequest("GET_PARAMETER", strUrl);
            // REAL_PLAY is sent unchanged, and unlike in doCmdSetup no reply is read here.
            byte[] abRequest = REAL_PLAY;
            rtspreq.addRequestHeader("Content-Length", Integer.toString(abRequest.length));
            rtspreq.addRequestHeaders(_requestHeaders);
            String strRequest = rtspreq.getRequestAsString(_rtspState);
            os.write(strRequest.getBytes());
            os.write(abRequest);
        }
        return bDidIt;
    }

    /**
     * Sends KEEP_ALIVE as a GET_PARAMETER body to the given URL and reads no reply.
     */
    protected void sendKeepAlive(String strUrl) throws IOException {

        // the rtsp header for keep-alive
        RtspUtils.RtspRequest rtspreq = new RtspUtils.RtspRequest("GET_PARAMETER", strUrl);
        byte[] abRequest = KEEP_ALIVE;
        rtspreq.addRequestHeader("Content-Length", Integer.toString(abRequest.length));
        rtspreq.addRequestHeaders(_requestHeaders);
        String strRequest = rtspreq.getRequestAsString(_rtspState);
        OutputStream sout3 = _sData.getOutputStream();
        sout3.write(strRequest.getBytes());
        sout3.write(abRequest);

    }
}
