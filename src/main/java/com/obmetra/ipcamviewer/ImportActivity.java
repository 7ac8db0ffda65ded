/*
 * Imports camera definitions from an XML document that another app or a link hands to this
 * activity. onCreate decides from the Intent whether there is anything to import; if so it shows a
 * progress dialog and runs run() on a daemon thread, and otherwise it shows a toast and closes the
 * app. run() reads the XML from a content URI, a file or an ipcamxml link into the camera
 * database. It then posts to the UI thread an alert that reports the outcome. On success the
 * alert's dismissal opens the camera list; on failure it closes the app.
 */
package com.obmetra.ipcamviewer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.obmetra.WebCamViewerCommon.BaseActivity;
import com.obmetra.androidutils.ViewUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.ipcamviewer.background.RecordService;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdatabase.WebCamCamerasDbUtils;
import com.obmetra.webcamdrivers.DemoCams;
import com.obmetra.webcamdrivers.WebCamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class ImportActivity extends BaseActivity implements Runnable {
    public static final String TAG = ImportActivity.class.getSimpleName();

    ProgressDialog  _pd;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.import_activity);
        boolean bImport = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Accepts either an XML MIME type with a data URI, or a data string that starts with
            // "ipcamxml" or ends in ".ipcamxml".
            if ("text/xml".equals(intent.getType()) || "application/xml".equals(intent.getType())) {
                if (intent.getData() != null) {
                    bImport = true;
                }
            } else if (intent.getDataString() != null) {
                String url = intent.getDataString();
                if (url.startsWith("ipcamxml") || url.endsWith(".ipcamxml")) {
                    bImport = true;
                }
            }
        }
         
        if (bImport) {
            _pd = ProgressDialog.show(this, getString(R.string.import_activity_name), "Importing camera(s)...", true, false);
            Thread thread = new Thread(this);
            thread.setDaemon(true);
            thread.start();
        }
        
        if (!bImport) {
            Toast toast = Toast.makeText(this, R.string.nothing_to_import, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
 
            finish();
            finishApp();
        }
    }

    /**
     * Runs on the background thread started in onCreate; it must not touch views directly and
     * reports back via runOnUiThread.
     */
    public void run() {
        final Ptr<Boolean> result = new Ptr<Boolean>(false);
        Boolean bResult = false;
        
        WebCamCamerasDb camerasDb = new WebCamCamerasDb(this);
        camerasDb.open();
        InputStream inputStream = null;
        
        // Holders that importXml is given and that are read back after it returns: the first
        // imported camera's id (starts at -1) and whether existing cameras were overwritten.
        final Ptr<Integer> firstCameraId = new Ptr<Integer>(-1);
        final Ptr<Boolean> overwrite = new Ptr<Boolean>(false);
        WebCamUtils.CreateSocketResponse socketResponse = null;
        
        try {
            Intent intent = getIntent();
            Uri uri = intent.getData();
            String scheme = uri.getScheme();
            
            // Picks the stream by URI scheme; any other scheme leaves inputStream null, so the
            // import is reported as failed.
            if (scheme.startsWith("content")) {
                inputStream = getContentResolver().openInputStream(uri);
            }
            else if (scheme.startsWith("file")) {
              File file = new File(uri.getSchemeSpecificPart());
              inputStream = new FileInputStream(file);
            }
            else if (scheme.startsWith("ipcamxml")) {
            	int readTimeoutInMs = 15 * 1000;
            	final boolean bBuffered = false;
            	socketResponse = WebCamUtils.createSocketResponse(intent.getDataString().replace("ipcamxml://", "http://"), null, null, null, readTimeoutInMs, (String) null, bBuffered);
            	inputStream = socketResponse.getInputStream();
            }
            
            // free version only imports a limited number of cameras
            int nCamerasParse = UpgradeUtils.isUpgraded(this) ? Integer.MAX_VALUE : 6;
            
            if (inputStream != null) {
                // The import only counts as successful if at least one camera was imported;
                // afterwards DemoCams cleans out invalid cameras from the database.
                int importCount = WebCamCamerasDbUtils.importXml(camerasDb, nCamerasParse, overwrite, inputStream, firstCameraId);

                DemoCams.deleteInvalidCameras(this, camerasDb);

                if (importCount > 0) {
                    result.set(true);
                }
            }
 
        } catch (Exception e) {
            // Any failure, including a null URI or an unreadable stream, falls through with result
            // still false.
            Log.e(TAG, "import camera(s) failed", e);
        } finally {
            // The stream, the socket response and the database are closed whether or not the
            // import succeeded.
            CloseUtils.close(inputStream);
            WebCamUtils.close(socketResponse);
            camerasDb.close();
        }
        
        bResult = Boolean.TRUE.equals(result.get());
        final boolean bResult_ = bResult;
        
        runOnUiThread(new Runnable() { public void run() {
            boolean _bResult = bResult_;

            _pd.dismiss();
            
            int msgId = R.string.alert_import_failed;
            if (bResult_) {
                // On success the message depends on whether existing cameras were overwritten.
                msgId = overwrite.get() ? R.string.alert_import_succeeded : R.string.alert_import_succeeded_no_overwrite;
            }
            AlertDialog dialog = new AlertDialog.Builder(ImportActivity.this).setMessage(msgId).setPositiveButton(android.R.string.ok, null).create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    // On success it restarts recording if record mode is on, then opens the camera
                    // list at the first imported camera with the task stack cleared; on failure it
                    // shuts the app down.
                    if (_bResult) {
                        Settings settings = Settings.createFromSharedPreferences(getSharedPreferences("SharedPrefs", MODE_PRIVATE));
                        if (settings.getRecordMode()) {
                            RecordService.actionRestartService(ImportActivity.this);
                        }
                        Intent camerasIntent = CamerasActivity.getActivityIntent(ImportActivity.this, firstCameraId.get());
                        ViewUtils.intentClearTaskList(camerasIntent);
                        startActivity(camerasIntent);
                        finish();
                    } else {
                        finish();
                        finishApp();
                    }
                }
            });
            dialog.show();
        }});
    }
}
