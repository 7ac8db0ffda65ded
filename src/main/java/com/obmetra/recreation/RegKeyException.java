/*
 * Checked error that RegKey.decode raises for unparsable keys or checksum mismatches.
 */
package com.obmetra.recreation;

public class RegKeyException extends Exception
{
	RegKeyException(String message)
	{
		super(message);
	}
}
