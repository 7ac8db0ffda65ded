/*
 * Fetches one still frame from a networked DVR over a custom TCP protocol on its data port and
 * returns it as a scaled Bitmap. getBitmap takes per-host access through HostInfo and connects. It
 * sends two fixed greeting packets, then a login packet built from the inherited template, the
 * username and the hashed password, and selects the channel. It then copies one or two H.264
 * fragments into a borrowed temp file. After host access is released, a native routine turns the
 * raw stream into a BMP, which is decoded with the scale-down options. The nested CameraProvider
 * registers the driver as custom-port with default port 8016.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CameraWebguardRevoR4Dvr3 extends CameraWebguard2
{
    final static String TAG = CameraWebguardRevoR4Dvr3.class.getSimpleName();

    public final static String CAMERA_REVO_R16DVR4 = "Revo R16DVR4";
    public final static String CAMERA_REVO_R4DVR3 = "Revo R4DVR3";

    final static int CAPABILITIES = 17;

    static final byte WELCOME_PACKET_1[] = { 0x0a, 0x10, 0x00, 0x00, 0x00, 0x14, (byte)0x8c, (byte)0x8c, 0x19, 0x06, 0x00, 0x00, 0x00, 0x38, 0x4a, 0x00, 0x00, 0x30,
            0x00, 0x33, 0x00 };

    static final byte WELCOME_PACKET_2[] = { 0x28, 0x36, 0x18, 0x00, 0x04, 0x00, 0x00, 0x00, 0x38, 0x4a, 0x00, 0x00 };

    static final int DEFAULT_PORT = 8016;


    public CameraWebguardRevoR4Dvr3(CameraProviderInterface cameraProvider, String strUrlRoot,
                                    String userName, String Password)
    {
        super(cameraProvider, strUrlRoot, userName, Password);

        getScaleState().setInitialScaleDown(1, 1);
    }

    /**
     * Returns null on any handshake, login or fragment failure and on caught exceptions; iMaxWidth
     * and iMaxHeight are not read here.
     */
    public Bitmap getBitmap(int iMaxWidth, int iMaxHeight, boolean bForeground)
    {
        Bitmap bmp = null;

        String strTempFilename = null;
        String strRawH264 = null;
        Thread syncThread = null;
        Socket socket = null;
        FileOutputStream fileOutput = null;
        InputStream is;
        OutputStream os;
        HostInfo hostInfo = null;
        try {
            byte httpBuf[] = ResourceUtils.getReadBuf();
            hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());

            // A null thread means host access was not granted, so no connection is made and null
            // is returned.
            syncThread = hostInfo.startSynchronizedAccess();
            if (syncThread == null) {
                CloseUtils.close(fileOutput);
                CloseUtils.close(socket);
                return null;
            }
            synchronized (hostInfo) {
	            socket = WebCamUtils.createSocketAndConnect(
	            						m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
	
	            is = socket.getInputStream();
	            os = socket.getOutputStream();
	            os.write(WELCOME_PACKET_1);

	            // Each greeting must get a non-negative read result before the next packet is
	            // sent; a negative result ends the fetch with null.
	            if (CameraWebguard.readResponse(is, httpBuf) < 0) {
	                CloseUtils.close(os);
	                CloseUtils.close(socket);
	                return null;
	            }

	            os.write(WELCOME_PACKET_2);

	            if (CameraWebguard.readResponse(is, httpBuf) < 0) {
	                CloseUtils.close(os);
	                CloseUtils.close(socket);
	                return null;
	            }

	            // The shared read buffer doubles as the send buffer: the login template is copied
	            // in, the username is placed at offset 0x08 and the hashed password at 0x18, and
	            // only LOGIN_PACKET.length bytes are written.
	            System.arraycopy(LOGIN_PACKET, 0, httpBuf, 0, LOGIN_PACKET.length);
	            byte temp[] = getUsername().getBytes();
	            System.arraycopy(temp, 0, httpBuf, 0x08, temp.length);
	            temp = m_hashPassword.getBytes();
	            System.arraycopy(temp, 0, httpBuf, 0x18, temp.length);
	            os.write(httpBuf, 0, LOGIN_PACKET.length);

	            // Login counts as accepted only if the reply is at least 12 bytes long and byte 8
	            // is nonzero.
	            if (CameraWebguard.readResponse(is, httpBuf) < 12 ||
										httpBuf[8] == 00)
	            {
	                CloseUtils.close(os);
	                CloseUtils.close(socket);
	                return null;
	            }

	            CameraWebguard.setChannel(os, httpBuf, _iNumberOfChannels, _iCamInstance);

	            String strChanDelta = getCamInstance();
	            // The last channel is kept per HostInfo, so a switch from channel "1" to "2" on
	            // the same host sets bChanDelta and adds a second read pass.
	            boolean bChanDelta = !strChanDelta.equals(hostInfo._strLastChannel);
	            hostInfo._strLastChannel = strChanDelta;

	            strTempFilename = H264Utils.borrowTempCacheBitmapFilename();
	            strRawH264 = strTempFilename + ".raw";

	            // loop a few times because of var sized frames
	            int iCnt = 1;
	            if (bChanDelta)
	                iCnt ++;
	            for (int ii=0; ii<iCnt && !WebCamUtils.isThreadCancelled(); ii++) {
	                // Each pass reopens and truncates the raw file, so after two passes only the
	                // second fragment remains for conversion.
	                fileOutput = new FileOutputStream(strRawH264);
	
	                // TODO: 50000 is arbitrary heuristic. when debugging store average size and
	                // show it in log.
	                if (!H264Utils.readAndWriteH264StillFragment(is, fileOutput, 50000, 0)) {
	                    CloseUtils.close(fileOutput);
	                    CloseUtils.close(socket);
	                    return null;
	                }
	                CloseUtils.close(fileOutput);
	                fileOutput = null;
	            }

	            CloseUtils.close(socket);
            } // synchronized

            // Host access ends before the slow native conversion, and syncThread is cleared so the
            // finally block does not release it a second time.
            hostInfo.endSynchronizedAccessViaUrlRoot();
            syncThread = null;

            String strBmpFilename = strTempFilename + ".bmp";

            File fileBmp = new File(strBmpFilename);
            // Any leftover BMP is deleted first, so the exists() check below reflects only this
            // conversion.
            fileBmp.delete();

	    BitmapFactory.Options options = WebCamUtils.getScaleDownOptions(
								    getScaleState().getScaleDown(bForeground));

	    // Native conversion runs under the WebCamUtils class lock; the file is decoded only if the
	    // call returns 0 and the BMP exists.
	    synchronized(WebCamUtils.class) {
                if (NativeLib.getNativeLib().extractRawH264StillToBmp(strRawH264,
                			strBmpFilename, 0) == 0 &&
                        fileBmp.exists() == true)
                {
                    bmp = BitmapFactory.decodeFile(strBmpFilename, options);
                }
	    }
        } catch (OutOfMemoryError e) {
            LastBitmapCache.clearCache(); // prevent further OutOfMemoryError
            System.gc();
            Log.e(TAG, "OutOfMemoryError", e);
        } catch (Exception e){
            Log.d(TAG, "failed to get h264 image", e);
        } finally {
            // Closes whatever the early returns or exceptions left open, gives back the borrowed
            // temp filename, and ends host access if it is still held.
            CloseUtils.close(fileOutput);
            CloseUtils.close(socket);
            if (strTempFilename != null)
                H264Utils.returnTempCacheBitmapFilename(strTempFilename);
            if (syncThread != null)
                hostInfo.endSynchronizedAccessViaUrlRoot();
        }
	    return bmp;
    }

	@Override public boolean needsPossibleDeinterlace() { return true; }

    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strMake, String strModel)
        {
            super(strMake, strModel, CAPABILITIES);
        }

        /**
         * Marks the port setting as a custom data port, whose label, hint text and default of 8016
         * are given by the next three methods.
         */
        @Override public PROTOCOL getProtocol() { return PROTOCOL.CUSTOM_PORT; }
        @Override public String getComment() { return "Default " + getPortLabel() + " is " + CameraWebguardRevoR4Dvr3.DEFAULT_PORT; }
        @Override public String getPortLabel() { return "Data Port"; }
        @Override public int getDefaultPort() { return CameraWebguardRevoR4Dvr3.DEFAULT_PORT; }
    }
}
