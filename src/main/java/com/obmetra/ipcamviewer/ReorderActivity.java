/*
 * Lets the user rearrange the stored camera list and write the new order back to the database.
 * onCreate loads every camera row into _cameras, and RowAdapter shows that same list, so
 * drag-and-drop, D-pad left/right moves and the group-name sort all rearrange one shared list.
 * Each of those sets _bOrderChanged. doBack then either returns straight to the camera list or
 * asks whether to save. On yes, saveToDatabase runs on a background thread behind a progress
 * dialog and renumbers ordinals from list positions.
 */
package com.obmetra.ipcamviewer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obmetra.WebCamViewerCommon.BaseListActivity;
import com.obmetra.androidutils.KeyboardUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.ui.TouchListView;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ReorderActivity extends BaseListActivity {
	static final private String TAG = ReorderActivity.class.getSimpleName();
	
	/**
	 * List that backs RowAdapter; ArrayAdapter's remove and insert change this same list, so its
	 * final order is what saveToDatabase writes.
	 */
	ArrayList<CameraRow> _cameras;
	RowAdapter _rowAdapter;
	Handler _handler;
	/**
	 * Set by drops, key moves and the sort; doBack uses it to decide whether to ask about saving.
	 */
	boolean _bOrderChanged;
	ProgressDialog _pd;
	
	public static Intent createIntent(Context context) {
    	Intent i = new Intent(context, ReorderActivity.class);
    	return i;
    }
	
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        					 WindowManager.LayoutParams.FLAG_FULLSCREEN);

        
        setContentView(R.layout.reorder);
        
        WebCamCamerasDb db = new WebCamCamerasDb(this);
        db.open();
        ArrayList<CameraRow> cameras = (ArrayList<CameraRow>) db.fetchAllRows(false);
        // Copied into a new list, so adapter edits rearrange this copy rather than the list
        // fetchAllRows returned.
        _cameras = new ArrayList<CameraRow>(cameras);
        db.close();
        
        _rowAdapter = new RowAdapter();
		setListAdapter(_rowAdapter);
		
		TouchListView lv = (TouchListView) getListView();
		lv.setDropListener(onDrop);
		lv.setRemoveListener(onRemove);
		
		lv.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction()==KeyEvent.ACTION_DOWN) {
			        if (keyCode==KeyEvent.KEYCODE_DPAD_LEFT) {
			        	View sv = getListView().getSelectedView();
			        	if (sv!=null) {
			        		int index = getListView().getPositionForView(sv);
			                // After a key move the guard blocks further moves until onItemSelected
			                // reports the new selection and clears it, so a held or repeated key
			                // can't move the row again before the list has re-selected it.
			                if (index>0 && !_bReorderingByKey) {
			                	// moving item to previous position
			                	int newIndex = index-1;
			                	CameraRow row = _rowAdapter.getItem(index);
			                	// Places the moved row one row-height higher, but never closer
			                	// than two row-heights to the top: with height 100, top 300 gives
			                	// 200, while top 150 gives 50, which is raised to 200.
			                	int offset = sv.getTop()-sv.getHeight();
			                	if (offset<(sv.getHeight()*2)) {
			                		offset = (sv.getHeight()*2);
			                	}
		                		_rowAdapter.remove(row);
		                		_rowAdapter.insert(row, newIndex);
			                	getListView().setSelectionFromTop(newIndex, offset);
			                	_bReorderingByKey = true;
		                        _bOrderChanged = true;
			                }
			        		// The key is consumed even when nothing moves (first row, or guard
			        		// set), so default focus handling doesn't act on it.
			        		return true;
			        	}
			        }
			        else if (keyCode==KeyEvent.KEYCODE_DPAD_RIGHT) {
			        	View sv = getListView().getSelectedView();
			        	if (sv!=null) {
			        		int index = getListView().getPositionForView(sv);
			                if (index<(_rowAdapter.getCount()-1) && !_bReorderingByKey) {
			                	// moving item to next position
			                	int newIndex = index+1;
			                	CameraRow row = _rowAdapter.getItem(index);
			                	int offset = sv.getTop();
			                	// Moves the row down by a row-height only while the new position
			                	// is at least two rows above the last visible one; with last
			                	// visible 10, newIndex 8 gets top+height, while newIndex 9 keeps
			                	// the old top.
			                	if (newIndex<=(getListView().getLastVisiblePosition()-2)) {
			                		offset = sv.getTop()+sv.getHeight();
			                	}
		                		_rowAdapter.remove(row);
		                		_rowAdapter.insert(row, newIndex);
			                	getListView().setSelectionFromTop(newIndex, offset);
			                	_bReorderingByKey = true;
		                        _bOrderChanged = true;
			                }
			        		return true;
			        	}
			        }
				}
				// Key-up events and other keys fall through to default list handling.
				return false;
			}
		});

		lv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// A new selection means the previous key move has settled, so the next move may
				// proceed.
				_bReorderingByKey = false;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				_bReorderingByKey = false;
			}
				
		});
		
    	ImageButton backButton = (ImageButton) findViewById(R.id.back);
    	backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doBack();
			}
    	});

    	ImageButton MenuButton = (ImageButton) findViewById(R.id.menu);
    	MenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// _handler is read when the button is clicked, after onCreate has assigned it at
				// its end.
				KeyboardUtils.showOptionsMenu(ReorderActivity.this, R.string.options, R.menu.reorder_options, _handler);
			}
    	});
    	
    	_handler = new Handler();
    }
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		KeyboardUtils.showOptionsMenu(ReorderActivity.this, R.string.options, R.menu.reorder_options, _handler);
        // Returning false keeps the system menu hidden; the options are shown through
        // KeyboardUtils instead.
        return false;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()==R.id.reorder_sort_by_group_name) {
        	// Sorts _cameras in place; notifyDataSetChanged below then redraws the list in the new
        	// order.
        	Collections.sort(_cameras, new Comparator<CameraRow>() {
				@Override
				public int compare(CameraRow camera1, CameraRow camera2) {
					// cameras without a group are sorted last
					boolean bHasNoGroup1 = false;
					boolean bHasNoGroup2 = false;
					// A null camera, null setNames or empty setNames all count as having no group.
					if (camera1==null || camera1.setNames==null || camera1.setNames.length()==0) {
						bHasNoGroup1 = true;
					}
					if (camera2==null || camera2.setNames==null || camera2.setNames.length()==0) {
						bHasNoGroup2 = true;
					}
					
					if (bHasNoGroup1==false && bHasNoGroup2==true) {
						return -1;
					}
					if (bHasNoGroup1==true && bHasNoGroup2==false) {
						return 1;
					}
					
	        		// Two ungrouped cameras compare as equal on group, so their names decide.
	        		int groupNameCompare = bHasNoGroup1==true ? 0 : camera1.setNames.compareToIgnoreCase(camera2.setNames);
	        		if (groupNameCompare==0) {
	        			if (camera1.name==null || camera2.name==null) {
	        				// When a name is null, the null name sorts first: null against "Door"
	        				// gives 0-1 = -1, and two nulls give 0.
	        				return (camera1.name==null ? 0 : 1) - (camera2.name==null ? 0 : 1);
	        			}
	        			return camera1.name.compareToIgnoreCase(camera2.name);
	        		}
	        		return groupNameCompare;
				}
			});
        	
        	_bOrderChanged = true;
	    	_rowAdapter.notifyDataSetChanged();
        }
        // Every menu item is reported as handled, though only the sort item does anything.
        return true;
    }
	
	@Override
    protected boolean doBack() {
		// With no change there is nothing to save, so it returns to the camera list without
		// asking.
		if (!_bOrderChanged) {
			startActivity(CamerasActivity.getActivityIntent(ReorderActivity.this));
    		finish();
    		return true;
		}
		
		new AlertDialog.Builder(ReorderActivity.this)
	    	.setTitle(R.string.reorder_save_question_title)
	    	.setMessage(R.string.reorder_save_question_desc)
	    	.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	final String progressTitle = getString(R.string.reorder_saving_title);
	        		final String progressText = getString(R.string.reorder_saving_desc);
	        		// Indeterminate and not cancelable, so the user can't leave while the save
	        		// thread runs.
	        		_pd = ProgressDialog.show(ReorderActivity.this, progressTitle, progressText, true, false);
	        		final Thread thread = new Thread(new Runnable() {
	        			public void run() {
	        				try {
	        					// Any exception is only logged; the screen still closes and
	        					// returns to the camera list below.
	        					saveToDatabase();
	        				}
	        				catch (Exception e) {
	        					Log.e(TAG, "re-order exceptioned", e);
	        				}

	        				// Dismissing the dialog and starting the activity must happen on the
	        				// UI thread, not this worker thread.
	        				runOnUiThread(new Runnable() {
		        				public void run() {
		        					_pd.dismiss();
		        					Intent intent = CamerasActivity.getActivityIntent(ReorderActivity.this);
		        					startActivity(intent);
		        					finish();
		        				}
	        				});
	        			}
	        		});
	        		// A daemon thread doesn't keep the process alive on its own.
	        		thread.setDaemon(true);
	        		thread.start();
	            }
	        })
	        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	Intent intent = CamerasActivity.getActivityIntent(ReorderActivity.this);
                	startActivity(intent);
                    finish();
	            }
	        })
	    	.create()
	    	.show();
	    	
		return true;
	}
	
	/**
	 * Numbers rows from 0 in list order and writes only rows whose stored ordinal differs; with
	 * stored ordinals [0,2,1] in list order, rows two and three get 1 and 2 and are updated, and
	 * row one is left alone.
	 */
	void saveToDatabase() {
		WebCamCamerasDb db = new WebCamCamerasDb(this);
        db.open();
        
        int ordinal = 0;
        for (CameraRow camera : _cameras) {
        	if (camera.ordinal!=ordinal) {
        		camera.ordinal = ordinal;
        		db.updateRow(camera);
        	}
        	ordinal++;
        }
        
        db.close();
	}

	private TouchListView.DropListener onDrop = new TouchListView.DropListener() {
        @Override
        public void drop(int from, int to) {
                // Removing first and then inserting at the target shifts the rows in between by
                // one position.
                CameraRow item = _rowAdapter.getItem(from);

                _rowAdapter.remove(item);
                _rowAdapter.insert(item, to);
                _bOrderChanged = true;
        }
    };

    private TouchListView.RemoveListener onRemove = new TouchListView.RemoveListener() {
        @Override
        public void remove(int which) {
                // Removes the row from _cameras only; it doesn't set _bOrderChanged, and
                // saveToDatabase updates only rows still in the list.
                _rowAdapter.remove(_rowAdapter.getItem(which));
        }
    };
    
	class RowAdapter extends ArrayAdapter<CameraRow> {
    	RowAdapter() {
            super(ReorderActivity.this, R.layout.reorder_row, _cameras);
    	}
    	
    	@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	    	// Reuses the recycled row view when there is one, and inflates a new row only when
	    	// there is none.
	    	View row = convertView;
	        if (row==null) {
	        	LayoutInflater inflater = getLayoutInflater();
	            row = inflater.inflate(R.layout.reorder_row, parent, false);
	        }

	        // Reads _cameras directly, which is the same list the adapter holds.
	        CameraRow camera = _cameras.get(position);
	        
	        TextView groupTv = (TextView) row.findViewById(R.id.group);
	        List<String> setNames = camera.getSetNames();
            Collections.sort(setNames);
	        String group = StringUtils.merge(setNames, ",");
	        // Names are sorted and joined with commas, so groups Yard and Door show as
	        // "[Door,Yard]"; with no groups the label is hidden.
	        if (group.length()>0) {
	        	group = "[" + group + "]";
	        	groupTv.setText(group);
	        	groupTv.setVisibility(View.VISIBLE);
	        }
	        else {
	        	groupTv.setVisibility(View.GONE);
	        }
	        
	        TextView nameTv = (TextView) row.findViewById(R.id.name);
	        nameTv.setText(camera.name);
	        
	        
	        return row;
    	}
    }
	
	/**
	 * Set after a D-pad move and cleared when the selection changes; see the key listener in
	 * onCreate.
	 */
	boolean _bReorderingByKey;
}
