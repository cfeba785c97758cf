package com.zaldebex.ahmed.alagamy;

final class ObjectUtils
{
	private ObjectUtils()
	{
	}

	/**
	 * Null-safe equality: two nulls are equal.
	 */
	static boolean areEqual(final Object a, final Object b)
	{
		return a == null ? b == null : a.equals(b);
	} // areEqual()
} // class ObjectUtils
