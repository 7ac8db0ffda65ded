/*
 * Declares the Java side of the native ffmpeg bindings and loads the "ffmpeg" and then the
 * "ndk_ffmpeg" shared libraries when the class is first initialized. A successful load sets
 * _bNativeLoaded and tells NativeLibListener; a failure is logged and the flag stays false.
 * Containers, audio and video decoders, and encoders are held as opaque long handles: an init
 * method returns one, later calls take it back, and a matching dealloc method is given the same
 * value. The int constants are codes passed as the codec, color-space and format arguments of
 * these methods.
 */
package com.obmetra.libffmpeg;

import android.graphics.Bitmap;
import android.util.Log;

import java.nio.ByteBuffer;

public class NativeLib {

    /**
     * Single-bit values, so they can be combined; a value with both bits set is 0x0003.
     */
    public static final int CONNECT_RESULT_BIT_VIDEO    = 0x0001;
    public static final int CONNECT_RESULT_BIT_AUDIO    = 0x0002;

    public static final int PREFER_NO_STREAM    = -9999;

    /**
     * Each group of codes starts again at 0, so equal numbers appear in several groups, and a
     * value only has meaning together with the parameter it is passed to.
     */
    public static final int eACT_AAC        = 0;
    public static final int eACT_AMR_NB     = 1;
    public static final int eACT_AMR_WB     = 2;
    public static final int eACT_722        = 3;
    public static final int eACT_726        = 4;
    public static final int eACT_711A       = 5;
    public static final int eACT_711U       = 6;

    public static final int eASF_SAMPLE_FMT_S16 = 0;
    public static final int eASF_SAMPLE_FMT_FLT = 1;
    public static final int eASF_SAMPLE_FMT_DBL = 2;

    public static final int eCE_MPEG4       = 0;
    
    public static final int eCSF_RGB        = 0;
    public static final int eCSF_RGBA       = 1;
    public static final int eCSF_BGRA       = 2;
    public static final int eCSF_RGB_565    = 3;
    
    public static final int eDVCS_RGB24     = 0;
    public static final int eDVCS_BGR24     = 1;
    public static final int eDVCS_ARGB      = 2;
    public static final int eDVCS_RGB565    = 3;
    
    public static final int eVCS_YUV420P= 0;
    public static final int eVCS_RGB24  = 1;

    public static final int eVCT_H264   = 0;
    public static final int eVCT_MPEG4   = 1;
    public static final int eVCT_JPEG2000   = 2;
    public static final int eVCT_MSVIDEO1   = 3;
    public static final int eVCT_H265 = 4;

    /**
     * Stays false unless both libraries load. It is set before the listener is told, so a listener
     * that checks it already sees true.
     */
    public static boolean _bNativeLoaded = false;
    
    static {
        try {
            // The order matters: if loading "ffmpeg" fails, "ndk_ffmpeg" is not tried at all.
            System.loadLibrary("ffmpeg");
            System.loadLibrary("ndk_ffmpeg");
            _bNativeLoaded = true;
            // An exception thrown by the listener falls into the Throwable catch below and is
            // logged, but _bNativeLoaded has already been set to true.
            NativeLibListener.notifyNativeLibLoaded("ffmpeg");
        }
        catch(UnsatisfiedLinkError ex) {
            // The failure is only logged and class initialization still completes; calling any
            // native method afterward throws UnsatisfiedLinkError, so callers can check
            // _bNativeLoaded first.
            Log.e("ffmpeg", "ffmpeg no native", ex);
        }
        catch(Throwable ex) {
            Log.e("ffmpeg", "ffmpeg loadLibrary failed: " + ex, ex);
        }
    }

	/* Native methods implemented by the
	 * 'ndk_ffmpeg' native library.
	 */
	public native String  hello();
	public native int  add(int x, int y);
	
	/**
	 * The native methods are instance methods, so a NativeLib object is needed to call them, even
	 * though the libraries are loaded once per class.
	 */
	public native long initContainerEncoderPath(String szPath, int width, int height, int nVideoFormat, int nContainerFormat);
	/**
	 * The returned long is the container handle that every method taking nContainer expects, and
	 * deallocContainer is given the same handle.
	 */
	public native long initContainerPath(String szUrl, int dest_width, int dest_height, int nPreferVideoStream, int nPreferAudioStream);
	public native int connectContainer(long nContainer);
	public native void forceHttp10(long nContainer);
	public native void deallocContainer(long nContainer);

	public native int getCodecType(long nVideoDecoder);
	public native long getBytesWrittenApproximate(long nContainer);

	/**
	 * Two overloads differ only by the trailing extra-data array; the returned handle goes to the
	 * audio methods taking nAudioDecoder and finally to deallocAudioDecoder.
	 */
	public native long initAudioDecoder(int nCodecType, int bits_per_coded_sample, int sample_rate, int channels, int block_align, boolean bContainerAllocated);
	public native void deallocAudioDecoder(long narg);

	public native long initAudioDecoder(int nCodecType, int bits_per_coded_sample, int sample_rate, int channels, int block_align, boolean bContainerAllocated, byte pExtraData_barg[]);

	public native int getMaxAudioBufLen();
	public native int isAudioReady(long nAudioDecoder);
	/**
	 * Offsets and lengths are positions in the given arrays; decodeAudioDirect and the other
	 * Direct methods take ByteBuffers in place of arrays.
	 */
	public native int decodeAudio(long nAudioDecoder, byte[] data_barg, long nOffset, long nSrcLen, short[] pBuf_barg, long nObufOffset, long nObufLen);
	public native int decodeAudioDirect(long nAudioDecoder, ByteBuffer data_barg, long nOffset, long nSrcLen, ByteBuffer obuf_barg, long nObufLen);
	public native int getResampledShortSize(long nAudioDecoder);
	public native int getDecodedAudio(long nAudioDecoder, byte[] pBuf_barg, int nBufLen);
	public native int getDecodedAudioDirect(long nAudioDecoder, ByteBuffer obuf_barg);
	public native int getInitAudioResult(long nAudioDecoder);
    public native void clearDecodedAudio(long nAudioDecoder);

	public native int getEncodeSampleSize(long nEncoder);
	
	/**
	 * nExtraDataLen is passed next to the array, so the length used by the call comes from this
	 * argument and not from the array's own size.
	 */
	public native long initVideoDecoder(int nCodecType, int nColorSpace, int width, int height, byte pExtraData_barg[], int nExtraDataLen);
	public native void deallocVideoDecoder(long nVideoDecoder);
	public native int getInitVideoResult(long nVideoDecoder);
	public native int getOutputBufByteSize();
	public native void setImageBufferKiloBytes(long nVideoDecoder, int nKiloBytes);
	public native int getDecodedFrameRGB(long nVideoDecoder, byte[] obuf_barg, int obuf_len);
	public native int getDecodedFrameRGBDirect(long nVideoDecoder, ByteBuffer obuf_barg);
	/**
	 * The Bitmap overloads hand an Android Bitmap to the native side in place of a byte buffer.
	 */
	public native int getDecodedFrameRGBBitmap(long nVideoDecoder, Bitmap bitmap_idout);
	public native int decodeFrame(long nVideoDecoder, byte pData_barg[], long nOffset, long nFrameLen);
	public native int decodeFrameDirect(long nVideoDecoder, ByteBuffer obuf_barg, long nOffset, long nFrameLen);
	public native int encodeAudio(long nAudioEncoder, short iuf[], long nOffset, short obuf_byted[], long nOByteOffset, long nSamplesPerChannel);
	
	public native int encodeAudioDirect(long nAudioEncoder, ByteBuffer iuf_direct, long nOffset, ByteBuffer obuf_byted_direct, long nOByteOffset);
	public native boolean getDecodedFrame(long nVideoEncoder, String szPathName);
	public native int getDecodedFrameHeight(long nVideoEncoder);
	public native int getDecodedFrameWidth(long nVideoEncoder);
	public native boolean isFrameReady(long nVideoEncoder);

	public native boolean getDecodedVideo(long nVideoEncoder, String szPathName);
	public native int getDecodedVideoHeight(long nVideoEncoder);
	public native int getDecodedVideoWidth(long nVideoEncoder);
	public native boolean isVideoReady(long nVideoEncoder);
	public native int getDecodedVideoRGB(long nVideoEncoder, byte[] obuf_barg, int obuf_len);
	public native int getDecodedVideoRGBDirect(long nVideoEncoder, ByteBuffer obuf_barg);
	public native int getDecodedVideoRGBBitmap(long nVideoEncoder, Bitmap bitmap_idout);
	public native boolean isVideoFramePorB(long nVideoEncoder);
	public native boolean isVideoConnected(long nVideoEncoder);
	public native boolean isVideoStale(long nVideoEncoder);
	public native void setIgnoreInitialNonKeyFrames(long nDecoder);
    public native void setVideoMaxFramerate(long nDecoder, int maxfps);

	public native void setDestVideoColorSpace(long nVideoEncoder, int nDestColorSpace);
	public native void setContainerDestVideoColorSpace(long nContainer, int nDestColorSpace);
	public native void setDelayVideoUntilAudioEmptied(long nContainer);

    /**
     * These encoder calls take the handle in the nVideoEncoder argument; encoderClose and
     * deallocEncoder are separate methods.
     */
    public native int encoderCreate(long nVideoEncoder, int codec_type);
	public native int encoderClose(long nVideoEncoder);
	public native int encodeSrcFrameBuffer(long nVideoEncoder, int bufType, Bitmap src_bmp);
	public native void deallocEncoder(long nVideoEncoder);

	public native boolean isAudioConnected(long nAudioEncoder);
	
	/**
	 * Works on the container handle returned by initContainerPath or initContainerEncoderPath.
	 */
	public native int readNextPacket(long nContainer);
	public native boolean isContainerVideoFramePorB(long nContainer);
	public native boolean isContainerVideoStale(long nContainer);
	public native void disconnectContainer(long nContainer);
	public native void interruptToStopContainer(long nContainer);
	public native void setContainerMaxFramerate(long nContainer, int nMaxFramerate);
	public native void setMaxAnalyzeDurationMultiplier(long nContainer, float multiplier);
    
}
