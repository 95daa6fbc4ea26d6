/*
 * Decodes a content stream into a Bitmap with BitmapFactory and publishes it; a null decode
 * result, which BitmapFactory returns for data it cannot decode, becomes an IOException and the
 * loader stays unloaded.
 */
package jp.synotia.sdk.framework.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class ImageContentLoader extends AbstractContentLoader<Bitmap> {

    @Override
    public void load(final InputStream stream) throws IOException {

        if (stream == null) {
            throw new NullPointerException("stream is null");
        }

        final Bitmap image = BitmapFactory.decodeStream(stream);

        if (image == null) {
            throw new IOException("Failed to load/create bitmap from stream.");
        }

        loadFinished(image);
    }
}
