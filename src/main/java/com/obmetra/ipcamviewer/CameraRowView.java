/*
 * A list row that implements Checkable by passing the checked state to its CheckedTextView
 * (R.id.name). It looks up each child view on the first getter call and keeps it in a field.
 * setRowInfo must run before the enabled checkbox is clicked, because the click handler saves the
 * new state for _idCamera through _ctx.
 */
package com.obmetra.ipcamviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CameraRowView extends LinearLayout implements Checkable {

	int _idCamera;
	CheckBox _cbEnabled;
	TextView _tvName;
	TextView _tvGroup;
	CheckedTextView _ctvName;
	CamerasActivity _ctx;

	public CameraRowView(Context context) {
		super(context);
	} 
	
	public CameraRowView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setRowInfo(CamerasActivity ctx, int idCamera) {
		_ctx = ctx;
		_idCamera = idCamera;
	}
	
	public int getCameraId() {
		return _idCamera;
	}

	
	/**
	 * The listener is attached only when the checkbox is first looked up, so repeated calls do not
	 * add more listeners. isChecked is read after the click has toggled the box, so the saved
	 * value is the new state.
	 */
	public CheckBox getCheckBox() {
		if (_cbEnabled == null) {
			_cbEnabled = (CheckBox)findViewById(R.id.enabled);
			_cbEnabled.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean bChecked = _cbEnabled.isChecked();
					_ctx.setCameraEnabledInDb(_idCamera, bChecked);
				}
			});
		}
		return _cbEnabled;
	}

	public TextView getNameTextView() {
		if (_tvName == null)
			_tvName = (TextView)findViewById(R.id.realName);
		return _tvName;
	}

	public TextView getGroupTextView() {
		if (_tvGroup == null)
			_tvGroup = (TextView)findViewById(R.id.group);
		return _tvGroup;
	}


	public CheckedTextView getSelector() {
		if (_ctvName == null)
			_ctvName = (CheckedTextView)findViewById(R.id.name);
		return _ctvName;
	}

    /**
     * The checked state is held by the selector, not by this layout. isChecked, setChecked and
     * toggle all go through getSelector, so whichever runs first also does the lookup.
     */
    public boolean isChecked() {
        return getSelector().isChecked();
    }

    public void setChecked(boolean checked) {
    	getSelector().setChecked(checked);
        
    }

    public void toggle() {
        getSelector().toggle();
    }
    
}
