/*
 * Streams video and audio from a camera that needs a form login and a multi-step start handshake
 * before it opens a raw data socket. getClientId logs in once per host and class and stores the
 * cookie value as the shared HostInfo session key. getBitmap then sends the init, start,
 * audio-enable and get-video posts. It reads blocks from the socket, passes audio blocks to the
 * push-audio object and decodes video blocks into a bitmap. The socket is kept open only between
 * successful foreground calls, and logout clears the shared session key.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.MjpegUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;

public class CameraSparklanCas630 extends CameraStubMpeg4
{		
	public final static String CAMERA_SPARKLAN_CAS630_MPEG4 = "SparkLan CAS-630";
	static final int CAPABILITIES = 4097;
	
	Socket _sData;
	/**
	 * Credential encoded once in the constructor from "user" or "user:password" and reused by both
	 * the login form and the init post.
	 */
	byte [] _bufAuth = null;
	
	public CameraSparklanCas630(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cpi, strUrlRoot, strUsername, strPassword);
		
		// A null username becomes empty, and the password part is added only when it is non-empty,
		// so ("admin", "") encodes "admin".
		String strAuth = StringUtils.toString(getUsername(), "");
    	if(!StringUtils.isEmpty(getPassword()))
    	{
    		strAuth += ":" + getPassword();
    	}
    	_bufAuth = PasswordUtils.encodeCellvision(strAuth);
	}

	/**
	 * Returns the session cookie and logs in only while the shared key is null; the HostInfo lock
	 * makes concurrent callers for the same host and class wait and reuse one login. Returns null
	 * if the login did not succeed.
	 */
	String getClientId()
	{
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		
		synchronized(hi)
		{
			if(hi._strSessionKey == null)
			{
				String strUrlPath = m_strUrlRoot + "/goform/formLogin";
				// The current time in milliseconds serves as the cookie value and becomes the
				// session key on success.
				String strCookie = Long.toString(System.currentTimeMillis());
				String strArgs = String.format("f_CookieValue=%1$s&f_LOGIN=%2$s", strCookie, PasswordUtils.escapeCellvision(_bufAuth));
				
				try
				{
					// Redirects are off only for the login post; the finally block turns them back
					// on even if the post throws.
					WebCamUtils.setAllowRedirect(false);
					
					String strResponse = WebCamUtils.postWebCamTextManual(strUrlPath, null, null, 15000, strArgs);
					
					// Success is recognised by the reply naming the video page. A "login_error"
					// reply is recorded as HTTP 401 in the last URL response, and any other reply
					// leaves the key null so the next call logs in again.
					if(strResponse != null && strResponse.contains("video_show.asp"))
					{
						hi._strSessionKey = strCookie;
					}
					else if(strResponse != null && strResponse.contains("login_error"))
					{
						WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, -1, null);
					}
				}
				finally
				{
					WebCamUtils.setAllowRedirect(true);
				}
			}
		}

		return hi._strSessionKey;
	}

	@Override
	public Bitmap getBitmap(int requestWidth, int requestHeight, boolean bForeground)
	{
		Bitmap bmp = null;
		
		String strCookie = getClientId();
		
		if(strCookie == null)
		{
			return null;
		}
		
		boolean bRetry = false;
		
		try
		{
			HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());

			// A null result skips the whole fetch and returns null; otherwise the finally block
			// releases access once the handshake is done, before frames are read.
			if(hi.startSynchronizedAccess() != null)
			{
				try
				{
					synchronized(hi)
					{
						if(_sData == null)
						{
							String strUrlPath = m_strUrlRoot + "/goform/wv_init";
							// The init post sends the encoded credential's byte length as name and
							// its bytes as pwd.
							String strArgs = String.format("name=%1$d&pwd=%2$s", _bufAuth.length, new String(_bufAuth));
			                String strResponse = WebCamUtils.postWebCamTextManual(strUrlPath, null, null, 15000, strArgs);
			                
			                if(strResponse != null && strResponse.contains("VALID"))
			                {
			            		strUrlPath = m_strUrlRoot + "/goform/wv_start";
			            		strArgs = String.format("cookie=%1$s", strCookie);
			            		strResponse = WebCamUtils.postWebCamTextManual(strUrlPath, null, null, 15000, strArgs);
			            		
			            		// The start reply must contain the expected marker text; otherwise
			            		// bRetry forces a disconnect in the outer finally block.
			            		if(strResponse != null && strResponse.contains("Cellvision"))
			            		{
			            			strUrlPath = m_strUrlRoot + "/goform/wv_set_audio";
			            			strArgs = String.format("cookie=%1$s&audio_on_off=1", strCookie);
			            			// The audio-enable reply is not checked; the data socket is
			            			// opened regardless.
			            			strResponse = WebCamUtils.postWebCamTextManual(strUrlPath, null, null, 15000, strArgs);
			            			
	    							strUrlPath = m_strUrlRoot + "/goform/wv_get_video";
	    							strArgs = String.format("cookie=%1$s", strCookie);
	    							_sData = WebCamUtils.createSocketManual(strUrlPath, null, null, null, 15000, strArgs);
			            		}
			            		else
			            		{
			            			bRetry = true;
			            		}
			                }
			            }
					}
				}
				finally
				{
					hi.endSynchronizedAccessViaUrlRoot();
				}
				
				if(_sData != null)
				{
					InputStream is = _sData.getInputStream();
			
					Ptr<String> content_type = new Ptr<String>();
					
					// Reads up to 20 blocks and stops early at end of stream, on cancellation, on
					// any error, or as soon as a video block decodes; audio blocks alone never end
					// the loop before the limit.
					for(int iRetry = 0; iRetry < 20 && !WebCamUtils.isThreadCancelled(); iRetry++)
					{
						try
						{
							final int iMaxSize = 153600;
							ByteArrayOutputStream baos = MjpegUtils.getNextBoundaryBlock(is, null, iMaxSize, content_type);
							
							if(baos == null)
							{
								break;
							}
							
							byte [] buf = baos.toByteArray();
	
							// each block carries a 40 byte header before the payload
							if(content_type.get().equals("audio/basic"))
					    	{
					    		// _audio is checked again under _audioLock after the unlocked
					    		// check, so a change made while waiting for the lock is seen.
					    		if(_audio != null)
					    		{
									synchronized(_audioLock)
					    			{
										if(_audio != null)
										{
											byte [] bufAmr = buf;
											int iStartOffset = 40;
											int length_ = bufAmr.length - iStartOffset;
											((AudioPushBlocks)_audio).addPlaybackBlock(bufAmr, iStartOffset, length_);
										}
					    			}
					    		}
					    	}
							else if(content_type.get().equals("application/octet-stream"))
							{
								int iStartOffset = 40;
								// For example, a 1040-byte block gives 1000 bytes of frame data
								// starting at offset 40.
								int length_ = buf.length - iStartOffset;
								
								bmp = decodeVideoFrame(buf, iStartOffset, length_, requestWidth, requestHeight);
							}
							
						} catch(OutOfMemoryError e)
						{
			            	// On memory exhaustion the bitmap cache is emptied and the loop stops;
			            	// the outer handler does the same for errors raised outside the loop.
			            	LastBitmapCache.clearCache();
			        		System.gc();
							Log.e(TAG, "OutOfMemoryError", e);
							break;
						} catch(Exception e)
						{
							Log.d(TAG, "failed to get frame", e);
							break;
						}
						
						if(bmp != null)
						{
							break;
						}
					}
				}
			}
		}
		catch(OutOfMemoryError e)
		{
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		}
		catch(Exception e)
		{
			Log.d(TAG, "failed to get frame", e);
		}
		finally
		{
			// The socket stays open only for foreground calls that got a frame; background calls
			// and failures always close it.
			if((bRetry || bmp == null) || !bForeground)
			{
				disconnect();
			}
		}
		
		if(bmp != null && !bForeground && !WebCamUtils.isThreadCancelled())
		{
			// Background refreshes are spaced by 500 ms after each frame.
			ThreadUtils.sleep(500);
		}
		
		return bmp;
	}

	
	/**
	 * With _sData null, the next getBitmap call repeats the init and start handshake.
	 */
	void disconnect()
	{
		CloseUtils.close(_sData);
		_sData = null;
	}
	
	/** 
	 * clients must call this at appropriate times to cleanup;
	 */
	@Override
	public void lostFocus()
	{
		disconnect();
		
		super.lostFocus();
	}

	@Override
	public void logout()
	{
		// Logs out only when a session key exists. Cancellation checks are switched off around the
		// request and restored in finally. The key is then cleared and the shared host entry
		// closed.
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());

		synchronized(hi)
		{
			if(hi._strSessionKey != null)
			{
				String strUrlPath = m_strUrlRoot + String.format("/goform/formLogout?f_CookieValue=%1$s", hi._strSessionKey);
				
				try
				{
					WebCamUtils.setIgnoreThreadCancelled(true);
					WebCamUtils.loadWebCamTextManual(strUrlPath, null, null, 15000);
				}
				finally
				{
					WebCamUtils.setIgnoreThreadCancelled(false);
				}
				
				hi._strSessionKey = null;
				hi.close();
			}
		}
		
		super.logout();
	}
	
	
	@Override
	public AudioStub createAudio()
	{
		// getBitmap pushes audio payloads into this object while it reads frames from the data
		// socket.
		return new AudioPushBlocks(AudioPushBlocks.ENCODING.PCM_16BIT, 2048);
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String make_, String model_)
		{
			super(make_, model_, CAPABILITIES);
		}
	}
}
