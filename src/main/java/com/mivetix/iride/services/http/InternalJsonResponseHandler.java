package com.mivetix.iride.services.http;

import com.mivetix.iride.helper.FailureHandler;
import com.mivetix.iride.helper.UIThread;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adapts the library's JSON handler into simple callbacks and guarantees at most one result per
 * request, whether it is a success, a failure, a timeout or an interrupt.
 */
public abstract class InternalJsonResponseHandler {
	private static final String TAG = "Internal Json Response Handler";
	private static final int DEFAULT_REQUEST_TIMEOUT = 60 * 1000;

	public void onStart() {		
	}
	public void onFinish() {		
	}
	public void onInterrupt() {		
	}
	public void onSuccess(String responseString) {
	}
	public void onSuccess(JSONObject response) {
	}
	public void onSuccess(JSONArray response) {
	}
	/**
	 * Логика работы заключается в том что в случае если произошел таймаут запроса
	 * вызываем {@link InternalJsonResponseHandler#onFinish()} и
	 * {@link InternalJsonResponseHandler#onFailure(String message)} и
	 * устанавливаем статус запроса как завершеный, что приводит к удалению запроса
	 * из очереди и тем самым предотвращается вызов методов, которые
	 * обрабатывают результат операции.
	 */
	public void onFailure(String message) {
	}

	public final InterruptResponseHandler toAsyncHandler() {
		return toAsyncHandler(DEFAULT_REQUEST_TIMEOUT);
	}

	public final InterruptResponseHandler toAsyncHandler(final int requestTimeout) {
		return new InterruptResponseHandler() {
			/**
			 * Флаг устанавливщий статус истечения или завершения запроса
			 */
			private int mRequestState;
			/**
			 * Set once the body has been handed on as text
			 */
			private boolean mBodyReceived;
			/**
			 * SUCCESS
			 */
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				// The library's parser hands a body that is not a JSON object or array back to this
				// method; that second call finishes the request, so the body is neither parsed again
				// nor later timed out. A JSON body is finished by the JSON forms below.
				if (mBodyReceived) {
					mRequestState = RequestAction.STATE_FINISHED;
					return;
				}
				mBodyReceived = true;
				super.onSuccess(statusCode, headers, responseString);
				if (mRequestState != RequestAction.STATE_FINISHED)
					InternalJsonResponseHandler.this.onSuccess(responseString);
			}
			/**
			 * SUCCESS
			 */
			@Override
			public void onSuccess(JSONObject response) {
				// The state is set before calling out so a callback that interrupts or times out
				// cannot trigger a second result.
				if (mRequestState != RequestAction.STATE_FINISHED) {
					mRequestState = RequestAction.STATE_FINISHED;
					InternalJsonResponseHandler.this.onSuccess(response);
				}
			}
			/**
			 * SUCCESS
			 */
			@Override
			public void onSuccess(JSONArray response) {
				if (mRequestState != RequestAction.STATE_FINISHED) {
					mRequestState = RequestAction.STATE_FINISHED;
					InternalJsonResponseHandler.this.onSuccess(response);
				}

			}
			/**
			 * FAILURE
			 */
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				if (mRequestState != RequestAction.STATE_FINISHED) {
					mRequestState = RequestAction.STATE_FINISHED;
					// Turns the exception and response body into a single message for onFailure.
					String errorMessage = FailureHandler.getMessage(throwable, responseString);
					InternalJsonResponseHandler.this.onFailure(errorMessage);
				}
			}
			/**
			 * START
			 */
			@Override
			public void onStart() {
				if (mRequestState != RequestAction.STATE_FINISHED) {
					InternalJsonResponseHandler.this.onStart();
				}
			}
			/**
			 * FINISH
			 */
			@Override
			public void onFinish() {
				// Once a timeout or interrupt has run, the library's own onFinish is suppressed so
				// onFinish is not called twice.
				if (mRequestState != RequestAction.STATE_FINISHED) {
					InternalJsonResponseHandler.this.onFinish();
				}
			}
			/**
			 * Обработчик истечения запроса, устанавливает
			 * {@link RequestAction#STATE_IN_PROCESS} во время отправки запроса
			 */
			@Override
			public void onRequestSent() {
				mRequestState = RequestAction.STATE_IN_PROCESS;
				UIThread.postActionDelayed(new Runnable() {
					@Override
					public void run() {
						// A reply that arrives first has already set finished, so this timer does
						// nothing; a zero or negative timeout falls back to 60 seconds.
						if (mRequestState != RequestAction.STATE_FINISHED) {
							mRequestState = RequestAction.STATE_FINISHED;
							InternalJsonResponseHandler.this.onFinish();
							InternalJsonResponseHandler.this.onFailure("Response timeout");
						}
					}
				}, requestTimeout > 0 ? requestTimeout : DEFAULT_REQUEST_TIMEOUT);
			}
			/**
			 * Остановка запроса
			 */
			@Override
			public void interruptRequest() {
				// No network cancel is issued here; marking the request finished only makes later
				// replies be ignored.
				mRequestState = RequestAction.STATE_FINISHED;
				InternalJsonResponseHandler.this.onInterrupt();
			}
			/**
			 * Если флаг установлен - запрос завершен и его дальнейшая обработка
			 * не будет продолжена
			 */
			@Override
			public boolean isFinished() {
				return mRequestState == RequestAction.STATE_FINISHED;
			}
		};
	}
}
