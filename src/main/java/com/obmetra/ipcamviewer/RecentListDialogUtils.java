/*
 * Shows a list dialog of recent items, each row having an icon loaded from a file path and one or
 * two lines of text. The tapped item, or a cancel, is reported through a callback.
 * IconTextArrayAdapter builds the rows from a list of IconTextItem, and askRecentListDialog puts
 * that adapter into the question dialog layout.
 */
package com.obmetra.ipcamviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;

import java.io.File;
import java.util.List;

public class RecentListDialogUtils {

   public static interface CallbackInterface {
      void notifyOk(IconTextItem item);
      void notifyCancel();
   }

   /**
    * No-op implementation, so callers can override only the method they need.
    */
   public static class Stub implements CallbackInterface {
      public void notifyOk(IconTextItem item) {}
      public void notifyCancel() {}
   }

   /**
    * _strIconPath is an image file path; an empty _strText2 hides the second text line of the row.
    */
   public static class IconTextItem {
      public String _strIconPath = null;
      public String _strText1 = null;
      public String _strText2 = null;
   }

   public static class IconTextArrayAdapter extends BaseAdapter {
      Activity                   _activity;
      List<IconTextItem>         _arrItems;

      /**
       * Keeps the caller's list itself rather than a copy.
       */
      public IconTextArrayAdapter(Activity activity, List<IconTextItem> arr) {
         _activity = activity;
         _arrItems = arr;
      }

      @Override
      public int getCount() {
         return (_arrItems.size());
      }

      @Override
      public Object getItem(int position) {
         return (_arrItems.get(position));
      }

      @Override
      public long getItemId(int position) {
         // The position doubles as the id, since items carry no id of their own.
         return (position);
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {

         // A recycled row is reused when one is given, so every field below must be set on each
         // call.
         if (convertView == null)
            convertView = _activity.getLayoutInflater().inflate(R.layout.list_recent_row, parent, false);

         try {
            IconTextItem item = _arrItems.get(position);

            Bitmap bmap = null;
            // A null path makes the File constructor throw, and an unreadable file makes
            // decodeFile return null; in both cases the placeholder bitmap is shown.
            try { bmap = BitmapFactory.decodeFile(new File(item._strIconPath).getAbsolutePath()); } catch (Exception e) {}
            if (bmap == null)
               bmap = LastBitmapCache.getBitmapNotAvailable(_activity.getResources());

            ImageView imgView = (ImageView)convertView.findViewById(R.id.icon);
            imgView.setImageBitmap(bmap);

            TextView text1View = (TextView)convertView.findViewById(R.id.text1);
            text1View.setText(item._strText1);

            TextView text2View = (TextView)convertView.findViewById(R.id.text2);
            // Visibility is set in both branches because a recycled row may have hidden this line
            // for an earlier item.
            if (StringUtils.isEmpty(item._strText2) == true)
               text2View.setVisibility(View.GONE);
            else {
               text2View.setText(item._strText2);
               text2View.setVisibility(View.VISIBLE);
            }

         } catch (Exception e) {
            // Errors are only logged, and the row is returned partly filled.
            Log.d(getClass().getSimpleName(), "row adapter exceptioned: "+e, e);
         }

         return convertView;
      }
   }

   /**
    * Hides the question text and shows strInfo in the label instead. callback may be null, in
    * which case a tap only closes the dialog.
    */
   public static void askRecentListDialog(final Activity parent, String strTitle, String strInfo, final List<IconTextItem> selections, final CallbackInterface callback) {
      // inflate dialog view & set values
      View view = LayoutInflater.from(parent).inflate(R.layout.question_dialog, null);

      TextView textView = (TextView)view.findViewById(R.id.question);
      textView.setVisibility(View.GONE);

      textView = (TextView)view.findViewById(R.id.last_exports_label);
      textView.setText(strInfo);
      textView.setVisibility(View.VISIBLE);

      ListView listView = (ListView)view.findViewById(android.R.id.list);
      listView.setItemsCanFocus(false);
      listView.setChoiceMode(ListView.CHOICE_MODE_NONE);

      listView.setAdapter(new IconTextArrayAdapter(parent, selections));

      // The cancel listener runs for back-press or outside-tap cancels; the dismiss after an item
      // click does not trigger it, so only one callback fires per dialog.
      final AlertDialog dlg = new AlertDialog.Builder(parent)
         .setTitle(strTitle)
         .setView(view)
         .setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface arg0) {
               if (callback != null) {
                  try {
                     // Hides the soft keyboard on the parent window before handing control back.
                     parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                     callback.notifyCancel();
                  } catch (Exception e) {
                     Log.e(this.getClass().getSimpleName(), "cancel click exceptioned", e);
                  }
               }
            }
         })
         .create();
      listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick( AdapterView<?> adapterView, View itemView, int position, long id) {
            if (callback != null) {
               try {
                  parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                  // position indexes the caller's list directly, matching the adapter's rows.
                  callback.notifyOk(selections.get(position));
               } catch (Exception e) {
                  Log.e(this.getClass().getSimpleName(), "item click exceptioned", e);
               }
            }
            // The dialog is dismissed even when callback is null or throws.
            dlg.dismiss();
         }
      });
      dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
         public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Consumes the search key so it has no effect while the dialog is open; all other keys
            // get default handling.
            if (keyCode == KeyEvent.KEYCODE_SEARCH)
               return (true);
            return (false);
         }
      });
      dlg.show();
   }

   /**
    * Resolves both string resource ids to text and delegates to the overload above.
    */
   public static void askRecentListDialog(Activity activity, int iTitleStringId, int iInfoStringId, List<IconTextItem> arrItems, CallbackInterface callback) {
      String strTitle = activity.getResources().getText(iTitleStringId).toString();
      String strInfo = activity.getResources().getText(iInfoStringId).toString();
      askRecentListDialog(activity, strTitle, strInfo, arrItems, callback);
   }
}
