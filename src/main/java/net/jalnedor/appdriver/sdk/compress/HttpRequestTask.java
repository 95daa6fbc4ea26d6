package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Executes a request built by a {@link RequestBuilder}
 * 
 */
public final class HttpRequestTask {
	
	private final WeakReference contextRef;
	private final RequestBuilder request;
	
	/**
	 * Initialize a http request task with given context and request information
	 * 
	 * @param context the streaming context
	 * @param request the http request
	 */
	public HttpRequestTask(Context context, RequestBuilder request) {
		// Held weakly, so every get() below may return null once the context is collected.
		this.contextRef = new WeakReference(context);
		this.request = request;
	}
	
	/**
	 * Execute the request task and parse the incoming response
	 * 
	 * @return the result code to decide if the request should go through another cycle
	 */
	public final RequestResult execute() {
		RequestResult retVal = RequestResult.Failure;
		HttpClient client = new DefaultHttpClient();
		HttpParams httpParams = client.getParams();
		// Redirects are not followed, so a 3xx response reaches parseResponse unchanged.
		HttpClientParams.setRedirecting(httpParams, false);
		// 5000 ms to connect and 5000 ms between reads. A slow server fails as Retry rather than
		// hanging the worker.
		HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
		HttpConnectionParams.setSoTimeout(httpParams, 5000);
		
		try {
			if (request == null) {
				Log.e("appdriver-log", "http url cannot be null");
				// Any exception in this block, including this one, is turned into Retry below.
				throw new ApiException("request cannot be null");
			} else {
				HttpGet get = new HttpGet(request.buildUrl((Context) contextRef.get()));
				DebugLog.log("send request: " + get.getURI().toString());
				// Checked after the URL is built, so buildUrl runs even for requests that end up
				// canceled.
				if (!request.isCanceled((Context) contextRef.get())) {
					HttpResponse rawResponse = client.execute(get);
					retVal = request.parseResponse((Context) contextRef.get(), rawResponse);
				} else {
					Log.i("appdriver-log", "http request canceled");
					retVal = RequestResult.Canceled;
				}
			}
		} catch (Exception e) {
			Log.e("appdriver-log", "http request failed, retry after", e);
			retVal = RequestResult.Retry;
		} finally {
			// Each call owns a new client, and this releases its connections whatever the outcome.
			client.getConnectionManager().shutdown();
		}
		
		return retVal;
	}

}
