/*
 * Lets the user edit recording settings held in the RecordSettings singleton. These cover the
 * record folder, recycle threshold, discard age, capture rates, quality, motion-detection hold
 * time and motion email notification. onCreate loads each stored value into its widget, and
 * saveSettings copies the widgets back and persists them; doBack validates, saves, stops any
 * clearing work and returns to RecordViewActivity. The two clearing buttons run runClearPath or
 * runClearAll on a daemon thread that shares _pd, _threadClear and the _bStopThreadClear flag with
 * the UI thread, and while one runs the activity listens to RecordStatus so status text reaches
 * the progress dialog. A separate SendTestEmailThread asks a server to verify the typed address
 * and reports the outcome in a toast.
 */
package com.obmetra.ipcamviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lamerman.FileDialog;
import com.obmetra.WebCamViewerCommon.ForceFinishActivity;
import com.obmetra.WebCamViewerCommon.SpinnerUtils;
import com.obmetra.androidutils.DialogUtils;
import com.obmetra.androidutils.FragmentationUtils;
import com.obmetra.common.FileUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.ipcamviewer.background.BackgroundRecord;
import com.obmetra.ipcamviewer.background.MotionEventMarkers;
import com.obmetra.ipcamviewer.background.RecordService;
import com.obmetra.ipcamviewer.background.RecordStatus;
import com.obmetra.ipcamviewer.background.RecordStatusListener;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.recreation.RecreationManager;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as a RecordStatusListener only for the duration of a clear operation, inside
 * runClearPath and runClearAll, and unregisters when that worker finishes.
 */
public class RecordSettingsActivity extends ForceFinishActivity
    implements RecordStatusListener
{
    /**
     * Builds the explicit intent other screens use to open this one; no extras are needed because
     * every value is read from RecordSettings in onCreate.
     */
    public static Intent createIntent(Context ctx)
    {
        return new Intent(ctx, RecordSettingsActivity.class);
    }
    /**
     * Request code for the FileDialog folder picker; onActivityResult ignores results carrying any
     * other code.
     */
    static final int SELECT_DIR = 1;
    RecordSettings _recordSettings;
    TextView _textRecordPath;

    Spinner _spinnerRecycleAt;
    Spinner _spinnerDiscardAfterDays;
    Spinner _spinnerRateIpcam;
    Spinner _spinnerRateWebcam;
    Spinner _spinnerQuality;
    Spinner _spinnerStayInMd;
    
    /**
     * Progress dialog shown during a clear operation; stopClearPath only acts while it is
     * non-null, and the worker's UI callback sets it back to null after dismissing it.
     */
    ProgressDialog _pd;
    /**
     * Worker running runClearPath or runClearAll; the worker sets it back to null as its last
     * step, which is what ends the wait loop in stopClearPath.
     */
    Thread _threadClear;
    /**
     * Stop flag shared between the UI thread and the clearing worker: reset to false before each
     * start, set to true by stopClearPath, and handed to the deletion helpers.
     */
    Ptr<Boolean> _bStopThreadClear = new Ptr<Boolean>();
    
    CheckBox _cbMotionNotifEnable;
    TextView _textMotionEmailAddress;
    Button   _btnMotionCheckEmailAddress;
    Button   _btnSendTestEmail;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.record_settings);

        // Widgets are filled from this shared object here and written back into the same object by
        // saveSettings, so nothing typed on this screen is persisted until that runs.
        _recordSettings = RecordSettings.getSingleton(this);

        _textRecordPath = (TextView)findViewById(R.id.txtRecordPath);
        _textRecordPath.setText(_recordSettings._strRecordPath);

        Button default_path = (Button)findViewById(R.id.btn_default_path);
        default_path.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // From KitKat on, the user picks between primary and secondary storage; older
                // releases go straight to the primary default. Only the text field changes here,
                // and the choice is stored when saveSettings runs.
                if(FragmentationUtils.getSdkInt()>=Build.VERSION_CODES.KITKAT) {
                    ArrayList<String> options = new ArrayList<String>();
                    options.add(getString(R.string.record_setting_primary_storage));
                    options.add(getString(R.string.record_setting_secondary_storage));

                    DialogUtils.askSimpleQuestionDialog(RecordSettingsActivity.this, R.string.record_setting_default_path, R.string.record_setting_default_path, options, new DialogUtils.Stub() {
                        @Override
                        public void notifyOk(String result) {
                            // Compares the returned label against the same string resources used
                            // to build the options, so a result matching neither leaves the path
                            // unchanged.
                            if(getString(R.string.record_setting_primary_storage).equals(result)) {
                                _textRecordPath.setText(RecordSettings.getDefaultRecordDirectory(getApplicationContext()));
                            } else if(getString(R.string.record_setting_secondary_storage).equals(result)) {
                                _textRecordPath.setText(RecordSettings.getSecondaryStorageDirectory(getApplicationContext()));
                            }
                        }
                    });
                } else {
                    _textRecordPath.setText(RecordSettings.getDefaultRecordDirectory(getApplicationContext()));
                }
            }
        });

        Button choose_path = (Button)findViewById(R.id.btn_choose_path);
        choose_path.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // see com.lamerman
                
                Intent intent = new Intent(getBaseContext(), FileDialog.class);
                // The chosen folder comes back through onActivityResult under SELECT_DIR; the
                // picker starts at the path currently typed in and is allowed to return a
                // directory.
                intent.putExtra("ROOT_DIR", "/");
                intent.putExtra("START_PATH", _textRecordPath.getText().toString());
                intent.putExtra("CAN_SELECT_DIR", true);
                intent.putExtra("SELECTION_MODE", 1);
                intent.putExtra("FORMAT_FILTER", new String[] { "xxxxxxxxxx" }); // a filter that won't match any files
                intent.putExtra("ACTIVITY_TITLE", getString(R.string.record_setting_choose_path_activity_title));
                RecordSettingsActivity.this.startActivityForResult(intent, SELECT_DIR);
            
            }
        });

        Button test_path = (Button)findViewById(R.id.btn_test_path);
        test_path.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                String strRecordPath = _textRecordPath.getText().toString();
                // Shows a dialog with the outcome; testing also creates the folder if it does not
                // exist yet.
                testRecordPath(strRecordPath, true);
            }
        });

        //-----------------------------------------------------------------------
        _spinnerRecycleAt = (Spinner)findViewById(R.id.spinnerMaxDiskspace);
        // Entries and values come from paired array resources and are turned into an Integer list;
        // selectSpinnerValue then preselects the stored megabyte value.
        List<Integer> recycleAtIntegers = SpinnerUtils.loadSpinnerOptions(this,
            R.array.record_recycle_at_entries,
            R.array.record_recycle_at_values,
            Integer.class);

        ArrayAdapter<Integer> adapterRecycleAt = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item, recycleAtIntegers);
        
        adapterRecycleAt.setDropDownViewResource(R.layout.spinner_dropdown_item);
        
        _spinnerRecycleAt.setAdapter(adapterRecycleAt);

        SpinnerUtils.selectSpinnerValue(_spinnerRecycleAt, _recordSettings._iRecycleAtMb);
        
        //-----------------------------------------------------------------------
        _spinnerDiscardAfterDays = (Spinner)findViewById(R.id.spinnerDiscardAfterDays);
        List<Integer> discardAfterIntegers = SpinnerUtils.loadSpinnerOptions(this,
            R.array.record_discard_after_days_entries,
            R.array.record_discard_after_days_values,
            Integer.class);
        
        ArrayAdapter<Integer> adapterDiscardAfter = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item, discardAfterIntegers);
        
        adapterDiscardAfter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        
        _spinnerDiscardAfterDays.setAdapter(adapterDiscardAfter);
        
        SpinnerUtils.selectSpinnerValue(_spinnerDiscardAfterDays, _recordSettings._iDiscardAfterDays);
        
        //-----------------------------------------------------------------------
        Settings settings = Settings.createFromSharedPreferences(getSharedPreferences("SharedPrefs", 0));

        Button clear_path = (Button)findViewById(R.id.btn_clear_path);
        clear_path.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                String strTitle = RecordSettingsActivity.this.getResources().getString(R.string.record_setting_clear_path);
                String strMsg = RecordSettingsActivity.this.getResources().getString(R.string.record_setting_clear_path_descr);
                
                // Indeterminate and cancelable; cancelling runs stopClearPath, which blocks until
                // the worker exits. The dialog text is later replaced by status messages arriving
                // through onStatusChange.
                _pd = ProgressDialog.show(RecordSettingsActivity.this,
                    strTitle, strMsg, true/*indeterminate*/, true/*cancel*/);
                
                _pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog)
                    {
                        stopClearPath();
                    }
                });
                
                // Must be reset before starting, otherwise a flag left true by an earlier cancel
                // would mark the new run as aborted and suppress its result dialog.
                _bStopThreadClear.set(false);
                
                _threadClear = new Thread() {
                    public void run()
                    {
                        runClearPath();
                    }
                };
                // Daemon, so a pending clear does not keep the process alive on its own.
                _threadClear.setDaemon(true);
                _threadClear.start();
            }
        });
        clear_path.setEnabled(settings.getRecordMode()==false);

        // Same dialog, stop flag and thread handling as the clear-path button, but the worker
        // deletes the whole record folder instead of trimming it.
        Button clear_all = (Button)findViewById(R.id.btn_clear_all);
        clear_all.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                String strTitle = RecordSettingsActivity.this.getResources().getString(R.string.record_setting_clear_all);
                String strMsg = RecordSettingsActivity.this.getResources().getString(R.string.record_setting_clear_path_descr);
                
                _pd = ProgressDialog.show(RecordSettingsActivity.this,
                        strTitle, strMsg, true/*indeterminate*/, true/*cancel*/);
                
                _pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog)
                    {
                        stopClearPath();
                    }
                });
                
                _bStopThreadClear.set(false);
                
                _threadClear = new Thread() {
                    public void run()
                    {
                        runClearAll();
                    }
                };
                _threadClear.setDaemon(true);
                _threadClear.start();
            }
        });
        clear_all.setEnabled(settings.getRecordMode()==false);
        
        //-----------------------------------------------------------------------
        // common values
        List<Integer> rateIntegers = SpinnerUtils.loadSpinnerOptions(this,
            R.array.record_rate_entries,
            R.array.record_rate_values,
            Integer.class);
        
        //-----------------------------------------------------------------------
        _spinnerRateIpcam = (Spinner)findViewById(R.id.spinnerRateIpcam);
        
        // Both rate spinners share one options list but get their own adapters, so each keeps its
        // own selection.
        ArrayAdapter<Integer> adapterRate = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item, rateIntegers);
        
        adapterRate.setDropDownViewResource(R.layout.spinner_dropdown_item);
        
        _spinnerRateIpcam.setAdapter(adapterRate);

        SpinnerUtils.selectSpinnerValue(_spinnerRateIpcam, _recordSettings._iRateIpcamSeconds);
        
        //-----------------------------------------------------------------------
        _spinnerRateWebcam = (Spinner)findViewById(R.id.spinnerRateWebcam);
        
        ArrayAdapter<Integer> adapterWebcam = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item, rateIntegers);
        
        adapterWebcam.setDropDownViewResource(R.layout.spinner_dropdown_item);
        
        _spinnerRateWebcam.setAdapter(adapterWebcam);

        SpinnerUtils.selectSpinnerValue(_spinnerRateWebcam, _recordSettings._iRateWebcamSeconds);

        //-----------------------------------------------------------------------
        List<Integer> quality = SpinnerUtils.loadSpinnerOptions(this,
            R.array.record_quality_entries,
            R.array.record_quality_values,
            Integer.class);

        _spinnerQuality = (Spinner)findViewById(R.id.spinnerQuality);
        
        ArrayAdapter<Integer> adapterQuality = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item, quality);
        
        adapterQuality.setDropDownViewResource(R.layout.spinner_dropdown_item);
        
        _spinnerQuality.setAdapter(adapterQuality);

        SpinnerUtils.selectSpinnerValue(_spinnerQuality, _recordSettings._iRecordQuality);
        
        //-----------------------------------------------------------------------
        _spinnerStayInMd = (Spinner)findViewById(R.id.spinnerStayInMd);
        List<Integer> stayInMds = SpinnerUtils.loadSpinnerOptions(this,
                R.array.record_stay_in_md_entries,
                R.array.record_stay_in_md_values,
                Integer.class);
        
        ArrayAdapter<Integer> adapterStayInMds = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item, stayInMds);
        
        adapterStayInMds.setDropDownViewResource(R.layout.spinner_dropdown_item);
        
        _spinnerStayInMd.setAdapter(adapterStayInMds);

        // The motion-detection hold time goes through a getter here and setStayInMdSeconds in
        // saveSettings rather than through a field.
        SpinnerUtils.selectSpinnerValue(_spinnerStayInMd, _recordSettings.getStayInMdSeconds());
        
        //-----------------------------------------------------------------------
        _cbMotionNotifEnable = (CheckBox)findViewById(R.id.motion_notif_enable);
        _cbMotionNotifEnable.setChecked(_recordSettings.getRecordMotionNotifEnable());
        
        //-----------------------------------------------------------------------
        _textMotionEmailAddress = (TextView)findViewById(R.id.motion_email_address);
        _textMotionEmailAddress.setText(_recordSettings._strRecordMotionEmailAddress);
        
        //-----------------------------------------------------------------------
        _btnMotionCheckEmailAddress = (Button)findViewById(R.id.motion_check_email_status);
        _btnMotionCheckEmailAddress.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String emailAddress = _textMotionEmailAddress.getText().toString();
                
                // A valid address is saved before opening the notification settings screen, so the
                // stored settings already hold it when that screen starts; anything else only
                // shows a toast.
                if(StringUtils.isEmpty(emailAddress)==false &&
                   StringUtils.isEmailAddressValid(emailAddress))
                {
                    saveSettings();
                    
                    MotionNotificationSettingsActivity.showActivity(RecordSettingsActivity.this);
                }
                else
                {
                    Toast toast = Toast.makeText(RecordSettingsActivity.this,
                        R.string.record_setting_email_invalid, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });
        // Both email buttons start enabled only on upgraded installs; the Settings.isAm block
        // further down can still disable them.
        _btnMotionCheckEmailAddress.setEnabled(UpgradeUtils.isUpgraded(this));
        
        //-----------------------------------------------------------------------
        _btnSendTestEmail = (Button)findViewById(R.id.send_test_email);
        _btnSendTestEmail.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Ignores taps while a send is already in flight; the thread clears this field in
                // its finally block.
                if(_threadSendTestEmail!=null)
                    return;
                
                String emailAddress = _textMotionEmailAddress.getText().toString();
                
                if(StringUtils.isEmpty(emailAddress)==false &&
                   StringUtils.isEmailAddressValid(emailAddress))
                {
                    // Stays disabled until the worker's UI callback re-enables it, which also
                    // blocks repeat taps while a send is pending.
                    _btnSendTestEmail.setEnabled(false);
                    
                    // Settings are saved before sending, though the thread itself reads the
                    // address straight from the text field.
                    saveSettings();

                    _threadSendTestEmail = new SendTestEmailThread();
                    _threadSendTestEmail.setDaemon(true);
                    _threadSendTestEmail.start();
                    
                    Toast toast = Toast.makeText(RecordSettingsActivity.this,
                        R.string.record_setting_sending_test_email, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                else
                {
                    Toast toast = Toast.makeText(RecordSettingsActivity.this,
                        R.string.record_setting_email_invalid, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });
        _btnSendTestEmail.setEnabled(UpgradeUtils.isUpgraded(this));

        //-----------------------------------------------------------------------
        TextView sms_help = (TextView) findViewById(R.id.sms_help);
        // Web links in the help text are made clickable except when Settings.isFireTv returns
        // true.
        if(!Settings.isFireTv())
            Linkify.addLinks(sms_help, Linkify.WEB_URLS);
        
        //-----------------------------------------------------------------------
        TextView motion_notif_availability = (TextView) findViewById(R.id.motion_notif_availability);
        // Runs after the upgrade checks, so when Settings.isAm returns true all four motion
        // controls end up disabled whatever the upgrade state, and the availability label shows
        // the not-available text.
        if(Settings.isAm(this))
        {
            _cbMotionNotifEnable.setEnabled(false);
            _textMotionEmailAddress.setEnabled(false);
            _btnMotionCheckEmailAddress.setEnabled(false);
            _btnSendTestEmail.setEnabled(false);
            motion_notif_availability.setText(R.string.motion_notif_not_available);
        }
        
        //-----------------------------------------------------------------------
        ImageButton backButton = (ImageButton)findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                doBack();
            }
        });
    }

    /**
     * Only a non-empty address that fails the format check blocks leaving; an empty field is
     * accepted and clears the address in saveSettings. On failure an alert is shown and the email
     * field gets focus.
     */
    boolean isDataValid()
    {
        boolean bValid = true;
        
        String emailAddress = _textMotionEmailAddress.getText().toString();
        
        if(StringUtils.isEmpty(emailAddress)==false &&
           StringUtils.isEmailAddressValid(emailAddress)==false &&
           StringUtils.isEmpty(emailAddress)==false)
        {
            bValid = false;

            new AlertDialog.Builder(this)
                .setMessage(R.string.record_setting_email_invalid)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();

            _textMotionEmailAddress.requestFocus();
        }

        return bValid;
    }

    /**
     * Copies every widget back into the singleton, then persists it through
     * saveToSharedPreferences and saveTransferrableSettingsToSdcard. Spinner values are cast to
     * Integer, so each spinner must hold an Integer selection.
     */
    void saveSettings()
    {
        String strRecordPath = _textRecordPath.getText().toString();
        // Strips one trailing slash so, for example, /mnt/rec/ and /mnt/rec are stored alike.
        strRecordPath = filterPath(strRecordPath);
        _recordSettings._strRecordPath = strRecordPath;

        int iRecycleAtMb = (Integer)SpinnerUtils.getSpinnerValue(_spinnerRecycleAt);
        _recordSettings._iRecycleAtMb = iRecycleAtMb;

        int iDiscardAfterDays = (Integer)SpinnerUtils.getSpinnerValue(_spinnerDiscardAfterDays);
        _recordSettings._iDiscardAfterDays = iDiscardAfterDays;
        
        int iRateIpcamSeconds = (Integer)SpinnerUtils.getSpinnerValue(_spinnerRateIpcam);
        _recordSettings._iRateIpcamSeconds = iRateIpcamSeconds;

        int iRateWebcamSeconds = (Integer)SpinnerUtils.getSpinnerValue(_spinnerRateWebcam);
        _recordSettings._iRateWebcamSeconds = iRateWebcamSeconds;

        int iRecordQuality = (Integer)SpinnerUtils.getSpinnerValue(_spinnerQuality);
        _recordSettings._iRecordQuality = iRecordQuality;
        
        int iStayInMdSeconds = (Integer)SpinnerUtils.getSpinnerValue(_spinnerStayInMd);
        _recordSettings.setStayInMdSeconds(iStayInMdSeconds);

        //-----------------------------------------------------------------------
        _recordSettings.setRecordMotionNotifEnable(_cbMotionNotifEnable.isChecked());
        
        // Three cases: empty stores a null address with an available count of 0, a valid address
        // is stored with -1, and a non-empty invalid address matches neither branch, leaving the
        // previously stored address and count untouched.
        String email_address = _textMotionEmailAddress.getText().toString();
        if(StringUtils.isEmpty(email_address))
        {
            _recordSettings.setRecordMotionEmailAddress(null);
            RecordSettings.setRecordMotionEmailCountAvailable(0L);
        }
        else if(StringUtils.isEmailAddressValid(email_address))
        {
            _recordSettings.setRecordMotionEmailAddress(email_address);
            RecordSettings.setRecordMotionEmailCountAvailable(-1L);
        }
        
        _recordSettings.saveToSharedPreferences(this);
        _recordSettings.saveTransferrableSettingsToSdcard(getApplicationContext());
    }
    
    /**
     * Called by RecordStatus while this activity is registered, which happens on the clearing
     * worker; the update is posted to the UI thread, and the null check covers status that arrives
     * after the dialog was dismissed.
     */
    public void onStatusChange(final String strStatus, boolean bIsError)
    {
        runOnUiThread(new Runnable() {
            public void run()
            {
                if(_pd!=null)
                {
                    _pd.setMessage(strStatus);
                }
            }
        });
    }
    public void onLogMsg(String strMsg)
    {
        
    }
    
    /**
     * Runs on the clearing worker and trims recordings only when needed. If free space is at or
     * below the recycle threshold, or the oldest date folder is older than the discard age, it
     * calls freeDiskSpace; otherwise it deletes nothing and just reports the path test result.
     */
    void runClearPath()
    {
        final RecordStatus recordStatus = RecordStatus.getSingleton(getApplicationContext());
        
        recordStatus.addListener(this);

        String strMsg = null;
        
        // Megabytes to bytes in long arithmetic: 1024L promotes the product, so 4096 MB gives
        // 4,294,967,296 bytes, which would overflow an int. A 500 MB setting gives 524,288,000.
        long lRecycleAtBytes = ((Integer)SpinnerUtils.getSpinnerValue(_spinnerRecycleAt)).intValue() * 1024L * 1024L;
        int iDiscardAfterDays = ((Integer)SpinnerUtils.getSpinnerValue(_spinnerDiscardAfterDays)).intValue();
        
        String strRecordPath = _textRecordPath.getText().toString();

        // Passed false because the result dialog is built later through runOnUiThread; a missing
        // folder is still created by this test.
        boolean bPathGood = testRecordPath(strRecordPath, false);
        
        boolean bUserAborted = false;
        
        if(bPathGood==false)
            strMsg = "Problem with record path.";
        else
        {
            final boolean bGotFreeBytes = BackgroundRecord.updateDiskUsage(null, strRecordPath);
            
            if(!bGotFreeBytes)
                strMsg = "Problem with record path.";
            else
            {
                // Strictly greater, so free space exactly equal to the threshold already counts as
                // needing recycling: with a 500 MB setting, 524,288,000 free bytes fails the test.
                boolean bFreeOk = recordStatus.getFreeBytes()>lRecycleAtBytes;
                
                // recordings older than the discard age also need freeing
                if(bFreeOk && iDiscardAfterDays>0)
                {
                    // A discard age of 0 skips this check. Only the oldest date folder is
                    // examined; if it exceeds the limit, say 8 days old with a 7-day limit,
                    // cleanup runs even when space is plentiful.
                    File fileOldestDateFolder = FileUtils.getOldestFolder(strRecordPath);
                    if(fileOldestDateFolder!=null)
                    {
                        if(BackgroundRecord.getDateFolderAgeInDays(fileOldestDateFolder)>iDiscardAfterDays)
                        {
                            bFreeOk = false;
                        }
                    }
                    
                }
                
                if(!bFreeOk)
                {
                    // Receives the stop flag together with the thresholds; on failure the current
                    // RecordStatus text becomes the message shown to the user.
                    bFreeOk = BackgroundRecord.freeDiskSpace(null, strRecordPath, lRecycleAtBytes, _bStopThreadClear, iDiscardAfterDays);
                    
                    if(!bFreeOk)
                        strMsg = recordStatus.getStatus();

                    // Called whether or not freeing succeeded, once any deletion has been
                    // attempted.
                    MotionEventMarkers.notifyRecordingsDeleted(strRecordPath);
                }
            }
        }
        
        // Either signal marks the run as user-aborted; the result dialog is then skipped, though
        // the progress dialog is still dismissed and the listener removed.
        if(Thread.currentThread().isInterrupted() || _bStopThreadClear.get())
        {
            bUserAborted = true;
        }

        final String strMsgForUi = strMsg;
        final boolean bUserAbortedForUi = bUserAborted;
        // Final cleanup on the UI thread: unregister the listener, reset status to off, dismiss
        // the progress dialog, then show either the error text or, on success, a fresh path test
        // with its free-space dialog.
        runOnUiThread(new Runnable() {
            public void run()
            {
                recordStatus.removeListener(RecordSettingsActivity.this);
                recordStatus.setStatus(RecordStatus.DEFAULT_STATUS_OFF, false);
                
                _pd.dismiss();
                _pd = null;

                if(bUserAbortedForUi==false)
                {
                    if(strMsgForUi!=null)
                    {
                        new AlertDialog.Builder(RecordSettingsActivity.this)
                            .setMessage(strMsgForUi)
                            .setPositiveButton(android.R.string.ok, null)
                            .create()
                            .show();
                    }
                    else
                    {
                        testRecordPath(strRecordPath, true);
                    }
                }
            }
        });
        
        // Cleared last, from the worker; stopClearPath polls this field and returns only once it
        // is null.
        _threadClear = null;
    }
    
    /**
     * Deletes the record folder and everything in it. When the folder does not exist nothing is
     * deleted and no error is set, so the UI follows the success branch and testRecordPath
     * recreates the folder.
     */
    void runClearAll()
    {
        final RecordStatus recordStatus = RecordStatus.getSingleton(getApplicationContext());
        
        recordStatus.addListener(this);
        
        String strMsg = null;
        
        String strRecordPath = _textRecordPath.getText().toString();
        
        File file = new File(strRecordPath);

        if(file.exists())
        {
            // Recursive delete receives the same stop flag; a false result becomes the localized
            // clear-failed message.
            boolean bSuccess = FileUtils.deleteDirRecursively(file, _bStopThreadClear);

            if(!bSuccess)
                strMsg = getResources().getString(R.string.record_setting_clear_failed);
            
            MotionEventMarkers.notifyRecordingsDeleted(strRecordPath);
        }
        
        boolean bUserAborted = false;
        
        if(Thread.currentThread().isInterrupted() || _bStopThreadClear.get())
        {
            bUserAborted = true;
        }

        final String strMsgForUi = strMsg;
        final boolean bUserAbortedForUi = bUserAborted;
        runOnUiThread(new Runnable() {
            public void run()
            {
                recordStatus.removeListener(RecordSettingsActivity.this);
                recordStatus.setStatus(RecordStatus.DEFAULT_STATUS_OFF, false);
                
                _pd.dismiss();
                _pd = null;

                if(bUserAbortedForUi==false)
                {
                    if(strMsgForUi!=null)
                    {
                        new AlertDialog.Builder(RecordSettingsActivity.this)
                            .setMessage(strMsgForUi)
                            .setPositiveButton(android.R.string.ok, null)
                            .create()
                            .show();
                    }
                    else
                    {
                        testRecordPath(strRecordPath, true);
                    }
                }
            }
        });
        
        _threadClear = null;
    }
    
    /**
     * Called from the progress dialog's cancel handler and from doBack on the UI thread. It raises
     * the flag, interrupts the worker, then sleeps in 200 ms steps until the worker nulls
     * _threadClear; with no dialog or no worker it returns at once.
     */
    void stopClearPath() 
    {
        if(_pd!=null && 
           _threadClear!=null)
        {
            _bStopThreadClear.set(true);
            
            _threadClear.interrupt();

            while(_threadClear!=null)
                try { Thread.sleep(200); } catch(Exception ex) { }
        }
    }

    @Override
    protected void onStop() 
    {
        super.onStop();
    }

    /**
     * Removes at most one trailing slash: /a/b/ becomes /a/b, /a/b// becomes /a/b/, and null is
     * returned unchanged.
     */
    String filterPath(String strRecordPath)
    {
        if(strRecordPath!=null)
        {
            if(strRecordPath.endsWith("/"))
                strRecordPath = strRecordPath.substring(0, strRecordPath.length()-1);
        }
        
        return strRecordPath;
    }
    
    /**
     * Creates the folder if missing, checks it with canWriteReally, then refreshes disk usage and
     * returns whether every step passed. Called from the UI thread with a dialog and from the
     * clear worker without one; once the worker is interrupted the disk-usage step and the dialog
     * are skipped.
     */
    public boolean testRecordPath(String strRecordPath, boolean bShowDialog)
    {
        final RecordStatus recordStatus = RecordStatus.getSingleton(getApplicationContext());

        String strMsg = null;
        
        boolean bOk = true;

        strRecordPath = filterPath(strRecordPath);

        File file = new File(strRecordPath);
        if(!file.exists())
        {
            bOk = file.mkdirs();
            
            if(!bOk)
                strMsg = "Failed to create record path";
        }

        if(bOk)
        {
            // Runs on existing folders too, so a folder that exists but fails the write check
            // reports the same message as a failed mkdirs.
            bOk = ResourceUtils.canWriteReally(file);
            
            if(!bOk)
                strMsg = "Failed to create record path";
        }
        
        if(bOk && Thread.currentThread().isInterrupted()==false)
        {
            bOk = BackgroundRecord.updateDiskUsage(null, strRecordPath);
            if(!bOk)
            {
                strMsg = "Failed to check free disk space for record path.";
            }
            else
            {
                // Free-space text is read from the RecordStatus singleton after updateDiskUsage
                // has run.
                strMsg = "Success!  Free space is: " + recordStatus.getFreeUnits();
            }
        }
        
        if(bShowDialog && Thread.currentThread().isInterrupted()==false)
        {
            new AlertDialog.Builder(this)
                .setMessage(strMsg)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
        }
        
        return bOk;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // Only a successful SELECT_DIR result is used; the path is shown in the field but not
        // saved until saveSettings runs.
        if (resultCode == Activity.RESULT_OK && requestCode == SELECT_DIR) 
        {
                String strDir = data.getStringExtra("RESULT_PATH");
                if(strDir!=null)
                {
                    _textRecordPath.setText(strDir);
                }
        }
    }

    /**
     * An invalid email keeps the user on this screen, still returning true. Otherwise it saves,
     * stops any clearing worker, restarts the record service if record mode is on, opens
     * RecordViewActivity and finishes.
     */
    @Override
    protected boolean doBack() 
    {
        if(isDataValid()==false)
            return true;
        
        saveSettings();
        
        stopClearPath();
        
        Settings settings = Settings.createFromSharedPreferences(getSharedPreferences("SharedPrefs", 0));

        if(settings.getRecordMode())
            RecordService.actionRestartService(RecordSettingsActivity.this);

        RecordSettingsActivity.this.startActivity(RecordViewActivity.createIntent(RecordSettingsActivity.this));
        RecordSettingsActivity.this.finish();
        
        return true;
    }

    /**
     * Non-null while a test email is being sent; the send button's handler uses it to refuse a
     * second send.
     */
    SendTestEmailThread _threadSendTestEmail;
    /**
     * Asks the server to verify the typed address and turns the outcome into a toast. No network,
     * an ok reply, a null reply, any other reply text and an exception each produce a message, and
     * the finally block re-enables the button.
     */
    class SendTestEmailThread extends Thread
    {
        boolean _bStop;
        public void setStop() { _bStop = true; }
        
        public void run()
        {
            Thread threadThis = Thread.currentThread();
            
            String strMsg = null;
            
            try
            {
                if(NetworkUtils.hasNetwork(RecordSettingsActivity.this, true)==false)
                {
                    strMsg = getString(R.string.alert_determine_type_no_network);
                }
                else
                {
                    String strEmail = _textMotionEmailAddress.getText().toString();
                    // The address is encoded before being appended as the email query parameter of
                    // SEND_EMAIL_VERIFY.
                    strEmail = EncodingUtils.encodeVar(strEmail);
                    
                    String strUrl = RecreationManager.SEND_EMAIL_VERIFY + "?email=" + strEmail;

                    // Authenticates with the RecreationManager registration credentials and passes
                    // 15000 as the last argument.
                    String strText = WebCamUtils.loadWebCamTextManual(strUrl,
                        RecreationManager.getRegKeyU(), RecreationManager.getRegKeyP(), 
                            15000);
                    
                    // Success means a reply starting with ok; any other non-null reply is shown to
                    // the user verbatim, and no reply gives the generic server error.
                    if(strText!=null && 
                       strText.startsWith("ok"))
                    {
                        strMsg = getString(R.string.record_setting_sent_test_email);

                    }
                    else
                    {
                        if(strText==null)
                            strMsg = getString(R.string.server_error);
                        else
                            strMsg = strText;
                    }
                }
            }
            catch(Exception ex)
            {
                strMsg = ex.toString();
            }
            finally
            {
                // Cleared before the UI callback is posted, so the field no longer blocks a new
                // send, but the button stays disabled until that callback runs.
                _threadSendTestEmail = null;
                
                final String strToast = strMsg;
                runOnUiThread(new Runnable() {
                    public void run()
                    {
                        _btnSendTestEmail.setEnabled(true);
                        
                        Toast toast = Toast.makeText(RecordSettingsActivity.this,
                            strToast, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
            }
        }
    }
}
