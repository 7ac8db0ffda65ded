/*
 * Static helpers shared by camera drivers. They normalise URL roots and invert or swap pan, tilt
 * and zoom directions. They run teardown sequences that interrupt a camera before stopping audio,
 * logging out or discarding it. They scrape preset names from several camera web pages and pull a
 * short multipart boundary marker out of Content-Type headers. They also parse "channel,stream"
 * strings, post-process frames (bottom-half removal, deinterlacing, rotate/mirror, size capping)
 * and search a camera's extra buttons. The methods keep no state of their own. performImageOptions
 * compares each frame against LastBitmapCache so that the cached last bitmap is not transformed
 * again.
 */
package com.obmetra.webcamdrivers.cameras;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;

import java.util.List;

public class CameraUtils {
    
    public static String fixUrlRoot(String strUrlRoot) {
		if(null != strUrlRoot) {
			if(strUrlRoot.endsWith("/")) strUrlRoot = strUrlRoot.substring(0, strUrlRoot.length()-1);
			if(strUrlRoot.trim().length() > 0 && !strUrlRoot.startsWith("http") && !strUrlRoot.contains("://")) {
				strUrlRoot = "http://"+strUrlRoot;
			}
			strUrlRoot = strUrlRoot.replaceAll("[\r\n]", ""); // eliminate cr/lf
		}
		return strUrlRoot;
		
	}
    
    
    /**
     * Parses with 1 as the fallback passed to StringUtils.toint and subtracts one, so "5" gives
     * "4".
     */
    public static String decrementInteger(String strInt) {
    	int iVal = StringUtils.toint(strInt,1);
    	iVal--;
    	return Integer.toString(iVal);
    }
    
    public static PanDirection invertPan(PanDirection pan) {
        // Only Left and Right are swapped; any other direction is returned unchanged. invertTilt
        // and invertZoom follow the same rule for their own pair.
        switch(pan) {
        case Right: pan = PanDirection.Left; break;
        case Left:  pan = PanDirection.Right; break;
        }
        return pan;
    }
    public static PanDirection invertTilt(PanDirection tilt) {
        switch(tilt) {
        case Up:   tilt = PanDirection.Down; break;
        case Down: tilt = PanDirection.Up; break;
        }
        return tilt;
    }
    public static CameraInterface.ZOOM invertZoom(CameraInterface.ZOOM zoom) {
        switch(zoom) {
        case IN:   zoom = CameraInterface.ZOOM.OUT; break;
        case OUT : zoom = CameraInterface.ZOOM.IN; break;
        }
        return zoom;
    }
	
	/**
	 * Each constant selects the page that getPresetNames downloads and the way it parses that
	 * page; every constant has its own branch there.
	 */
	public static enum PRESETNAMES_TYPE {
		LEFTMAIN_VSPX,
		LEFTMAIN_PZ_VSPX,
		MAIN_HTML,
		CAMERA_LEFT_ASP,
		PUBINFO_CGI,
		LEFTMAIN_HTML,
		ABELCAM_INDEX_HTML,
		LIVEVIEW_CGI_XML,
		PTZ_DLINK_JS,
		MAIN_VSPX
	};

	public static enum PRESETNAME_TYPE {
		CAMCTRL_C0_PRESET
	}
    
	/**
	 * Maps each direction to the perpendicular one, with the sign of preAngle choosing which. With
	 * preAngle 90, Right becomes Down and Up becomes Right. With preAngle 0 or negative, Right
	 * becomes Up. Other values pass through.
	 */
	public static PanDirection swapPanTiltAxis(int preAngle, PanDirection move) {
		switch(move) {
		case Right: move = (preAngle>0) ? PanDirection.Down:PanDirection.Up;break;
		case Left : move = (preAngle>0) ? PanDirection.Up  :PanDirection.Down;break;
		case Up   : move = (preAngle>0) ? PanDirection.Right:PanDirection.Left;break;
		case Down : move = (preAngle>0) ? PanDirection.Left:PanDirection.Right;break;
		}
		return move;
	}
	
    public static void disconnect(CameraInterface camera, boolean bStopAudio, boolean bLoseFocus) {
		if(null == camera) return;
		
		// The camera is interrupted first, so running operations stop before audio is switched
		// off. Both microphone and speaker are turned off when either one is on, each in its own
		// try so a failure in one still lets the other run.
		camera.unsynchronizedInterruptToStop(0);

		if(bStopAudio) {
			if(camera.isMicrophoneOn()
			|| camera.isSpeakerOn()
			) {
				try{ camera.turnMicrophoneOff(); }catch(Exception ex){}
				try{ camera.turnSpeakerOff(); }catch(Exception ex){}
			}
		}
		if(bLoseFocus) {
			try {camera.lostFocus();} catch(Exception ex) {}
		}
    }

   
    
    public static void logout(CameraInterface camera) {
        if(null == camera) return;
        
    	// The camera is interrupted with code 1 here and again with code 0 inside disconnect,
    	// before audio and focus are released and logout is called. Every exception on the way is
    	// ignored.
    	camera.unsynchronizedInterruptToStop(1);
    	
    	disconnect(camera,true,true);
    	
    	try{ camera.logout(); }catch(Exception ex){}
    } 
    
    public static void discard(CameraInterface camera) {
		if(null == camera) return;
		
		// Unlike logout, this does not stop audio or release focus before discarding.
		camera.unsynchronizedInterruptToStop(2);
		
	    try{ camera.discard(); }catch(Exception ex){}
	}
	
	public static String[] getPresetNames(String strUrlRoot, String strUserName, String strPassword, CameraUtils.PRESETNAMES_TYPE presetnamesType) {
		// Reads presets for camera 0.
		return getPresetNames(strUrlRoot, strUserName, strPassword, presetnamesType, 0);
	}
	
	public static String[] getPresetNames(String strUrlRoot, String strUserName, String strPassword, CameraUtils.PRESETNAMES_TYPE presetnamesType, int iCamera) {
    	// Returns a 20-slot array with unfilled slots left null. It returns null when the page
    	// cannot be loaded or when the type matches no branch, for example a null type. Every
    	// branch loads its page with a timeout argument of 15000.
    	String[] arrStrPresetNames = null;
		
    	if(presetnamesType==CameraUtils.PRESETNAMES_TYPE.LEFTMAIN_VSPX
    	|| presetnamesType==CameraUtils.PRESETNAMES_TYPE.LEFTMAIN_PZ_VSPX
    	) {
			// The presets are the options of a select list. The text is cut from the "Select One"
			// marker to the closing tag, and each "<option>" name runs to the next newline, is
			// trimmed and is URL-encoded with '+' turned into %20. For example, "<option>Front
			// Door" gives "Front%20Door". Names past the 20th are counted but not stored.
			String strPage = WebCamUtils.loadWebCamTextManual(strUrlRoot+ (presetnamesType==CameraUtils.PRESETNAMES_TYPE.LEFTMAIN_VSPX ? "/leftmain.vspx" : "/leftmain_pz.vspx"), strUserName, strPassword, 15000);
			if(null != strPage) {
				boolean bStoreNames = true; // want a regular string[]?
				if(bStoreNames) {
					arrStrPresetNames = new String[20];
				}
				final String strSelectOne="Select One";
				int ixSelectOne = strPage.indexOf(strSelectOne);
				final String strEndSelect = "</SELECT>";
				final String strOption = "<option>";
				if(ixSelectOne > 0) {
					int ixEndSelect = strPage.indexOf(strEndSelect, ixSelectOne);
					String strPresets = strPage.substring(ixSelectOne, ixEndSelect);
					int ixPos = 0;
					int iPresetNum = 0;
					// Testing "> 0" is enough because the cut text starts with the marker, so an
					// option can never sit at index 0.
					while((ixPos = strPresets.indexOf(strOption, ixPos)) > 0) {
						ixPos += strOption.length();
						int ixClose = strPresets.indexOf('\n', ixPos);
						
						String strPresetName = strPresets.substring(ixPos, ixClose).trim();
						strPresetName = EncodingUtils.urlEncode( strPresetName ).replace("+", "%20"); // encode spaces as %20
						
						if(null != arrStrPresetNames && iPresetNum < arrStrPresetNames.length) {
							arrStrPresetNames[iPresetNum] = strPresetName;
						}
						iPresetNum++;
					}
				}
			}
		}
		else if(presetnamesType==CameraUtils.PRESETNAMES_TYPE.MAIN_VSPX) {
			// The page takes a 1-based camera number, so iCamera 0 requests cam=1. The markers
			// here are lower-case, unlike the vspx branch. Each name starts after the '>' that
			// closes its option tag, because the tag may carry attributes. The '+' produced by
			// urlEncode is kept.
			String strPage = WebCamUtils.loadWebCamTextManual(strUrlRoot+ String.format("/main.vspx?cam=%1$d", iCamera+1), strUserName, strPassword, 15000);
			if(null != strPage) {
				boolean bStoreNames = true; // want a regular string[]?
				if(bStoreNames) {
					arrStrPresetNames = new String[20];
				}
				final String strSelectOne="Select one";
				int ixSelectOne = strPage.indexOf(strSelectOne);
				final String strEndSelect = "</select>";
				final String strOption = "<option"; // value attribute may not exist
				if(ixSelectOne > 0) {
					int ixEndSelect = strPage.indexOf(strEndSelect, ixSelectOne);
					String strPresets = strPage.substring(ixSelectOne, ixEndSelect);
					int ixPos = 0;
					int iPresetNum = 0;
					while((ixPos = strPresets.indexOf(strOption, ixPos)) > 0) {
						ixPos += strOption.length();
						
						ixPos = strPresets.indexOf('>', ixPos);
						ixPos++; // skip over '>'
						
						int ixClose = strPresets.indexOf('\n', ixPos);
						
						String strPresetName = strPresets.substring(ixPos, ixClose).trim();
						strPresetName = EncodingUtils.urlEncode( strPresetName );
						if(null != arrStrPresetNames && iPresetNum < arrStrPresetNames.length) {
							arrStrPresetNames[iPresetNum] = strPresetName;
						}
						iPresetNum++;
					}
				}
			}
		}
    	else if(presetnamesType==CameraUtils.PRESETNAMES_TYPE.MAIN_HTML
    			|| presetnamesType==CameraUtils.PRESETNAMES_TYPE.LEFTMAIN_HTML
    	) {
			// Same parsing as the MAIN_VSPX branch, including lower-case markers and '+' left in
			// encoded names.
			String strPage = WebCamUtils.loadWebCamTextManual(strUrlRoot+ (presetnamesType==CameraUtils.PRESETNAMES_TYPE.MAIN_HTML?"/main.html":"/leftmain.html"), strUserName, strPassword, 15000);
			if(null != strPage) {
				boolean bStoreNames = true; // want a regular string[]?
				if(bStoreNames) {
					arrStrPresetNames = new String[20];
				}
				final String strSelectOne="Select one";
				int ixSelectOne = strPage.indexOf(strSelectOne);
				final String strEndSelect = "</select>";
				final String strOption = "<option"; // value attribute may not exist
				if(ixSelectOne > 0) {
					int ixEndSelect = strPage.indexOf(strEndSelect, ixSelectOne);
					String strPresets = strPage.substring(ixSelectOne, ixEndSelect);
					int ixPos = 0;
					int iPresetNum = 0;
					while((ixPos = strPresets.indexOf(strOption, ixPos)) > 0) {
						ixPos += strOption.length();
						
						ixPos = strPresets.indexOf('>', ixPos);
						ixPos++; // skip over '>'
						
						int ixClose = strPresets.indexOf('\n', ixPos);
						String strPresetName = strPresets.substring(ixPos, ixClose).trim();
						strPresetName = EncodingUtils.urlEncode( strPresetName );
						if(null != arrStrPresetNames && iPresetNum < arrStrPresetNames.length) {
							arrStrPresetNames[iPresetNum] = strPresetName;
						}
						iPresetNum++;
					}
				}
			}
    	}
    	else if(presetnamesType==CameraUtils.PRESETNAMES_TYPE.CAMERA_LEFT_ASP ) {
    		// A line of dashes marks the start of the list. Each name ends at the next '<' instead
    		// of a newline and is stored without URL encoding.
    		String strPage = WebCamUtils.loadWebCamTextManual(strUrlRoot+ "/camera_left.asp", strUserName, strPassword, 15000);
			if(null != strPage) {
				boolean bStoreNames = true; // want a regular string[]?
				if(bStoreNames) {
					arrStrPresetNames = new String[20];
				}
				String strSelectOne="--------------------";
				int ixSelectOne = strPage.indexOf(strSelectOne);
				final String strEndSelect = "</SELECT>";
				final String strOption = "<option"; // value attribute may not exist
				if(ixSelectOne > 0) {
					int ixEndSelect = strPage.indexOf(strEndSelect, ixSelectOne);
					String strPresets = strPage.substring(ixSelectOne, ixEndSelect);
					int ixPos = 0;
					int iPresetNum = 0;
					while((ixPos = strPresets.indexOf(strOption, ixPos)) > 0) {
						ixPos += strOption.length();
						
						ixPos = strPresets.indexOf('>', ixPos);
						ixPos++; // skip over '>'
						
						int ixClose = strPresets.indexOf('<', ixPos);
						String strPresetName = strPresets.substring(ixPos, ixClose).trim();
						if(null != arrStrPresetNames && iPresetNum < arrStrPresetNames.length) {
							arrStrPresetNames[iPresetNum] = strPresetName;
						}
						iPresetNum++;
					}
				}
			}
    	}
    	else if(presetnamesType==CameraUtils.PRESETNAMES_TYPE.PUBINFO_CGI) {
    		// Reads the quoted values of the keys camctrl_presetname_0 through
    		// camctrl_presetname_9, so at most 10 of the 20 slots are used. The loop stops at the
    		// first missing index. Each search starts at the previous value, so the keys must
    		// appear in increasing order. For example, camctrl_presetname_1="Gate" fills slot 1
    		// with "Gate".
    		String strPage =  WebCamUtils.loadWebCamTextManual(strUrlRoot+"/cgi-bin/pubinfo.cgi", strUserName, strPassword, 15000);
    		if(null != strPage) {
    			arrStrPresetNames = new String[20];
    			int ixLoad = 0;
    			final String strRootValueString="camctrl_presetname_";
    			for(int ix = 0; ix < 10; ix+=1) {
    				String strValueString = strRootValueString +ix+"=\"";
    				int ixPosStart = strPage.indexOf(strValueString, ixLoad);
    				if(ixPosStart>=0) {
    					ixPosStart+=strValueString.length();
        				int ixPosEnd = strPage.indexOf('\"', ixPosStart);
        				String strPresetName = strPage.substring(ixPosStart, ixPosEnd);
        				arrStrPresetNames[ix] = EncodingUtils.urlEncode(strPresetName);
        				
        				ixLoad=ixPosStart;
    				}
    				else {
    					break;
    				}
    			}
    		}
    	}
    	else if(presetnamesType==CameraUtils.PRESETNAMES_TYPE.ABELCAM_INDEX_HTML) {
    		// The same marker is searched each time, starting from the previous match, so
    		// successive "/pos-" entries fill slots 0 to 9 in page order. Each name runs to the
    		// next quote and is not encoded.
    		String strPage =  WebCamUtils.loadWebCamTextManual(strUrlRoot+"/java/index.html?cam=0", strUserName, strPassword, 15000);
    		if(null != strPage) {
    			arrStrPresetNames = new String[20];
    			int ixLoad = 0;
    			final String strRootValueString="\"/pos-";
    			for(int ix = 0; ix < 10; ix+=1) {
    				String strValueString = strRootValueString;
    				int ixPosStart = strPage.indexOf(strValueString, ixLoad);
    				if(ixPosStart>=0) {
    					ixPosStart+=strValueString.length();
        				int ixPosEnd = strPage.indexOf('\"', ixPosStart);
        				String strPresetName = strPage.substring(ixPosStart, ixPosEnd);
        				arrStrPresetNames[ix] = strPresetName;
        				
        				ixLoad=ixPosStart;
    				}
    				else {
    					break;
    				}
    			}
    		}
    	}
    	else if(presetnamesType==CameraUtils.PRESETNAMES_TYPE.LIVEVIEW_CGI_XML) {
    		// Each presetName element's text runs to the next "</" and is URL-encoded with '+'
    		// kept.
    		String strPage =  WebCamUtils.loadWebCamTextManual(strUrlRoot+"/eng/liveView.cgi", strUserName, strPassword, 15000);
    		if(null != strPage) {
    			arrStrPresetNames = new String[20];
    			int ixLoad = 0;
    			final String strRootValueString="<presetName>";
    			final String strRootValueStringEnd="</";
    			for(int ix = 0; ix < 10; ix+=1) {
    				String strValueString = strRootValueString;
    				int ixPosStart = strPage.indexOf(strValueString, ixLoad);
    				if(ixPosStart>=0) {
    					ixPosStart+=strValueString.length();
        				int ixPosEnd = strPage.indexOf(strRootValueStringEnd, ixPosStart);
        				String strPresetName = strPage.substring(ixPosStart, ixPosEnd);
        				arrStrPresetNames[ix] = EncodingUtils.urlEncode(strPresetName);
        				
        				ixLoad=ixPosStart;
    				}
    				else {
    					break;
    				}
    			}
    		}
    	}
    	else if(presetnamesType==CameraUtils.PRESETNAMES_TYPE.PTZ_DLINK_JS) {
    		String strPage =  WebCamUtils.loadWebCamTextManual(strUrlRoot+"/ptz_dlink.js", strUserName, strPassword, 15000);
    		if(null != strPage) {
    			arrStrPresetNames = new String[20];
    			int ixLoad = 0;
    			final String strRootValueString=";";
    			final String strRootValueStringEnd="-";
    			// Slot ix holds preset ix+1, so ";3-Porch;" ends up in slot 2 as "Porch". The loop
    			// stops at the first number not found, and names are not encoded.
    			for(int ix = 0; ix < 10; ix+=1) {
    				// entries look like ";<number>-<name>;" with numbers starting at 1
    				String strValueString = strRootValueString+(ix+1)+strRootValueStringEnd;
    				int ixPosStart = strPage.indexOf(strValueString, ixLoad);
    				if(ixPosStart>=0) {
    					ixPosStart+=strValueString.length();
        				int ixPosEnd = strPage.indexOf(';', ixPosStart);
        				String strPresetName = strPage.substring(ixPosStart, ixPosEnd);
        				arrStrPresetNames[ix] = strPresetName;
        				
        				ixLoad=ixPosStart;
    				}
    				else {
    					break;
    				}
    			}
    		}
    	}
		
		return arrStrPresetNames;
	}
    
	public static String getPresetName(String strUrlRoot, String strUserName, String strPassword, CameraUtils.PRESETNAME_TYPE presetnameType, int iPresetNumber) {
		String strPresetName = null;
		// The caller's preset number is 1-based while the parameter index is 0-based, so preset 1
		// queries camctrl_c0_preset_i0_name.
		final String strGet=strUrlRoot+"/cgi-bin/viewer/getparam.cgi?camctrl_c0_preset_i" +
				(iPresetNumber-1) + "_name";

		final String strRootValueString="'";
		String strPage =  WebCamUtils.loadWebCamTextManual(strGet, strUserName, strPassword, 15000);
		if(null != strPage) {
			// The name is the text between the first two single quotes. It is returned only when
			// the first quote is past index 0 and the value is non-empty; otherwise the result
			// stays null. Spaces end up as %20.
			int ixStartValue=strPage.indexOf(strRootValueString);
			if(ixStartValue>0) {
				ixStartValue++;
				int ixEndValue=strPage.indexOf(strRootValueString, ixStartValue);
				if(ixEndValue>ixStartValue) {
					strPresetName = strPage.substring(ixStartValue, ixEndValue);
					strPresetName = EncodingUtils.urlEncode( strPresetName ).replace("+", "%20"); // encode spaces as %20
				}
			}
		}
		return strPresetName;
	}

	/**
	 * Extracts the multipart boundary from a Content-Type value, padded with '-' to four bytes.
	 * Returns the default when no boundary is found.
	 */
	public static byte[] getEndMarkerFromContentType(String strContentType, byte[] arrByBoundaryDefault) {
		byte[] arrByBoundary = arrByBoundaryDefault;
		if(null != strContentType){
			final String strBoundaryMarker="dary=";  // dary= is in boundary=
			// the returned index is just past the marker
			int ixBoundary = StringUtils.indexOf(strContentType, strBoundaryMarker, 0, true);
			if(ixBoundary>0) {
				// An opening quote around the boundary is skipped.
				if(strContentType.charAt(ixBoundary) == '\"') {
					ixBoundary+=1;
				}
				// Up to four characters are taken, then cut to two or three when a quote, ';' or
				// CR appears at offset 2 or 3. For example, "boundary=ab;" gives "ab", which is
				// padded to "--ab". A boundary shorter than two characters leaves the default in
				// place. The bytes come from the platform default charset.
				String strBoundary=strContentType.substring(ixBoundary, Math.min(ixBoundary+4,strContentType.length()));
				for(int ix = 2; ix < 4;ix+=1) {
					if(ix+ixBoundary<strContentType.length() &&
							(strContentType.charAt(ix+ixBoundary)=='\"' 
							||strContentType.charAt(ix+ixBoundary)==';'
							||strContentType.charAt(ix+ixBoundary)=='\r') 
							) {
						strBoundary = strContentType.substring(ixBoundary, ix+ixBoundary);
						break;
					}
				}
				if(strBoundary.length() >= 2) {
					if(strBoundary.length()!=4) {
						if(strBoundary.length()==3) {
							strBoundary = "-"+strBoundary; // 3 to 4 
						}
						else if(strBoundary.length()==2) {
							strBoundary = "--"+strBoundary; // 2 to 4
						}
					}
					arrByBoundary = strBoundary.getBytes();
				}
			}
		}
		return arrByBoundary;
	}
	
	public static byte[] getEndMarkerFromHeader(Header headContentType, byte[] arrByBoundaryDefault) {
		byte[] arrByBoundary = arrByBoundaryDefault;
		// A null header returns the default unchanged.
		if(null != headContentType){
			String strContentType=headContentType.getValue();
			arrByBoundary = getEndMarkerFromContentType(strContentType, arrByBoundaryDefault);
		}
		return arrByBoundary;
	}
	
	public static byte[] getEndMarkerFromHeaders(List<Header>listHeaders, byte[] arrByBoundaryDefault) {
		byte[] arrByBoundary = arrByBoundaryDefault;
		// Only the first header named Content-Type, matched case-insensitively, decides the
		// result. Later ones are ignored, and with none the default is returned.
		for(Header header : listHeaders) {
			String strHeaderName=header.getName();
			if("Content-Type".equalsIgnoreCase(strHeaderName)) { // breaks out of loop if done
				arrByBoundary = getEndMarkerFromHeader(header, arrByBoundaryDefault);
				break; 
			}
		}
		return arrByBoundary;
	}

	public static boolean isGenericUrl(String strMakeModel) {
		// generic drivers have " Generic " in their make/model
		return strMakeModel.contains(" Generic ");
	}

	public static int getChannelAndStream(String strHP, Ptr<Integer> ptrStreamNum, int iDefaultChanNum, int iDefaultStreamNum) {
		// "2,3" returns channel 2 and stores stream 3, and "2" returns 2 and stores the default
		// stream. A null or empty string returns and stores the two defaults. A part that fails to
		// parse becomes 1 rather than the default passed in. The pointer, when given, is always
		// set.
		int iChanNum = iDefaultChanNum;
		int iStreamNum = iDefaultStreamNum;
		
		if(!StringUtils.isEmpty(strHP)) {
			String[] astrHps = strHP.split(",");
			if(null != astrHps) {
				iChanNum = StringUtils.toint(astrHps[0], 1);
				if(astrHps.length>1) {
					iStreamNum = StringUtils.toint(astrHps[1], 1);
				}
			}
		}
		if(null != ptrStreamNum) {
			ptrStreamNum.set(iStreamNum);
		}
		return iChanNum;
	}
	public static int getChannelAndStream(String strHP, Ptr<Integer> ptrStreamNum) {
		// Both the channel and the stream default to 1.
		return getChannelAndStream(strHP, ptrStreamNum, 1/*iChanNum*/, 1/*iStreamNum*/);
	}
	

	
	public static Bitmap performImageOptions(CameraInterface camera, Bitmap bmpCopy){
		
		Boolean boolBmpNotHistorical = null;
		if(camera.isOptionSet(PerCameraBitOptions.REMOVE_BOTTOM_HALF)) {
			boolBmpNotHistorical = !(bmpCopy == LastBitmapCache.getLastBitmap(camera.getUrlRoot()));
			if(boolBmpNotHistorical){
				bmpCopy = WebCamUtils.removeBottomHalfOfFrame(bmpCopy, bmpCopy.getConfig()!=Bitmap.Config.RGB_565);
			}
		}
		
		// A frame wider than twice its height counts as interlaced. For example, 640x240 (640 >
		// 480) is scaled up vertically, while 704x240 is wider than 640 and is scaled down
		// horizontally instead.
		if(bmpCopy.getHeight()*2 < bmpCopy.getWidth()
		&&  camera.needsPossibleDeinterlace()) {
			if(null == boolBmpNotHistorical){
				boolBmpNotHistorical = !(bmpCopy == LastBitmapCache.getLastBitmap(camera.getUrlRoot()));
			}
			if(boolBmpNotHistorical) {
				if(bmpCopy.getWidth() <= 640) {
					bmpCopy = WebCamUtils.deinterlaceByScalingUpVertically(bmpCopy, bmpCopy.getConfig()!=Bitmap.Config.RGB_565);
				}
				else {
					bmpCopy = WebCamUtils.deinterlaceByScalingDownHorizontally(bmpCopy, bmpCopy.getConfig()!=Bitmap.Config.RGB_565);
				}
			}
		}

		// Now rotation
		if(camera.isOptionSet(PerCameraBitOptions.ROTATE_VIDEO_1 | PerCameraBitOptions.ROTATE_VIDEO_0 | PerCameraBitOptions.MIRROR_VIDEO_LR)
		&& ((null!=boolBmpNotHistorical) ? boolBmpNotHistorical : !(bmpCopy == LastBitmapCache.getLastBitmap(camera.getUrlRoot())))
		) {
			
			bmpCopy = camera.getRotateMirror().rotateAndMirror(bmpCopy, bmpCopy.getConfig()!=Bitmap.Config.RGB_565); 
			
		}
		return bmpCopy;
	}
	
	public static Bitmap deinterlaceIfNeeded(Bitmap bmpCopy){
		// Same width test and scaling choice as performImageOptions, but with no camera option or
		// cache check.
		if(bmpCopy.getHeight()*2 < bmpCopy.getWidth()) {
			if(bmpCopy.getWidth() <= 640) {
				bmpCopy = WebCamUtils.deinterlaceByScalingUpVertically(bmpCopy, bmpCopy.getConfig()!=Bitmap.Config.RGB_565);
			}
			else {
				bmpCopy = WebCamUtils.deinterlaceByScalingDownHorizontally(bmpCopy, bmpCopy.getConfig()!=Bitmap.Config.RGB_565);
			}
		}
		return bmpCopy;
	}
	

	/**
	 * Scales a bitmap that exceeds both the max width and the max height,
	 * using the larger of the two ratios. Returns the original bitmap if scaling fails.
	 */
	public static Bitmap capImageSize(Bitmap bmpData, int iMaxWidth, int iMaxHeight, boolean filter) {
		Bitmap localBmp = null;
		{
			Bitmap bmp = bmpData;
			if(null != bmp) { 
				// Scaling happens only when both sides exceed their limits, so a 1280x400 bitmap
				// with limits 640x480 comes back unchanged. With 1280x720, the ratios are 0.5 and
				// about 0.667, and the larger one gives 853x480, still wider than 640. A null
				// bitmap returns null.
				if(bmp.getWidth()>iMaxWidth && bmp.getHeight()> iMaxHeight) {
					final int iMaxDrawableWidth = iMaxWidth;
					final int iMaxDrawableHeight = iMaxHeight;	
					
					float ptfScale = iMaxDrawableWidth /  ((float)bmp.getWidth());
					float ptfScaleHeight = iMaxDrawableHeight /  ((float)bmp.getHeight());
					if(!(ptfScale > ptfScaleHeight)) {
						ptfScale = ptfScaleHeight;
					}
					final int iBmpWidth = (int)(bmp.getWidth() * ptfScale);
					final int iBmpHeight = (int)(bmp.getHeight() * ptfScale);

					// Both exits break, so the loop body runs once; a caught failure falls back to
					// the original bitmap below.
					for(;;) {
						try {
							localBmp = Bitmap.createScaledBitmap(bmp,
									iBmpWidth, iBmpHeight, filter);
							break;
						}
						catch(Exception ex) {
							Log.e(CameraUtils.class.getSimpleName(),"capImageSize failed",ex);
							break;
						}
					}

					if(null == localBmp) {
						localBmp = bmpData;
					}
				}
				else
				{
					localBmp = bmp;
				}
			}
		}
		return localBmp;
	}
	public static Bitmap capImageSize(Bitmap bmpData, int iMaxWidth, int iMaxHeight) {
		return capImageSize(bmpData, iMaxWidth, iMaxHeight, false/*filter*/);
	}
	
	public static boolean hasExtraButton(CameraInterface cameraCurrent, ExtraButtons.EXTRA_LABEL btnLabelNeeded) {
		boolean bHasExtraButton = false;
		if(null != cameraCurrent && null != btnLabelNeeded){
			// Searches button slots 0 to 9. A slot whose label is a list is expanded through
			// getExtraButtonList, and each non-null entry in it is compared too. The search ends
			// at the first match.
			for(int ixBtn = 0; ixBtn < 10; ixBtn+=1) {
				ExtraButtons.EXTRA_LABEL btnLabelCurrent = cameraCurrent.getExtraButtonLabel(ixBtn);
				if(btnLabelNeeded.equals(btnLabelCurrent)){
					bHasExtraButton=true;break;
				}
				else if(btnLabelCurrent.isList()) {
					ExtraButtons.EXTRA_LABEL[] arrLabels=cameraCurrent.getExtraButtonList(btnLabelCurrent.getLabel());
					for(ExtraButtons.EXTRA_LABEL btnLabel : arrLabels) {
						if(null != btnLabel && btnLabelNeeded.equals(btnLabel)) {
							bHasExtraButton=true;break;
						}
					}
					if(bHasExtraButton) {
						break;
					}
				}
			}
		}
		return bHasExtraButton;
	}
	
	public static String getQrCodeImageUrl(String strUrlRoot) {
		String strQrUrl = null;
		// Builds a query for a public QR chart service that encodes the URL-encoded root into a
		// 350x350 image with error-correction level L. A null root gives null.
		if(null != strUrlRoot) {
			strQrUrl = "http://zxing.org/w/chart?cht=qr&chs=350x350&chld=L&choe=UTF-8&chl="+EncodingUtils.urlEncode(strUrlRoot);
		}
		return strQrUrl;
	}
	
	


	
}
