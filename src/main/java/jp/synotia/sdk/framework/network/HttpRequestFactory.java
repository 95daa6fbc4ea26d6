/*
 * Creates HttpRequest instances through a replaceable static default factory: create(url) uses
 * that default and create(factory, url) uses the given one, and both reject null. Subclasses
 * override createHttpRequest to return another HttpRequest implementation; the base version
 * returns an HttpUrlConnectionRequest.
 */
package jp.synotia.sdk.framework.network;

/**
 * HttpRequestを生成するファクトリ
 */
public class HttpRequestFactory {

    private static HttpRequestFactory defaultFactory = new HttpRequestFactory();

    /**
     * HttpRequestを生成
     *
     * @param url リクエスト先のURI
     * @return HttpRequest
     */
    public static HttpRequest create(final String url) {

        if (url == null) {
            throw new NullPointerException("url is null");
        }

        return defaultFactory.createHttpRequest(url);
    }

    /**
     * HttpRequestを生成
     *
     * @param factory   ファクトリ
     * @param url       リクエスト先のURI
     * @return HttpRequest
     */
    public static HttpRequest create(final HttpRequestFactory factory, final String url) {

        if (factory == null) {
            throw new NullPointerException("factory is null");
        }

        if (url == null) {
            throw new NullPointerException("url is null");
        }

        return factory.createHttpRequest(url);
    }

    /**
     * デフォルトのファクトリを設定
     *
     * @param factory ファクトリ NULLの場合は元に戻す
     */
    public static void setDefaultFactory(HttpRequestFactory factory) {

        // Passing null restores a fresh base factory rather than leaving the default unset, so
        // create(url) always has a factory to use.
        if (factory == null) {
            defaultFactory = new HttpRequestFactory();
        } else {
            defaultFactory = factory;
        }
    }

    /**
     * HttpRequestインスタンスを生成
     *
     * @param url リクエスト先のURI
     * @return HttpRequest
     */
    protected HttpRequest createHttpRequest(final String url) {

        return new HttpUrlConnectionRequest(url);
    }
}
