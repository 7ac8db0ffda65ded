/*
 * Controls an Astak Mole camera over HTTP and gets its picture either from frames decoded
 * alongside the audio stream or from a JPEG snapshot. createAudio opens /iphone.mov through
 * AudioRtspFfmpeg and, unless quality is preferred, asks it to retrieve video as well; getBitmap
 * uses the last such frame when one exists. Presets, panning and the extra buttons are GET
 * requests on the camera's CGI paths, each sent with the stored credentials.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

public class CameraAstakMole extends CameraInterface.Stub {

	final static String URL_PATH_IMAGE = "/tmpfs/auto.jpg";
	
	final static int CAPABILITIES = 36879;
	
	
	/**
	 * The position in this array is the index that getExtraButtonLabel looks up, so index 0 is
	 * PAN_HORZ and index 4 is LIGHT_ON.
	 */
	final static ExtraButtons.EXTRA_LABEL g_extraLabels[] = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.PAN_HORZ,	
		ExtraButtons.EXTRA_LABEL.PAN_VERT,	
		ExtraButtons.EXTRA_LABEL.STOP,		
		ExtraButtons.EXTRA_LABEL.LIGHT_OFF,	
		ExtraButtons.EXTRA_LABEL.LIGHT_ON,		
	};
	

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {super(strMake,strModel,CAPABILITIES);}
		@Override
		public String getComment() {return "Audio may take some time to start.";}
	}
	
	public final static String CAMERA_ASTAK_MOLE = "Astak Mole";
	
	public CameraAstakMole(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iImageWidth,int iImageHeight, boolean bForeground) {
		// A frame decoded from the audio stream wins; the snapshot is loaded only when that call
		// returns null.
		Bitmap bm = getLastFrameFromAudioFfmpeg();
		if (bm!=null) return bm;
		String strUrl = m_strUrlRoot+URL_PATH_IMAGE;
		int iScaleDown = getScaleState().getScaleDown(bForeground);
		bm = WebCamUtils.loadWebCamBitmapManual(strUrl,getUsername(),getPassword(),iScaleDown);
		return bm;
	}

	@Override
	public boolean gotoHomePosition() {
		// Home is sent as preset 0 on the same preset.cgi endpoint used by gotoPreset.
		String strUrl = m_strUrlRoot+String.format("/web/cgi-bin/hi3510/preset.cgi?-act=goto&-number=0");
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if (strHtml==null) return false;
		return true;
	}

	@Override
	public boolean gotoPreset(int iPresetNum) {
		// Preset numbers pass through unchanged, so preset 2 sends -number=2; only a null response
		// counts as failure.
		String strUrl = m_strUrlRoot+"/web/cgi-bin/hi3510/preset.cgi?-act=goto&-number="+iPresetNum;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if (strHtml==null) return false;
		return true;
	}

	@Override
	public boolean setPreset(int iPresetNum) {
		// Uses the same endpoint as gotoPreset, but with -act=set and -status=1.
		String strUrl = m_strUrlRoot+"/web/cgi-bin/hi3510/preset.cgi?-act=set&-status=1&-number="+iPresetNum;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if (strHtml==null) return false;
		return true;
	}

	@Override
	public boolean panKeyDown(PanDirection pdir) {
		String strUrl = null;

		// Panning uses one CGI per direction under /cgi-bin instead of the preset path; a
		// direction not listed returns false.
		switch(pdir){
		case Left:
			strUrl = m_strUrlRoot+String.format("/cgi-bin/ptzctrlleft.cgi");
			break;
		case Right:
			strUrl = m_strUrlRoot+String.format("/cgi-bin/ptzctrlright.cgi");
			break;
		case Up:
			strUrl = m_strUrlRoot+String.format("/cgi-bin/ptzctrlup.cgi");
			break;
		case Down:
			strUrl = m_strUrlRoot+String.format("/cgi-bin/ptzctrldown.cgi");
			break;
		}
		if (strUrl!=null){
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml==null) return false;
		} else return false;
		return true;
	}

	@Override
	public AudioStub createAudio() {
		String strUrl = m_strUrlRoot+"/iphone.mov";
		AudioRtspFfmpeg a = new AudioRtspFfmpeg(strUrl, getUsername(), getPassword());
		a.forceHttp10();
		// Unless PREFER_QUALITY_OVER_SPEED is set, video is pulled with the audio. That is what feeds
		// getLastFrameFromAudioFfmpeg in getBitmap.
		if (!isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED)){
			a.setRetrieveVideo(true);
		}
		return a;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int index) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels,index); 
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) {
		String strUrl = null;

		// Labels missing from this switch return false. For mapped labels the response is ignored,
		// so true comes back even when loading yields null, unlike the pan and preset methods.
		switch(label){
		case PAN_HORZ:
			strUrl = m_strUrlRoot+String.format("/ptzctrl.cgi?-step=0&-act=hscan");
			break;
		case PAN_VERT:
			strUrl = m_strUrlRoot+String.format("/ptzctrl.cgi?-step=0&-act=vscan");
			break;
		case STOP:
			strUrl = m_strUrlRoot+String.format("/ptzctrl.cgi?-step=0&-act=stop");
			break;
		case LIGHT_OFF:
			strUrl = m_strUrlRoot+String.format("/web/cgi-bin/hi3510/param.cgi?cmd=setinfra&-status=close");
			break;
		case LIGHT_ON:
			strUrl = m_strUrlRoot+String.format("/web/cgi-bin/hi3510/param.cgi?cmd=setinfra&-status=open");
			break;
		}
		if (strUrl!=null){
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		} else return false;
		return true;
	}

}
