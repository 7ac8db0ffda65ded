/*
 * Keeps the app-wide record-mode status as a lazily created singleton and notifies
 * RecordStatusListener observers through the inherited fire object. setStatus stores the text and
 * error flag, tracks the streak of consecutive errors, writes the text to a rolling log file in
 * the record directory and forwards the formatted line to listeners. setDiskStatistics turns raw
 * byte counts into the free-percent and gigabyte strings that callers read back.
 */
package com.obmetra.ipcamviewer.background;

import android.content.Context;
import android.util.Log;

import com.obmetra.WebCamViewerCommon.AppLogFile;
import com.obmetra.ipcamviewer.RecordSettings;
import com.obmetra.listeners.InterfaceListeners;

import java.text.DecimalFormat;

public class RecordStatus extends InterfaceListeners<RecordStatusListener> {
	public static String DEFAULT_STATUS_OFF = "Record Mode - OFF";

    /**
     * Volatile so that getStatus, which takes no lock, sees the latest text written by the
     * synchronized setStatus.
     */
    volatile String _strCurrStatus = DEFAULT_STATUS_OFF;
    boolean _bCurrStatusIsError;
    int _iContinuousErrors;
    long _lContinuousErrorsStartMillis;
    String _strTotalFps;
    long _lFreeBytes;
    long _lUsedBytes;
    long _lTotalBytes;
    String _strFreePercent = "";
    DecimalFormat _formatFreeUnits = new DecimalFormat("0.00");
    String _strFreeUnits= "";
	Throwable _lastException;
	AppLogFile _tempLog;
	
    static volatile RecordStatus g_singleton;
    private RecordStatus(Context context) {
    	super(RecordStatusListener.class);

    	AppLogFile.LEVEL level = AppLogFile.LEVEL.INFO;
    	String recordDirPath = RecordSettings.getSingleton(context).getRecordPath();
    	_tempLog = new AppLogFile(context, recordDirPath + "/" + "record_mode.log", level, 5242880, 10000L, 1200);
    }
    
    public AppLogFile getLogger() { return _tempLog; }

    /**
     * Tracks a streak of errors. For example, three error calls then one normal call move the
     * count 1, 2, 3, then 0, and the start time is stamped only on the first of the three.
     */
    public synchronized void setStatus(String str, boolean bInError) {
    	_strCurrStatus = str;
		_bCurrStatusIsError = bInError;
		if (bInError) {
			if (_iContinuousErrors==0)
				_lContinuousErrorsStartMillis = System.currentTimeMillis();
			_iContinuousErrors++;
			Log.e(RecordStatus.class.getSimpleName(), "Record Error: " + str + ", Exception: " + _lastException + ")");
		}
		else
			_iContinuousErrors = 0;
		fire.onStatusChange(str, bInError);

    	AppLogFile.LEVEL level = (bInError ? AppLogFile.LEVEL.ERROR : AppLogFile.LEVEL.INFO);
    	// non-error status texts that still report a problem are logged as warnings
    	if (!bInError) {
    		if (str.contains("failed") || str.contains("error") || str.contains("xception")) 
    			level = AppLogFile.LEVEL.WARN;
    	}
    	
    	String cat = "RecordMode";
		// The entry carries the exception that setLastException stored most recently, for
		// non-error statuses too, because nothing here clears it.
		String logStr = _tempLog.logMsg(level, cat, str, _lastException);
   		fire.onLogMsg(logStr);
	}
    
    public String getStatus() { return _strCurrStatus; }
    public boolean isCurrStatusInError() { return _bCurrStatusIsError; }
    public int getContinuousErrors() { return _iContinuousErrors; }
    public long getContinuousErrorsStartMillis() { return _lContinuousErrorsStartMillis; }
    
    public void setLastException(Throwable e) { _lastException = e; }
    public Throwable getLastException() { return _lastException; }
	
	public void setTotalFps(String str) { _strTotalFps = str; }
	public String getTotalFps() { return _strTotalFps; }
	
	public void setDiskStatistics(long lFreeBytes, long lUsedBytes, long lTotalBytes) {
		_lFreeBytes = lFreeBytes;
		_lUsedBytes = lUsedBytes;
		_lTotalBytes = lTotalBytes;
		// A negative free size, or a zero or negative total that would divide by zero below, sets
		// both strings to "???".
		if (lFreeBytes < 0 || lTotalBytes<=0) {
			_strFreePercent = "???";
			_strFreeUnits = "???";
		}
		else {
			// The multiply by 100L is done in long arithmetic before the division. For example, 30
			// free of 120 gives 3000/120 = 25%.
			int iPercent = (int)(100L * lFreeBytes / lTotalBytes);
			
			_strFreePercent = iPercent + "%";
			
			// Converts bytes to GiB with two decimals. For example, 1610612736 bytes gives "1.50
			// GB".
			float fVal = (float)lFreeBytes / 1024.0f / 1024.0f / 1024.0f;
	        _strFreeUnits = _formatFreeUnits.format(fVal) + " GB";
		}
	}
	
	public String getFreePercent() { return _strFreePercent; }
	public String getFreeUnits() { return _strFreeUnits; }
    public long getUsedBytes() { return _lUsedBytes; }
    public long getFreeBytes() { return _lFreeBytes; }
    public long getTotalBytes() { return _lTotalBytes; }

    /**
     * Double-checked creation on the volatile field. Only the first caller's context fixes the log
     * path; contexts passed on later calls are ignored.
     */
    public static RecordStatus getSingleton(Context context) {
		if (g_singleton==null) {
			synchronized (RecordSettings.class) {
				if (g_singleton==null)
		    		g_singleton = new RecordStatus(context);
			}
		}
		return g_singleton;
	}	
}
