/*
 * Declares the JNI entry points for test calls, native buffers and G711, VOX ADPCM, G722, G723.24,
 * G726 and GSM 0610 conversion, all as instance methods reached through one lazily created
 * instance. Codec state lives in public static long fields that callers pass to the matching init,
 * encode and decode methods. Because those fields are static, every caller in the process shares
 * the same state values.
 */
package com.obmetra.audio;

import com.obmetra.webcamdrivers.NativeLibUtils;

import java.nio.ByteBuffer;

public class NativeLib {

    /**
     * Cached instance; stays null until NativeLibUtils._bNativeLoaded has been seen as true.
     */
    static NativeLib _nativeLib;

    /**
     * Returns null while the library is not flagged as loaded, and checks again on every later
     * call, so a load that happens afterwards still yields an instance.
     */
    public static NativeLib getNativeLib() {
        if (_nativeLib == null) {
            // Guard needed because calling a native method whose library is not loaded throws
            // UnsatisfiedLinkError.
            if (NativeLibUtils._bNativeLoaded) {
                _nativeLib = new NativeLib();
            }
        }
        return _nativeLib;
    }

    public native String hello();

    public native int add(int a, int b);

    public native int testArray(byte[] ba, int iLen);

    public native int testByteBuffer(ByteBuffer bb, int iLen);

    public native int sighandler_init();

    public native void sighandler_test();

    ////////////////////////////////////////////////////////////////////////////
    // native buffers
    ////////////////////////////////////////////////////////////////////////////
    public native ByteBuffer allocNativeBuffer(int iSize);

    public native void freeNativeBuffer(ByteBuffer bb);

    public native ByteBuffer android50DirectByteBufferShadow(ByteBuffer bb, int iOffset, int iLength);

    public native long ndk_malloc(int iSize);

    public native void ndk_free(long lPtr);

    public native boolean ndk_isCopy(byte[] ba);

    /**
     * Destination pointer and its offset come first, then the source array, offset and length;
     * ndk_copyFromNdk reverses this with the array first.
     */
    public native void ndk_copyToNdk(long lPtr, int iPtrOffset, byte[] ba, int iOffset, int iLength);

    public native void ndk_copyFromNdk(byte[] ba, int iOffset, long lPtr, int iPtrOffset, int iLength);

    ////////////////////////////////////////////////////////////////////////////
    // G711
    ////////////////////////////////////////////////////////////////////////////
    public native void g711_ulaw2linearBlock(byte[] pcmu,
                                             int iOffset,
                                             int iDataLen,
                                             short[] pcml);

    public native void g711_linear2ulawBlock(short[] pcml,
                                             int iOffset,
                                             int iDataLen,
                                             byte[] pcmu);

    public native void g711_alaw2linearBlock(byte[] pcma,
                                             int iOffset,
                                             int iDataLen,
                                             short[] pcml);

    public native void g711_linear2alawBlock(short[] pcml,
                                             int iOffset,
                                             int iDataLen,
                                             byte[] pcma);

    ////////////////////////////////////////////////////////////////////////////
    // VOX ADPCM
    ////////////////////////////////////////////////////////////////////////////
    public static long _voxEncoderState;
    /**
     * Static, so a single VOX encoder and a single VOX decoder state are shared by all users of
     * the class.
     */
    public static long _voxDecoderState;

    /**
     * Takes an earlier state value and returns a long that the static state fields can hold.
     */
    public native long vox_init(long lOldState);

    public native int vox_adpcm2linearOrig(long lState, byte[] byteoAdpcmBuffer, int iOffset, int iLength, short[] outputShort);

    public native int vox_adpcm2linear(long lState, byte[] byteoAdpcmBuffer, int iOffset, int iLength, short[] outputShort);

    public native int vox_linear2adpcmOrig(long lState, short[] shortaLinearBuf, int iOffset, int iLength, byte[] byteaAdpcm, int iMaxBytes);

    /**
     * Unlike g726_encode and gsm0610_encode, this takes iMaxBytes to bound the output array.
     */
    public native int vox_linear2adpcm(long lState, short[] shortaLinearBuf, int iOffset, int iLength, byte[] byteaAdpcm, int iMaxBytes);

    ////////////////////////////////////////////////////////////////////////////
    // G722
    ////////////////////////////////////////////////////////////////////////////
    public static long _g722DecoderState;

    /**
     * Distinct bits, so they can be ORed into iOptions; both together give 0x0003.
     */
    public static final int OPTION_G722_SAMPLE_RATE_8000 = 0x0001;
    public static final int OPTION_G722_PACKED = 0x0002;

    public native long   g722_init(long lState, int iRate, int iOptions);

    public native int g722_decode(long lState, short[] outputShort, byte[] byteoAdpcmBuffer,
                                  int iOffset, int iLength);

    ////////////////////////////////////////////////////////////////////////////
    // G723.24
    ////////////////////////////////////////////////////////////////////////////
    public static long _g723DecoderState;

    public native long g723_24_init(long lState);
	/**
	 * The count argument is iSamples, where the other decoders take a length.
	 */
	public native int g723_24_decodeBlock(long lState, byte[] byteaEncoded, int iOffset, int iSamples, short[] shortoData);
    ////////////////////////////////////////////////////////////////////////////
    // G726
    ////////////////////////////////////////////////////////////////////////////
    public static long _g726EncoderState;
    public static long _g726DecoderState;

    /**
     * Plain codes rather than bit flags: 0x01 | 0x02 = 0x03 matches no constant, so pass exactly
     * one value.
     */
    public static final int G726_ENCODING_LINEAR = 0x00;
    public static final int G726_ENCODING_ULAW = 0x01;
    public static final int G726_ENCODING_ALAW = 0x02;

    /**
     * Also plain codes, passed as a single iPacking value.
     */
    public static final int G726_PACKING_NONE = 0x00;
    public static final int G726_PACKING_LEFT = 0x01;
    public static final int G726_PACKING_RIGHT = 0x02;

    public native long   g726_init(long lState, int iRate, int iEncoding, int iPacking);

    /**
     * Output byte array first, then the PCM input with offset and length; g726_decode puts its
     * short output first.
     */
    public native int g726_encode(long lState, byte[] byteoAdpcmBuffer, short[] shortaPcm, int iOffset, int iLength);

    public native int g726_decode(long lState, short[] outputShort, byte[] byteoAdpcmBuffer, int iOffset, int iLength);

    ////////////////////////////////////////////////////////////////////////////
    // GSM 0610
    ////////////////////////////////////////////////////////////////////////////
    public static long _gsm0610EncoderState;
    public static long _gsm0610DecoderState;

    /**
     * Plain codes, passed as a single iPacking value to gsm0610_init.
     */
    public static final int GSM0610_PACKING_NONE = 0x00;
    public static final int GSM0610_PACKING_WAV49 = 0x01;
    public static final int GSM0610_PACKING_VOIP = 0x02;

    public native long gsm0610_init(long state, int iPacking);

    /**
     * Same argument order as g726_encode: encoded output first, then PCM input, offset and length.
     */
    public native int gsm0610_encode(long state, byte[] byteoAdpcmBuffer, short[] shortaPcm, int iOffset, int iLength);

    public native int gsm0610_decode(long state, short[] outputShort, byte[] abAudio, int iOffset, int iLength);
}
