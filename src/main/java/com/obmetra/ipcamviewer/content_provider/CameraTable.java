package com.obmetra.ipcamviewer.content_provider;

import android.net.Uri;
import android.provider.BaseColumns;

//------------------------------------------------------------------------
//Database table for the webcams.
//------------------------------------------------------------------------
public class CameraTable implements BaseColumns {

   private CameraTable() {}

   public static final String AUTHORITY = CameraTable.class.getPackage().getName();

   public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/cameras");

   public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.obmetra.camera";

   public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.obmetra.camera";
   
   public static final String NAME = "name";
   public static final String TYPE = "type";
   public static final String IP = "url";
   public static final String PORT = "port";
   
   public static final String EXTRA1 = "extra1";
   public static final String EXTRA2 = "extra2";
   public static final String EXTRA3 = "extra3";
   public static final String EXTRA4 = "extra4";
   
   public static final String DEFAULT_SORT_ORDER = "name DESC";
}
