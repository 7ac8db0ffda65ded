/*
 * Helpers for key input and a list-style options menu. toggleMenu and sendKeyPress fake key events
 * on an activity, and hideKeyboard closes the soft keyboard. showOptionsMenu inflates a menu
 * resource, and showMenu copies its visible items into CustomMenus, lets MenuEvents change them,
 * and shows their titles in an AlertDialog list. The chosen item goes to the activity's
 * onOptionsItemSelected, either directly or posted through a Handler, and a sub-menu opens as
 * another dialog built the same way.
 */
package com.obmetra.androidutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

public class KeyboardUtils
{
	public static void toggleMenu(Activity activity)
	{
		// togglePanel opens the options panel when it is closed and closes it when it is open, so
		// one synthetic menu-key down event is enough.
		KeyEvent ke=new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_MENU);
		activity.getWindow().togglePanel(Window.FEATURE_OPTIONS_PANEL,ke);
	}

	public static void sendKeyPress(final Activity activity,final int keyCode)
	{
		// The down/up pair is posted to the UI thread, not run on the caller's, so this returns before
		// the keys are handled.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				KeyEvent evtDown=new KeyEvent(KeyEvent.ACTION_DOWN,keyCode);
			    KeyEvent evtUp=new KeyEvent(KeyEvent.ACTION_UP,keyCode);
			    activity.dispatchKeyEvent(evtDown);
			    activity.dispatchKeyEvent(evtUp);
			}
			
		});
	}

	public static void hideKeyboard(Activity activity)
	{
		// hideSoftInputFromWindow needs a window token; when no view has focus, the decor view
		// supplies the token of the same window.
		View view=activity.getCurrentFocus();
		if (view==null)
			view=activity.getWindow().getDecorView();
		InputMethodManager imm=(InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm!=null)
			imm.hideSoftInputFromWindow(view.getWindowToken(),0);
	}

	/**
	 * The app's own options menu: the items of a menu resource (plus any that MenuEvents adds)
	 * shown as a list. A chosen item reaches the activity's onOptionsItemSelected through handler.
	 */
	public static class CustomOptionsMenu
	{
		public interface MenuEvents
		{
			// called before the menu shows; items may be inserted or removed here
			public void onBeforeShow(CustomMenus menus);
		}

		public static class CustomMenuItem
		{
			int _iId;
			String _strTitle;
			MenuItem _menuItem;	// the item of the menu resource, null for an added item

			public CustomMenuItem(int iId,String strTitle)
			{
				_iId=iId;
				_strTitle=strTitle;
			}

			public int getId()
			{
				return _iId;
			}

			public String getTitle()
			{
				return _strTitle;
			}
		}

		public static class CustomMenus
		{
			/**
			 * The list order is the dialog's row order, so the dialog's "which" index picks the
			 * item directly.
			 */
			List<CustomMenuItem> _listItems=new ArrayList<CustomMenuItem>();

			public void insertMenuItem(CustomMenuItem item,int iIndex)
			{
				// The index is clamped into 0..size: with 3 items, 7 appends at position 3 and -2
				// inserts at 0, so no index throws.
				_listItems.add(Math.max(0,Math.min(iIndex,_listItems.size())),item);
			}

			public void addMenuItem(CustomMenuItem item)
			{
				_listItems.add(item);
			}
		}
	}

	public static void showOptionsMenu(Activity activity,int iTitleResId,int iMenuResId,Handler handler)
	{
		showOptionsMenu(activity,iTitleResId,iMenuResId,handler,null);
	}

	public static void showOptionsMenu(Activity activity,int iTitleResId,int iMenuResId,Handler handler,CustomOptionsMenu.MenuEvents events)
	{
		// The PopupMenu is never shown; it only provides an empty Menu to inflate the resource
		// into.
		Menu menu=new PopupMenu(activity,activity.getWindow().getDecorView()).getMenu();
		activity.getMenuInflater().inflate(iMenuResId,menu);
		showMenu(activity,activity.getString(iTitleResId),menu,handler,events);
	}

	static void showMenu(final Activity activity,String strTitle,final Menu menu,final Handler handler,CustomOptionsMenu.MenuEvents events)
	{
		final CustomOptionsMenu.CustomMenus menus=new CustomOptionsMenu.CustomMenus();
		for (int i=0;i<menu.size();i++)
		{
			MenuItem mi=menu.getItem(i);
			// Hidden items are skipped, so they neither show nor take up a row index.
			if (!mi.isVisible())
				continue;
			CustomOptionsMenu.CustomMenuItem item=new CustomOptionsMenu.CustomMenuItem(mi.getItemId(),String.valueOf(mi.getTitle()));
			item._menuItem=mi;
			menus.addMenuItem(item);
		}
		// The events run after the resource items are collected, so insert indexes count only the
		// visible resource items.
		if (events!=null)
			events.onBeforeShow(menus);
		// The titles are copied once, so changes to menus after this point do not reach the
		// dialog.
		CharSequence[] arrTitles=new CharSequence[menus._listItems.size()];
		for (int i=0;i<arrTitles.length;i++)
			arrTitles[i]=menus._listItems.get(i).getTitle();
		new AlertDialog.Builder(activity)
			.setTitle(strTitle)
			.setItems(arrTitles,new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog,int which)
				{
					CustomOptionsMenu.CustomMenuItem item=menus._listItems.get(which);
					MenuItem mi=item._menuItem;
					// An added item has no MenuItem, so one is created in the same menu with the
					// item's id and title; onOptionsItemSelected then sees getItemId equal to
					// getId.
					if (mi==null)
						mi=menu.add(Menu.NONE,item.getId(),Menu.NONE,item.getTitle());
					if (mi.hasSubMenu())
					{
						// The sub-menu is shown with null events, so MenuEvents can change only
						// the top level.
						showMenu(activity,item.getTitle(),mi.getSubMenu(),handler,null);
						return;
					}
					final MenuItem miChosen=mi;
					Runnable r=new Runnable()
					{
						public void run()
						{
							activity.onOptionsItemSelected(miChosen);
						}
					};
					// With a handler, the selection runs later on the handler's thread, after
					// onClick returns; without one, it runs inside the click.
					if (handler!=null)
						handler.post(r);
					else
						r.run();
				}
			})
			.show();
	}
}
