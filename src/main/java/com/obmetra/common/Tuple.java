/*
 * A mutable two-value holder in which each setter returns the value it replaced.
 */
package com.obmetra.common;

public class Tuple<O, P> {
	O _value;
	P _value2;

	public Tuple() { }
	public Tuple(O value, P value2) { _value = value; _value2 = value2; }

	public void clear() { _value = null; _value2 = null; }
	public O get() { return _value; }
	public O set(O value) { O ret = _value; _value = value; return ret; }
	public P get2() { return _value2; }
	public P set2(P value) { P ret = _value2; _value2 = value; return ret; }
}
