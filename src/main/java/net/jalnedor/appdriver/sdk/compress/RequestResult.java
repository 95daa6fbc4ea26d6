/*
 * Outcomes of a send that ApiRequest.handleResult turns into queue actions.
 */
package net.jalnedor.appdriver.sdk.compress;

public enum RequestResult {
	Success, Failure, Retry, Redirect, Canceled
}
