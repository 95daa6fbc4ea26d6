/*
 * Wraps the private "appdriver_shared_prefs" preferences file with typed getters and setters and
 * stores JSON objects as their string form. It also persists the pending request queue under
 * QUEUE_REQ. saveRequestQueue turns each ApiRequest into JSON through toJson. restoreRequestQueue
 * parses those back through RequestParser and then removes the key, so a saved queue is handed out
 * once. Every write commits synchronously before returning.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PreferenceStore
{
  private final WeakReference contextRef;
  private final SharedPreferences prefs;

  public PreferenceStore(Context context)
  {
    this.contextRef = new WeakReference(context);
    // The context must be live here. The preferences handle is fetched once, and the weak context
    // is later used only for parsing restored requests.
    this.prefs = ((Context)this.contextRef.get()).getSharedPreferences("appdriver_shared_prefs", Context.MODE_PRIVATE);
  }

  public final int getInt(String key, int defValue)
  {
    return this.prefs.getInt(key, defValue);
  }

  public final String getString(String key, String defValue)
  {
    return this.prefs.getString(key, defValue);
  }

  /**
   * Returns null when nothing is stored, otherwise the parsed requests. On a JSONException the
   * requests parsed so far are returned and QUEUE_REQ is kept, because removal happens only after
   * every element has parsed.
   */
  public final List restoreRequestQueue()
  {
    ArrayList requests = null;
    String stored = this.prefs.getString("QUEUE_REQ", null);
    if (stored != null)
    {
      DebugLog.debug("found stored request queue:\n" + stored);
      requests = new ArrayList();

      try
      {
        RequestParser parser = new RequestParser();
        JSONArray array = new JSONArray(stored);
        for (int i = 0; i < array.length(); i++)
        {
          JSONObject json = array.getJSONObject(i);
          requests.add(parser.parseRequest((Context)this.contextRef.get(), json));
        }
        DebugLog.debug("found stored request size:" + requests.size());
        SharedPreferences.Editor editor = this.prefs.edit();
        // Removing the key after a full parse stops the same requests from being restored again on
        // a later run.
        editor.remove("QUEUE_REQ");
        
        editor.commit();
      }
      catch (JSONException e)
      {
        Log.w("appdriver-log", "restore json to request format error", e);
        DebugLog.debug("request queue format error");
      }
    }
    return requests;
  }

  /**
   * Returns null when the key is absent or its text is not a JSON object. Bad text is logged
   * rather than thrown.
   */
  public final JSONObject getJsonObject(String key)
  {
    String value = getString(key, null);
    if (value != null)
      try
      {
        return new JSONObject(value);
      }
      catch (JSONException e)
      {
        DebugLog.debug(value);
        Log.w("appdriver-log", "saved json format error", e);
      }
    return null;
  }

  public final void putInt(String key, int value)
  {
    SharedPreferences.Editor editor = this.prefs.edit();
    editor.putInt(key, value);
    editor.commit();
  }

  public final void putString(String key, String value)
  {
    // A null value is ignored, so this cannot clear a key and the previous value stays.
    if (value != null)
    {
      SharedPreferences.Editor editor = this.prefs.edit();
      editor.putString(key, value);
      editor.commit();
    }
  }

  public final void putJsonObject(String key, JSONObject value)
  {
    // As with putString, a null object leaves the stored value unchanged.
    if (value != null)
    {
      SharedPreferences.Editor editor = this.prefs.edit();
      editor.putString(key, value.toString());
      editor.commit();
    }
  }

  public final void saveRequestQueue(Collection requestQueue)
  {
    // A null or empty collection leaves any earlier saved queue untouched. Otherwise the whole
    // QUEUE_REQ value is replaced.
    if ((requestQueue != null) && (!requestQueue.isEmpty()))
    {
      SharedPreferences.Editor editor = this.prefs.edit();
      JSONArray array = new JSONArray();
      Iterator iterator = requestQueue.iterator();
      while (iterator.hasNext())
      {
        ApiRequest request = (ApiRequest)iterator.next();
        try
        {
          array.put(request.toJson());
        }
        catch (JSONException e)
        {
          // A request whose toJson throws is logged and left out, so the saved array can be
          // shorter than the queue.
          DebugLog.debug(request.toString());
          Log.w("appdriver-log", "save request to json format error", e);
        }
      }
      editor.putString("QUEUE_REQ", array.toString());
      editor.commit();
    }
  }
}
