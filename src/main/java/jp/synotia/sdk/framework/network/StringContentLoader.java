/*
 * Reads a whole content stream into a String with IoUtil.readStreamToString in the configured
 * charset, UTF-8 by default, and publishes it as the loaded data.
 */
package jp.synotia.sdk.framework.network;

import java.io.IOException;
import java.io.InputStream;

import jp.synotia.sdk.framework.util.IoUtil;

public class StringContentLoader extends AbstractContentLoader<String> {

    private String charset = null;

    public StringContentLoader(String charset) {

        this.charset = charset;
    }

    public StringContentLoader() {

        this("UTF-8");
    }

    @Override
    public void load(InputStream stream) throws IOException {

        if (stream == null) {
            throw new NullPointerException("stream is null");
        }

        final String data = IoUtil.readStreamToString(stream, this.charset);

        loadFinished(data);
    }
}
