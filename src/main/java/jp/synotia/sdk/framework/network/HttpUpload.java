/*
 * Collects named upload streams and writes them, together with form parameters, as a
 * multipart/form-data body. writeMultipart emits one part per parameter, then one part per upload
 * in the order added, then the closing boundary. close releases the upload streams, so it must
 * come after writing, because each part pipes its stream into the output.
 */
package jp.synotia.sdk.framework.network;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;

import jp.synotia.sdk.framework.util.IoUtil;
import jp.synotia.sdk.framework.util.Logger;

/**
 * アップロードデータを管理
 */
class HttpUpload implements Closeable {

    private ArrayList<UploadData> uploads = null;

    public HttpUpload() {

    }

    public void addData(String key, String filename, InputStream is, String contentType) {

        if (uploads == null) {
            uploads = new ArrayList<UploadData>();
        }

        uploads.add(new UploadData(key, filename, is, contentType));
    }

    public int getCount() {

        // Zero before the first addData, since the list is created lazily.
        return uploads == null ? 0 : uploads.size();
    }

    public void writeMultipart(OutputStream os, Map<String, String> params, String boundary)
            throws IOException {

        // Logging covers parameter values and file names and types, never the upload bytes.
        if (Logger.debugCondition()) {
            if (params != null) {
                for (String key : params.keySet()) {
                    Logger.v(true, key + " : " + params.get(key));
                }
            }

            if (uploads != null) {
                for (UploadData ud : uploads) {
                    Logger.v(true, "UPLOAD FILE:" + ud.filename);
                    Logger.v(true, "CONTENT TYPEFILE:" + ud.contentType);
                }
            }
        }
        writeParams(os, params, boundary);

        if (uploads != null) {
            for (int i = 0; i < uploads.size(); i++) {
                uploads.get(i).appendUploadData(os, boundary);
            }
        }

        // The closing delimiter is the boundary with a trailing "--", e.g. "--B--" for boundary B.
        os.write(("--" + boundary + "--\r\n").getBytes());
    }

    private void writeParams(OutputStream os, Map<String, String> params, String boundary)
            throws IOException {

        // params must not be null here; each entry becomes --boundary, a Content-Disposition
        // header naming the field, a blank line and the value, followed by CRLF.
        for (String key : params.keySet()) {
            final String value = params.get(key);
            os.write(("--" + boundary + "\r\n").getBytes());
            os.write(("Content-Disposition: form-data; name=\"" + key + "\"").getBytes());
            os.write("\r\n\r\n".getBytes());
            os.write(value.getBytes());
            os.write("\r\n".getBytes());
        }
    }

    @Override
    public void close() throws IOException {

        // A failing stream is logged and the loop continues, so one bad stream does not keep the
        // rest open.
        if (uploads != null) {
            for (UploadData ud : uploads) {
                if (ud != null) {
                    try {
                        ud.close();
                    } catch (IOException e) {
                        Logger.d(e.getMessage());
                    }
                }
            }
        }
    }

    public static class UploadData implements Closeable {

        String key;

        InputStream stream;

        String filename;

        String contentType;

        public UploadData(String key, String filename, InputStream stream, String contentType) {

            this.stream = stream;
            this.filename = filename;
            this.key = key;
            this.contentType = contentType;
        }

        public void appendUploadData(OutputStream os, String boundary) throws IOException {

            // Only the last path component of filename goes into the header, so "dir/photo.png" is
            // sent as filename="photo.png"; with no filename the part has no filename attribute.
            final File file = filename == null ? null : new File(filename);

            os.write(("--" + boundary + "\r\n").getBytes());

            os.write(("Content-Disposition: form-data; name=\"" + key + "\"").getBytes());

            if (file != null) {
                os.write(("; filename=\"" + file.getName() + "\"").getBytes());
            }

            os.write("\r\n".getBytes());

            os.write(("Content-Type: " + contentType + "\r\n\r\n").getBytes());

            // The upload stream is read here, while its part is being written.
            IoUtil.streamPipe(stream, os);

            os.write("\r\n".getBytes());
        }

        @Override
        public void close() throws IOException {

            try {
                stream.close();
            } finally {
                // The reference is dropped even when close throws.
                stream = null;
            }
        }
    }
}
