/*
 * Sends the app's HTTP requests through one shared AsyncHttpClient and sets an Authorization
 * bearer header from currentToken just before each request. GET paths are resolved against
 * Constants.BASE_URL, while postJson takes its base URL from the caller.
 */
package com.belvidex.gaiasportcenter.library;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;

/**
 * One client for every request. currentToken goes with each of them as a bearer token.
 */
public class RestClient {

    public static String currentToken = "";
    private static final AsyncHttpClient client = new AsyncHttpClient();

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        // The header is set on every call, not once, so each request carries whatever currentToken
        // holds at that moment.
        client.addHeader("Authorization", "Bearer " + currentToken);
        client.get(Constants.BASE_URL + url, params, responseHandler);
    }

    public static void postJson(Context context, String baseUrl, String url, HttpEntity entity, AsyncHttpResponseHandler responseHandler) {
        client.addHeader("Authorization", "Bearer " + currentToken);
        client.post(context, baseUrl + url, entity, "application/json", responseHandler);
    }
}
