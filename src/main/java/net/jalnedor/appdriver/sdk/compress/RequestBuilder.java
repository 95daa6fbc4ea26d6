package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;

import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.http.HttpResponse;

/**
 * Builder for {@link HttpGet} request
 * 
 */
public abstract class RequestBuilder {
	
	protected final String baseUrl;
	/**
	 * Starts at 5. With countDown, the first call returns 5 and leaves 4, and the sixth returns 0
	 * and leaves -1.
	 */
	protected int counter = 5;
	/**
	 * TreeMap keeps keys in natural order regardless of insertion order. A repeated key overwrites
	 * the earlier value.
	 */
	protected final SortedMap params = new TreeMap();

	/**
	 * Initialize request builder with a base url address
	 * 
	 * @param baseUrl base url
	 */
	public RequestBuilder(String baseUrl){
		this.baseUrl = baseUrl;
	}

	/**
	 * Return the current counter value and decrement it
	 * 
	 * @return the counter value before decrementing
	 */
	public final int countDown() {
		// Post-decrement: the caller sees the value before it drops.
		return counter--;
	}

	/**
	 * Parse the incoming http response
	 * 
	 * @param context the context which the request runs inside
	 * @param response the http response
	 * @return the result of the request
	 * @see {@link RequestResult}
	 */
	protected abstract RequestResult parseResponse(Context context, HttpResponse response);

	/**
	 * Add additional parameter which will included in the url later on
	 * 
	 * @param key the name of the parameter
	 * @param value the value of the parameter
	 */
	public final void addParam(String key, String value) {
		// A later call with the same key replaces the value.
		params.put(key, value);
	}

	/**
	 * Check if the request should be canceled before it is sent
	 * 
	 * @param context the context which the request executes inside
	 * @return true if the request should not be sent
	 */
	protected abstract boolean isCanceled(Context context) throws ApiException;

	/**
	 * Build url string according to the parameter collection
	 * 
	 * @param context the context which the request executes inside
	 * @return the appended url string
	 */
	protected abstract String buildUrl(Context context) throws ApiException;

}
