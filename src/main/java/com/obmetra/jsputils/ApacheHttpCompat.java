package com.obmetra.jsputils;

import com.obmetra.common.Tuple;

/**
 * Stand-ins for the Apache HTTP types that the code names: Header and NameValuePair, each a
 * name/value pair on top of Tuple (the name is the first element and the value the second).
 * Imported as com.obmetra.jsputils.ApacheHttpCompat.Header (or .NameValuePair), or named as
 * ApacheHttpCompat.Header.
 */
public class ApacheHttpCompat {

	public static class Header
		extends Tuple<String,String> {

		public Header(String name, String value) {
			super(name, value);
		}
		
		public String getName() {
			return get();
		}

		public String getValue() {
			return get2();
		}
	}

	public static class NameValuePair
		extends Tuple<String,String> {

		public NameValuePair(String name, String value) {
			super(name, value);
		}
		
		public String getName() {
			return get();
		}

		public String getValue() {
			return get2();
		}
	}
}
