/*
 * Callbacks for record-mode status changes with their error flag, and for each formatted log line.
 */
package com.obmetra.ipcamviewer.background;

public interface RecordStatusListener {
	public void onStatusChange(String status, boolean bIsError);
	public void onLogMsg(String str);
}
