/*
 * Gives each camera instance an MPEG-4 decoder wrapper and passes codec setup, frame processing
 * and frame grabbing to it. It also keeps a cache of direct byte buffers that all instances share.
 * A subclass asks getVideoByteBuffer for a buffer, and getBufSrc checks one out of the cache and
 * records it in the instance's _pBufVideo holder. lostFocus, discard and a DeallocBufSrc callback
 * registered through WeakReferenceWithDealloc all hand that holder to the static
 * releaseVideoByteBuffer, which returns the buffer to the cache. Every cache access holds the
 * class lock.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.WeakReferenceWithDealloc;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;

public abstract class CameraStubMpeg4 extends CameraInterface.Stub {

	private Mpeg4Utils.VideoDecoderWrapper _decoder = null;

	public CameraStubMpeg4(CameraProviderInterface cpi, String urlRoot, String username,
			String password) {
		super(cpi, urlRoot, username, password);
		// _pBufVideo's initializer has already run here, after super() and before this body, so
		// the callback gets a non-null holder. The callback keeps only the holder, not the camera.
		DeallocBufSrc d = new DeallocBufSrc(_pBufVideo);
		new WeakReferenceWithDealloc(this, d);

		_decoder = new Mpeg4Utils.VideoDecoderWrapper();
	}

	protected void setCodec(int iVideoCodecId, int iAudioCodecId) {
		_decoder.setCodec(iVideoCodecId, iAudioCodecId);
	}

	protected boolean isCodecInited() {
		return (_decoder.isCodecInited());
	}

	/**
	 * Only calls getBufSrc when nothing is checked out, so the size is ignored while a buffer is
	 * held. A later request for a larger size still gets the earlier buffer.
	 */
	protected ByteBuffer getVideoByteBuffer(int iBufSrcSize) {
		ByteBuffer iRet = _pBufVideo.get();
		if (iRet == null) {
			iRet = getBufSrc(iBufSrcSize);
		}
		return (iRet);
	}

	private Ptr<ByteBuffer> _pBufVideo = new Ptr<ByteBuffer>();

	/**
	 * Created lazily by getBufSrc under the class lock.
	 */
	static LinkedList<BufSrcInfo> g_cacheBufSrc = null;
	/**
	 * Pruning is considered only when the cache holds more than this many entries.
	 */
	static final int PRUNE_AFTER_CACHE_BUFSIZE_COUNT = 6;
	/**
	 * Time of the last prune pass, which limits pruning to once every five minutes.
	 */
	static long g_lLastCacheBufSrcPrune = 0;

	/**
	 * One cached buffer. _bCheckedOut is true while an instance holds it, and the checkout time
	 * decides when it is old enough to prune.
	 */
	static class BufSrcInfo {
		ByteBuffer _bufSrc;
		int _iBufSrcSize;
		boolean _bCheckedOut;
		long _lLastCheckOutMillis;
	}

	public static class DeallocBufSrc implements WeakReferenceWithDealloc.GcCallback {
		Ptr<ByteBuffer> _pBufSrc;

		public DeallocBufSrc(Ptr<ByteBuffer> bufSrc) {
			_pBufSrc = bufSrc;
		}

		@Override
		public void dealloc() {
			releaseVideoByteBuffer(_pBufSrc);
		}
	}

	private ByteBuffer getBufSrc(int iBufSrcSize) {
		ByteBuffer iRet = null;

		// see if we can find an unused buf of the right size or slightly
		// larger.. first-come, best-fit
		synchronized (CameraStubMpeg4.class) {

			if (g_cacheBufSrc == null) {
				g_cacheBufSrc = new LinkedList<BufSrcInfo>();
				g_lLastCacheBufSrcPrune = System.currentTimeMillis();
			}

			BufSrcInfo bufSrcFound = null;
			// Best fit among free buffers at least the requested size. For a request of 100 with
			// free sizes 80, 150 and 120, 80 is skipped, 150 is taken and then 120 replaces it.
			// The strict comparison keeps the first buffer on a tie.
			for (BufSrcInfo i : g_cacheBufSrc) {
				if (i._bCheckedOut)
					continue;
				if (i._iBufSrcSize < iBufSrcSize)
					continue;
				if (bufSrcFound == null || bufSrcFound._iBufSrcSize > i._iBufSrcSize)
					bufSrcFound = i;
			}
			if (bufSrcFound != null) {
				bufSrcFound._bCheckedOut = true;
				bufSrcFound._lLastCheckOutMillis = System.currentTimeMillis();
				iRet = bufSrcFound._bufSrc;

				// Storing the buffer in the holder is what lets release and dealloc find it later.
				_pBufVideo.set(iRet);
				iRet = _pBufVideo.get();
			} else {
				// A new entry has exactly the requested size and joins the cache already checked
				// out.
				BufSrcInfo bufSrc = new BufSrcInfo();
				bufSrc._bufSrc = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(iBufSrcSize);
				bufSrc._iBufSrcSize = iBufSrcSize;
				bufSrc._bCheckedOut = true;
				bufSrc._lLastCheckOutMillis = System.currentTimeMillis();
				iRet = bufSrc._bufSrc;

				_pBufVideo.set(iRet);
				iRet = _pBufVideo.get();

				g_cacheBufSrc.add(bufSrc);
			}
		}

		return (iRet);

	}

	/**
	 * Finds the entry by identity, marks it free and clears the holder. If no entry matches, it
	 * logs and the holder keeps its buffer.
	 */
	static void releaseVideoByteBuffer(Ptr<ByteBuffer> p) {

		ByteBuffer bb = p.get();
		if (bb != null) {
			synchronized (CameraStubMpeg4.class) {
				if (bb != null) {
					boolean bFound = false;
					for (BufSrcInfo bufSrc : g_cacheBufSrc) {
						if (bufSrc._bufSrc == bb) {
							bufSrc._bCheckedOut = false;
							p.set(null);
							bFound = true;
							break;
						}
					}

					if (!bFound) {
						Log.e("releaseVideoByteBuffer",
								"called but BufSrcInfo not found");
					}

					// For example, 7 entries with the last prune 6 minutes ago start a pass. The
					// timestamp is updated even when nothing is removed.
					if (g_cacheBufSrc.size() > PRUNE_AFTER_CACHE_BUFSIZE_COUNT
							&& System.currentTimeMillis() - g_lLastCacheBufSrcPrune > 5 * 60 * 1000) {
						g_lLastCacheBufSrcPrune = System.currentTimeMillis();

						// Entries are collected first and removed afterwards, because removing
						// from the LinkedList inside its for-each loop would throw
						// ConcurrentModificationException.
						ArrayList<BufSrcInfo> pruneList = new ArrayList<CameraStubMpeg4.BufSrcInfo>();
						for (BufSrcInfo bufSrc : g_cacheBufSrc) {
							if (g_lLastCacheBufSrcPrune
									- bufSrc._lLastCheckOutMillis > 10 * 60 * 1000) {
								// Only free buffers not checked out for over ten minutes are
								// removed. Old checked-out ones are logged and kept.
								if (!bufSrc._bCheckedOut)
									pruneList.add(bufSrc);
								else {
									Log.e("releaseVideoByteBuffer",
											"checked out for too long");
								}
							}
						}

						if (pruneList.size() > 0) {
							for (BufSrcInfo bufSrc : pruneList) {
								g_cacheBufSrc.remove(bufSrc);
								bufSrc._bufSrc = null;
							}
							pruneList.clear();
							System.gc();
						}
					}
				}
			}
		}
	}

	void releaseVideoByteBuffer() {
		releaseVideoByteBuffer(_pBufVideo);
	}

	protected boolean isVideoStale() {
		return (_decoder.isVideoStale());
	}

	protected Bitmap grabCurrentFrame() {
		return (_decoder.grabCurrentFrame());
	}

	protected boolean processFrame(byte[] bufVideo, int iBufOffset, int iBufLen, int iWidth, int iHeight) {
		return (_decoder.processFrame(bufVideo, iBufOffset, iBufLen, iWidth, iHeight));
	}

	protected Bitmap decodeVideoFrame(byte[] bufVideo, int iBufOffset, int iBufLen, int iWidth, int iHeight) {
		return (_decoder.decodeVideoFrame(bufVideo, iBufOffset, iBufLen, iWidth, iHeight));
	}

	protected boolean processFrame(ByteBuffer bufVideo, int iBufOffset, int iBufLen, int iWidth, int iHeight) {
		return (_decoder.processFrame(bufVideo, iBufOffset, iBufLen, iWidth, iHeight));
	}

	protected Bitmap decodeVideoFrame(ByteBuffer bufVideo, int iBufOffset, int iBufLen, int iWidth, int iHeight) {
		return (_decoder.decodeVideoFrame(bufVideo, iBufOffset, iBufLen, iWidth, iHeight));
	}

	@Override
	public void lostFocus() {
		releaseVideoByteBuffer();
		super.lostFocus();
	}

	@Override
	public void discard() {
		if (_decoder != null)
			_decoder.discard();
		releaseVideoByteBuffer();
		super.discard();
	}

	/**
	 * Discards the wrapper's state but keeps the same _decoder object. The cached buffer stays
	 * checked out.
	 */
	public void restartDecoder() {
		_decoder.discard();
	}
}
