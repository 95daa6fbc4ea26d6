/*
 * Builds a response from a connected HttpURLConnection by reading the status, phrase and headers
 * and picking the body stream. It keeps the connection so that close can disconnect it after the
 * base close releases the request and stream.
 */
package jp.synotia.sdk.framework.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

class HttpUrlConnectionResponse extends HttpResponse {

    private HttpURLConnection connection;

    private HttpUrlConnectionResponse() {

    }

    static HttpUrlConnectionResponse create(HttpUrlConnectionRequest request,
            HttpURLConnection conn)
            throws IOException {

        final int statusCode = conn.getResponseCode();
        final String responsePhrase = conn.getResponseMessage();
        final Map<String, List<String>> headers = conn.getHeaderFields();
        // Statuses of 400 and up read the error stream, so the body of a 404 is still available to
        // loaders; below 400 the normal input stream is used.
        final InputStream stream = statusCode < 400 ?
                conn.getInputStream() :
                conn.getErrorStream();

        HttpUrlConnectionResponse response = new HttpUrlConnectionResponse();

        response.setStatusCode(statusCode);
        response.setContentStream(stream);
        response.setRequest(request);
        response.setResponsePhrase(responsePhrase);
        response.setHeaders(headers);

        response.connection = conn;

        return response;
    }

    @Override
    public void close() {

        super.close();
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
