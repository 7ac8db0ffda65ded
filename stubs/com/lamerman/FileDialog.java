/*
 * Shows one folder at a time as the current path, an optional "Select this folder" button and a
 * list with "../", subfolders, then files whose names end with a FORMAT_FILTER suffix (case
 * ignored). Tapping a folder opens it; tapping a file or the button returns its absolute path in
 * RESULT_PATH with RESULT_OK and finishes.
 */
package com.lamerman;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for com.lamerman.FileDialog (an outside file-picker library that can't be had here):
 * a small working file / folder picker. Extras: START_PATH, ROOT_DIR, CAN_SELECT_DIR,
 * SELECTION_MODE, FORMAT_FILTER, ACTIVITY_TITLE. Returns the chosen path in RESULT_PATH.
 */
public class FileDialog extends Activity {
	public static final String RESULT_PATH = "RESULT_PATH";

	File _dir;
	String[] _arrFilter;
	TextView _tvPath;
	ArrayAdapter<String> _adapter;
	final List<String> _entries = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String strTitle = intent.getStringExtra("ACTIVITY_TITLE");
		if (strTitle != null)
			setTitle(strTitle);
		_arrFilter = intent.getStringArrayExtra("FORMAT_FILTER");
		String strStart = intent.getStringExtra("START_PATH");
		if (strStart == null)
			strStart = intent.getStringExtra("ROOT_DIR");
		File start = new File(strStart != null ? strStart : "/");
		_dir = start.isDirectory() ? start : start.getParentFile();
		if (_dir == null || !_dir.isDirectory())
			_dir = new File("/");

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		_tvPath = new TextView(this);
		layout.addView(_tvPath);
		if (intent.getBooleanExtra("CAN_SELECT_DIR", false)) {
			Button btnSelect = new Button(this);
			btnSelect.setText("Select this folder");
			btnSelect.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finishWith(_dir);
				}
			});
			layout.addView(btnSelect);
		}
		ListView listView = new ListView(this);
		_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, _entries);
		listView.setAdapter(_adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String strName = _entries.get(position);
				File file = "../".equals(strName) ? _dir.getParentFile() : new File(_dir, strName);
				if (file.isDirectory()) {
					_dir = file;
					fill();
				} else {
					finishWith(file);
				}
			}
		});
		layout.addView(listView);
		setContentView(layout);
		fill();
	}

	void fill() {
		_tvPath.setText(_dir.getAbsolutePath());
		_entries.clear();
		if (_dir.getParentFile() != null)
			_entries.add("../");
		File[] files = _dir.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File f : files)
				if (f.isDirectory())
					_entries.add(f.getName() + "/");
			for (File f : files)
				if (f.isFile() && matches(f.getName()))
					_entries.add(f.getName());
		}
		_adapter.notifyDataSetChanged();
	}

	boolean matches(String strName) {
		if (_arrFilter == null || _arrFilter.length == 0)
			return true;
		for (String strExt : _arrFilter)
			if (strName.toLowerCase().endsWith(strExt.toLowerCase()))
				return true;
		return false;
	}

	void finishWith(File file) {
		setResult(RESULT_OK, getIntent().putExtra(RESULT_PATH, file.getAbsolutePath()));
		finish();
	}
}
