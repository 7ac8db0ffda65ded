/*
 * Streams two-way G.726 audio with a camera over one HTTP connection. run() opens the URL and
 * decodes boundary-delimited blocks from the response into an AudioTrack. While recording is on,
 * it also encodes microphone PCM and writes it to the same connection's output stream. On each
 * exit from the inner loop it closes the connection, sends a stop request when the URL is a
 * start-style audio URL, and releases both audio devices. It reconnects only once a session has
 * fully opened and playback or record is still wanted, then reports failure or stop.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;

public class AudioPanasonicWvNpSeries extends AudioStub
{
	static final String TAG = AudioPanasonicWvNpSeries.class.getPackage().getName();
	
	public static int SOURCE_SAMPLE_RATE = 8000;
	/**
	 * Multiplied by the sample rate to give the G.726 bit rate passed to g726_init: 8000 * 4 =
	 * 32000.
	 */
	public static int SOURCE_DEC_BITS = 4;
	
	/**
	 * Set on the first loop pass that records and cleared on the first pass after recording turns
	 * off.
	 */
	protected boolean _bIsCameraRecordOn;
	
	short[] _playback_out_buf; //g726 decoder output buffer
	
	String _strUrl;
	String _strUsername;
	String _strPassword;
	
	byte[] _playback_in_buf;
	int _iSkipBytes;
	
	byte[] _record_out_buf; //g726 output buffer
	short[] _record_in_buf;

	/**
	 * Given to both decoder and encoder init inside run, so setPackingAlignment must be called
	 * before run starts to take effect.
	 */
	int _iPackingAlignment;
	
	public AudioPanasonicWvNpSeries(String strUrl, String strUsername, String strPassword, int iSkipBytes)
	{
		_strUrl = strUrl;
		_strUsername = strUsername;
		_strPassword = strPassword;
		
		_iSkipBytes = iSkipBytes;
		
		//defaults
		_iPackingAlignment = NativeLib.G726_PACKING_RIGHT;
	}
	public void setPackingAlignment(int iAlignment) { _iPackingAlignment = iAlignment; }
	
	@Override
	public void run()
	{
		String strStopAudioUrl=null;

		Thread currentThread = Thread.currentThread();
		WebCamUtils.CreateSocketResponse csr;
		// set once a connection has been fully set up; only then is reconnecting attempted
		boolean bOpened = false;
		AudioTrack audioTrack = null;
		AudioRecord audioRecord = null;
		
		do
		{
			csr=null;

			try
			{
				csr = WebCamUtils.createSocketResponse(_strUrl, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, (String) null, false);
				InputStream in = csr.getInputStream();
				OutputStream out = csr.getOutputStream();
				int iVal = csr.getStatusCode();
				// This break leaves the outer do-while after the finally cleanup; with bOpened
				// still false on a first attempt, failure is reported.
				if (iVal < 200 || iVal > 299) break;
						
				//setup outputs
				int iBufSize = AudioTrack.getMinBufferSize(SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
				// A floor of 8000 bytes is half a second of 16-bit mono at 8 kHz (8000 / 2 bytes =
				// 4000 samples).
				if (iBufSize < 8000) iBufSize = 8000;
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, iBufSize, AudioTrack.MODE_STREAM);
				
				audioTrack.play();
								
				NativeLib nativeLib = NativeLib.getNativeLib();
				// Decoder state lives in a static NativeLib field, so it is shared by every
				// instance; init receives the previous state.
				NativeLib._g726DecoderState = nativeLib.g726_init(NativeLib._g726DecoderState, SOURCE_SAMPLE_RATE * SOURCE_DEC_BITS, NativeLib.G726_ENCODING_LINEAR, _iPackingAlignment);	
				int iDecodeSize;
				// Counts down 2, 1, 0, so a block is read on every third loop pass and the record
				// branch runs on every pass.
				int iSkipCount = 2;
				int iRecordSize=0;
				
				if (AudioUtils.hasRecordCapabilityAndPermission())
				{
					// 3200 bytes is the floor. The same value sizes the AudioRecord buffer and is
					// the count passed to audioRecordReadShort.
					iRecordSize = Math.max(AudioRecord.getMinBufferSize(8000,  AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT), 3200);
					_record_in_buf = AudioUtils.getRecordInputBuffer(iRecordSize);
					_record_out_buf = AudioUtils.getRecordOutputBuffer(iRecordSize);
	
					audioRecord = new AudioRecord(AudioSource.MIC, 8000,
							AudioFormat.CHANNEL_CONFIGURATION_MONO,
							AudioFormat.ENCODING_PCM_16BIT,
							iRecordSize);
					audioRecord.startRecording();
					// Exiting here leaves bOpened false on a first attempt, so the session is
					// reported as failed.
					if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) break;
				}
				
				NativeLib._g726EncoderState = nativeLib.g726_init(NativeLib._g726EncoderState, SOURCE_SAMPLE_RATE * SOURCE_DEC_BITS, NativeLib.G726_ENCODING_LINEAR, _iPackingAlignment);
				// Once set, bOpened is never cleared, so later failed connections keep the
				// do-while retrying while playback or record is wanted.
				bOpened = true;
				
				Ptr<Integer> ptrInteger = ThreadLocalVariables.getPtrInteger();
				while (!currentThread.isInterrupted())
				{			
					if (iSkipCount != 0)
					{
						iSkipCount--;
					}
					else
					{
						_playback_in_buf = AudioUtils.getNextBoundaryBlock(in, _iSkipBytes, ptrInteger, null);
						iDecodeSize = ptrInteger.get();
						// A non-positive length ends the inner loop, and the finally cleanup runs
						// before any reconnect.
						if (iDecodeSize <= 0) break; //error or stream end
						
						// The block is always read but only played when playback is on and either
						// not recording or full duplex is allowed.
						if (iDecodeSize > 0 && _bIsPlaybackOn && (!_bIsRecordOn || _bFullDuplex))
						{
							// At 4 bits per sample each input byte yields two samples, so 160
							// bytes decode to 320 shorts.
							if (_playback_out_buf == null || _playback_out_buf.length < iDecodeSize*2)
								_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(iDecodeSize*2);
		
							if (_bIsPlaybackOn && _bAudioFocusGained)
							{
								iDecodeSize = nativeLib.g726_decode(NativeLib._g726DecoderState, _playback_out_buf, _playback_in_buf, 0, iDecodeSize);
								audioTrack.write(_playback_out_buf, 0, iDecodeSize);
							}
						}

						iSkipCount = 2;
					}

					if (_bIsRecordOn && audioRecord != null)
					{
						if (!_bIsCameraRecordOn) _bIsCameraRecordOn = true;
						
						int iRecordCount = AudioStub.audioRecordReadShort(audioRecord, this, _record_in_buf, iRecordSize);
						if (iRecordCount > 0)
						{						
							iDecodeSize = nativeLib.g726_encode(NativeLib._g726EncoderState, _record_out_buf, _record_in_buf, 0, iRecordCount);
							// Encoded bytes go upstream on the same connection that carries the
							// downstream audio.
							out.write(_record_out_buf, 0, iDecodeSize);								
						}
						else Log.e(TAG, "no audiorecord samples!");
					}
					else if (_bIsCameraRecordOn)
					{
						//stop recording
						_bIsCameraRecordOn = false;
					}
				}
			}
			catch (Exception e) 
			{
				Log.e(TAG, "exception", e);
			}
			finally
			{
				WebCamUtils.close(csr);

				final String strStartAudioString = "/cgi-bin/audio?connect=start"; 
				
				if (StringUtils.contains(_strUrl, strStartAudioString))
				{
					try
					{
						// Sending the stop URL tells the camera to end the session. Thread-cancel
						// checks are ignored so this request still runs on an interrupted thread,
						// and the flag is restored in finally.
						strStopAudioUrl = _strUrl.replaceFirst("connect=start", "connect=stop");
						WebCamUtils.setIgnoreThreadCancelled(true);
						WebCamUtils.loadWebCamTextManual(strStopAudioUrl, _strUsername, _strPassword, 15000);
					}
					finally
					{
						WebCamUtils.setIgnoreThreadCancelled(false);
					}
				}

				if (audioTrack != null)
				{
					try { audioTrack.stop(); } catch (Exception ex) {} finally { audioTrack.release(); }
					audioTrack = null;
				}
				
				if (audioRecord != null)
				{
					try { audioRecord.stop(); } catch (Exception ex) {} finally { audioRecord.release(); }
					audioRecord = null;
				}
			}
			
		} while (bOpened && (_bIsPlaybackOn || _bIsRecordOn) && !currentThread.isInterrupted());
		
		// bOpened is true whenever any attempt fully opened, so a session that opened and later
		// ended reports stopped, not failed.
		if (!bOpened)
		{
			notifyPlaybackFailed();
			notifyRecordFailed();
		}
		else 
		{
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}
}
