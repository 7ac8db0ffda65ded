/*
 * Drives a family of network cameras over HTTP. Still frames come from the snap.jpg endpoint, and
 * pan, tilt, zoom and preset moves are sent as rcp.xml write commands. The payload of each command
 * depends on whether the provider's make-model equals CAMERA_BOSCH_VIP_X1600. Every request is
 * built on _strRealUrlRoot, which the constructor sets to the given URL root and a subclass may
 * replace. createAudio builds an RTSP stream URL from that root, the camera instance and the RTSP
 * port override.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.HexUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraCapability;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraBoschIpCamera extends CameraInterface.Stub
{
	public static final String CAMERA_MAKE_MODEL="Bosch Ip Camera";	
	public static final String CAMERA_BOSCH_VIP_X1600="Bosch VIP X1600";
	
	static final String URL_PATH_IMAGE="/snap.jpg?JpegSize=XL";
	static final String URL_PATH_IMAGE_SMALL="/snap.jpg?JpegSize=M";
	
  static final int CAPABILITIES=4877;
    
	/**
	 * Root that every request in this class is appended to. It is kept apart from the base class
	 * root so a subclass in this package can point requests at another host or port, as
	 * CameraBoschVjtNvr does after setting it to null.
	 */
	String _strRealUrlRoot;
	
	public CameraBoschIpCamera(CameraProviderInterface camProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(camProvider, strUrlRoot, strUsername, strPassword);
		
		_strRealUrlRoot=strUrlRoot;
	}
	 
	@Override
	public Bitmap getBitmap(int targetWidth, int targetHeight, boolean bForeground)
	{
		// A non-null frame from the audio ffmpeg decoder is returned as is. No snapshot request is
		// then made, and targetWidth, targetHeight and the scale state are ignored.
		Bitmap bmp=getLastFrameFromAudioFfmpeg();
		if(bmp!=null)
			return bmp;
			
		String strUrlSuffix=URL_PATH_IMAGE;
		// Small targets ask for the M size JPEG: a targetWidth of 320 gets JpegSize=M, while 321
		// gets XL. targetHeight plays no part in the choice.
		if(targetWidth<=320)
			strUrlSuffix=URL_PATH_IMAGE_SMALL;
		
		String strRequestUrl=_strRealUrlRoot+strUrlSuffix;
		// HAS_MULTIPLE_CAMS: camera instance selects the line
		if(hasCapability(CameraCapability.HAS_MULTIPLE_CAMS))
			strRequestUrl+=String.format("&JpegCam=%1$s", getCamInstance());
			
		// The scale-down factor comes from the shared scale state for foreground or background use
		// and is handed to the loader with the credentials.
		int iScaleDown=getScaleState().getScaleDown(bForeground);
		return WebCamUtils.loadWebCamBitmapManual(strRequestUrl, getUsername(), getPassword(), iScaleDown);
	}

	@Override
	public boolean panKeyDown(PanDirection direction) {
		String strUrl=null;
		// A CAMERA_BOSCH_VIP_X1600 camera gets command 0xFFDD payloads, and every other make-model
		// gets command 0x09A5 payloads. The payload strings are sent verbatim.
		boolean is1600=CAMERA_BOSCH_VIP_X1600.equals(getProvider().getCameraMakeModel());

		switch(direction)
		{
			case Up:
				if(is1600)
					strUrl="/rcp.xml?command=0xFFDD&type=P_OCTET&direction=WRITE&num=1&payload=0x00000000870000050F000823";
				else
					strUrl="/rcp.xml?command=0x09A5&type=P_OCTET&direction=WRITE&num=1&payload=0x800006011085008F00";
				break;
			case Down:
				if(is1600)
					strUrl="/rcp.xml?command=0xFFDD&type=P_OCTET&direction=WRITE&num=1&payload=0x00000000870000050F00041F";
				else
					strUrl="/rcp.xml?command=0x09A5&type=P_OCTET&direction=WRITE&num=1&payload=0x800006011085000F00";
				break;
			case Left:
				if(is1600)
					strUrl="/rcp.xml?command=0xFFDD&type=P_OCTET&direction=WRITE&num=1&payload=0x000000008700000500780206";
				else
					strUrl="/rcp.xml?command=0x09A5&type=P_OCTET&direction=WRITE&num=1&payload=0x8000060110850F0000";
				break;
			case Right:
				if(is1600)
					strUrl="/rcp.xml?command=0xFFDD&type=P_OCTET&direction=WRITE&num=1&payload=0x000000008700000500780105";
				else
					strUrl="/rcp.xml?command=0x09A5&type=P_OCTET&direction=WRITE&num=1&payload=0x8000060110858F0000";
				break;
		}
		// A direction other than Up, Down, Left or Right leaves strUrl null, so false is returned
		// without any request.
		if(strUrl==null)
			return false;
		String strResponse=WebCamUtils.loadWebCamTextManual(_strRealUrlRoot+strUrl, getUsername(), getPassword(), 15000);
		// Success only means the request returned a non-null body within the 15000 timeout
		// argument. The response text itself is never inspected.
		return strResponse==null?false:true;
	}
	@Override
	public boolean panKeyUp(PanDirection direction)
	{
		// One stop command is sent whatever direction was released. zoomKeyUp sends these same two
		// payloads.
		boolean is1600=CAMERA_BOSCH_VIP_X1600.equals(getProvider().getCameraMakeModel());
		String strUrl=is1600?
			_strRealUrlRoot+"/rcp.xml?command=0xFFDD&type=P_OCTET&direction=WRITE&num=1&payload=0x00000000870000050000000C"
			:
			_strRealUrlRoot+"/rcp.xml?command=0x09A5&type=P_OCTET&direction=WRITE&num=1&payload=0x800006011085000000";
		String strResponse=WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strResponse!=null;
	}
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM direction)
	{
		String strUrl=null;
		boolean is1600=CAMERA_BOSCH_VIP_X1600.equals(getProvider().getCameraMakeModel());
		// As in panKeyDown, a direction other than IN or OUT leaves strUrl null and returns false.
		if(is1600)
		{
			switch(direction)
			{
				case OUT:
					strUrl="/rcp.xml?command=0xFFDD&type=P_OCTET&direction=WRITE&num=1&payload=0x00000000870000055000106C";
					break;
				case IN:
					strUrl="/rcp.xml?command=0xFFDD&type=P_OCTET&direction=WRITE&num=1&payload=0x00000000870000055000207C";
					break;
			}
		}
		else
		{
			switch(direction)
			{
				case OUT:
					strUrl="/rcp.xml?command=0x09A5&type=P_OCTET&direction=WRITE&num=1&payload=0x800006011085000007";
					break;
				case IN:
					strUrl="/rcp.xml?command=0x09A5&type=P_OCTET&direction=WRITE&num=1&payload=0x800006011085000087";
					break;
			}
		}
		if(strUrl==null)
			return false;
		String strResponse=WebCamUtils.loadWebCamTextManual(_strRealUrlRoot+strUrl, getUsername(), getPassword(), 15000);
		return strResponse==null?false:true;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM direction)
	{
		// Releasing either zoom key sends the same stop payload as panKeyUp for the given model.
		boolean is1600=CAMERA_BOSCH_VIP_X1600.equals(getProvider().getCameraMakeModel());
		String strUrl=is1600?
			_strRealUrlRoot+"/rcp.xml?command=0xFFDD&type=P_OCTET&direction=WRITE&num=1&payload=0x00000000870000050000000C"
			:
			_strRealUrlRoot+"/rcp.xml?command=0x09A5&type=P_OCTET&direction=WRITE&num=1&payload=0x800006011085000000";
		String strResponse=WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strResponse!=null;
	}

	@Override
	public boolean gotoPreset(int presetNumber) {
		boolean is1600=CAMERA_BOSCH_VIP_X1600.equals(getProvider().getCameraMakeModel());
		String strUrl;
		if(is1600)
		{
			// The preset number is appended in decimal right after 050, so preset 3 gives ...0503
			// and preset 12 gives ...05012. For preset 3 the appended byte is 21. The byte cast
			// wraps once 18 plus the preset exceeds 127.
			strUrl="/rcp.xml?command=0xFFDD&type=P_OCTET&direction=WRITE&num=1&payload=0x0000000086000007050"+presetNumber;
			StringBuilder sb=new StringBuilder(strUrl);
			// trailing byte is the preset number plus 18, in hex
			HexUtils.appendHex(sb, (byte)(18+presetNumber));
 			strUrl=sb.toString();			
		}
		else
		{
			// Other models end the payload at the decimal preset digits, with no extra byte.
			strUrl="/rcp.xml?command=0x09A5&type=P_OCTET&direction=WRITE&num=1&payload=0x80000201B08007050"+presetNumber;
		}
		String strResponse=WebCamUtils.loadWebCamTextManual(_strRealUrlRoot+strUrl, getUsername(), getPassword(), 15000);
		return strResponse!=null;
	}

	/**
	 * Lists five models, and each is mapped to CAMERA_MAKE_MODEL so it uses this driver.
	 * CAMERA_BOSCH_VIP_X1600 is not in the list, so its payloads apply only when a provider
	 * reports that exact make-model.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[]{
			new CameraProviderInterface.CompatibleMakeModel("Bosch", "Bosch VG4 AutoDome", CAMERA_MAKE_MODEL)
			,new CameraProviderInterface.CompatibleMakeModel("Bosch", "Bosch Dinion IP NWC-0495", CAMERA_MAKE_MODEL)
			,new CameraProviderInterface.CompatibleMakeModel("Bosch", "Bosch NDC-255-P", CAMERA_MAKE_MODEL)
			,new CameraProviderInterface.CompatibleMakeModel("Bosch", "Bosch Dinion NBN-832", CAMERA_MAKE_MODEL)
			,new CameraProviderInterface.CompatibleMakeModel("Bosch", "Bosch NDC-225-PI", CAMERA_MAKE_MODEL)
		};
	}
	
	
    /**
     * The two-argument constructor uses CAPABILITIES, while the three-argument one lets subclasses
     * pass their own capability bits. One port override, named RTSP, is exposed for the audio
     * stream.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
    	public CameraProvider(String strCameraMake, String strCameraModel)
    	{	
    		super(strCameraMake, strCameraModel, CAPABILITIES);
    	}

    	public CameraProvider(String strCameraMake, String strCameraModel, int iCapabilities)
    	{	
    		super(strCameraMake, strCameraModel, iCapabilities);
    	}

      @Override
      public String getComment() {
        return "For audio, RTSP port 554 needs to be accessible.";
      }

      @Override
      public int getPortOverrideCount() {
        return 1;
      }
      @Override
      public String getPortOverrideName(int i) {
        // Every index, out-of-range ones included, yields RTSP because default shares the case 0
        // branch.
        switch(i){
          case 0:
          default:
            return "RTSP";
        }
      }
  	}
    
    public static class CameraProviderDvr extends CameraProvider
    {
    	public CameraProviderDvr(String strCameraMake, String strCameraModel)
    	{	
    		// 4893 is CAPABILITIES (4877) plus 16, so this variant turns on HAS_MULTIPLE_CAMS: the
    		// camera instance selects the JPEG and audio line.
    		super(strCameraMake, strCameraModel, 4893);
    	}
  	}
    
	@Override
  public AudioStub createAudio() {
	
    // "audio_line" selects the audio line on multi-line devices
    String httpUrl=_strRealUrlRoot+"/video?inst=2";
    if(hasCapability(CameraCapability.HAS_MULTIPLE_CAMS))
      httpUrl+=String.format("&audio_line=%1$s",getCamInstance());

    // The RTSP override is read as an int with 554 as the fallback, and the HTTP URL is rewritten
    // to that port. It is then converted to RTSP with the credentials and two flags, and the
    // resulting AudioFfmpeg gets the same credentials.
    String sRtspUrl = CameraStubRtsp.convertHttpUrlToRtsp(
      WebCamUtils.changeToOptionalRtspTcpUdpAndPort(httpUrl, StringUtils.toint(getPortOverrides().get("RTSP"),554)),
      getUsername(),
      getPassword(),
      true,
      false
    );

    return new AudioFfmpeg(sRtspUrl,getUsername(),getPassword());
  }



}
