/*
 * Shows a one-question dialog in one of two modes, chosen by whether strQuestion is null. In list
 * mode, tapping an item returns that string at once. In text mode, the user answers in an EditText
 * with OK and Cancel, and list items only fill in the input. Results go to CallbackInterface:
 * notifyOk gets the answer, and notifyCancel is called on Cancel or a dialog cancel. Each handler
 * hides the parent's soft keyboard first and logs any exception the callback throws. The
 * resource-id overloads turn id 0 into null before calling the full form.
 */
package com.obmetra.ipcamviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class DialogUtils
{
	/**
	 * The tag is the package name, not the class name.
	 */
	final static String	TAG=DialogUtils.class.getPackage().getName();

	/**
	 * Empty callbacks, so a caller can override just the one it needs.
	 */
	public static class Stub implements CallbackInterface
	{
		@Override
		public void notifyOk(String strAnswer) {}
		@Override
		public void notifyCancel() {}
	}

	public interface CallbackInterface
	{
		public void notifyOk(String strAnswer);
		public void notifyCancel();
	}

	public static void askSimpleQuestionDialog(final Activity parent,String strTitle,String strQuestion,boolean bPassword,String strDefaultAnswer,final String strSelectionLabel,final List<String> selections,final CallbackInterface callback)
	{
		final View textEntryView=LayoutInflater.from(parent).inflate(R.layout.question_dialog,null);
		final TextView question=(TextView)textEntryView.findViewById(R.id.question);
		question.setText(strQuestion);
		// bPassword picks which of the two EditTexts in the layout is used; only the chosen one is
		// made visible here.
		final EditText input=(EditText)textEntryView.findViewById(bPassword?R.id.password:R.id.input);
		input.setVisibility(View.VISIBLE);
		input.setText(strDefaultAnswer);

		final ListView	listView=(ListView)textEntryView.findViewById(android.R.id.list);
		// The list is filled when there are selections, or in list mode even if it is empty; when
		// selections is null, the ListView gets no adapter.
		if (selections!=null&&(selections.size()>0||strQuestion==null))
		{
			if (strSelectionLabel!=null)
			{
				// The label view is shown only when a label string is given.
				TextView	label=(TextView)textEntryView.findViewById(R.id.last_exports_label);
				label.setText(strSelectionLabel);
				label.setVisibility(View.VISIBLE);				
			}
			listView.setItemsCanFocus(false);
			listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
			listView.setAdapter(new ArrayAdapter(parent,android.R.layout.simple_list_item_1,selections));
		}
		// List mode: no question and no text field, and tapping a row is the answer.
		if (strQuestion==null)
		{
			final AlertDialog dlg=new AlertDialog.Builder(parent).setTitle(strTitle).setView(textEntryView).setOnCancelListener(new DialogInterface.OnCancelListener() 
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					if (callback!=null)
					{
						try
						{
							// The parent window's keyboard is set hidden before the callback, so
							// it does not reappear when the dialog goes away.
							parent.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);		
					        callback.notifyCancel();
						}
						catch (Exception x)
						{
							Log.e(TAG,"cancel click exceptioned",x);
						}
					}
				}
			}).create();
			// Only the list (and the label, if set) stays visible in this mode.
			question.setVisibility(View.GONE);
			input.setVisibility(View.GONE);
			listView.setOnItemClickListener(new OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> adapterView,View view,int position,long id)
				{
					if (callback!=null)
					{
						try
						{
							parent.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);		
					        // position indexes selections directly, because the adapter was built
					        // on that same list.
					        callback.notifyOk(selections.get(position));
						}
						catch (Exception x)
						{
							Log.e(TAG,"item click exceptioned",x);
						}
					}
					// Dismissal happens even if callback is null or threw; dismiss does not fire
					// the cancel listener, so notifyCancel is not also called.
					dlg.dismiss();
				}
				
			});
			
			dlg.setOnKeyListener(new DialogInterface.OnKeyListener()
			{
				@Override
				public boolean onKey(DialogInterface dialog,int keyCode,KeyEvent event)
				{
					// Returning true consumes the search key, so it does nothing here; other keys,
					// back included, are handled as usual.
					return keyCode==KeyEvent.KEYCODE_SEARCH;
				}
			});
			dlg.show();
		}
		else
		{
			// Text mode: the answer is whatever the EditText holds when OK is pressed.
			final AlertDialog dlg=new AlertDialog.Builder(parent).setTitle(strTitle).setView(textEntryView).setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,int whichButton)
						{
							if (callback!=null)
							{
								try
								{
									parent.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);		
							        // The text is read at click time and may be an empty string.
							        callback.notifyOk(input.getText().toString());
								}
								catch (Exception x)
								{
									Log.e(TAG,"ok click exceptioned",x);
								}
							}
						}
					}).setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,int whichButton)
						{
							if (callback!=null)
							{
								try
								{
									parent.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);		
							        callback.notifyCancel();
								}
								catch (Exception x)
								{
									Log.e(TAG,"cancel click exceptioned",x);
								}
							}
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							if (callback!=null)
							{
								try
								{
									parent.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);		
							        callback.notifyCancel();
								}
								catch (Exception x)
								{
									Log.e(TAG,"cancel dialog exceptioned",x);
								}
							}
						}
					}).create();
			listView.setOnItemClickListener(new OnItemClickListener()
			{

				@Override
				public void onItemClick(AdapterView<?> parent,View view,int position,long id)
				{
					// A tapped suggestion replaces the input and is selected, so typing overwrites
					// it at once.
					input.setText(selections.get(position));
					input.selectAll();
				}
				
			});
			dlg.setOnKeyListener(new DialogInterface.OnKeyListener()
			{
				@Override
				public boolean onKey(DialogInterface dialog,int keyCode,KeyEvent event)
				{
					return keyCode==KeyEvent.KEYCODE_SEARCH;
				}
			});
			dlg.show();
			// The focus listener is set after show(), so it acts on the dialog's created window.
			input.setOnFocusChangeListener(new OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View view,boolean hasFocus)
				{
					// The keyboard is forced visible only when the input gains focus, there is no
					// selection label, and no hardware keyboard is exposed (KEYBOARDHIDDEN_YES).
					boolean bKeyboardHidden=parent.getResources().getConfiguration().hardKeyboardHidden==Configuration.KEYBOARDHIDDEN_YES;
					if (hasFocus&&strSelectionLabel==null&&bKeyboardHidden)
					{
						dlg.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);									
					}
					else if (!hasFocus)
					{
						// Losing focus always hides the keyboard, whatever the other conditions.
						dlg.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);			
					}
				}
			});
		}
	}

	public static void askSimpleQuestionDialog(Activity parent,String strTitle,String strQuestion,String strDefaultAnswer,CallbackInterface callback)
	{
		// A plain text question with no suggestion list.
		askSimpleQuestionDialog(parent,strTitle,strQuestion,false,strDefaultAnswer,null,null,callback);
	}

	public static void askSimpleQuestionDialog(Activity parent,String strTitle,String strSelectionLabel,List<String> selections,CallbackInterface callback)
	{
		// A null question selects list mode.
		askSimpleQuestionDialog(parent,strTitle,null,false,null,strSelectionLabel,selections,callback);
	}

	public static void askSimpleQuestionDialog(Activity parent,int iResTitle,int iResQuestion,boolean bPassword,String strDefaultAnswer,int iResSelectionLabel,List<String> selections,CallbackInterface callback)
	{
		String strTitle=parent.getResources().getText(iResTitle).toString();
		String strQuestion;
		// Resource id 0 means no question, which leads to list mode.
		if (iResQuestion==0)
			strQuestion=null;
		else
			strQuestion=parent.getResources().getText(iResQuestion).toString();
		// Label id 0 likewise becomes a null label.
		askSimpleQuestionDialog(parent,strTitle,strQuestion,bPassword,strDefaultAnswer,(iResSelectionLabel==0)?null:parent.getResources().getText(iResSelectionLabel).toString(),selections,callback);
	}

	public static void askSimpleQuestionDialog(Activity parent,int iResTitle,int iResQuestion,String strDefaultAnswer,CallbackInterface callback)
	{
		// Text question with no list, by resource ids.
		askSimpleQuestionDialog(parent,iResTitle,iResQuestion,false,strDefaultAnswer,0,null,callback);
	}

	public static void askSimpleQuestionDialog(Activity parent,int iResTitle,int iResSelectionLabel,List<String> selections,CallbackInterface callback)
	{
		// List mode by resource ids: question id 0.
		askSimpleQuestionDialog(parent,iResTitle,0,false,null,iResSelectionLabel,selections,callback);
	}
}
