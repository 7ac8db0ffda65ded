/*
 * Screen that shows a log supplied through a GetLogInterface, keeps appending new text while
 * visible, and can e-mail the current text as an attachment. createIntent stores the interface in
 * a static field before launch. onCreate reads the title from it, onStart loads the full content
 * and registers this activity through setupAppend, and onStop calls closeAppend, so appendText and
 * appendTextLine are expected between those two calls. The static reference is dropped in
 * onDestroy, except across configuration changes.
 */
package com.obmetra.WebCamViewerCommon;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obmetra.androidutils.FragmentationUtils;
import com.obmetra.common.StringUtils;

import java.io.File;

public class LogViewerActivity extends BaseActivity {

    ScrollView _scrollView;
    TextView _viewContent;
    TextView _txtTitle;
    static GetLogInterface _nextGetLogInterface;

    Button _btnEmailLog;

    /**
     * The interface is passed through a static field rather than the intent. It must be set before
     * each launch, since onCreate, onStart and onStop all dereference it, and onDestroy clears it
     * unless the activity is being recreated for a configuration change (e.g. rotation).
     */
    public static Intent createIntent(Context context, GetLogInterface getLogInterface){
        _nextGetLogInterface = getLogInterface;

        Intent intentNext = new Intent(context, LogViewerActivity.class);
        return intentNext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.log_viewer);

        _txtTitle = (TextView) findViewById(R.id.activityTitle);
        // A null title keeps whatever text the layout gives the title view.
        String strTitle = _nextGetLogInterface.getLogTitle();
        if (strTitle != null)
            _txtTitle.setText(strTitle);

        _scrollView = (ScrollView) findViewById(R.id.scrollView);
        _viewContent = (TextView) findViewById(R.id.log_content);

        ImageButton btnBack = (ImageButton) findViewById(R.id.back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogViewerActivity.this.finish();
            }
        });

        Button btnClear = (Button) findViewById(R.id.btnClear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the displayed text is cleared; onStart calls getLogContent again and
                // replaces the view text.
                _viewContent.setText("");
            }
        });

        Button btnEmailLog = (Button) findViewById(R.id.btnEmailLog);
        btnEmailLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String strSubject = _txtTitle.getText().toString();
                String strLogContent = _viewContent.getText().toString();
                // Nothing is sent for an empty log, and nothing is sent when the file write fails.
                if (StringUtils.isEmpty(strLogContent))
                    return;

                // Any earlier temporary file is deleted before the current text is written to the
                // same cached path.
                final File file = new File(getEmailFilepath(getApplicationContext()));
                if (file.exists()) {
                    file.delete();  //remove previous
                }

                boolean bWrote = SdCardUtils.writeToFileNoEx(getEmailFilepath(getApplicationContext()), strLogContent);
                if (bWrote) {
                    // The subject is the title shown on screen, the body comes from getAppInfo,
                    // and the log itself travels as the attached file.
                    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, strSubject);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, _nextGetLogInterface.getAppInfo());
                    // attach the log file through the FileProvider
                    emailIntent.putExtra(Intent.EXTRA_STREAM,
                            SdCardUtils.getFileUriViaFileProvider(getApplicationContext(), getEmailFilepath(getApplicationContext())));
                    startActivity(emailIntent);
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The whole content is reloaded on every start, replacing the text left from before the
        // stop, and only then are appends set up.
        String strLogContent = _nextGetLogInterface.getLogContent();
        _viewContent.setText(strLogContent);
        _nextGetLogInterface.setupAppend(LogViewerActivity.this);
    }

    @Override
    protected void onStop() {
        // closeAppend runs before super.onStop, as the counterpart of setupAppend in onStart.
        _nextGetLogInterface.closeAppend(LogViewerActivity.this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        //frees static ref
        if (!isChangingConfigurations())
            _nextGetLogInterface = null;
        super.onDestroy();
    }

    public void appendText(final String strText){
        // The work is posted to the UI thread, so appendText may be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int visibleBottom = _scrollView.getScrollY() + _scrollView.getHeight();
                int bottom = _viewContent.getBottom();
                // Auto-scroll happens only when the user was already at the end. With scrollY 400
                // and height 600, visibleBottom is 1000, so a text bottom of 1000 scrolls, while a
                // bottom of 1200 (user scrolled up) does not.
                boolean bShouldScrollDown = (visibleBottom >= bottom);

                _viewContent.append(strText);

                if (bShouldScrollDown) {
                    // Posted so the scroll runs after the view is laid out with the new text.
                    _scrollView.post(new Runnable() {
                        public void run() {
                            _scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                }

            }
        });
    }

    static String _lineSeparator;

    /**
     * A null string is ignored; the platform line separator is looked up once and then cached.
     */
    public void appendTextLine(String strText){
        if (strText != null) {
            if (_lineSeparator == null){
                _lineSeparator = System.getProperty("line.separator");
            }
            appendText(strText + _lineSeparator);
        }
    }

    static String _strEmailFilepath;

    /**
     * The path is cached in a static field after the first success; if the internal files
     * directory is unavailable, null is returned and the lookup is retried on the next call.
     */
    static String getEmailFilepath(Context context){
        if (_strEmailFilepath != null){
            return _strEmailFilepath;
        }
        File fileDirInternal = FragmentationUtils.getInternalFilesDir(context);
        if (fileDirInternal != null){
            _strEmailFilepath = fileDirInternal.getAbsolutePath() + "/IpCamViewer/tempEmailLog.txt";
        }

        return _strEmailFilepath;
    }

    public interface GetLogInterface{
        String getLogTitle();
        String getAppInfo();
        String getLogContent();
        void setupAppend(LogViewerActivity logViewerActivity);
        void closeAppend(LogViewerActivity logViewerActivity);
    }
}
