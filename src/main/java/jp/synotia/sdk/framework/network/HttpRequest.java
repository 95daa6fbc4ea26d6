/*
 * Holds the method, URL, headers, form parameters and optional multipart uploads for one HTTP
 * request, and leaves the actual send to subclasses through request(). The requestAsync overloads
 * wrap a send and a content loader in a Task run on an executor, a handler or the shared thread
 * pool. That task sends the request, feeds the response to the loader and records errors, then
 * gives the listener the response, the loader's data and the error status before closing the
 * response.
 */
package jp.synotia.sdk.framework.network;

import android.net.Uri;
import android.os.Handler;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import jp.synotia.sdk.framework.util.Task;
import jp.synotia.sdk.framework.util.ThreadManager;

public abstract class HttpRequest implements Closeable {

    protected HttpUpload mUpload = null;

    protected String mMethod = "GET";

    protected Uri mUrl;

    protected HashMap<String, String> mParams = new HashMap<String, String>();

    protected HashMap<String, String> mHeaders = new HashMap<String, String>();

    protected boolean mIsFollowRedirects = true;

    /**
     * URL given at construction; mUrl starts null, so url() falls back to this until a subclass
     * parses it.
     */
    protected final String mOriginalUrl;

    protected HttpRequest(final String url) {

        mOriginalUrl = url;
    }

    /**
     * マルチパートでアップロードが有効かどうか
     */
    protected boolean isUpload() {

        return mUpload != null && mUpload.getCount() > 0;
    }

    /**
     * Joins params as key=value pairs separated by '&', each part percent-encoded with Uri.encode,
     * so {a="x y"} yields a=x%20y. Pair order follows HashMap iteration, not insertion order, and
     * an empty map gives an empty string.
     */
    protected String makeFormQuery() {

        String delim = "";
        final StringBuilder builder = new StringBuilder();

        for (Map.Entry<String, String> nvp : mParams.entrySet()) {
            final String key = Uri.encode(nvp.getKey());
            final String value = Uri.encode(nvp.getValue());
            builder.append(delim).append(key).append('=').append(value);
            delim = "&";
        }

        return builder.toString();
    }

    /**
     * Adds every param as a query parameter to mUrl, so mUrl must be set first; calling it twice
     * on the same mUrl adds the pairs twice.
     */
    protected void appendUrlQueryFromParams() {

        final Uri.Builder builder = mUrl.buildUpon();

        for (Map.Entry<String, String> nvp : mParams.entrySet()) {
            builder.appendQueryParameter(nvp.getKey(), nvp.getValue());
        }

        mUrl = builder.build();
    }

    public void setMethod(String method) {

        if (method == null) {
            throw new NullPointerException("method is null");
        }

        if (method.isEmpty()) {
            throw new IllegalArgumentException("method is empty");
        }

        // Stored upper-cased so "post" matches the "POST" comparisons in addUploadData and in
        // subclasses.
        mMethod = method.toUpperCase();
    }

    /**
     * リクエストを送信
     */
    public abstract HttpResponse request() throws IOException;

    /**
     * 非同期でリクエストを送信
     *
     * @param contentLoader コンテントローダ
     * @param listener      リスナ
     */
    public <T> void requestAsync(AbstractContentLoader<T> contentLoader,
            OnFinishedRequestListener<T> listener) {

        requestAsync(ThreadManager.getThreadPool(), contentLoader, listener);
    }

    /**
     * 非同期でリクエストを送信
     *
     * @param executor      エグゼキュータ
     * @param contentLoader コンテントローダ
     * @param listener      リスナ
     */
    public <T> void requestAsync(Executor executor, AbstractContentLoader<T> contentLoader,
            OnFinishedRequestListener<T> listener) {

        executor.execute(createTask(contentLoader, listener));
    }

    /**
     * 非同期でリクエストを送信
     *
     * @param handler       ハンドラ
     * @param contentLoader コンテントローダ
     * @param listener      リスナ
     */
    public <T> void requestAsync(Handler handler, AbstractContentLoader<T> contentLoader,
            OnFinishedRequestListener<T> listener) {

        handler.post(createTask(contentLoader, listener));
    }

    /**
     * The returned task runs loadResponse in doInBackGround and hands its result to finish in
     * onFinished, so the listener sees the response only after the loader has consumed its body.
     */
    private <T> Task<?> createTask(final AbstractContentLoader<T> contentLoader,
            final OnFinishedRequestListener<T> listener) {

        return new Task() {

            @Override
            public Object doInBackGround() {

                return loadResponse();
            }

            @Override
            public void onFinished(final int resultCode, Object result, Task.ErrorStatus errorStatus) {

                finish(resultCode, (HttpResponse) result, errorStatus);
            }

            public HttpResponse loadResponse() {

                HttpResponse response = null;
                try {
                    response = HttpRequest.this.request();

                    try {
                        contentLoader.load(response);
                    } catch (IOException e) {
                        //HTTPエラーステータスの場合
                        if (response.getStatusCode() >= 400) {
                            // An IOException while loading the body of an error status (400 or
                            // above) is recorded with that status code and phrase instead of the
                            // exception code, and the response is still returned.
                            saveErrorState(response.getStatusCode(), response.getResponsePhrase(),
                                    e);
                        } else {
                            // Below 400 the failure is rethrown to the outer catch, which records
                            // it as Task.ERROR_EXCEPTION; a failure in request() itself also ends
                            // there and leaves response null.
                            throw e;
                        }
                    }
                } catch (IOException e) {
                    //ステータスコードのセット
                    saveErrorState(Task.ERROR_EXCEPTION, e.getMessage(), e);
                }

                return response;
            }

            public void finish(final int resultCode, final HttpResponse response,
                    Task.ErrorStatus errorStatus) {

                if (listener != null) {
                    // getData is null if the loader never finished, so listeners must check
                    // errorStatus or the data.
                    listener.onFinishedRequest(response, contentLoader.getData(), errorStatus);
                }

                //resourceCloseのつもり
                if (response != null) {
                    // Closing the response also closes this request and its upload streams.
                    response.close();
                }
            }
        };
    }

    /**
     * ヘッダを追加
     *
     * @param headers ヘッダのリスト
     */
    public void addHeaders(final Map<String, String> headers) {

        this.mHeaders.putAll(headers);
    }

    /**
     * ヘッダを追加
     */
    public void addHeader(final String field, final String newValue) {

        this.mHeaders.put(field, newValue);
    }

    public Map<String, String> getHeaders() {

        // Returns the live map, so changes made through it affect the request.
        return mHeaders;
    }

    public void setFollowRedirects(final boolean follow) {

        this.mIsFollowRedirects = follow;
    }

    public void addParams(final Map<String, String> params) {

        this.mParams.putAll(params);
    }

    public void addParam(final String key, final String value) {

        this.mParams.put(key, value);
    }

    public void addUploadData(String key, String filename, InputStream is, String contentType) {

        if (is == null) {
            throw new NullPointerException("Stream is null");
        }

        if (key == null) {
            throw new NullPointerException("Key is null");
        }

        if (key.isEmpty()) {
            throw new IllegalArgumentException("Key is empty");
        }

        if (mUpload == null) {
            mUpload = new HttpUpload();
        }

        // Multipart data needs a body, so any method other than POST or PUT is switched to POST; a
        // later setMethod call can still change it.
        if (!"POST".equals(mMethod) && !"PUT".equals(mMethod)) {
            mMethod = "POST";
        }

        mUpload.addData(key, filename, is, contentType);
    }

    public String originalUrl() {

        return mOriginalUrl;
    }

    public String url() {

        // Before a subclass sets mUrl this is the constructor URL; afterwards it includes any
        // query added by appendUrlQueryFromParams.
        return mUrl == null ? mOriginalUrl : mUrl.toString();
    }

    @Override
    public void close() throws IOException {

        // Closes every queued upload stream and drops them, so isUpload is false after close().
        if (mUpload != null) {
            mUpload.close();
            mUpload = null;
        }
    }

    public interface OnFinishedRequestListener<T> {

        void onFinishedRequest(HttpResponse response, T data, Task.ErrorStatus errorStatus);
    }
}
