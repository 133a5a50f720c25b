/*
 * Callback contract for HTTP requests: a request is reported as started, then as complete with
 * code and body, failed with body and HTTPHandler.RetryParams, or timed out with retry parameters.
 * requestType and the parameter list identify the request in every callback.
 */
package com.pelralio.ipcslite.services;

import java.util.List;

import org.apache.http.NameValuePair;

public interface RequestListener {
    void onRequestStarted(final int requestType, final String urlString, final List<NameValuePair> params);
    void onRequestComplete(final int requestType, final String urlString, final int responseCode, final String responseBody, final List<NameValuePair> args);
    void onRequestFailed(final int requestType, final String urlString, final int responseCode, final String responseBody, final List<NameValuePair> args, final HTTPHandler.RetryParams retryParams);

    void onRequestTimeout(final int requestType, final String urlString, final int responseCode, final List<NameValuePair> args,
            HTTPHandler.RetryParams retryParams);
}
