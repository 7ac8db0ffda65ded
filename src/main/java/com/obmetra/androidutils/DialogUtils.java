/*
 * Builds and shows an AlertDialog that either asks for a line of text, optionally offering a list
 * of entries to fill it, or, when there is no message, offers only a list to pick from. Every
 * overload ends in the eight-parameter String form of askSimpleQuestionDialog. The resource-id
 * forms first turn ids into strings, with 0 meaning absent. Results go back through
 * CallbackInterface. The OK, item and cancel handlers set the activity's soft input to hidden
 * first, and log rather than rethrow exceptions.
 */
package com.obmetra.androidutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obmetra.common.Ptr;
import com.obmetra.commons.R;

import java.util.List;

public class DialogUtils {
	/**
	 * The package name serves as the log tag.
	 */
	@SuppressWarnings("unused")
	final static String TAG = DialogUtils.class.getPackage().getName();

	static public void askSimpleQuestionDialog(final Activity parent, 
											   String title, 
											   String message, 
											   final boolean password,
											   String initialText,
											   final String strSelectionLabel,
											   final List<String> selections,
											   final CallbackInterface callback) {
		LayoutInflater factory = LayoutInflater.from(parent);
        // The optional input button's listener is built before the dialog exists, so it reaches
        // the dialog through this holder; each branch fills it right after create().
        final Ptr<AlertDialog> pDlg = new Ptr<AlertDialog>();

        final View textEntryView = factory.inflate(R.layout.question_dialog, null);
        
        TextView questionView = (TextView)textEntryView.findViewById(R.id.question);        
        questionView.setText(message);
        
        // Password and plain input are separate views in the layout. Only the chosen one gets the
        // initial text. The password view itself is made visible, while the plain case shows the
        // inputLayout container.
        final EditText et = (EditText)textEntryView.findViewById(password ? R.id.password : R.id.input);
        et.setText(initialText);
        if(password)
        	et.setVisibility(View.VISIBLE);
        else {
			((LinearLayout)textEntryView.findViewById(R.id.inputLayout)).setVisibility(View.VISIBLE);
			
			// The extra button appears only when the callback returns non-null text. A click sends
			// the current text to notifyInputButton and dismisses the dialog, without changing the
			// soft input mode.
			if(null != callback) {
				String str = callback.getOptionalButtonText();
				if(null != str) {
					Button button = (Button)textEntryView.findViewById(R.id.inputButton);
					button.setText(str);
					button.setVisibility(View.VISIBLE);
					button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {						
							callback.notifyInputButton(et.getText().toString());
							pDlg.get().dismiss();
						}
					});
				}
			}
		}
        
        final ListView lv = (ListView)textEntryView.findViewById(android.R.id.list);
        
        // The list is shown when there are selections, or in list-only mode (null message) even if
        // selections is empty; with null selections it stays hidden.
        if(null != selections && (selections.size() > 0 || null == message)) {
            TextView tv = (TextView)textEntryView.findViewById(R.id.last_exports_label);
            if(null != strSelectionLabel) {
                tv.setText(strSelectionLabel);
                tv.setVisibility(View.VISIBLE);
            }
            textEntryView.findViewById(R.id.last_exports_label_separator).setVisibility(View.VISIBLE);
            
            lv.setItemsCanFocus(false);
            lv.setChoiceMode(ListView.CHOICE_MODE_NONE);
            lv.setAdapter(new ArrayAdapter<String>(parent, 
            									   android.R.layout.simple_list_item_1, 
            									   selections));
            
            int textColor = tv.getCurrentTextColor();
            // The alpha is masked off and the RGB compared as one number. For example, white label
            // text 0xFFFFFFFF gives 0x00FFFFFF, which is at least 0x00808080, so the list gets a
            // dark background; black text gives 0 and keeps the default.
            textColor = (textColor & 0x00FFFFFF);
            if(textColor >= 0x00808080)
            	lv.setBackgroundColor(0xFF202020);
        }
            
        // A null message switches to list-only mode: no buttons, the question and text field are
        // hidden, and tapping an entry returns it.
        if(null == message) {
        	final AlertDialog dlg = new AlertDialog.Builder(parent)
            .setTitle(title)
            .setView(textEntryView)
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dlg) {
                	if(null != callback) {
                		try {
                 			// Cancelling the list-only dialog, for example with the back key,
                 			// reports notifyCancel.
                 			parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);                 			
                			callback.notifyCancel();
                		}
                		catch(Exception e) {
                			Log.e(TAG, "cancel click exceptioned", e);
                		}
                	}
                }
            }            	
            ).create();

        	pDlg.set(dlg);
        	
        	questionView.setVisibility(View.GONE);
        	et.setVisibility(View.GONE);
        	
        	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                 	if(null != callback) {
                		try {
                 			parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);                 			
                			// The tapped position is an index into selections.
                			callback.notifyOk(selections.get(position));
                		}
                		catch(Exception e) {
                			Log.e(TAG, "item click exceptioned", e);
                		}
                	}
                	// Dismissed after the callback, and also when callback is null.
                	dlg.dismiss();
				}            		
            });
			dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Returning true for the search key consumes it; every other key gets default
					// handling.
					return keyCode == KeyEvent.KEYCODE_SEARCH;
				}
			});
            
            dlg.show();            
        }
        else {
        	final AlertDialog dlg = new AlertDialog.Builder(parent)
			.setTitle(title)
            .setView(textEntryView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	if(null != callback) {
                		try {
                 			parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);                 			
                			callback.notifyOk(et.getText().toString());
                		}
                		catch(Exception e) {
                			Log.e(TAG, "ok click exceptioned", e);
                		}
                	}
                }
            }
            )
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	if(null != callback) {
                		try {
                 			parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                			callback.notifyCancel();
                		}
                		catch(Exception e) {
                			Log.e(TAG, "cancel click exceptioned", e);
                		}
                	}
                }
            }
            )
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dlg) {
                	if(null != callback) {
                		try {
                 			parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                			callback.notifyCancel();
                		}
                		catch(Exception e) {
                			Log.e(TAG, "cancel dialog exceptioned", e);
                		}
                	}
                }
            }            	
            ).create();
        	
        	pDlg.set(dlg);
        	
        	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
					// In text mode, tapping an entry only fills the field and selects all of it,
					// so typing replaces it; nothing is reported until OK.
					et.setText(selections.get(position));
					et.selectAll();
				}            		
            });
        	
			dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					return keyCode == KeyEvent.KEYCODE_SEARCH;
				}
			});
			
            // On API level 28 and up, the text field takes focus once the dialog is shown, unless
            // a selection label is set.
            if(FragmentationUtils.getSdkInt() >= 28) {
                dlg.setOnShowListener(new DialogInterface.OnShowListener() {
    				public void onShow(DialogInterface dlg) {
    					if(null == strSelectionLabel) {
    						et.requestFocus();                    		
                        }
    				}
	            });
            }

            dlg.show();
            
            // show the soft keyboard while the input has focus and no hard keyboard is available
            et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					// The soft keyboard is forced visible only when the field gains focus, no
					// selection label is set, and the configuration reports the hardware keyboard
					// hidden. Losing focus hides it again, and gaining focus while a label is set
					// changes nothing.
					int hardKeyboardHidden = parent.getResources().getConfiguration().hardKeyboardHidden==Configuration.HARDKEYBOARDHIDDEN_YES ? 1 : 0;
					if(hasFocus && null == strSelectionLabel && hardKeyboardHidden == 1)			
                 		dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					else if(!hasFocus) {
                 		dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);                 			
					}
				}            		
            });
        }   	
	}
	/**
	 * Plain text question with no list or label; a null message here gives the list-only layout
	 * with no list.
	 */
	static public void askSimpleQuestionDialog(final Activity parent, 
											   String title, String message, String initialText,
											   final CallbackInterface callback) {
		askSimpleQuestionDialog(parent, title, message, false, initialText, null, null, callback);
	}
	/**
	 * List-only picker: the message is null, so tapping an entry returns it through notifyOk.
	 */
	static public void askSimpleQuestionDialog(final Activity parent, 
											   String title, 
											   String strSelectionLabel,
											   final List<String> selections,
											   final CallbackInterface callback) {
		askSimpleQuestionDialog(parent, title, null, false, null, strSelectionLabel, selections, callback);
	}
	/**
	 * Resource-id form. idMessage 0 gives a null message, which means list-only mode.
	 * idSelectionLabel 0 gives no label. idTitle is always looked up.
	 */
	static public void askSimpleQuestionDialog(final Activity parent, 
											   int idTitle, int idMessage, 
											   boolean password,
											   String initialText,
											   int idSelectionLabel,
											   final List<String> selections,
											   final CallbackInterface callback) {
		askSimpleQuestionDialog(parent, 
								parent.getResources().getText(idTitle).toString(), 
								0 == idMessage ? null : parent.getResources().getText(idMessage).toString(),
								password,
								initialText,
								0!= idSelectionLabel ? parent.getResources().getText(idSelectionLabel).toString(): null,
								selections,
								callback);
	}
	static public void askSimpleQuestionDialog(final Activity parent, 
											   int idTitle, int idMessage, 
											   String initialText,
											   final CallbackInterface callback) {
		askSimpleQuestionDialog(parent, idTitle, idMessage, false, initialText, 0, null, callback);
	}
	/**
	 * List-only picker by resource ids, since the message id passed on is 0.
	 */
	static public void askSimpleQuestionDialog(final Activity parent, 
											   int idTitle, int idSelectionLabel,
											   final List<String> selections,
											   final CallbackInterface callback) 
    {
		askSimpleQuestionDialog(parent, idTitle, 0, false, null, idSelectionLabel, selections, callback);
	}

	/**
	 * notifyOk gets the entered text or the picked entry. notifyCancel follows the Cancel button
	 * or a cancelled dialog. notifyInputButton gets the field's current text from the optional
	 * extra button.
	 */
	static public interface CallbackInterface {
		public void notifyOk(String result);
		/**
		 * Non-null text shows the extra input button with that caption and null hides it; it is
		 * only asked in the plain-input case.
		 */
		public String getOptionalButtonText();
		public void notifyInputButton(String result);
		public void notifyCancel();
	};
	
	/**
	 * No-op callback whose getOptionalButtonText returns null, so no extra button appears; callers
	 * can override just the methods they need.
	 */
	static public class Stub implements CallbackInterface {
		public void notifyOk(String result) {}
		public String getOptionalButtonText() { return null; }
		public void notifyInputButton(String result) {}
		public void notifyCancel() {}
	};
}
