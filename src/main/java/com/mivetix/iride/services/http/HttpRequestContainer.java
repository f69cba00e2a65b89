/*
 * Receives the shared client wrapper, issues a request and returns its handle.
 */
package com.mivetix.iride.services.http;

public interface HttpRequestContainer {

    RequestAction sendRequest(HttpClientProvider.AsyncHttpClientWrapper client);
}
