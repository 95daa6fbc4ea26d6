/*
 * Base response carrying the status code, reason phrase, header map, body stream and originating
 * request, which subclasses fill in through the protected setters. getContentStream and getContent
 * refuse to work once the body stream is gone, and close releases both the request and the stream.
 */
package jp.synotia.sdk.framework.network;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import jp.synotia.sdk.framework.util.Logger;

public abstract class HttpResponse implements Closeable {

    private HttpRequest request;

    private Map<String, List<String>> headers = null;

    private InputStream contentStream;

    private int statusCode = 0;

    private String responsePhrase = null;

    public HttpRequest getRequest() {

        return request;
    }

    protected void setRequest(HttpRequest request) {

        this.request = request;
    }

    public InputStream getContentStream() {

        ensureOpen();
        return contentStream;
    }

    protected void setContentStream(InputStream is) {

        this.contentStream = is;
    }

    /**
     * Feeds this response to the loader, which reads its content stream, and returns the loader's
     * data, or null if the loader did not finish.
     */
    public <T> T getContent(AbstractContentLoader<T> contentLoader) throws IOException {

        ensureOpen();

        if (contentLoader == null) {
            throw new NullPointerException("contentLoader is null");
        }

        contentLoader.load(this);

        return contentLoader.getData();
    }

    public Map<String, List<String>> getHeaders() {

        return headers;
    }

    protected void setHeaders(Map<String, List<String>> headers) {

        this.headers = headers;
    }

    public int getStatusCode() {

        return statusCode;
    }

    protected void setStatusCode(int statusCode) {

        this.statusCode = statusCode;
    }

    public String getResponsePhrase() {

        return responsePhrase;
    }

    protected void setResponsePhrase(String responsePhrase) {

        this.responsePhrase = responsePhrase;
    }

    @Override
    public void close() {

        // Fields are cleared before closing, so a second close does nothing and ensureOpen fails
        // afterwards; each failure is logged and does not stop the other close.
        HttpRequest r = request;
        InputStream is = contentStream;
        request = null;
        contentStream = null;

        if (r != null) {
            try {
                r.close();
            } catch (IOException e) {
                Logger.e(e.getMessage(), e);
            }
        }

        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                Logger.e(e.getMessage(), e);
            }
        }
    }

    private void ensureOpen() {

        // Also fails when the body stream was null from the start, such as an error response with
        // no body.
        if (contentStream == null) {
            throw new IllegalStateException("The stream was closed.");
        }
    }
}
