/*
 * Checked error raised when request configuration is missing or a result is unsupported.
 */
package net.jalnedor.appdriver.sdk.compress;

public final class ApiException extends Exception {
	public ApiException() {
		super();
	}

    public ApiException(String msg) {
        super(msg);
    }
}
