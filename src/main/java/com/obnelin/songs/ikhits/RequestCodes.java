package com.obnelin.songs.ikhits;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code on every call, so PendingIntents never replace each other.
 */
final class RequestCodes {
	private static final AtomicInteger lastCode = new AtomicInteger(1000);

	private RequestCodes() {
	}

	static int next() {
		return lastCode.incrementAndGet();
	}
}
