package com.zaldebex.ahmed.alagamy;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives request codes that differ within the process, so PendingIntents that differ only in
 * their extras are not taken for one another.
 */
final class IdGenerator
{
	private static final AtomicInteger lastId = new AtomicInteger();

	private IdGenerator()
	{
	}

	static int nextId()
	{
		return lastId.incrementAndGet();
	} // nextId()
} // class IdGenerator
