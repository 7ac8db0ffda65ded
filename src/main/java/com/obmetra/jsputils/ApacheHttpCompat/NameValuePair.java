package com.obmetra.jsputils.ApacheHttpCompat;

import com.obmetra.common.Tuple;

/**
 * Name/value pair on top of Tuple: the name is the first element and the value the second.
 */
public class NameValuePair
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
