/*
 * Appends leveled log lines to a file, optionally batching them in memory, and renames the file to
 * a ".bak" copy once it grows past a byte limit. logMsg filters by level and formats the line with
 * createMsg. It then either writes at once through writeMsg or caches until a size or age limit
 * triggers internalFlush. flush and swapCurrentFileToBackup also drain the cache. logMsg, flush,
 * swapCurrentFileToBackup and getCurrentLogContent are synchronized on the instance.
 */
package com.obmetra.WebCamViewerCommon;

import android.content.Context;

import com.obmetra.androidutils.FragmentationUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;

public class AppLogFile {

	final static String LEVEL_INFO  = "Info";
	final static String LEVEL_WARN  = "Warn";
	final static String LEVEL_ERROR = "Error";
	
	public enum LEVEL {
		INFO(LEVEL_INFO),
		WARN(LEVEL_WARN),
		ERROR(LEVEL_ERROR);
		
		String _strDescr;
		LEVEL(String strDescr)
		{
			_strDescr = strDescr;
		}
		
		public String getDescr()
		{
			return _strDescr;
		}
	};
	
	File _filePath;
	LEVEL _level;
	/**
	 * Byte limit compared with _iWrittenSinceLastSwap; a swap happens only once the count is
	 * strictly greater.
	 */
	int _iMaxLogSize;
	int _iWrittenSinceLastSwap;
	
	/**
	 * When both cache limits are zero or less, caching is off and each message is written at once.
	 */
	long _lCacheMillis;
	int _iCacheMaxChars;
	StringBuilder _bufCache;
	long _lFirstWriteIntoCacheMillis;
	
	public AppLogFile(Context context, String strLogFile, LEVEL level, int iMaxLogSize, long lCacheMillis, int iCacheMaxChars)
	{
		// strLogFile
		// > if filename starts with "/" - set it to this path
		// > otherwise, set it to <files-path>/<filename>
	
		if( strLogFile.startsWith("/") == false ) {
			strLogFile= FragmentationUtils.getInternalFilesDir(context) + "/" + strLogFile;
		}
		
		_filePath= new File(strLogFile);
		_level= level;
		_iMaxLogSize= iMaxLogSize;
		_iWrittenSinceLastSwap= 0;
		// Starting the counter at the existing file size keeps counting toward the same limit
		// across restarts.
		if( _filePath.exists() )
			_iWrittenSinceLastSwap= (int)_filePath.length();
		
		_lCacheMillis= lCacheMillis;
		_iCacheMaxChars= iCacheMaxChars;
		_bufCache= new StringBuilder();
	}
	
	public void setLevel(LEVEL level)
	{	
		_level= level;
	}
	
	OutputStream createOutputStream()
	{
		FileOutputStream streamOut= null;
		
		try {
			streamOut= new FileOutputStream(_filePath, true);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return streamOut;
	}

	/**
	 * Builds "date - class - Level - message", plus " - error" when ex is given. The exception's
	 * toString is used when its message is null or empty.
	 */
	StringBuilder createMsg(LEVEL level, String strClass, String strMessage, Throwable ex)
	{
		StringBuilder buf = new StringBuilder();

		final String date = StringUtils.dateTimeMillisToString(new Date());
		buf.append(date);
		buf.append(" - ");
		buf.append(strClass);
		buf.append(" - ");
		buf.append(level.getDescr());
		buf.append(" - ");
		buf.append(strMessage == null ? "" : strMessage);
		if (ex != null) {
			String strError = ex.getMessage();
			if (strError == null || strError.length() == 0) {
				strError = ex.toString();
			}
			buf.append(" - ");
			buf.append(strError);
		}

		return buf;
	}
	
	/**
	 * Opens the file in append mode for this one write and then closes it. Only bytes actually
	 * written, in the default charset, are added to the counter.
	 */
	boolean writeMsg(String strMsg)
	{
		OutputStream streamOut= null;
		
		try {
			streamOut= createOutputStream();
			if( streamOut == null ) 
				return false;
			
			byte bytes[]= strMsg.getBytes();
			streamOut.write(bytes);
			_iWrittenSinceLastSwap+= bytes.length;
			return true;
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		finally { CloseUtils.close(streamOut); }
		
		return false;
	}
	
	void internalFlush()
	{
		writeMsg(_bufCache.toString());
		_bufCache.setLength(0);
		_lFirstWriteIntoCacheMillis= 0;
	}
	
	/**
	 * The configured level is a minimum: INFO logs all levels, WARN logs WARN and ERROR, and ERROR
	 * logs only ERROR. Returns the formatted line without its CRLF, or null when the message is
	 * filtered out.
	 */
	public synchronized String logMsg(LEVEL level, String strClass, String strMsg, Throwable ex)
	{
		boolean bShouldLog= false;
		
		switch( level ) {
		case INFO:
			if( _level == LEVEL.INFO )
				bShouldLog= true;
			break;
		case WARN:
			if( _level == LEVEL.INFO ||
				_level == LEVEL.WARN )
				bShouldLog= true;
			break;
		case ERROR:
			if( _level == LEVEL.INFO ||
				_level == LEVEL.WARN ||
				_level == LEVEL.ERROR )
				bShouldLog= true;
			break;
		}
		
		if( bShouldLog == false )
			return null;
		
		StringBuilder buf= createMsg(level, strClass, strMsg, ex);
		String strResult= buf.toString();
		buf.append("\r\n");
		
		// In uncached mode each write can trigger a swap immediately; in cached mode the size
		// check waits for flush().
		if( _iCacheMaxChars <= 0 &&
			_lCacheMillis <= 0 ) {
			writeMsg(buf.toString());
			if( _iWrittenSinceLastSwap > _iMaxLogSize ) {
				// swap
				swapCurrentFileToBackup();
			}
			return strResult;
		}
	
		if( _bufCache.length() == 0 )
			_lFirstWriteIntoCacheMillis= System.currentTimeMillis();
		
		_bufCache.append(buf.toString());
		
		boolean bFlush= false;
		
		// Example: with a 1000-char limit, a 990-char cache plus a 20-char line reaches 1010 and
		// is flushed. The age test counts from the first line cached since the last flush.
		if( _iCacheMaxChars > 0 && _bufCache.length() > _iCacheMaxChars )
			bFlush= true;
		else if( _lFirstWriteIntoCacheMillis > 0 &&
			(System.currentTimeMillis() - _lFirstWriteIntoCacheMillis) > _lCacheMillis )
			bFlush= true;
		
		if( bFlush == false )
			return strResult; // keep caching
		
		internalFlush();
		return strResult;
	}
	
	public String logInfo(String strClass, String strMsg, Throwable ex)
	{
		return logMsg(LEVEL.INFO, strClass, strMsg, ex);
	}

	public String logWarning(String strClass, String strMsg, Throwable ex)
	{
		return logMsg(LEVEL.WARN, strClass, strMsg, ex);
	}
	
	public String logError(String strClass, String strMsg, Throwable ex)
	{
		return logMsg(LEVEL.ERROR, strClass, strMsg, ex);
	}
	
	public synchronized void flush()
	{	
		if( _bufCache.length() > 0 )
			internalFlush();
				
		if( _iWrittenSinceLastSwap > _iMaxLogSize ) {
			// swap
			swapCurrentFileToBackup();
		}
	}
	
	public synchronized void swapCurrentFileToBackup()
	{
		// The marker goes into the file that is about to become the backup.
		_bufCache.append("--- log swapped");
		
		internalFlush();

		if( _filePath.exists() ) {
			String strNewName= _filePath.getAbsolutePath();
			strNewName+= ".bak";
			File newFile= new File(strNewName);
			// Only one backup is kept, so any older .bak is deleted first.
			if( newFile.exists() )
				newFile.delete();
			_filePath.renameTo(newFile);
		}
		
		_iWrittenSinceLastSwap= 0;	
	}
	
	public synchronized String getCurrentLogContent()
	{
		// Null when no log file exists yet.
		if( _filePath.exists() == false ) 
			return null;
		
		return SdCardUtils.readFromFileNoEx(_filePath.getAbsolutePath());
	}
}
