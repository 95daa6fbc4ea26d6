/*
 * Reads a whole content stream into a byte array through IoUtil.readStream and publishes it as the
 * loaded data, treating a null read result as an I/O failure.
 */
package jp.synotia.sdk.framework.network;

import java.io.IOException;
import java.io.InputStream;

import jp.synotia.sdk.framework.util.IoUtil;

public class ByteArrayContentLoader extends AbstractContentLoader<byte[]> {

    @Override
    public void load(final InputStream stream) throws IOException {

        final byte[] buffer = IoUtil.readStream(stream);

        if (buffer == null) {
            throw new IOException("Failed to load data from stream");
        }

        loadFinished(buffer);
    }
}
