/*
 * Keeps per-host connection state for camera drivers in a static map keyed by a caller-chosen
 * string: data and control sockets with their streams, session and login data, per-channel buffers
 * and a lazily loaded HostInfoPersisted. getHostInfo hands out the entry and replaces it when a
 * different driver class asks for the same key. close resets an entry but leaves it registered,
 * while the clear methods also remove it and drop its wait queue. startSynchronizedAccess and
 * endSynchronizedAccessViaUrlRoot must be paired: they queue threads so that only the thread at
 * the head of the list proceeds.
 */
package com.obmetra.webcamdrivers.cameras;

import android.graphics.Bitmap;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HostInfo {
    /**
     * Creation time, compared by clearOld to decide whether an entry is old enough to drop.
     */
    long _createdMillis = System.currentTimeMillis();
    public Socket _sData;
    public InputStream _isData;
    public OutputStream _osData;
    public Socket _sControl;
    public InputStream _isControl;
    public OutputStream _osControl;
    public List<Header> _headers;
    public Object _miscData;
    public byte[] _miscBytes;
    public long _miscTime;
    public String _strLastChannel;
    public String _strSessionKey;
    public String _miscString;
    public int _iMediaPort;
    public boolean _bLoggedIn;
    /**
     * Queue of threads wanting access; the thread at index 0 owns access and the others poll until
     * they reach the front.
     */
    public ArrayList<Thread> _arrSynchronizedAccessViaUrlRoot;
    /**
     * Created on demand by getPersistedInfo; close saves it and sets it to null, so the next
     * request reloads it from its file.
     */
    HostInfoPersisted _persistedInfo;

    /**
     * Created on first use; every static method that touches it is synchronized on the class.
     */
    static HashMap<String, HostInfo> g_mapHostInfos;
    public static synchronized HostInfo getHostInfo(String strKey, Class clzDriver) {
        if (g_mapHostInfos == null) {
            g_mapHostInfos = new HashMap<String, HostInfo>();
        }

        HostInfo hostInfo = g_mapHostInfos.get(strKey);
        if (hostInfo != null) {
            // Driver classes are compared by identity, so an entry is only reused by the exact
            // class that created it.
            if (hostInfo._clzDriver != clzDriver) {
                // entry belongs to a different driver, close and replace it
                synchronized (hostInfo) {
                    hostInfo.close();
                }
                hostInfo = null;
            }
        }
        if (hostInfo == null) {
            hostInfo = new HostInfo();
            hostInfo._clzDriver = clzDriver;
            g_mapHostInfos.put(strKey, hostInfo);
        }
        return hostInfo;
    }

    Class _clzDriver;

    /**
     * Closes the input stream, then the output stream, then the socket, nulling each field so
     * later code sees no open control connection.
     */
    public void closeControl() {
        CloseUtils.close(_isControl);
        _isControl = null;
        CloseUtils.close(_osControl);
        _osControl = null;
        CloseUtils.close(_sControl);
        _sControl = null;
    }

    public void closeData() {
        CloseUtils.close(_isData);
        _isData = null;
        CloseUtils.close(_osData);
        _osData = null;
        CloseUtils.close(_sData);
        _sData = null;
    }

    /**
     * Resets all connection and session state but keeps the entry in the map and keeps the wait
     * queue, so threads queued for access are not disturbed.
     */
    public void close() {
        closeData();
        closeControl();
        _strSessionKey = null;
        _strLastChannel = null;
        _miscData = null;
        _miscBytes = null;
        _miscTime = 0;
        _miscString = null;
        _headers = null;
        _iMediaPort = 0;
        _bLoggedIn = false;
        _channels = null;
        if (_persistedInfo != null) {
            // save writes only when values were changed, so closing an unchanged entry causes no
            // file write.
            _persistedInfo.save();
        }
        _persistedInfo = null;
    }

    /**
     * The field is nulled before the list is cleared, so polling waiters either find it null or
     * find themselves missing, and then give up.
     */
    protected void closeSynchronization() {
        ArrayList<Thread> arrTmp = _arrSynchronizedAccessViaUrlRoot;
        _arrSynchronizedAccessViaUrlRoot = null;
        if (arrTmp != null) {
            arrTmp.clear();
        }
    }

    public static synchronized void close(String strKey) {
        if (g_mapHostInfos != null) {
            HostInfo hostInfo = g_mapHostInfos.get(strKey);
            if (hostInfo != null) {
                synchronized (hostInfo) {
                    hostInfo.close();
                }
            }
        }
    }

    /**
     * Unlike close(String), this also removes the entry from the map, so the next getHostInfo for
     * the key builds a fresh one.
     */
    protected static synchronized void clear(String strKey) {
        if (g_mapHostInfos != null) {
            HostInfo hostInfo = g_mapHostInfos.get(strKey);
            if (hostInfo != null) {
                g_mapHostInfos.remove(strKey);
                synchronized (hostInfo) {
                    hostInfo.close();
                    hostInfo.closeSynchronization();
                }
            }
        }
    }

    public static synchronized void clear() {
        if (g_mapHostInfos != null) {
            for (String strKey : g_mapHostInfos.keySet()) {
                HostInfo hostInfo = g_mapHostInfos.get(strKey);
                synchronized (hostInfo) {
                    hostInfo.close();
                    hostInfo.closeSynchronization();
                }
            }
            // The map is emptied only after the loop, because removing keys while iterating over
            // keySet would throw ConcurrentModificationException.
            g_mapHostInfos.clear();
        }
    }

    /**
     * Entries created more than lAgeMillis milliseconds ago are cleared.
     */
    public static synchronized void clearOld(long lAgeMillis) {
        long lCompMillis = System.currentTimeMillis();

        if (g_mapHostInfos != null) {
            // Keys are collected first for the same reason: clear(strKey) removes from the map
            // being iterated.
            ArrayList<String> arrKeys = new ArrayList<String>();
            for (String strKey : g_mapHostInfos.keySet()) {
                // For example, an entry created at 1000 with the clock now at 7000 has age 6000,
                // which exceeds an lAgeMillis of 5000 and is cleared; an age exactly equal to
                // lAgeMillis is kept.
                long lElapsedSinceCreated = lCompMillis - g_mapHostInfos.get(strKey)._createdMillis;
                if (lElapsedSinceCreated > lAgeMillis) {
                    arrKeys.add(strKey);
                }
            }
            for (String strKey : arrKeys) {
                clear(strKey);
            }
        }
    }

    // waits until the current thread is first in the queue; returns null if cancelled or dropped
    public Thread startSynchronizedAccess() {
        if (WebCamUtils.isThreadCancelled()) {
            return null;
        }

        boolean bGotIt = false;
        Thread threadMe = Thread.currentThread();
        synchronized (this) {
            if (_arrSynchronizedAccessViaUrlRoot == null) {
                _arrSynchronizedAccessViaUrlRoot = new ArrayList<Thread>();
            }

            // On reentry a second copy of the thread is pushed to the front, and each end call
            // removes only one occurrence, so nested starts need an equal number of ends.
            if (_arrSynchronizedAccessViaUrlRoot.size() > 0
                    && _arrSynchronizedAccessViaUrlRoot.get(0) == threadMe) {
                // we're reentering, continue silently
                bGotIt = true;
                _arrSynchronizedAccessViaUrlRoot.add(0, threadMe);
            } else {
                _arrSynchronizedAccessViaUrlRoot.add(threadMe);
                if (_arrSynchronizedAccessViaUrlRoot.size() == 1) {
                    // we might be first user and okay to continue
                    bGotIt = true;
                }
            }
        }

        try {
            // Polls every 500 ms and stops waiting on cancellation, when the queue has been nulled
            // by clear, or when this thread has been removed from it.
            while (!bGotIt) {
                ThreadUtils.sleep(500);
                if (WebCamUtils.isThreadCancelled()) {
                    break;
                }

                synchronized (this) {
                    if (_arrSynchronizedAccessViaUrlRoot == null) {
                        break;
                    }

                    if (!_arrSynchronizedAccessViaUrlRoot.contains(threadMe)) {
                        break;
                    }

                    if (_arrSynchronizedAccessViaUrlRoot.size() > 0) {
                        Thread threadCur = _arrSynchronizedAccessViaUrlRoot.get(0);
                        if (threadCur == threadMe) {
                            bGotIt = true;
                        } else if (!threadCur.isAlive()) {
                            // owner thread died without releasing, drop it from the top of the list
                            _arrSynchronizedAccessViaUrlRoot.remove(0);
                        }
                    }
                }
            }
        } finally {
            // On any failed wait, including an exception, the thread's own queue entry is removed
            // so it does not block the threads behind it.
            if (!bGotIt) {
                endSynchronizedAccessViaUrlRoot();
            }
        }

        return bGotIt ? (threadMe) : (null);
    }

    /**
     * The unlocked null test skips locking when there is no queue, and the test is repeated under
     * the lock because clear may null the field in between; ArrayList.remove(Object) drops only
     * the first occurrence of the thread.
     */
    public void endSynchronizedAccessViaUrlRoot() {
        if (_arrSynchronizedAccessViaUrlRoot != null) {
            synchronized (this) {
                if (_arrSynchronizedAccessViaUrlRoot != null) {
                    Thread threadMe = Thread.currentThread();
                    _arrSynchronizedAccessViaUrlRoot.remove(threadMe);
                }
            }
        }
    }

    /**
     * Built by getPerChannel and set back to null by close.
     */
    PerChannel[] _channels;

    public class PerChannel {
        public byte[] _data;
        public int _dataLength;
        public ByteBuffer _dataDirect;

        Bitmap _bitmap;
        public void setBitmap(Bitmap bitmap) {
            _bitmap = bitmap;
        }
        /**
         * Hands the bitmap over once: a second call returns null until setBitmap stores another.
         */
        public Bitmap getBitmap() {
            Bitmap ret = _bitmap;
            _bitmap = null;
            return ret;
        }
    }

    /**
     * The array is sized by iNumChannels only on the first call and never grows. Any iChannelNeeded at
     * or beyond that first size gives null.
     */
    public PerChannel getPerChannel(int iNumChannels, int iChannelNeeded) {
        PerChannel perChannel = null;
        if (_channels == null) {
            _channels = new PerChannel[iNumChannels];
            for (int ii = 0; ii < iNumChannels; ii++) {
                _channels[ii] = new PerChannel();
            }
        }
        // For example, a first call with iNumChannels 4 allows indexes 0 to 3; a later request for
        // channel 4 gives null even if a larger count is passed.
        if (_channels.length > iChannelNeeded) {
            perChannel = _channels[iChannelNeeded];
        }

        return perChannel;
    }

    /**
     * The host, user and extra values are used only when no persisted object exists yet; the
     * second null test under the lock stops two threads from both creating one.
     */
    public HostInfoPersisted getPersistedInfo(String strHost, String strUser, String strExtra) {
        if (_persistedInfo == null) {
            synchronized (this) {
                if (_persistedInfo == null) {
                    _persistedInfo = new HostInfoPersisted(strHost, strUser, strExtra);
                }
            }
        }
        return _persistedInfo;
    }
}
