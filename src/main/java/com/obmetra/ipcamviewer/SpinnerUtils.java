/*
 * Fills spinners with label/value pairs read from two parallel string array resources, and selects
 * or reads entries by value. Option.toString supplies the shown label while equals and hashCode
 * use only the value, so entries match by value whatever their labels.
 */
package com.obmetra.ipcamviewer;

import android.content.Context;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

public class SpinnerUtils
{
	public static class Option<Value>
	{
		public String label;
		public Value value;
		
		public Option(String label, Value value)
		{
			this.label = label;
			this.value = value; 
		}
		
		@Override
		public boolean equals(Object o)
		{
			if (o instanceof Option)
				return value.equals(((Option<?>)o).value);
			// An Option also equals its bare value, but the bare value does not equal the Option,
			// so keep the Option on the left.
			return value.equals(o);
		}
		
		@Override
		public int hashCode()
		{
			return value.hashCode();
		}
		
		@Override
		public String toString()
		{
			return label;
		}
	}
	
	@SuppressWarnings("unchecked")
	public static <Value> List<Option<Value>> loadSpinnerOptions(Context context, int iResLabels, int iResValues, Class<Value> clzValue)
	{
		List<Option<Value>> output = new ArrayList<Option<Value>>();
		String[] entryLables = context.getResources().getStringArray(iResLabels);
		String[] entryValues = context.getResources().getStringArray(iResValues);
		// The values array must be at least as long as the labels array; extra values are ignored.
		for (int i=0; i<entryLables.length; ++i)
		{
			String strLabel = entryLables[i];
			// Values are parsed as Integer when requested, otherwise kept as String
			Value value = clzValue.equals(Integer.class)
					? (Value)Integer.valueOf(entryValues[i])
					: (Value)entryValues[i];
			output.add(new Option<Value>(strLabel, value));
		}
		return output;
	}

	public static int selectSpinnerOption(Spinner spinner, Option<?> so)
	{
		int count = spinner.getCount();
		for (int i=0; i<count; ++i)
		{
			// Every spinner item must be an Option, or the cast throws ClassCastException.
			Option<?> so2 = (Option<?>)spinner.getItemAtPosition(i);
			if (so2.equals(so))
			{
				// Returns the matched position; -1 leaves the selection unchanged.
				spinner.setSelection(i, true);
				return i;
			}
		}
		return -1;
	}

	public static <Value> int selectSpinnerValue(Spinner spinner, Value value)
	{
		int count = spinner.getCount();
		for (int i=0; i<count; ++i)
		{
			@SuppressWarnings("unchecked")
			Option<Value> so = (Option<Value>)spinner.getItemAtPosition(i);
			// The value of each Option must be non-null, since equals is called on it.
			if (so.value.equals(value))
			{
				spinner.setSelection(i, true);
				return i;
			}
		}
		
		return -1;
	}
	
	public static String getSpinnerLabel(Spinner spinner)
	{
		String output = null;
		Option<?> so = (Option<?>)spinner.getSelectedItem();
		if (so != null)
			output = so.label;
		return output;
	}

	public static <Value> Value getSpinnerValue(Spinner spinner)
	{
		Value output = null;
		@SuppressWarnings("unchecked")
		Option<Value> so = (Option<Value>)spinner.getSelectedItem();
		if (so != null)
			output = (Value)so.value;
		return output;
	}
}
