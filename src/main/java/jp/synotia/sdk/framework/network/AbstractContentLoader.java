/*
 * Base for loaders that turn an HTTP response body into a typed value: load(HttpResponse) takes
 * the response's content stream and hands it to the subclass's load(InputStream), which must call
 * loadFinished with the result so that getData can return it.
 */
package jp.synotia.sdk.framework.network;

import java.io.IOException;
import java.io.InputStream;

import jp.synotia.sdk.framework.util.StreamLoader;

public abstract class AbstractContentLoader<T> implements StreamLoader<T> {

    private T mData = null;

    private boolean mIsLoaded = false;

    /**
     * ロードしたデータを取得
     *
     * @return ロード完了していない場合はnull
     */
    @Override
    public T getData() {

        return mIsLoaded ? mData : null;
    }

    public void load(HttpResponse response) throws IOException {

        if (response == null) {
            throw new NullPointerException("response is null");
        }

        final InputStream is = response.getContentStream();
        if (is == null) {
            throw new IllegalStateException("content stream is null");
        }

        load(is);
    }

    @Override
    public abstract void load(InputStream stream) throws IOException;

    /**
     * Subclasses call this once decoding succeeds; it is the only place that marks the loader as
     * loaded.
     */
    protected void loadFinished(final T data) {

        mData = data;
        mIsLoaded = true;
    }
}
