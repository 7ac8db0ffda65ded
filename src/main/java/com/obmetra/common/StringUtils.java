/*
 * Converts strings to and from numbers, booleans and dates, and offers null-tolerant string
 * searching, splitting, padding and key/value extraction. The conversions never throw on bad
 * input; they return a caller-supplied default instead, and each one-argument overload fixes that
 * default. Date parsing and formatting go through the static DateFormat fields, so a call to
 * useDateFormat changes how every later date helper reads and writes text. getValueBetween can
 * walk a string step by step by passing a Ptr cursor that it moves past each match.
 */
package com.obmetra.common;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
	/**
	 * Year-first, zero-padded patterns, so comparing two formatted strings as text gives the same
	 * order as comparing the dates.
	 */
	public final static DateFormat sortableDateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
	public final static DateFormat sortableDateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
	/**
	 * These display formats are not final; useDateFormat replaces them, and every helper below
	 * reads whichever instance is current at call time.
	 */
	public static DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
	public static DateFormat timeFormat = new SimpleDateFormat("hh:mm:ssa", Locale.US);
	public static DateFormat dateTimeFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ssa", Locale.US);
	public static DateFormat dateTimeMillisFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss.SSSa", Locale.US);

	/**
	 * Null, empty or unparsable input returns def instead of throwing; "1e3" parses as 1000. The
	 * double, long and boxed variants below follow the same rule, except toint.
	 */
	static public float tofloat(String str, float def) {
		if(str != null && str.length() > 0) {
			try { 
				return Float.valueOf(str);
			} catch(NumberFormatException nfe) {
			}
		}

		return def;
	}

	static public float tofloat(String str) {
		return tofloat(str, 0f);
	}

	static public Float toFloat(String str, Float def) {
		if(str != null && str.length() > 0) {
			try { 
				return Float.valueOf(str);
			} catch(NumberFormatException nfe) {
			}
		}

		return def;
	}

	static public Float toFloat(String str) {
		return toFloat(str, null);
	}

	static public double todouble(String str, double def) {
		if(str != null && str.length() > 0) {
			try { 
				return Double.valueOf(str);
			} catch(NumberFormatException nfe) {
			}
		}

		return def;
	}

	static public double todouble(String str) {
		return todouble(str, 0.0);
	}

	static public Double toDouble(String str, Double def) {
		if(str != null && str.length() > 0) {
			try { 
				return Double.valueOf(str);
			} catch(NumberFormatException nfe) {
			}
		}

		return def;
	}

	static public Double toDouble(String str) {
		return toDouble(str, null);
	}

	/**
	 * Unlike toInteger, this ignores anything after the leading digits, so "12abc" gives 12 while
	 * "abc", "-" or a value too large for an int gives def.
	 */
	static public int toint(String str, int def) {
		if(str != null && str.length() > 0) {
			try {
				// parse only the leading (optionally signed) run of digits
				int index = 0;
				if(str.length() > 0 && str.charAt(index) == '-')
					index++;
				while(index < str.length()) {
					char c = str.charAt(index);
					if(c < '0' || c > '9')
						break;
					else
						index++;
				}

				// For "-42kg" index stops at 3 and "-42" is parsed; for "abc" the substring is
				// empty and the resulting NumberFormatException falls through to def.
				return Integer.valueOf(str.substring(0, index));
			} catch(NumberFormatException nfe) {
			}
		}

		return def;
	}

	static public int toint(String str) {
		return toint(str, 0);
	}

	/**
	 * Strict parse: the whole string must be a valid int, so "12abc" returns def here but 12 from
	 * toint.
	 */
	static public Integer toInteger(String str, Integer def) {
		if(str != null && str.length() > 0) {
			try {
				return Integer.valueOf(str);
			} catch(NumberFormatException nfe) {
			}
		}

		return def;
	}

	static public Integer toInteger(String str) {
		return toInteger(str, null);
	}

	static public long tolong(String str, long def)	{
		if(str != null && str.length() > 0) {
			try { 
				return Long.valueOf(str);
			} catch(NumberFormatException nfe) {
			}
		}

		return def;
	}

	static public long tolong(String str) {
		return tolong(str, 0);
	}	

	static public Long toLong(String str, Long def) {
		if(str != null && str.length() > 0) {
			try { 
				return Long.valueOf(str);
			} catch(NumberFormatException nfe) {
			}
		}

		return def;
	}

	static public Long toLong(String str) {
		return toLong(str, null);
	}

	static public String sortableDateToString(Date date, String def) {
		return date != null ? sortableDateFormat.format(date) : def;
	}

	static public String sortableDateToString(Date date) {
		return sortableDateToString(date, "");
	}

	static public String sortableDateTimeToString(Date date, String def) {
		return date != null ? sortableDateTimeFormat.format(date) : def;
	}

	static public String sortableDateTimeToString(Date date) {
		return sortableDateTimeToString(date, "");
	}

	/**
	 * The date pattern is used for dates, and it is combined with the 12- or 24-hour time pattern
	 * to build the date-time formats. A pattern that SimpleDateFormat rejects is logged instead of
	 * thrown.
	 */
	static public void useDateFormat(String dateFormat, boolean use24Hours) {
		try {
			String timeFormat = use24Hours ? "HH:mm:ss" : "hh:mm:ssa";
			StringUtils.timeFormat = new SimpleDateFormat(timeFormat);
			DateFormat dateFormatInstance = new SimpleDateFormat(dateFormat);
			// For example, useDateFormat("dd.MM.yyyy", true) yields "dd.MM.yyyy HH:mm:ss" here and
			// "dd.MM.yyyy HH:mm:ss.SSS" for the millis format.
			DateFormat dateTimeFormatInstance = new SimpleDateFormat(dateFormat + " " + timeFormat);
			StringUtils.dateFormat = dateFormatInstance;
			StringUtils.dateTimeFormat = dateTimeFormatInstance;
			StringUtils.dateTimeMillisFormat = new SimpleDateFormat(dateFormat + " " + (use24Hours ? "HH:mm:ss.SSS" : "hh:mm:ss.SSSa"));
		} catch(Exception e) {
			Log.e("rc_commons", "unknown date format " + dateFormat, e);
		}
	}

	/**
	 * Tries the full date-time format first and falls back to the date-only format, so both
	 * "03/04/2020 10:00:00AM" and "03/04/2020" parse under the default patterns; def is returned
	 * only when both fail.
	 */
	static public Date toDateTime(String str, Date def) {
		Date date = null;

		if(str != null && str.length() > 0) {
			try {
				date = dateTimeFormat.parse(str);
			} catch(ParseException pe) {
			}

			if(date == null) {
				try { 
					date = dateFormat.parse(str);
				} catch(ParseException pe2) {
				}
			}
		}

		return date != null ? date : def;
	}

	static public Date toDateTime(String str) {
		// Unparsable input yields the current time, not null.
		return toDateTime(str, new Date());
	}

	static public String dateTimeToString(Date date, String def) {
		return date != null ? dateTimeFormat.format(date) : def;
	}

	static public String dateTimeToString(Date date) {
		return dateTimeToString(date, "");
	}

	static public String dateTimeMillisToString(Date date, String def) {
		return date != null ? dateTimeMillisFormat.format(date) : def;
	}

	static public String dateTimeMillisToString(Date date) {
		return dateTimeMillisToString(date, "");
	}

	static public Date toDate(String str, Date def) {
		Date date = null;

		if(str != null && str.length() > 0) {
			// Drops everything from the first space, so a date-time string such as "03/04/2020
			// 10:00:00AM" is read as just "03/04/2020".
			int index = str.indexOf(' ');
			if(index > -1) {
				str = str.substring(0, index);
			}

			try {
				date = dateFormat.parse(str);
			} catch(ParseException pe2) {
			}
		}

		return date != null ? date : def;
	}

	static public Date toDate(String str) {
		return toDate(str, new Date());
	}

	static public String dateToString(Date date, String def) {
		return date != null ? dateFormat.format(date) : def;
	}

	static public String dateToString(Date date) {
		return dateToString(date, "");
	}

	static public String timeToString(Date date, String def) {
		return date != null ? timeFormat.format(date) : def;
	}

	static public String timeToString(Date date) {
		return timeToString(date, "");
	}

	/**
	 * Only a case-insensitive "true" gives true; any other non-empty text gives false rather than
	 * def, so toboolean("yes", true) returns false.
	 */
	static public boolean toboolean(String str, boolean def) {
		boolean ret = def;

		if(str != null && str.length() > 0) {
			ret = Boolean.parseBoolean(str);
		}

		return ret;
	}

	static public boolean toboolean(String str) {
		return toboolean(str, false);
	}

	static public Boolean toBoolean(String str, Boolean def) {
		Boolean ret = def;

		if(str != null && str.length() > 0) {
			ret = Boolean.parseBoolean(str);
		}

		return ret;
	}

	static public Boolean toBoolean(String str) {
		return toBoolean(str, false);
	}

	static public String toString(Object obj, String def) {
		return obj != null ? obj.toString() : def;
	}

	static public String toString(Object obj) {
		return toString(obj, "");
	}

	/**
	 * del is a regular expression, and the -1 limit keeps trailing empty fields: "a,,b," with ","
	 * gives ["a", "", "b", ""]. Null input returns null, not an empty array.
	 */
	static public String[] split(String str, String del) {
		if(str != null && del != null) {
			return str.split(del, -1); // do not truncate empty entries
		}
		else {
			return null;
		}
	}

	/**
	 * Null items are skipped and the separator goes only between items already appended, so [a,
	 * null, b] with "," gives "a,b". A leading empty-string item adds nothing and causes no
	 * separator.
	 */
	static public String merge(List<?> list, String del) {
		StringBuilder ret = new StringBuilder();
		for(Object item : list) {
			if(item != null) {
				if(ret.length() > 0) {
					ret.append(del);
				}
				ret.append(item.toString());
			}
		}

		return ret.toString();
	}

	/**
	 * With endOfString the result points just past the match: indexOf("key=val", "key=", 0, true)
	 * returns 4. -1 is returned when either string is null or the needle is absent.
	 */
	static public int indexOf(String haystack, String needle, int offset, boolean endOfString) {
		int index = -1;

		if(haystack != null && needle != null) {
			index = haystack.indexOf(needle, offset);
			if(index >= 0 && endOfString) {
				index += needle.length();
			}
		}

		return index;
	}

	/**
	 * Two nulls compare as not equal.
	 */
	static public boolean equals(String str, String cmp) {
		boolean ret = false;

		if(str != null && cmp != null) {
			ret = str.equals(cmp);
		}

		return ret;
	}

	static public boolean startsWith(String str, String cmp) {
		boolean ret = false;

		if(str != null && cmp != null) {
			ret = str.startsWith(cmp);
		}

		return ret;
	}

	static public boolean isEmpty(String str) {
		return !(str != null && str.length() > 0);
	}

	/**
	 * Strips at most one quote from each end, independently and of either kind, so "'abc\""
	 * becomes "abc" and a lone "\"" becomes "".
	 */
	static public String removeQuotes(String str) {
		if(str != null) {
			if(str.length() > 0 && (str.charAt(0) == '"' || str.charAt(0) == '\'')) {
				str = str.substring(1);
			}

			if(str.length() > 0 && (str.charAt(str.length() - 1) == '"' || str.charAt(str.length() - 1) == '\'')) {
				str = str.substring(0, str.length() - 1);
			}
		}
		return str;
	}

	/**
	 * Each delim-separated piece is split at its first '=', so "a=b=c" maps "a" to "b=c". Pieces
	 * with no '=' or a leading '=' are skipped, and a later duplicate key overwrites an earlier
	 * one. Example: "name='Bob'; id=7" with ";" gives {NAME=Bob, ID=7}.
	 */
	static public HashMap<String, String> parseKeyValuePairs(String str, String delim, boolean uppercase) {
		HashMap<String, String> ret = new HashMap<String, String>();

		if(str == null) { return ret; }

		String[] keyValuePairs = str.split(delim);
		
		// post: keyValuePairs is an array of key=value somtimes (but some elements may just be keys and no v's)		
		for(String kvPair : keyValuePairs) {
			String[] splitKeyValue = null;

			int index = kvPair.indexOf('=');
			// index > 0 rejects a missing or leading '='; the pre-increment moves index past the
			// '=', and "k=" leaves an empty value.
			if(index > 0 && ++index <= kvPair.length()) {
				splitKeyValue = new String[] { 
					kvPair.substring(0, index - 1)
					, index < kvPair.length() ? kvPair.substring(index) : ""
				};
			}

			if(splitKeyValue != null) {
				if(splitKeyValue.length == 2) {
					String key = splitKeyValue[0];
					if(key != null) {
						String value = splitKeyValue[1];
						if(value != null) {
							if(uppercase) key = key.toUpperCase();
							// Keys are trimmed and unquoted, but values are only unquoted, so
							// spaces around a value are kept.
							ret.put(StringUtils.removeQuotes(key.trim()), StringUtils.removeQuotes(value));
						}
					}
				}
			}
		}

		return ret;
	}

	static public HashMap<String, String> parseKeyValuePairs(String str, String delim) {
		return parseKeyValuePairs(str, delim, true);
	}

	/**
	 * Returns the text after before and up to after, or to the end when after is null. With a
	 * ptrIndex, the search starts at its value and on success moves it past after. For "a=1;b=2;"
	 * with "=" and ";" from 0, it returns "1" with the cursor at 4, then "2" with the cursor at 8,
	 * then null.
	 */
	static public String getValueBetween(String str, String before, String after, Ptr<Integer> ptrIndex) {
		String ret = null;

		if(str != null) {
			int start = 0;
			int end = 0;

			if(ptrIndex != null) {
				start = end = ptrIndex.get();
				// A cursor at or past the end stops iteration; this is what ends the loop after a
				// previous call advanced it to str.length().
				if(start < 0 || start >= str.length()) return null;
			}

			if(before != null && before.length() > 0) {
				start = indexOf(str, before, start, true);
				end = start;
			}

			// A missing before leaves start at -1, so null is returned and the cursor is
			// untouched.
			if(start >= 0) {
				if(after != null) {
					end = str.indexOf(after, end);
					if(end >= 0) {
						if(ptrIndex != null) ptrIndex.set(end + after.length());
					}
					else {
						return null; // not found, the whole thing is left undone
					}
				}
				else {
					end = str.length();
					// With no terminator the rest of the string is consumed, and the cursor is
					// moved to the end so the next call returns null.
					if(ptrIndex != null) ptrIndex.set(end);
				}

				ret = str.substring(start, end);
			}
		}

		return ret;
	}

	static public String getValueBetween(String str, String before, String after) {
		return getValueBetween(str, before, after, null);
	}

	/**
	 * Example: bytes {65, 66, 0, 67} with offset 0 and length 4 give 2. The scan range is clipped
	 * to the array end, so a length larger than the remaining bytes is accepted.
	 */
	static public int strlen(byte[] bytes, int offset, int length) {
		/* len is set to the length of the original string that would 
		 * be created if we stuffed an array of 0x0 items inside a string
		 * object and terminated it early due to an 0x0 item */
		int len = 0;
		int len2 = length + offset;
		if(len2 > bytes.length) len2 = bytes.length;
		while(offset < len2) {
			if(bytes[offset] != 0) {
				len++;
			}
			else {
				break;
			}
			offset++;
		}

		return len;
	}

	static public boolean contains(String str, String needle) {
		boolean ret = false;

		if(str != null && needle != null) {
			ret = str.contains(needle);
		}

		return ret;
	}

	/**
	 * The filler goes in front: toStringMinDecimalPlaces(7, 3) gives
	 * "007". Strings already at least width long are returned unchanged.
	 */
	static public String toStringMinPlaces(String str, int width, char leading) {
		if(str != null && str.length() < width) {
			char[] filler = new char[width - str.length()];
			Arrays.fill(filler, leading);
			str = new String(filler) + str;
		}

		return str;
	}

	static public String toStringMinDecimalPlaces(int num, int width) {
		return toStringMinPlaces(Integer.toString(num), width, '0');
	}

	/**
	 * Compiled lazily on first use; volatile lets other threads see the fully built Pattern once
	 * it is assigned.
	 */
	static volatile Pattern g_patternEmailAddress = null;
	static public boolean isEmailAddressValid(String emailAddress) {
		boolean ret = false;

		if(!StringUtils.isEmpty(emailAddress)) {
			// Double-checked locking: the second null test inside the lock prevents two threads
			// from both compiling it.
			if(g_patternEmailAddress == null) {
				synchronized(StringUtils.class) {
					if(g_patternEmailAddress == null) {
						g_patternEmailAddress = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
					}
				}
			}

			Matcher matcher = g_patternEmailAddress.matcher(emailAddress);
			ret = matcher.matches();
		}

		return ret;
	}

	/**
	 * Example: "my file.v2.txt" becomes "my_file_v2_txt", and a run such as " ." collapses into a
	 * single underscore.
	 */
	public static String removeBadCharsFromFilename(String filename) {
		// replace any run of non-word characters or '.' characters with '_'
		return filename != null ? filename.replaceAll("([^\\w]|\\.)+", "_") : filename;
	}

	/**
	 * Empty or null values are skipped entirely, and the separator is only added after existing
	 * content. The same builder is returned for chaining, or null if sb was null.
	 */
	static public StringBuilder appendWithSeparator(StringBuilder sb, String separator, String val) {
		if(sb != null) {
			if(!isEmpty(val)) {
				if(sb.length() > 0) sb.append(separator);
				sb.append(val);
			}
		}

		return sb;
	}
	
	/**
	 * Decodes as UTF-8; null bytes or a decoding failure return def, so the one-argument form
	 * gives null.
	 */
	static public String toString(byte[] bytes, String def) {
		try {
			if(bytes != null) {
				def = new String(bytes, "UTF-8");
			}
		} catch(Exception e) {
		}
		
		return def;
	}

	static public String toString(byte[] bytes) {
		return toString(bytes, null);
	}

	/**
	 * The first failed attempt leaves ptrIndex unchanged, so the retry searches from the same
	 * position.
	 */
	public static String getValueBetweenJson(String str, String before, String after, Ptr<Integer> ptrIndex) {
		String ret = getValueBetween(str, before, after, ptrIndex);

		// if we got spaces and didn't find the value on some lines, remove those 
		// spaces from before and try again
		if(ret == null && before != null) {
			// For example, a before of "\"id\": " fails on "\"id\":5," but "\"id\":" then matches.
			before = before.replaceAll(" ", "");
			ret = getValueBetween(str, before, after, ptrIndex);
		}

		return ret;
	}

	static public String getValueBetweenJson(String str, String before, String after) {
		return getValueBetweenJson(str, before, after, null);
	}

}
