/*
 * Widget-configuration screen that lists the cameras stored in the database by name. When an
 * upgraded user taps one, it binds that camera row to the widget id from the launch intent,
 * triggers an immediate update and returns RESULT_OK with the id. Every other exit leaves the
 * RESULT_CANCELED set at the start.
 */
package com.obmetra.ipcamviewer;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.obmetra.WebCamViewerCommon.BaseListActivity;
import com.obmetra.androidutils.FragmentationUtils;
import com.obmetra.common.Ptr;
import com.obmetra.ipcamviewer.background.BackgroundService;
import com.obmetra.ipcamviewer.background.WidgetCameraProvider;
import com.obmetra.webcamdatabase.WebCamCamerasDb;

public class SelectCameraActivity extends BaseListActivity 
{
   final static String TAG = "SelectCameraActivity";
   
   int mAppWidgetId = 0;
   
   WebCamCamerasDb mDbHelper;
   ListView _listView;
   SimpleCursorAdapter _listAdapter;

   
   @Override
   public void onCreate(Bundle savedInstanceState) 
   {
      super.onCreate(savedInstanceState);
	  setContentView(R.layout.select_camera);
      
      // Set first so that every exit except a successful pick reports cancellation to the widget
      // host.
      setResult(RESULT_CANCELED);  
	  
	  BackgroundService.runOneTimeInit(getApplicationContext(), new Ptr<>());
	  
      Bundle extras = getIntent().getExtras(); 
      if (extras != null) {
         mAppWidgetId = extras.getInt("appWidgetId", 
                  AppWidgetManager.INVALID_APPWIDGET_ID);
      }
      
      // If they gave us an intent without the widget id, just bail.
      if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
         finish();
         finishApp();
         return;
      }
      
      _listView = getListView();
      _listView.setItemsCanFocus(false);
      _listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
      _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
     		// Users who have not upgraded only see a message; nothing is bound and the screen
     		// stays open.
     		if (!UpgradeUtils.isUpgraded(getApplicationContext())) {
    			new AlertDialog.Builder(SelectCameraActivity.this).setMessage(R.string.determine_type_upgrade).setPositiveButton(android.R.string.ok, null).create().show();
    			return;
    		}

    	  WidgetCameraProvider.incWidgetProvider(getApplicationContext());
		  // Because the adapter is backed by the camera cursor, the id passed to the listener is
		  // the camera's database row id.
		  WidgetUtils.addWidgetIdForCameraRowId(SelectCameraActivity.this, mAppWidgetId, id);
		  BackgroundService.actionUpdateNow(SelectCameraActivity.this, mAppWidgetId, true);
	      
	      // The widget host expects the same widget id back in EXTRA_APPWIDGET_ID together with
	      // RESULT_OK; otherwise it does not keep the widget.
	      Intent resultValue = new Intent();
	      resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
	      setResult(RESULT_OK, resultValue);
	      finish();
	      finishApp();
         }
      });
      
      mDbHelper = new WebCamCamerasDb(this);
      mDbHelper.open();
      fillData();
      
   }
   
   @Override
   protected void onDestroy() {
     // mDbHelper is still null when onCreate bailed out over a missing widget id.
     if (mDbHelper != null) {
        mDbHelper.close();
     }
     super.onDestroy();
   }
   
   private void fillData() {
	     //Get all of the cameras from the database and create the item list
	   Cursor c = mDbHelper.fetchAllCursor();
	   // The activity manages this cursor, deactivating and requerying it along with the
	   // activity's own lifecycle.
	   startManagingCursor(c);
	   
	   String[] from = new String[] {"name"};
	   int[] to = new int[] { android.R.id.text1 };
	        
	   // Now create a cursor adapter that shows each camera name in a simple list row
	   _listAdapter =
	       new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, FragmentationUtils.wrapCursorIfNeeded(c), from, to);
	   setListAdapter(_listAdapter);
	   
   }

   
   /**
    * Leaving the screen in any way, for example by pressing Home, ends it, so the configuration
    * cannot be resumed later.
    */
   @Override public void onStop() {
	   super.onStop();
	   finish();
       finishApp();
   }
   
}
