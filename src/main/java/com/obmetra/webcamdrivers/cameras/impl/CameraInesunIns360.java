/*
 * Drives a pan-tilt camera that streams over RTSP and serves JPEG snapshots over HTTP. In the
 * foreground getBitmap tries RTSP first. The result of the first try is stored in _iHasRtsp, and
 * getSnapshot is used whenever RTSP is not taken or fails. Pan, zoom, focus, iris and preset
 * actions all go through sendCmd, which wraps a small XML command in a SOAP envelope carrying
 * DES-encoded credentials and posts it. Each key release sends the same stop command.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.HexUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CameraInesunIns360 extends CameraStubRtsp {
	
	public static final String CAMERA_INESUN_INS_360AE = "Inesun INS-360AE";

	static final int CAPABILITIES = 37149;
	
	static final String URL_PATH_IMAGE="/cgi-bin/snapshot.cgi?stream=1";
	static final String CMD_SOAP="<?xml version=\"1.0\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2001/12/soap-envelope\"><soap:Header>.<userid>%1$s</userid>.<passwd>%2$s</passwd></soap:Header><soap:Body>%3$s</soap:Body></soap:Envelope>";
	/**
	 * Placeholders are the stream index, the username and the MD5 hex of the password, as query
	 * values.
	 */
	static final String URL_PATH_RTSP="/stream%1$d?username=%2$s&password=%3$s";

	/**
	 * The order here sets the extra button positions; extraButtonKeyDown maps each label to a
	 * command.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels={
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.IRIS_DECR,
		ExtraButtons.EXTRA_LABEL.IRIS_INCR,
	};


	static public CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[]{
				new CameraProviderInterface.CompatibleMakeModel("Jennov", "Jennov A76WM55-5X-EA", CAMERA_INESUN_INS_360AE),
		};
	}

	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		
		public CameraProvider(String strMake, String strModel){
			super(strMake, strModel, CAPABILITIES);
		}
		public String getComment() {
			return "Enter stream number in Ch.# field.";
		}

		/**
		 * A single port override named RTSP, which getRtspUrl reads by that name.
		 */
		public int getPortOverrideCount() {
			return 1;
		}

		public String getPortOverrideName(int ioverride) {
			return "RTSP";
		}

		public boolean isDvr() {
			return false;
		}
	};
	
	public CameraInesunIns360(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword) {
		super(cp, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Ch.# 1 or unset gives /stream0, 2 gives /stream1. A negative port override returns null so
	 * no stream is tried. Otherwise the port and transport are applied and the URL is switched to
	 * RTSP with the plain credentials.
	 */
	protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground) {
		int port=StringUtils.toint(getPortOverrides().get("RTSP"), DEFAULT_PORT);
		if (port < 0)
			return null;
		String strUsername=getUsername();
		String strPassword=EncodingUtils.md5EncodeHex(getPassword());
		int iStream=StringUtils.toint(m_strCamInstance, 1) - 1;
		String strUrl=m_strUrlRoot + String.format(URL_PATH_RTSP, iStream, strUsername, strPassword);
		strUrl=WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, port);
		strUrl=convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
		return strUrl;
	}
	
	public Bitmap getSnapshot(int iWidth, int iHeight, boolean bForeground) {
		// The scale-down factor from the scale state is used as the sample size when the JPEG is
		// decoded.
		int iSampleSize=getScaleState().getScaleDown(bForeground);
		String strImageUrl=m_strUrlRoot + EncodingUtils.decodeVar(URL_PATH_IMAGE);
		return WebCamUtils.loadWebCamBitmapManual(strImageUrl, getUsername(), getPassword(), iSampleSize);
	}
	/**
	 * Set once by the first foreground RTSP attempt; after a failure there, every later call uses
	 * snapshots.
	 */
	int _iHasRtsp=-1;// -1 unknown, 0 no RTSP, 1 RTSP works
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		// Background refreshes always use the snapshot URL and never open an RTSP session.
		if (!bForeground || _iHasRtsp == 0)
			return getSnapshot(iWidth, iHeight, bForeground);
		Bitmap bitmap=super.getBitmap(iWidth, iHeight, bForeground);
		if (_iHasRtsp < 0)
			_iHasRtsp =bitmap == null ? 0 : 1; 
		if (bitmap == null) {
			// A cancelled thread gets null rather than a second network request.
			if (!WebCamUtils.isThreadCancelled()) {
				bitmap=getSnapshot(iWidth, iHeight, bForeground);
			}
		}
		return bitmap;
	}
	
	/**
	 * Encodes one credential for the SOAP header. Up to 8 bytes of the value are zero-padded to
	 * one 8-byte block, DES-encrypted in ECB mode with the fixed key and returned as 16 lowercase
	 * hex digits. Null is treated as empty, and any crypto exception yields null.
	 */
	String encodeUserPass(String strData) {
		if (strData == null)
			strData="";
		String strEncoded=null;
		try {
			byte[] keydata="WebLogin".getBytes();
			SecretKeySpec spec=new SecretKeySpec(keydata, 0, 8, "DES");
			Cipher cipher=Cipher.getInstance("DES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, spec);
			
			// pad with null characters
			byte[] bin=new byte[8];Arrays.fill(bin, (byte)0);
			int inLen=bin.length;
			int imsglen=Math.min(8, strData.length());
			System.arraycopy(strData.getBytes(), 0, bin, 0, imsglen);
			
			// With NoPadding and an 8-byte input, the output is exactly one 8-byte block.
			int iEncryptedLen=cipher.getOutputSize(inLen);
			byte[] bout=new byte[iEncryptedLen];
			int iCryptedNBEncrypted=cipher.update(bin, 0, inLen, bout, 0);
			iCryptedNBEncrypted+=cipher.doFinal(bout, iCryptedNBEncrypted);
			strEncoded=HexUtils.bytesToHexStr(bout, 0, iCryptedNBEncrypted, false).toLowerCase();
		}
		catch (Exception e) {
		}
		return strEncoded;
	}
	
	/**
	 * The reply is not checked, and true is returned once the post has been made with its
	 * 15-second timeout.
	 */
	boolean sendCmd(String strActionUrl, String strSubAction) {
		String strUsername=encodeUserPass(getUsername());
		String strPassword=encodeUserPass(getPassword());
		String strCmd=String.format(CMD_SOAP, strUsername,strPassword,strSubAction);
		WebCamUtils.postWebCamTextManual(m_strUrlRoot + strActionUrl, null, null, 15000, strCmd);
		return true;
	}
	
	public boolean gotoPreset(int iPosition) {
		String strCmd=String.format("<xml><cmd>callpreset</cmd><preset>%1$d</preset></xml>",iPosition);
		return sendCmd("/PresetList", strCmd);
	}
	

	public boolean setPreset(int iPosition) {
		// Same target as gotoPreset, but the command stores the position and adds flag 1.
		String strCmd=String.format("<xml><cmd>setpreset</cmd><preset>%1$d</preset><flag>1</flag></xml>", iPosition);
		return sendCmd("/PresetList", strCmd);
	}

    /**
     * Starts a move at speed 5 on both axes, which runs until panKeyUp sends stop. Any other
     * direction sends nothing and returns false.
     */
    public boolean panKeyDown(PanDirection pandirection) {
    	String cmd=null;
    	switch(pandirection) {
    	case Down:
    		cmd="down";
    		break;
    	case Left:
    		cmd="left";
    		break;
    	case Right:
    		cmd="right";
    		break;
    	case Up:
    		cmd="up";
    		break;
    	default:
    		break;
    	}
    	return cmd != null ? sendCmd("/setPTZCmd", String.format("<xml><cmd>%1$s</cmd><panspeed>5</panspeed><tiltspeed>5</tiltspeed></xml>", cmd)) : false;
    }
    public boolean panKeyUp(PanDirection pandirection) {
		return sendCmd("/setPTZCmd", "<xml><cmd>stop</cmd></xml>");
    }
    /**
     * In maps to zoomtele and out to zoomwide; any other value sends nothing.
     */
    public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
    	String cmd=null;
    	switch(zoom) {
    	case IN:
    		cmd="zoomtele";
    		break;
    	case OUT:
    		cmd="zoomwide";
    		break;
    	default:
    		break;
    	}
    	return cmd != null ? sendCmd("/setPTZCmd", String.format("<xml><cmd>%1$s</cmd></xml>", cmd)) : false;
    }
    public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
		return sendCmd("/setPTZCmd", "<xml><cmd>stop</cmd></xml>");
    }

	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int ibutton) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, ibutton);
	}
    
	/**
	 * Decreasing focus maps to FocusFar and increasing to FocusNear. Iris labels map to close and
	 * open.
	 */
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL buttonid) {
		String cmd=null;
		switch(buttonid) {
		case FOCUS_DECR:
			cmd="FocusFarAutoOff";
			break;
		case FOCUS_INCR:
			cmd="FocusNearAutoOff";
			break;
		case IRIS_DECR:
			cmd="IrisCloseAutoOff";
			break;
		case IRIS_INCR:
			cmd="IrisOpenAutoOff";
			break;
		default:
			break;
		}
		return cmd != null ? sendCmd("/setPTZCmd", String.format("<xml><cmd>%1$s</cmd></xml>",cmd)) : false;
	}
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL buttonid) {
			return sendCmd("/setPTZCmd", "<xml><cmd>stop</cmd></xml>");
	}

}
