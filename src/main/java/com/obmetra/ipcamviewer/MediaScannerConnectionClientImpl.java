/*
 * Asks the media scanner to index one file. The constructor stores the path and MIME type and
 * connects; the connected callback scans them, and the completion callback disconnects. The object
 * acts as its own callback, so nothing needs to be called after construction.
 */
package com.obmetra.ipcamviewer;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class MediaScannerConnectionClientImpl implements MediaScannerConnection.MediaScannerConnectionClient
{
    private MediaScannerConnection mConnection;
    private Context mContext;
    private String mPath;
    private String mMimeType;
    
    public MediaScannerConnectionClientImpl(Context context, String path, String mimeType) {
       mContext = context;
       mPath = path;
       mMimeType = mimeType;
       mConnection = new MediaScannerConnection(mContext, this);
       mConnection.connect();
    }
    public void onMediaScannerConnected() 
    {
    	mConnection.scanFile(mPath, mMimeType);
    }
    public void onScanCompleted(String path, Uri uri) 
    {
    	mConnection.disconnect();
    	mContext = null;
    }
    
}
