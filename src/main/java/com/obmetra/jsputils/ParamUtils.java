/*
 * Parses URL query strings into ordered lists of name/value Tuples, looks up values by name, and
 * builds query strings back from such lists. getParameters and the string form of
 * getParameterValue chain into parseParameters; lookups scan the list for the first name that
 * matches. toQueryString writes names as given and passes each value through
 * EncodingUtils.urlEncode.
 */
package com.obmetra.jsputils;

import android.util.Log;

import com.obmetra.common.StringUtils;
import com.obmetra.common.Tuple;

import java.util.ArrayList;
import java.util.List;

public class ParamUtils {
    final static String TAG = "ParamUtils";

	/**
	 * Splits on '&' and then at the first '=' in each piece; a piece with no '=' or a leading '='
	 * is dropped, and later '=' signs stay in the value. For "a=1&=x&b&c=d=e&e=" the result is
	 * (a,"1"), (c,"d=e"), (e,""). Duplicates are kept in order. A null string gives an empty list.
	 * Names are optionally upper-cased, then trimmed and stripped of quotes; values have quotes
	 * removed but are not trimmed or URL-decoded here.
	 */
	static List<Tuple> parseParameters(String query_or_parms_str, boolean upper_case_parms_names) {
		List<Tuple> result = new ArrayList<Tuple>();
		
		if( query_or_parms_str == null )
			return result;
		
		String[] parms_and_values = query_or_parms_str.split("&");
		for( int i = 0; i < parms_and_values.length; i++ ) {
			String parm_and_value = parms_and_values[i];
			
			String[] parm_and_value_split = null;
			
			int idx = parm_and_value.indexOf('=');

			if( idx > 0 ) {
				int value_idx = idx + 1;
				// value_idx can equal the length when '=' is the last character, and then the
				// value stays "".
				if( value_idx <= parm_and_value.length() ) {
					String name = parm_and_value.substring(0, idx);
					String value = "";
					if( value_idx < parm_and_value.length() ) {
						value = parm_and_value.substring(value_idx);
					}

					String[] new_parm_and_value_split = new String[2];
					new_parm_and_value_split[0] = name;
					new_parm_and_value_split[1] = value;
					parm_and_value_split = new_parm_and_value_split;
				}
			}
			
			if( parm_and_value_split != null && parm_and_value_split.length == 2 ) {
			    if( parm_and_value_split[0] == null || parm_and_value_split[1] == null  ) {
			        continue;
			    }

			    String name = parm_and_value_split[0];
			    if( upper_case_parms_names ) {
			        name = name.toUpperCase();
			    }
			    String name_trimmed = StringUtils.removeQuotes(name.trim());
			    String value = StringUtils.removeQuotes(parm_and_value_split[1]);
				result.add(new Tuple(name_trimmed, value));
			}
		}
		
		return result;
	}
	
	/**
	 * A null uri returns null rather than an empty list; getParameterValue treats a null list as
	 * having no match.
	 */
	public static List<Tuple> getParameters(String uri) {
		if( uri != null ) {
			String query_str = StringUtils.getValueBetween(uri, "?", null);
			
			return parseParameters(query_str, false);
		}
		return null;
	}
	
	/**
	 * Names are compared without regard to case, and the first match wins when a name repeats. A
	 * Tuple whose name or value is not a String throws inside the loop; the exception is logged
	 * and null is returned.
	 */
	public static String getParameterValue(List<Tuple> parms, String name) {
		String result = null;
		if( parms != null && StringUtils.isEmpty(name) == false ) {
	        try {
	        	for( Tuple parm : parms ) {
	        		String parm_name = (String)parm.get();
	        		if( name.equalsIgnoreCase(parm_name) ) {
	        			return (String)parm.get2();
	        		}
	        	}
	        }
	        catch(Exception ex) {
	            Log.e(TAG, "getParameterValue() exceptioned: " + ex, ex);
	        }
		}
		return result;
	}
	
	public static String getParameterValue(String uri, String name) {
		return getParameterValue(getParameters(uri), name);
	}
	
    /**
     * A String value gives one name=value pair; a String array gives one pair per element with the
     * name repeated, so (b, ["1","2"]) becomes "b=1&b=2". A value of any other type is skipped,
     * and '&' is added only between pairs that are written.
     */
    public static String toQueryString(List<? extends Tuple> parms) {
    	StringBuffer text = new StringBuffer();

    	for( Tuple tuple : parms ) {
    		String name = (String)tuple.get();
    		Object obj_value = tuple.get2();

    		if( String.class.isInstance(obj_value) ) {
    			String value = (String)obj_value;

    			if( text.length() > 0 ) {
    				text.append("&");
    			}
    			text.append(name);
    			text.append("=");
                text.append(EncodingUtils.urlEncode(value));
    		}
    		else if( obj_value.getClass().isArray() ) {
    			String[] values = (String[])obj_value;
    			for( int i = 0; i < values.length; i++ ) {
	    			if( text.length() > 0 ) {
	    				text.append("&");
	    			}
	    			text.append(name);
	    			text.append("=");
	                text.append(EncodingUtils.urlEncode(values[i]));
    			}
    		}
    	}

    	return text.toString();
    }
}
