/*
 * Sends an HttpRequest through HttpURLConnection. request() parses the original URL afresh and
 * decides from the method whether parameters become a body or a query. It then opens and
 * configures the connection, writes any body, connects and wraps the result in an
 * HttpUrlConnectionResponse. Whether it succeeds or fails, it then closes itself, which releases
 * the upload streams.
 */
package jp.synotia.sdk.framework.network;

import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

class HttpUrlConnectionRequest extends HttpRequest {

    HttpUrlConnectionRequest(final String url) {

        super(url);
    }

    private HttpURLConnection createConnection(boolean requiresOutput) throws IOException {

        HttpURLConnection conn = (HttpURLConnection) new URL(mUrl.toString()).openConnection();
        // Connect and read timeouts are both 30000 ms, i.e. 30 seconds.
        final int timeout = 30000;

        conn.setInstanceFollowRedirects(mIsFollowRedirects);
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);

        if (mHeaders != null) {
            for (Map.Entry<String, String> e : mHeaders.entrySet()) {
                conn.setRequestProperty(e.getKey(), e.getValue());
            }
        }

        conn.setRequestMethod(mMethod);

        if (requiresOutput) {
            try {
                writeBody(conn);
            } catch (IOException e) {
                // Disconnects before rethrowing so a failed body write leaves no open connection
                // behind.
                conn.disconnect();
                throw e;
            }
        }

        return conn;
    }

    private void writeBody(HttpURLConnection conn) throws IOException {

        conn.setDoOutput(true);

        OutputStream os = null;
        try {
            //UPLOAD用の処理
            if (isUpload()) {
                conn.setDoOutput(true);
                // The boundary is sixteen dashes followed by the current time in milliseconds, so
                // each send gets its own marker.
                final String BOUNDARY = "----------------" + System.currentTimeMillis();
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

                os = conn.getOutputStream();
                mUpload.writeMultipart(os, mParams, BOUNDARY);
            } else {
                conn.setRequestProperty("Accept-Charset", "UTF-8");
                conn.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded; charset=" + "UTF-8");
                String formQuery = makeFormQuery();

                // The form body is the makeFormQuery string encoded as UTF-8, matching the charset
                // declared in Content-Type.
                final byte[] postBytes = formQuery.getBytes("UTF-8");
                os = conn.getOutputStream();
                os.write(postBytes);
            }
        } finally {
            if (os != null) {
                os.close();
            }
        }
    }

    @Override
    public HttpResponse request() throws IOException {

        int methodType = 0;
        // Reparsed on every call so query parameters appended by an earlier call do not pile up in
        // mUrl.
        mUrl = Uri.parse(mOriginalUrl);
        HttpUrlConnectionResponse response = null;

        try {
            // 0: POST (body is written), otherwise the params go into the URL query
            switch (mMethod) {
                case "GET":
                    methodType = 1;
                    break;
                case "POST":
                    break;
                default:
                    //未サポートのHTTPMethod
                    methodType = -1;
                    break;
            }

            HttpURLConnection conn;
            switch (methodType) {
                case 0:
                    conn = createConnection(true);
                    break;
                default:
                    // GET, and every method other than POST, gets params in the URL query and no
                    // body.
                    appendUrlQueryFromParams();
                    conn = createConnection(false);
                    break;
            }

            try {
                conn.connect();
                response = HttpUrlConnectionResponse.create(this, conn);
            } catch (IOException e) {
                conn.disconnect();
                throw e;
            }
        } finally {
            // Runs after success or failure; it closes the upload streams, whose bytes have
            // already been written by then.
            close();
        }

        return response;
    }
}
