/*
 * Reads the body as text through a StringContentLoader with the given charset, then parses it as a
 * JSON object. If that fails, it parses a JSON array and wraps it under the key "array", so
 * "[1,2]" yields {"array":[1,2]}. Text that is neither becomes an IOException.
 */
package jp.synotia.sdk.framework.network;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonContentLoader extends AbstractContentLoader<JSONObject> {

    private StringContentLoader stringLoader;

    public JsonContentLoader() {

        stringLoader = new StringContentLoader();
    }

    public JsonContentLoader(String charset) {

        stringLoader = new StringContentLoader(charset);
    }

    @Override
    public void load(InputStream stream) throws IOException {

        stringLoader.load(stream);

        final String jsonText = stringLoader.getData();

        try {
            loadFinished(new JSONObject(jsonText));
        } catch (JSONException e1) {
            try {
                loadFinished(new JSONObject().put("array", new JSONArray(jsonText)));
            } catch (JSONException e2) {
                throw new IOException("Failed to parse JSON string");
            }
        }
    }
}
