/*
 * Lets the user search the known camera types by a text fragment and hands the chosen type back to
 * the calling activity. A click on the find button starts a StoppableThread that scans
 * CameraFactory's sorted type list and posts each match to m_handler. The handler appends each
 * match, on the UI thread, to the shared _listTypes behind the adapter, and a last message closes
 * the progress dialog. Tapping a row returns the compatible type, or else the type name, as the
 * result and finishes. Cancelling the dialog, or onStop, halts the scan with a flag and an
 * interrupt.
 */
package com.obmetra.ipcamviewer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obmetra.WebCamViewerCommon.BaseListActivity;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;
import java.util.Map;

public class FindCameraTypeActivity extends BaseListActivity
{
	private static final String TAG = FindCameraTypeActivity.class.getSimpleName();

	/**
	 * Message codes that handleMessage tells apart through msg.what; they only need to differ from
	 * each other.
	 */
	private static final int HANDLER_FIND_DONE	= 0xDEADBEEF;
	private static final int HANDLER_ADD_TYPE	= 0xDEADBEF1;

	public static final String RESULT_EXTRA_ADD_TYPE = "addType";
	
	/**
	 * Background scan that can be halted either by setStop or by interrupt; the loop checks both
	 * before each type.
	 */
	class StoppableThread extends Thread {
		String 		_strFind;
		volatile boolean	_bStop = false;
		
		/**
		 * Normalizes the query so spacing and punctuation are ignored, e.g. "Axis-2100" becomes
		 * "axis2100"; a query of only symbols becomes empty and then matches every type.
		 */
		public StoppableThread(String strFind) {
			_strFind = StringUtils.toString(strFind, "").toLowerCase();
			_strFind = _strFind.replaceAll("[^\\w]", "");
		}
		
		public void setStop() {
			_bStop = true;
		}
		
		@Override
		public void run() {
			Thread thisThread = Thread.currentThread();
			try {
				String[] as = CameraFactory.getSingleton().getSortedMakeModelsWithCompatibles();
				Map<String, String> mapStringToCompatible = CameraFactory.getSingleton().getMapTypeToCompatibleType();
				
				for (String strType: as) {
					if (_bStop || thisThread.isInterrupted()) {
						break;
					}
					
					// Normalized the same way as the query, so "AXIS 2100 Network" becomes
					// "axis2100network" and contains "axis2100".
					String strMatch = strType.toLowerCase().replaceAll("[^\\w]", ""); 
					if (strMatch.contains(_strFind)) {
						ResultInfo resultInfo = new ResultInfo();
						resultInfo._strCameraTypeName = strType;
						resultInfo._strCameraTypeSameAs = mapStringToCompatible.get(strType);
						
						// Matches go through the handler so _listTypes and the adapter are only
						// touched on the UI thread.
						Message msg = m_handler.obtainMessage(HANDLER_ADD_TYPE, resultInfo);
						m_handler.sendMessage(msg);
					}					
				}
				
			} catch (Exception e) {
				Log.e(TAG, "find camera type exceptioned", e);
			} finally {
				// The done message is sent only if this thread is still the current search; cancel
				// and onStop null _threadBackground, so a stopped scan cannot dismiss a newer
				// search's dialog.
				if (!thisThread.isInterrupted()) {
					if (thisThread == _threadBackground) {
						Message msg = m_handler.obtainMessage(HANDLER_FIND_DONE, null);
						m_handler.sendMessage(msg);
					}
				}
			}
		}
	}
	
	EditText 					_editFind;
	Button						_btnFind;
	ProgressDialog				_pd;
	StoppableThread				_threadBackground;
	ListView					_listView;
	
	/**
	 * One result row: the matched type name and, if CameraFactory maps one, the type it is
	 * compatible with.
	 */
	public static class ResultInfo {
		String _strCameraTypeName;
		String _strCameraTypeSameAs;
	}
	
	/**
	 * Static, so the result list and last query outlive this activity instance and reappear when
	 * it is opened again.
	 */
	static ArrayList<ResultInfo> _listTypes;
	static String g_strLastFind;
	ArrayAdapter<ResultInfo> _listAdapter;
	
    private Handler m_handler;
    Settings		_settings;
	
	public static Intent createIntent(Context context) {
		return new Intent(context, FindCameraTypeActivity.class);
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_camera_type);

        _settings = Settings.createFromSharedPreferences(getSharedPreferences("SharedPrefs", MODE_PRIVATE));

       _editFind = (EditText)findViewById(R.id.editFind);
	    // Restores the previous query text, if any, from the static g_strLastFind.
	    String strFind = g_strLastFind;
	    if  (!StringUtils.isEmpty(strFind)) {
	    	_editFind.setText(strFind);
	    }
        
        _btnFind = (Button)findViewById(R.id.btnFind);
        _btnFind.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    String strFind = _editFind.getText().toString();
			    if (StringUtils.isEmpty(strFind)) {
			        Toast toast = Toast.makeText(FindCameraTypeActivity.this, R.string.find_camera_type_no_search_text, Toast.LENGTH_LONG);
			        toast.setGravity(Gravity.CENTER, 0, 0);
			        toast.show();
			        return;
			    }
			    // Clears the old results before the new scan so rows from different queries never
			    // mix.
			    g_strLastFind = strFind;
			    _listTypes.clear();
			    _listAdapter.notifyDataSetChanged();
			    
			    _listView.setVisibility(View.VISIBLE);
			    // dismiss keyboard
			    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			    IBinder binder = _listView.getWindowToken();
				imm.hideSoftInputFromWindow(binder, 0);

			    _pd = ProgressDialog.show(FindCameraTypeActivity.this, "Searching...", "For matches to '" + strFind + "'", true, false);
			    // Cancelling stops and drops the current thread; nulling _threadBackground also
			    // stops it from posting HANDLER_FIND_DONE.
			    _pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
					    if (_threadBackground != null) {
					        _threadBackground.setStop(); 
					        _threadBackground.interrupt();
					        _threadBackground = null;
					    }
					}
			    });
			    
			    // Daemon, so a running scan does not keep the process alive.
			    _threadBackground = new StoppableThread(strFind);
	            _threadBackground.setDaemon(true);
	            _threadBackground.start();
			}
        });

	    _listView = getListView();
	    _listView.setItemsCanFocus(false);
	    _listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	    _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			    // Reads the ResultInfo that getView stored as the row's tag.
			    ResultInfo resultInfo = (ResultInfo)view.getTag();
			    String strResult = resultInfo._strCameraTypeName;
			    if (!StringUtils.isEmpty(resultInfo._strCameraTypeSameAs)) {
			        strResult = resultInfo._strCameraTypeSameAs;
			    }
			    
			    if (strResult != null) {
			        Intent intent = new Intent();
			        intent.putExtra(RESULT_EXTRA_ADD_TYPE, strResult);
			        setResult(RESULT_OK, intent);
			        finish();
			    }
			}
	    });
	    
	    // Created only once per process, so the list kept from an earlier visit is reused rather
	    // than replaced.
	    if (_listTypes == null) {
	        _listTypes = new ArrayList<ResultInfo>();
	    }
	    
        // Rows are drawn by hand: the first line shows the type name, and the second shows
        // "Compatible with '...'" or stays blank.
        _listAdapter = new ArrayAdapter<ResultInfo>(this, R.layout.find_camera_type_row, _listTypes) {
			@Override
			public View getView(int pos, View view, ViewGroup parent) {
	            if (view == null) {
	                view = View.inflate(FindCameraTypeActivity.this, R.layout.find_camera_type_row, null);
	            }

	            ResultInfo finfo = _listTypes.get(pos);
	            view.setTag(finfo);
	            
	            TextView view1 = (TextView)view.findViewById(R.id.cameraTypeName);
	            view1.setText(finfo._strCameraTypeName);

	            String str = "";
	            if (!StringUtils.isEmpty(finfo._strCameraTypeSameAs)) {
	            	String strSameAs = finfo._strCameraTypeSameAs;
	            	
	            	// A compatible type whose provider category is exactly " Unknown Brand" gets
	            	// the trimmed category as a prefix, e.g. "(Unknown Brand) Foo".
	            	CameraProviderInterface camProvider = CameraFactory.getSingleton().getProvider(finfo._strCameraTypeSameAs);
	            	if ((camProvider != null) && camProvider.getCategory().equals(" Unknown Brand")) {
	            		strSameAs = "(" + camProvider.getCategory().trim() + ") " + strSameAs.trim();
	            	}
	            	strSameAs = strSameAs.trim();
	            	str = "Compatible with '" + strSameAs + "'".trim(); 
	            }
	            TextView view2 = (TextView)view.findViewById(R.id.cameraTypeSameAs);
	            view2.setText(str);
			    return view;
			}
        };
        
        setListAdapter(_listAdapter);

        // Created in onCreate, before the find button can start any thread that posts to it.
        m_handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
			    if (msg.what == HANDLER_FIND_DONE) {
			        if (_pd != null) {
			            _pd.dismiss();
			            _pd = null;
			        }
			    } else if (msg.what == HANDLER_ADD_TYPE) {
			        ResultInfo resultInfo = (ResultInfo)msg.obj;
			        _listTypes.add(resultInfo);
			        _listAdapter.notifyDataSetChanged();
			    }
			}
		};
    }
    
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// Leaving the screen ends the scan; with _threadBackground nulled, the thread will not
		// post a done message afterwards.
		if (_threadBackground != null) {
			try {
   				_threadBackground.setStop();
   				_threadBackground.interrupt();
			} catch (Exception e) {
				;
			}
			_threadBackground = null;
		}
		
		if (_pd != null) {
			_pd.dismiss();
			_pd = null;
		}
	}
}
