/*
 * Saves camera snapshots and recorded images and offers to e-mail a snapshot or switch to record
 * mode. saveCurrentBitmap opens askSnapshotDialog, then acts on the chosen SNAPSHOT_RESPONSE. On
 * SDK 29 and later, images go through MediaStore into the shared Pictures collection. On older
 * SDKs they are written to a user-chosen directory, which is persisted to SharedPreferences and
 * then media-scanned on a background thread. Local copies made only as e-mail attachments are
 * tracked in a static list until cleanupTempFiles deletes them.
 */
package com.obmetra.ipcamviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.obmetra.WebCamViewerCommon.SdCardUtils;
import com.obmetra.androidutils.DialogUtils;
import com.obmetra.androidutils.FragmentationUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.FileUtils;
import com.obmetra.common.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;

public class SnapshotUtils {
	static final String TAG = SnapshotUtils.class.getPackage().getName();
	
	/**
	 * Passed to startActivityForResult when launching the e-mail chooser, so the calling
	 * activity's result handler can tell that return apart from others.
	 */
	public static final int EMAIL_REQUEST_CODE = 7376493;
	
	/**
	 * Static, so it is shared by every call; it holds paths of local snapshot copies written only
	 * to be e-mail attachments on MediaStore devices. cleanupTempFiles deletes each one and then
	 * empties the list.
	 */
	static ArrayList<String> g_arrTempFiles = new ArrayList<String>();
	public static void cleanupTempFiles() {
		for(String strTempFile : g_arrTempFiles) {
			new File(strTempFile).delete();
		}
		g_arrTempFiles.clear();
	}
	
	static void addTempFile(String s) {
		g_arrTempFiles.add(s);
	}
	
	public static enum SNAPSHOT_RESPONSE {
		SAVE_SINGLE_SNAPSHOT,
		EMAIL_SINGLE_SNAPSHOT,
		ENTER_RECORD_MODE,
	};
	
	public interface SnapshotDialogCallbackInterface {
		public void notifyOk(SNAPSHOT_RESPONSE r, String strSnapshotPath);
		public void notifyCancel();
	}
	
	/**
	 * Empty implementations let callers override only what they need; saveCurrentBitmap overrides
	 * only notifyOk.
	 */
	public static class SnapshotDialogCallbackStub implements SnapshotDialogCallbackInterface {
		public void notifyOk(SNAPSHOT_RESPONSE r, String strSnapshotPath) {};
		public void notifyCancel() {};
	}
	
	/**
	 * Shows the snapshot dialog and reports the choice to callback, which may be null. Exceptions
	 * thrown by the callback are logged, not propagated. The Cancel button and a dialog cancel
	 * (back or outside touch) both end in notifyCancel.
	 */
	public static void askSnapshotDialog(Activity activity, String strDefaultSnapshotPath, final SnapshotDialogCallbackInterface callback) {
		LayoutInflater factory = LayoutInflater.from(activity);
		// From SDK 29 the save location is fixed: the path field shows the Pictures label and
		// cannot be edited.
		final boolean useMediaStore = FragmentationUtils.getSdkInt() >= 29;
		final View view = factory.inflate(R.layout.snapshot_dialog, null);
        final RadioButton btnSnapshot = (RadioButton)view.findViewById(R.id.radio_snapshot);
        final EditText edtSnapshotPath = (EditText)view.findViewById(R.id.snapshot_path);
        if(useMediaStore) {
    		edtSnapshotPath.setText(activity.getString(R.string.pictures_directory));
    		edtSnapshotPath.setEnabled(false);
        } else {
        	edtSnapshotPath.setText(strDefaultSnapshotPath);
        }
        final CheckBox chkEmailAfterwards = (CheckBox)view.findViewById(R.id.snapshot_email_afterwards);
        if(Settings.isFireTv()) {
        	chkEmailAfterwards.setEnabled(false);
        }
        RadioButton btnRecordMode = (RadioButton)view.findViewById(R.id.radio_record_mode);
        
        // Shared by both radio buttons; the e-mail checkbox is usable only while the snapshot
        // option is selected. The path field is re-enabled and focused only on pre-29 devices.
        View.OnClickListener ocl = new View.OnClickListener() {
			public void onClick(View v) {
				boolean bChecked = btnSnapshot.isChecked();
				chkEmailAfterwards.setEnabled(bChecked);
				if(bChecked) {
					if(!useMediaStore) {
						edtSnapshotPath.setEnabled(bChecked);
						edtSnapshotPath.requestFocus();
					}
				}
			}
		};
		btnSnapshot.setOnClickListener(ocl);
		btnRecordMode.setOnClickListener(ocl);
        
		new AlertDialog.Builder(activity)
		.setTitle(R.string.snapshot_dialog_title)
		.setView(view)
		.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(callback != null) {
							try {
								// E-mail implies saving too: snapshot plus the checked box gives
								// EMAIL_SINGLE_SNAPSHOT, snapshot alone SAVE_SINGLE_SNAPSHOT, and
								// the record radio ENTER_RECORD_MODE.
								SNAPSHOT_RESPONSE response = btnSnapshot.isChecked() ? SNAPSHOT_RESPONSE.SAVE_SINGLE_SNAPSHOT : SNAPSHOT_RESPONSE.ENTER_RECORD_MODE;
								if(response == SNAPSHOT_RESPONSE.SAVE_SINGLE_SNAPSHOT) {
									if(chkEmailAfterwards.isChecked()) {
										response = SNAPSHOT_RESPONSE.EMAIL_SINGLE_SNAPSHOT;
									}
								}
								String strSnapshotPath = edtSnapshotPath.getText().toString();
								// On MediaStore the field holds a display label, not a path, so
								// the caller's default directory is returned instead.
								if(useMediaStore) {
									strSnapshotPath = strDefaultSnapshotPath;
								}
								callback.notifyOk(response, strSnapshotPath);
							} catch (Exception e) {
								Log.e(TAG, "ok click exceptioned", e);
							}
						}
					}
				}
		)
		.setNegativeButton(android.R.string.cancel, 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(callback != null) {
						try {
							callback.notifyCancel();
						} catch (Exception e) {
							Log.e(TAG, "cancel click exceptioned", e);
						}
					}
				}
			}
		)
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if(callback != null) {
					try {
						callback.notifyCancel();
					} catch (Exception e) {
						Log.e(TAG, "cancel dialog exceptioned", e);
					}
				}
			}
		})
		.create().show();
	}
	
	
	/**
	 * Saves an already recorded JPEG file. From SDK 29 it streams the file into MediaStore
	 * Pictures and reports the result in a dialog. Before that it asks for a target directory and
	 * copies the file there.
	 */
	public static void saveRecordedFile(final Activity activity, final Settings settings, File fImage) {
		boolean useMediaStore = FragmentationUtils.getSdkInt() >= 29;
		if(useMediaStore) {
			String strError = null;
			InputStream in = null;
			OutputStream out = null;
			try {
				
				// copy the file into the shared Pictures collection
				ContentValues contentValues = new ContentValues();
				contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fImage.getName());
				contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
				contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
				Uri imageUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
				out = activity.getContentResolver().openOutputStream(imageUri);
				in = new FileInputStream(fImage);

				// Copies in 4 KB chunks until read returns a negative count at end of file.
				byte[] incomingData = new byte[4*1024];
				int bytesRead;
				while(true) {
					bytesRead = in.read(incomingData);
					if(bytesRead < 0) {
						break;
					}
					out.write(incomingData, 0, bytesRead);
				}
				
			} catch (Exception e) {
				// Any failure (insert, open or I/O) becomes the message shown below instead of the
				// success text.
				strError = activity.getResources().getString(R.string.image_save_failed, e.getMessage());
			} finally {
				CloseUtils.close(in);
				CloseUtils.close(out);
			}
			
			String strMessage = strError;
			if(strError == null) {
				strMessage = activity.getResources().getString(R.string.saved_to, activity.getResources().getString(R.string.pictures_directory));
			}
   		 	new AlertDialog.Builder(activity)
    		.setMessage(strMessage)
    		.setPositiveButton(android.R.string.ok, null)
    		.create().show();
			
		} else {
			final File fImage2 = fImage;
			String strDir = settings.getSnapshotDir(activity.getApplicationContext());
			final String strDir2 = strDir;
			// The copy targets strValue, the directory entered in the dialog.
			DialogUtils.askSimpleQuestionDialog(activity, R.string.snapshot_radio_label, R.string.snapshot_title, strDir, new DialogUtils.Stub() {
				public void notifyOk(String strValue) {
					File f = new File(strValue);
					String strError = null;
					// A failed mkdirs sets the error, so the copy below is skipped and only the
					// error is toasted.
					if(!f.exists()) {
						if(!f.mkdirs()) {
							strError = activity.getString(R.string.failed_mkdir, f.getAbsolutePath());
						}
					}
					
					String strFileName = fImage2.getName();
					
					// Keeps only letters, digits, spaces and dots, e.g. "rec:01#a.jpg" becomes
					// "rec01a.jpg".
					strFileName = strFileName.replaceAll("[^A-Za-z0-9 \\.]", "");
					String strNewPath = strValue + "/" + strFileName;
					File fTarget = new File(strNewPath);
					
					if(strError == null) {
						if(!FileUtils.copyFile(fImage2, fTarget, true)) {
							strError = activity.getResources().getString(R.string.image_save_failed, fTarget.toString());
						}
						
						if(strError == null) {
							String strNewDir = f.getAbsolutePath();
							// Persists only when the directory changed. The passed settings object
							// is updated in memory, and a fresh copy loaded from SharedPreferences
							// has just this field changed and saved.
							if(!strNewDir.equals(settings.getSnapshotDir(activity.getApplicationContext()))) {
								settings.setSnapshotDir(strNewDir);
								SharedPreferences sp = activity.getSharedPreferences("SharedPrefs", Activity.MODE_PRIVATE);
								Settings settings = Settings.createFromSharedPreferences(sp);
								settings.setSnapshotDir(strNewDir);
								settings.saveToSharedPreferences(sp);
							}
							
							addFileToMediaStoreInBackground(activity.getApplicationContext(), fTarget);
							
						}
					}
					
					if(strError == null) {
						strError = activity.getResources().getString(R.string.image_saved);
					}
					
					// At this point strError holds either the failure text or the success message.
					Toast t = Toast.makeText(activity, strError, Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				};

				public void notifyCancel() {
				}
			});
		}
		
	}
	
	/**
	 * Captures bitmap b as a JPEG after asking the user what to do. A save writes it and toasts;
	 * an e-mail also writes a local copy and launches a send intent; record mode persists the flag
	 * and switches activities.
	 */
	public static void saveCurrentBitmap(final Activity activity, final Settings settings, final String strCamName, final Bitmap b) {
		final String strSnapshotPath = settings.getSnapshotDir(activity.getApplicationContext());
		File f = new File(strSnapshotPath);
		if(!f.exists()) {
			f.mkdirs();
		}
		
		String strDefaultSnapshotPath = strSnapshotPath;
		// If the configured directory still does not exist after mkdirs, or cannot be written, the
		// dialog proposes the app's default directory instead.
		if(!f.exists() || !f.canWrite()) {
			strDefaultSnapshotPath = Settings.getDefaultSnapshotDir(activity.getApplicationContext());
		}
				
		// Computed before the dialog opens, so the file name reflects capture time rather than
		// when OK was pressed. Slashes become hyphens, spaces become underscores, and commas and
		// colons are dropped, e.g. "a/b c:d" gives "a-b_cd".
		final String strDate = StringUtils.sortableDateTimeToString(new Date())
				.replaceAll("/", "-")
				.replaceAll(" ", "_")
				.replaceAll("[,:]", "");
		
		askSnapshotDialog(activity, strDefaultSnapshotPath, new SnapshotDialogCallbackStub() {
			public void notifyOk(SNAPSHOT_RESPONSE response, String strSnapshotDir) {
				
				// Record mode saves nothing: it stores the flag via a fresh Settings from
				// SharedPreferences, opens RecordHelpActivity and finishes this activity. The
				// return skips all of the saving below.
				if(response == SNAPSHOT_RESPONSE.ENTER_RECORD_MODE) {
					SharedPreferences sp = activity.getSharedPreferences("SharedPrefs", Activity.MODE_PRIVATE);
					Settings settings = Settings.createFromSharedPreferences(sp);
					settings.setRecordMode(true);
					settings.saveToSharedPreferences(sp);
					Intent i = RecordHelpActivity.createIntent(activity, true);
					activity.startActivity(i);
					activity.finish();
					return;
				}
				
				// Removes line separators that may have been typed into the path field.
				strSnapshotDir = strSnapshotDir.replace(System.getProperty("line.separator"), "");
				// The camera name keeps only letters, digits and spaces, e.g. "Front Door #1"
				// gives "Front Door 1_" plus the date plus ".jpg".
				String strFileName = strCamName.replaceAll("[^A-Za-z0-9 ]", "") + "_" + strDate + ".jpg";
				String strSaveTo = strSnapshotDir + "/" + strFileName;
				
				String strError = null;
				boolean useMediaStore = FragmentationUtils.getSdkInt() >= 29;
				
				if(useMediaStore) {
					OutputStream out = null;
					try {
						ContentValues contentValues = new ContentValues();
			            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, strFileName);
			            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
			            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
			            Uri imageUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
			            out = activity.getContentResolver().openOutputStream(imageUri);
			            // JPEG at quality 80; a false return from compress is reported as a save
			            // failure naming the file.
			            if(!b.compress(Bitmap.CompressFormat.JPEG, 80, out)) {
							strError = activity.getResources().getString(R.string.image_save_failed, strFileName.toString());
						}
					} catch (Exception e) {
						strError = activity.getResources().getString(R.string.image_save_failed, e.getMessage());
					} finally {
						CloseUtils.close(out);
					}
				}
				
				
				
				// Runs after a MediaStore write too; a directory that cannot be created sets the
				// error shown at the end.
				if(strError == null) {
					File fDir = new File(strSnapshotDir);
					if(!fDir.exists()) {
						if(!fDir.mkdirs()) {
							strError = activity.getString(R.string.failed_mkdir, fDir.getAbsolutePath());
						}
					}
				}
				
				// with MediaStore, a local copy is still needed as the e-mail attachment
				if(strError == null && (!useMediaStore || response == SNAPSHOT_RESPONSE.EMAIL_SINGLE_SNAPSHOT)) {
					File fImage = new File(strSaveTo);
					
					File fDir = new File(strSnapshotDir);
					if(!fDir.exists()) {
						if(!fDir.mkdirs()) {
							strError = activity.getString(R.string.failed_mkdir, fDir.getAbsolutePath());
						}
					}
					
					if(strError == null) {
				        FileOutputStream out = null;
						try {
							out = new FileOutputStream(fImage);
							if(!b.compress(Bitmap.CompressFormat.JPEG, 80, out)) {
								strError = activity.getResources().getString(R.string.image_save_failed, fImage.toString());
							}
							
						} catch (Exception e) {
							strError = activity.getResources().getString(R.string.image_save_failed, e.getMessage());
						} finally {
							CloseUtils.close(out);
						}
					}
					
					// On MediaStore the local file exists only for the attachment, so it is queued
					// for cleanupTempFiles. Otherwise the chosen directory is persisted if it
					// changed, and the file is media-scanned.
					if(strError == null) {
						if(useMediaStore) {
							addTempFile(strSaveTo);
						} else {
							String strNewDir = strSnapshotDir;
							if(!strNewDir.equals(settings.getSnapshotDir(activity.getApplicationContext()))) {
								settings.setSnapshotDir(strNewDir);
								SharedPreferences sp = activity.getSharedPreferences("SharedPrefs", Activity.MODE_PRIVATE);
								Settings settings = Settings.createFromSharedPreferences(sp);
								settings.setSnapshotDir(strNewDir);
								settings.saveToSharedPreferences(sp);
							}
							
							addFileToMediaStoreInBackground(activity.getApplicationContext(), fImage);
						}
					}
				}
				
				// Only success gets a toast here; any error is toasted once at the end.
				if(response == SNAPSHOT_RESPONSE.SAVE_SINGLE_SNAPSHOT) {
					if(strError == null) {
						Toast t = Toast.makeText(activity, R.string.image_saved, Toast.LENGTH_LONG);
						t.setGravity(Gravity.CENTER, 0, 0);
						t.show();
					}
				} else if(response == SNAPSHOT_RESPONSE.EMAIL_SINGLE_SNAPSHOT) {
					try {
						String strSubject = "Snapshot from: " + strCamName;
						String strMessage = "IP Cam Viewer captured snapshot: " + strFileName;
						Intent i = new Intent(Intent.ACTION_SEND);
						i.setType("text/plain");
						i.putExtra(Intent.EXTRA_SUBJECT, strSubject);
						i.putExtra(Intent.EXTRA_TEXT, strMessage);
						// The attachment is the local file at strSaveTo, shared through a
						// FileProvider URI. On MediaStore devices this is the temp copy written
						// above.
						Uri uri = SdCardUtils.getFileUriViaFileProvider(activity.getApplicationContext(), strSaveTo);
						i.putExtra(Intent.EXTRA_STREAM, uri);
						// Sends only when some activity resolves the intent and the device is not
						// a Fire TV; otherwise it toasts that e-mail is unsupported.
						ResolveInfo resolvedFiler = activity.getPackageManager().resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);
						if(resolvedFiler != null && !Settings.isFireTv()) {
							activity.startActivityForResult(i, EMAIL_REQUEST_CODE);
						} else {
							Toast toast = Toast.makeText(activity, R.string.email_not_supported, Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);   
							toast.show();
						}
        
					} catch (Exception e) {
		    			// A launch exception only replaces the error message, which is then
		    			// toasted below.
		    			strError = activity.getResources().getString(R.string.failed_launch_email);
					}
				}
				
				if(strError != null) {
					Toast t = Toast.makeText(activity, strError, Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				}
			}
		});
	}

	/**
	 * Registers fFile with the media store as image/jpeg by constructing a
	 * MediaScannerConnectionClientImpl on a new thread. Failures are only logged. The thread is a
	 * daemon, so it never keeps the process alive.
	 */
	public static void addFileToMediaStoreInBackground(final Context appContext, final File fFile) {
		Thread t = new Thread() {
			public void run() {
				try {
					new MediaScannerConnectionClientImpl(appContext, fFile.getAbsolutePath(), "image/jpeg");
				} catch (Exception e) {
					Log.e(TAG, "failed to add file to media store: " + fFile);
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}
	
}
