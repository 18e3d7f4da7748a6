package com.mivorio.dev130378.app163255;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that no other PendingIntent of this process has used, so intents that differ only
 * in their extras are not taken for one another.
 */
public final class IdGenerator {
	private static final AtomicInteger LAST = new AtomicInteger();

	private IdGenerator() {
	}

	public static int next() {
		return LAST.incrementAndGet();
	}
}
