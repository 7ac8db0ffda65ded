/*
 * Exports a run of recorded camera images into one MP4, AVI or animated GIF file, starting at the
 * image the passed-in PlaybackTracker points to. onCreate fills the form from the tracker and
 * saved settings, and each format change reloads the duration choices. The Export button starts an
 * ExportThread that steps image by image until the chosen duration, a cancel or the last image,
 * posting progress to the UI thread through _mHandler. Its final HANDLER_EXPORT_DONE message
 * clears _exportThread so the button turns back from Cancel to Export. On SDK 29 and later the
 * file is first written to a temp folder, then copied into MediaStore and deleted.
 */
package com.obmetra.ipcamviewer;

import GifEncoder.AnimatedGifEncoder;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.lamerman.FileDialog;
import com.obmetra.WebCamViewerCommon.BaseActivity;
import com.obmetra.WebCamViewerCommon.SpinnerUtils;
import com.obmetra.androidutils.CanvasUtils;
import com.obmetra.androidutils.FragmentationUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.converttoavi.AviWriter;
import com.obmetra.ipcamviewer.background.BackgroundRecord;
import com.obmetra.ipcamviewer.background.MotionEventMarkers;
import com.obmetra.mpeg4.Mpeg4Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

/**
 * At most one export runs at a time; the single export button starts one when _exportThread is
 * null and cancels it otherwise.
 */
public class ConvertToVideoFileActivity extends BaseActivity {
	/**
	 * Extra key shared by createIntent, which stores the tracker, and onCreate, which reads it
	 * back.
	 */
	static final String KEY_START_TRACKER = "startTracker";

	/**
	 * getExportFormat maps spinner values with Format.valueOf, so the strings in
	 * export_video_format_values must match these constant names exactly.
	 */
	public enum Format {
		mp4, avi, gif
	}

	/**
	 * Start position of the export; ExportThread steps a new PlaybackTracker built from it, not
	 * this field.
	 */
	PlaybackTracker _startTracker;

	/**
	 * Request code for the FileDialog directory picker, matched in onActivityResult.
	 */
	static final int SELECT_DIR = 1;
	private static final String TAG = ConvertToVideoFileActivity.class.getSimpleName();

	/**
	 * Non-null exactly while an export is in progress; assigned on the UI thread when the export
	 * starts and cleared only when HANDLER_EXPORT_DONE is handled.
	 */
	ExportThread _exportThread;

	EditText _txtCameraName;
	EditText _txtDatetimeStart;
	EditText _txtExportPath;
	EditText _txtExportFile;
	Spinner _spinnerExportFormat;
	Button _btnChooosePath;
	Button _btnExport;
	TextView _txtStatus;
	Spinner _spinnerDuration;
	CheckBox _chkAddTimestamp;

	/**
	 * Created on the UI thread in onCreate, so messages the export thread sends are handled on the
	 * UI thread, where the views may be touched.
	 */
	Handler _mHandler;

	private static final int HANDLER_UPDATE_STATUS = 0xdeadbeef;
	private static final int HANDLER_EXPORT_DONE = 0xdeadbead;

	public static Intent createIntent(Context context, PlaybackTracker startTracker) {
		Intent intent = new Intent(context, ConvertToVideoFileActivity.class);
		intent.putExtra(KEY_START_TRACKER, startTracker);
		return intent;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the screen on while this activity is shown, for as long as a long export runs.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.convert_to_video_file);

		((ImageButton) findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// Expects the extra written by createIntent.
		_startTracker = (PlaybackTracker) getIntent().getExtras().get(KEY_START_TRACKER);

		// Status messages carry the text to show in msg.obj; the done message also ends the export
		// state.
		_mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == HANDLER_UPDATE_STATUS) {
					String text = (String) msg.obj;
					updateStatus(text);
				}
				else if (msg.what == HANDLER_EXPORT_DONE) {
					// The thread has already posted its final message, so _exportThread is cleared
					// before the button text is refreshed.
					_exportThread = null;
					String text = (String) msg.obj;
					updateStatus(text);
					updateExportButton();
				}
			}
		};
		_txtCameraName = (EditText) findViewById(R.id.cameraName);
		_txtDatetimeStart = (EditText) findViewById(R.id.dateTimeStart);
		_spinnerDuration = (Spinner) findViewById(R.id.duration);
		_btnChooosePath = (Button) findViewById(R.id.btn_choose_export_path);
		_txtExportPath = (EditText) findViewById(R.id.exportPath);
		_txtExportFile = (EditText) findViewById(R.id.exportFile);
		_spinnerExportFormat = (Spinner) findViewById(R.id.exportFormat);
		_txtStatus = (TextView) findViewById(R.id.txtStatus);
		_btnExport = (Button) findViewById(R.id.btnExport);

		// From SDK 29 the user cannot choose a folder: the path field is filled from the format
		// and the picker button is disabled.
		boolean bOnlyMediaStore = FragmentationUtils.getSdkInt() >= 29;

		_txtCameraName.setText(_startTracker.getCameraDirName());
		File fileStart = _startTracker.getCurrentImageFile();

		// Falls back to the camera folder name plus "_export_file" when there is no start image;
		// otherwise the name carries the start image's date.
		String defaultExportFile = _startTracker.getCameraDirName() + "_export_file";
		if (fileStart != null && fileStart.exists()) {
			Date startDate = new Date(fileStart.lastModified());
			String dateText = StringUtils.dateTimeToString(startDate);
			_txtDatetimeStart.setText(dateText);
			defaultExportFile = _startTracker.getCameraDirName() + "_" + BackgroundRecord.formatImageNameDateFormat(startDate);
		}

		if (!bOnlyMediaStore) {
			// Before SDK 29 the path defaults to the saved snapshot directory, which
			// onActivityResult updates when a folder is picked.
			Settings settings = Settings.createFromSharedPreferences(getSharedPreferences("SharedPrefs", MODE_PRIVATE));
			String exportPath = settings.getSnapshotDir(getApplicationContext());
			_txtExportPath.setText(exportPath);
		}
		_txtExportFile.setText(defaultExportFile);

		List<String> exportFormats = SpinnerUtils.loadSpinnerOptions(this, R.array.export_video_format_entries, R.array.export_video_format_values, String.class);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, exportFormats);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		_spinnerExportFormat.setAdapter(adapter);
		_spinnerExportFormat.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				spinnerExportFormat_onItemSelected(parent, view, position, id);
			}

			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		// Selecting the first format also loads the duration list through the item-selected
		// listener.
		spinnerExportFormat_setSelection(0);

		_chkAddTimestamp = (CheckBox) findViewById(R.id.addTimestamp);
		_chkAddTimestamp.setChecked(true);

		_btnChooosePath.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), FileDialog.class);
				intent.putExtra("START_PATH", _txtExportPath.getText().toString());
				intent.putExtra("CAN_SELECT_DIR", true);
				intent.putExtra("SELECTION_MODE", 1);
				intent.putExtra("FORMAT_FILTER", new String[] { "xxxxxxxxxx" });
				intent.putExtra("ACTIVITY_TITLE", getString(R.string.convert_choose_path_activity_title));
				startActivityForResult(intent, SELECT_DIR);
			}
		});
		if (bOnlyMediaStore) {
			_btnChooosePath.setEnabled(false);
		}
		_txtStatus.setText("");
		_btnExport.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A click while an export runs is a cancel request.
				if (_exportThread != null) {
					stopExport();
				}
				else {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(_btnExport.getWindowToken(), 0);

					// Duration spinner values are Integer seconds, loaded for the current format
					// by spinnerExportFormat_onItemSelected.
					int durationSeconds = ((Integer) SpinnerUtils.getSpinnerValue(_spinnerDuration)).intValue();
					RecordSettings recordSettings = RecordSettings.getSingleton(ConvertToVideoFileActivity.this);
					String path = _txtExportPath.getText().toString();
					String file = _txtExportFile.getText().toString();
					if (!StringUtils.isEmpty(file)) {
						// Every character that is not a word character or a dot becomes an
						// underscore, e.g. "front door 12:30" becomes "front_door_12_30".
						file = file.replaceAll("[^\\w\\.]", "_");
						Format format = getExportFormat();
						String extension = null;
						switch (format) {
							case mp4:
								extension = ".mp4";
								break;
							case avi:
								extension = ".avi";
								break;
							case gif:
								extension = ".gif";
								break;
						}
						// All three Format values set an extension, so a null here means the
						// switch matched nothing.
						if (extension != null) {
							file += extension;

							// Format and timestamp flag are set before start() because run() reads
							// them; as a daemon the thread does not keep the process alive on its
							// own.
							_exportThread = new ExportThread(ConvertToVideoFileActivity.this, path, file, durationSeconds, recordSettings);
							_exportThread.setFormat(format);
							_exportThread.setAddTimestamp(_chkAddTimestamp.isChecked());
							_exportThread.setDaemon(true);
							_exportThread.start();
							// Switches the button label to Cancel now that _exportThread is set.
							updateExportButton();
						}
					}
				}
			}
		});
		updateExportButton();
	}

	/**
	 * Throws IllegalArgumentException if the selected spinner value is not a Format constant name.
	 */
	Format getExportFormat() {
		String formatName = (String) SpinnerUtils.getSpinnerValue(_spinnerExportFormat);
		return Format.valueOf(formatName);
	}

	/**
	 * All three formats fill the field with the same movies_directory string; on this path the
	 * text mainly has to be non-empty to enable the button, while run() picks the MediaStore
	 * folder itself.
	 */
	void setMediaStoreExportPathByFormat() {
		Format format = getExportFormat();
		String exportDir = null;
		switch (format) {
			case mp4: {
				exportDir = getString(R.string.movies_directory);
				break;
			}
			case avi: {
				exportDir = getString(R.string.movies_directory);
				break;
			}
			case gif: {
				exportDir = getString(R.string.movies_directory);
				break;
			}
		}
		_txtExportPath.setText(exportDir);
		updateExportButton();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * On Fire TV the selection handler is also invoked directly, posted to the UI queue so it runs
	 * after the current call returns.
	 */
	void spinnerExportFormat_setSelection(int iSelected) {
		_spinnerExportFormat.setSelection(iSelected);

		if (Settings.isFireTv()) {
			_mHandler.post(new Runnable() {

				@Override
				public void run() {
					long id = _spinnerExportFormat.getItemIdAtPosition(iSelected);
					spinnerExportFormat_onItemSelected(null, null, iSelected, id);
				}
			});
		}

	}

	/**
	 * Loads the duration list that belongs to the selected format; replacing the adapter makes the
	 * duration selection start over in the new list.
	 */
	public void spinnerExportFormat_onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		Format format = getExportFormat();
		List<Integer> valuesDuration = null;

		switch (format) {
			case mp4:
				valuesDuration = SpinnerUtils.loadSpinnerOptions(this, R.array.export_video_length_mpg_entries, R.array.export_video_length_mpg_values, Integer.class);
				break;
			case avi:
				valuesDuration = SpinnerUtils.loadSpinnerOptions(this, R.array.export_video_length_avi_entries, R.array.export_video_length_avi_values, Integer.class);
				break;
			case gif:
				valuesDuration = SpinnerUtils.loadSpinnerOptions(this, R.array.export_video_length_gif_entries, R.array.export_video_length_gif_values, Integer.class);
				break;
		}

		boolean bOnlyMediaStore = FragmentationUtils.getSdkInt() >= 29;

		ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item, valuesDuration);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		_spinnerDuration.setAdapter(adapter);
		if (bOnlyMediaStore) {
			setMediaStoreExportPathByFormat();
		}
	}

	void updateStatus(String strText) {
		_txtStatus.setText(strText);
	}

	/**
	 * The label reflects whether an export is running; the button is disabled when there is no
	 * start image or the export path is blank.
	 */
	void updateExportButton() {
		int buttonText;
		if (_exportThread != null) {
			buttonText = R.string.cancel;
		}
		else {
			buttonText = R.string.convert_export_button;
		}
		_btnExport.setText(buttonText);
		boolean bEnabled = true;

		if (_startTracker.getCurrentImageFile() == null) {
			bEnabled = false;
		}
		else if (_txtExportPath.getText().toString().trim().length() <= 0) {
			bEnabled = false;
		}
		_btnExport.setEnabled(bEnabled);
	}

	/**
	 * Only signals the thread; _exportThread stays set, and the button keeps showing Cancel, until
	 * the thread's done message arrives.
	 */
	void stopExport() {
		if (_exportThread != null) {
			_exportThread.setStop();
			// run() posts HANDLER_EXPORT_DONE as its last step; that handler clears _exportThread.
		}
		updateExportButton();
	}

	/**
	 * Runs on its own thread and reaches the activity only through _mHandler messages, apart from
	 * reading _startTracker.
	 */
	class ExportThread extends Thread {

		Context _ctx;
		String _strFileDir;
		String _strFileName;
		long _lDurationSeconds;
		float _fQuality;
		Format _format;
		/**
		 * Volatile because setStop writes it on the UI thread while the export loops read it
		 * before every frame.
		 */
		volatile boolean _bStop;
		boolean _bAddTimestamp;
		Paint m_paintText;
		Paint m_paintTextBackground;

		ExportThread(Context ctx, String strFileDir, String strFileName, long lDurationSeconds, RecordSettings recordSettings) {
			_ctx = ctx;
			_strFileDir = strFileDir;
			_strFileName = strFileName;
			_lDurationSeconds = lDurationSeconds;
			// Record quality is a percentage scaled to 0..1, e.g. 80 becomes 0.8.
			_fQuality = recordSettings.getRecordQuality() / 100.f;
			// Default used until setFormat is called before start().
			_format = Format.mp4;
		}

		/**
		 * Sets the flag and interrupts the thread; each export loop checks both before handling
		 * the next image.
		 */
		public void setStop() {
			_bStop = true;
			interrupt();
		}

		public void setFormat(Format format) {
			_format = format;
		}

		public void setAddTimestamp(boolean bAddTimestamp) {
			_bAddTimestamp = bAddTimestamp;
		}

		/**
		 * Text size is width/32 in integer math, clamped to 8..12: a 640 px frame gives 20, capped
		 * to 12, and a 200 px frame gives 6, raised to 8.
		 */
		void initOverlay(Bitmap bitmap) {
			m_paintTextBackground = new Paint();
			m_paintTextBackground.setColor(Color.BLACK);
			m_paintTextBackground.setAlpha(128);
			m_paintText = new Paint();

			Typeface tf = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
			float fSize = Math.max(bitmap.getWidth() / 32, 8);
			fSize = Math.min(fSize, 12);

			m_paintText.setTextSize(fSize);
			m_paintText.setTypeface(tf);
			m_paintText.setAntiAlias(false);
			m_paintText.setColor(Color.GREEN);
		}

		/**
		 * Returns a drawable bitmap: an immutable input is copied as mutable, falling back to
		 * ARGB_8888 when it has no config, and the original is recycled when bCrop is true.
		 * Callers must use the returned bitmap.
		 */
		protected Bitmap overlayTimestamp(Bitmap bitmap, String name, boolean bCrop) {
			if (!bitmap.isMutable()) {
				Bitmap.Config config = bitmap.getConfig();
				if (config == null) {
					config = Bitmap.Config.ARGB_8888;
				}
				Bitmap bitmapCopy = bitmap.copy(config, true);
				if (bCrop == true) {
					bitmap.recycle();
				}

				bitmap = bitmapCopy;
			}
			Canvas canvas = new Canvas(bitmap);

			// The paints are built lazily from the first frame, so that frame's width fixes the
			// text size for the whole export.
			if (m_paintText == null) {
				initOverlay(bitmap);
			}

			StringBuilder date = new StringBuilder();
			// Only the date part extracted from the image file name is drawn onto the frame.
			MotionEventMarkers.getEventParts(name, date, null);
			name = date.toString();

			CanvasUtils.drawText(canvas, m_paintText, m_paintTextBackground, name, 6, 6, null);

			return bitmap;
		}

		@Override
		public void run() {
			boolean bUseMediaStore = FragmentationUtils.getSdkInt() >= 29;
			long exported = 0;

			Thread thread = Thread.currentThread();

			File fileExport;
			if (bUseMediaStore) {
				// On SDK 29+ the file is built in a temp folder under external storage and copied
				// into MediaStore after encoding.
				String path = FragmentationUtils.getExternalStorageDirectory(_ctx).getAbsolutePath() + "/temp";
				fileExport = new File(path + File.separator + _strFileName);
			}
			else {
				fileExport = new File(_strFileDir + File.separator + _strFileName);
			}
			String status = null;
			Mpeg4Utils.ContainerEncoderWrapper mpegEncoder = null;
			AviWriter aviWriter = null;
			FileOutputStream fos = null;
			ByteArrayOutputStream baos = null; // used for avi frames with timestamp
			try {
				Message msg = _mHandler.obtainMessage(HANDLER_UPDATE_STATUS, "Starting export...");
				_mHandler.sendMessage(msg);

				// Steps a separate tracker so that the activity's start tracker is left as it was.
				PlaybackTracker playbackTracker = new PlaybackTracker(_startTracker);
				File dataFileStart = playbackTracker.getCurrentImageFile();
				long lStartSourceTimeSeconds = 0;
				if (dataFileStart != null) {
					// Reference time in seconds; each image's relative time is measured from it,
					// e.g. start 1000 s, image at 1065 s and duration 60 gives 65 > 60, which ends
					// the export.
					lStartSourceTimeSeconds = dataFileStart.lastModified() / 1000;
				}
				else {
					status = "Error: no starting data.";
				}

				if (status == null) {
					// Creates the parent folder if it is missing; a failed mkdirs turns into an
					// error status and nothing is encoded.
					File dir = fileExport.getParentFile();
					if (dir != null) {
						if (!dir.exists()) {
							boolean bCreatedOk = dir.mkdirs();
							if (!bCreatedOk) {
								status = "Error: could not create export directory";
							}
						}
					}
				}

				if (status == null) {
					// Progress threshold in source seconds, raised by duration/50 per message,
					// which gives about 50 updates; e.g. 300 s posts every 6 s, while under 50 s
					// the step is 0 and every frame after the first second posts.
					long lLastMessageAtSeconds = 0;

					switch (_format) {
						case mp4: {
							File dataFileFirst = playbackTracker.getCurrentImageFile();
							if (dataFileFirst == null) {
								break;
							}
							// encoder dimensions are taken from the first image
							Bitmap bitmapFirst = BitmapFactory.decodeFile(dataFileFirst.getAbsolutePath());
							int nWidth = bitmapFirst.getWidth();
							int nHeight = bitmapFirst.getHeight();
							mpegEncoder = new Mpeg4Utils.ContainerEncoderWrapper(fileExport.getAbsolutePath(), nWidth, nHeight, 0, 1);
							if (mpegEncoder.create(10) < 0) {
								status = "Export error: create encoder failed";
								break;
							}
							for (int i = 0;; i++) {
								if (_bStop || thread.isInterrupted()) {
									break;
								}
								File dataFile = playbackTracker.getCurrentImageFile();
								if (dataFile == null) {
									break;
								}
								Bitmap bitmap = BitmapFactory.decodeFile(dataFile.getAbsolutePath());
								// Frames whose size differs from the first image are scaled to the
								// encoder's dimensions.
								if (bitmap.getWidth() != nWidth || bitmap.getHeight() != nHeight) {
									bitmap = Bitmap.createScaledBitmap(bitmap, nWidth, nHeight, true);
								}
								if (_bAddTimestamp == true) {
									bitmap = overlayTimestamp(bitmap, dataFile.getName(), true);
								}

								long lImageTimeSeconds = dataFile.lastModified() / 1000;
								long lRelativeTimeSeconds = lImageTimeSeconds - lStartSourceTimeSeconds;
								if (lRelativeTimeSeconds > _lDurationSeconds) {
									break;
								}

								if (lRelativeTimeSeconds > lLastMessageAtSeconds) {
									long lBytesExported = mpegEncoder.getBytesWrittenApproximate();
									// Size in hundredths of a MB, e.g. 5,242,880 bytes gives 500,
									// shown as 5.0MB; the percentage is relative time over
									// duration, e.g. 30 of 120 s gives 25%.
									lBytesExported = (lBytesExported * 100) / 1024 / 1024;
									long lPercentComplete = (lRelativeTimeSeconds * 100) / _lDurationSeconds;
									String strDisplay = "Status: " + lPercentComplete + "% completed (" + (lBytesExported / 100.0f) + "MB)...";
									msg = _mHandler.obtainMessage(HANDLER_UPDATE_STATUS, strDisplay);
									_mHandler.sendMessage(msg);
									lLastMessageAtSeconds += _lDurationSeconds / 50;
								}

								// fixed time step per frame
								mpegEncoder.encodeSrcFrameBuffer(i * 4000, bitmap);

								// imageStepForward returning false means there is no further
								// image, which ends the export.
								if (!playbackTracker.imageStepForward(1)) {
									break;
								}
							}
							mpegEncoder.close();
							break;
						}
						case gif: {
							AnimatedGifEncoder encoder = new AnimatedGifEncoder();
							// Higher record quality gives a smaller encoder value: 1.0 gives 5,
							// 0.8 gives 8 and 0.0 gives 20.
							encoder.setQuality((int) (15 - _fQuality * 15) + 5);
							// A repeat count of 0 makes the GIF loop indefinitely.
							encoder.setRepeat(0);
							fos = new FileOutputStream(fileExport);
							encoder.start(fos);

							File dataFilePrev = null;

							for (int i = 0;; i++) {
								if (_bStop || thread.isInterrupted()) {
									break;
								}
								File dataFile = playbackTracker.getCurrentImageFile();
								if (dataFile == null) {
									break;
								}
								if (dataFilePrev != null) {
									// The delay for this frame is half the gap to the previous
									// image, e.g. images 2000 ms apart play 1000 ms apart; the
									// first frame keeps the encoder's default delay.
									long lImageDuration = dataFile.lastModified() - dataFilePrev.lastModified();
									int nImageDurationForGif = (int) (lImageDuration / 2);
									encoder.setDelay(nImageDurationForGif);
								}

								long lImageTimeSeconds = dataFile.lastModified() / 1000;
								long lRelativeTimeSeconds = lImageTimeSeconds - lStartSourceTimeSeconds;
								if (lRelativeTimeSeconds > _lDurationSeconds) {
									break;
								}
								if (lRelativeTimeSeconds > lLastMessageAtSeconds) {
									long lBytesExported = (exported * 100) / 1024 / 1024;
									long lPercentComplete = (lRelativeTimeSeconds * 100) / _lDurationSeconds;
									String strDisplay = "Status: " + lPercentComplete + "% completed (" + (lBytesExported / 100.0f) + "MB)...";
									Message msg2 = _mHandler.obtainMessage(HANDLER_UPDATE_STATUS, strDisplay);
									_mHandler.sendMessage(msg2);
									lLastMessageAtSeconds += _lDurationSeconds / 50;
								}
								Bitmap bitmap = BitmapFactory.decodeFile(dataFile.getAbsolutePath());
								if (_bAddTimestamp == true) {
									bitmap = overlayTimestamp(bitmap, dataFile.getName(), true);
								}
								encoder.addFrame(bitmap);
								bitmap.recycle();
								// Counts source image bytes, not GIF bytes, for the progress size.
								exported += dataFile.length();

								if (!playbackTracker.imageStepForward(1)) {
									break;
								}
								// Updated only after a successful step, so the next iteration
								// measures its gap from this image.
								dataFilePrev = dataFile;
							}
							encoder.finish();
							break;

						}
						case avi: {
							baos = new ByteArrayOutputStream();
							int nImagesProccessed = 0;
							File dataFilePrev = null;
							boolean bInitTimeBase = false;
							boolean bInitDimensions = false;
							// JPEG-frame AVI played back at a frame rate of 4.
							aviWriter = new AviWriter(fileExport, AviWriter.VideoFormat.JPG, 24);
							aviWriter.setVideoCompressionQuality(_fQuality);
							aviWriter.setFrameRate(4);

							for (int i = 0;; i++) {
								if (_bStop || thread.isInterrupted()) {
									break;
								}

								File dataFile = playbackTracker.getCurrentImageFile();
								if (dataFile != null) {

									// Frame dimensions come from the first image only; it is
									// decoded once just to read its size.
									if (!bInitDimensions) {
										Bitmap bitmap = BitmapFactory.decodeFile(dataFile.getAbsolutePath());
										int nWidth = bitmap.getWidth();
										int nHeight = bitmap.getHeight();
										aviWriter.setVideoDimension(nWidth, nHeight);
										bitmap.recycle();
										bitmap = null;
										bInitDimensions = true;
									}

									long lImageDuration = 0;
									if (dataFilePrev != null) {
										lImageDuration = dataFile.lastModified() - dataFilePrev.lastModified();
										// The time scale is fixed once, from the gap between the
										// first two images: under 1000 ms gives 1, otherwise 4.
										if (!bInitTimeBase) {
											if (lImageDuration < 1000) {
												aviWriter.setTimeScale(1);
											}
											else {
												aviWriter.setTimeScale(4);
											}
											bInitTimeBase = true;
										}
									}

									long lImageTimeSeconds = dataFile.lastModified() / 1000;
									long lRelativeTimeSeconds = lImageTimeSeconds - lStartSourceTimeSeconds;
									if (lRelativeTimeSeconds > _lDurationSeconds) {
										break;
									}
									if (lRelativeTimeSeconds > lLastMessageAtSeconds) {
										long lAVIBytesWritten = aviWriter.getRelativeStreamPosition();
										long lAVIBytesWrittenInMB = (lAVIBytesWritten * 100) / 1024 / 1024;
										float fPercentComplete = (lRelativeTimeSeconds * 100);
										fPercentComplete /= (_lDurationSeconds + 0.01f);
										String strDisplay = "Status: " + ((int) fPercentComplete) + "% completed (" + (lAVIBytesWrittenInMB / 100.0f) + "MB)...";
										Message msg2 = _mHandler.obtainMessage(HANDLER_UPDATE_STATUS, strDisplay);
										_mHandler.sendMessage(msg2);
										lLastMessageAtSeconds += _lDurationSeconds / 50;
									}

									// When the second image is reached, the first frame is written
									// again: 7 more times if the first gap is under 1000 ms, else
									// once more. With timestamps, baos still holds the first
									// frame's JPEG here because it is reset only below.
									if (nImagesProccessed == 1) {
										if (lImageDuration < 1000) {
											// short intervals: repeat the first frame
											ByteArrayInputStream in = new ByteArrayInputStream(baos.toByteArray());
											for (int j = 0; j < 7; j++) {
												if (_bAddTimestamp == true) {
													aviWriter.writeFrame(in);
													// Rewinds the stream to its start so the same JPEG
													// bytes are written on every repetition.
													in.reset();
												}
												else {
													aviWriter.writeFrame(dataFilePrev);
												}
											}
											in.close();
											in = null;
										}
										else {
											if (_bAddTimestamp == true) {
												ByteArrayInputStream in = new ByteArrayInputStream(baos.toByteArray());
												aviWriter.writeFrame(in);
												in.close();
												in = null;
											}
											else {
												aviWriter.writeFrame(dataFilePrev);
											}
										}
									}

									if (_bAddTimestamp == true) {
										Bitmap bitmap = BitmapFactory.decodeFile(dataFile.getAbsolutePath());
										bitmap = overlayTimestamp(bitmap, dataFile.getName(), true);
										baos.reset();
										// JPEG quality is the record quality as a percentage, e.g.
										// 0.8 gives 80.
										bitmap.compress(Bitmap.CompressFormat.JPEG, (int) (_fQuality * 100), baos);
										ByteArrayInputStream in = new ByteArrayInputStream(baos.toByteArray());
										aviWriter.writeFrame(in);
										in.close();
										in = null;
									}
									else {
										aviWriter.writeFrame(dataFile);
									}

									nImagesProccessed++;
									if (!playbackTracker.imageStepForward(1)) {
										break;
									}
									dataFilePrev = dataFile;

								}
								else {
									break;
								}
							}
							// With fewer than two images no gap was measured, so the time scale
							// falls back to 4.
							if (!bInitTimeBase) {
								aviWriter.setTimeScale(4);
							}
							aviWriter.close();
							break;

						}
						default:
							status = "Error: unknown format";
							break;
					}
				}
			}
			catch (Exception ex) {
				// Any failure becomes the final status text; the thread still reaches the done
				// message below.
				Log.e(TAG, "export exception", ex);
				status = "Export error: " + ex.getMessage();
			}
			finally {
				// Runs on every path, so the writers and streams are released on error or cancel
				// as well.
				if (aviWriter != null) {
					try {
						aviWriter.close();
					}
					catch (Exception ex2) {

					}
				}
				if (baos != null) {
					CloseUtils.close(baos);
				}
				if (fos != null) {
					CloseUtils.close(fos);
				}
				if (mpegEncoder != null) {
					try {
						mpegEncoder.close();
						mpegEncoder.discard();
					}
					catch (Exception ex2) {

					}
				}
			}

			// Copies only when no error was recorded; a cancelled export still has a null status
			// here, so its partial file is copied as well.
			if (bUseMediaStore) {
				if (status == null) {
					try {
						ContentValues values = new ContentValues();
						values.put(MediaStore.MediaColumns.DISPLAY_NAME, _strFileName);

						// the relative path puts the export in an "Exports" folder below the standard media folder
						Uri uri = null;

						// Videos go to Movies/Exports and GIFs to Pictures/Exports, each inserted
						// into the matching MediaStore collection.
						switch (_format) {
							case mp4:
								values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
								values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + File.separator + "Exports");
								uri = _ctx.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
								break;
							case avi:
								values.put(MediaStore.MediaColumns.MIME_TYPE, "video/x-msvideo");
								values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + File.separator + "Exports");
								uri = _ctx.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
								break;
							case gif:
								values.put(MediaStore.MediaColumns.MIME_TYPE, "image/gif");
								values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "Exports");
								uri = _ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
								break;
							default:
								throw new Exception("Unknown export format.");
						}

						OutputStream out = null;
						InputStream in = null;
						try {
							out = _ctx.getContentResolver().openOutputStream(uri);
							in = new FileInputStream(fileExport);
							byte[] buffer = new byte[4096];
							int read;
							// Copies in 4096-byte chunks until read reports end of stream with -1.
							while ((read = in.read(buffer)) >= 0) {
								out.write(buffer, 0, read);
							}
						}
						finally {
							CloseUtils.close(in);
							CloseUtils.close(out);
						}
					}
					catch (Exception ex) {
						Log.e(TAG, "export exception", ex);
						status = "Export error: " + ex.getMessage();
					}
				}
			}
			// Size is computed in hundredths of a MB with long math, e.g. 3,145,728 bytes gives
			// 300, shown as 3.0MB.
			if (status == null) {
				if (_bStop || thread.isInterrupted()) {
					status = "Export cancelled.";
				}
				else {
					float nLenInMB = fileExport.length() * 100 / 1024 / 1024;
					status = ("Export completed (" + (nLenInMB / 100) + "MB).");
				}
			}
			// The temp copy is deleted whether or not the MediaStore copy succeeded.
			if (bUseMediaStore) {
				fileExport.delete();
			}
			Log.d(TAG, "export thread stopped");
			// This must stay the last step: the UI thread handles it by clearing _exportThread.
			Message msg = _mHandler.obtainMessage(HANDLER_EXPORT_DONE, status);
			_mHandler.sendMessage(msg);
		}

	}

	/**
	 * A directory chosen in FileDialog fills the path field and is saved as the snapshot directory
	 * when it differs, so onCreate offers it next time.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == SELECT_DIR) {
				String path = data.getStringExtra("RESULT_PATH");
				if (path != null) {
					_txtExportPath.setText(path);

					SharedPreferences prefs = getSharedPreferences("SharedPrefs", MODE_PRIVATE);
					Settings settings = Settings.createFromSharedPreferences(prefs);
					String snapshots = settings.getSnapshotDir(getApplicationContext());
					if (!path.equals(snapshots)) {
						settings.setSnapshotDir(path);
						settings.saveToSharedPreferences(prefs);
					}
				}
			}
		}
	}
}
