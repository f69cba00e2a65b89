/*
 * JSON response handler with hooks HttpClientProvider relies on: timing after sending,
 * finished-state checks and interruption.
 */
package com.mivetix.iride.services.http;

import com.loopj.android.http.JsonHttpResponseHandler;

public abstract class InterruptResponseHandler extends JsonHttpResponseHandler {
	/**
	 * Завершить запрос
	 */
	public abstract void interruptRequest();
	/**
	 * Завершен ли запрос
	 */
	public abstract boolean isFinished();
	/**
	 * Отправлен запрос
	 */
	public abstract void onRequestSent();
}
