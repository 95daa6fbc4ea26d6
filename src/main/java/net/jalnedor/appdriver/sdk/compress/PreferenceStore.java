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

  public PreferenceStore(Context paramContext)
  {
    this.contextRef = new WeakReference(paramContext);
    this.prefs = ((Context)this.contextRef.get()).getSharedPreferences("appdriver_shared_prefs", 0);
  }

  public final int getInt(String key, int defValue)
  {
    return this.prefs.getInt(key, defValue);
  }

  public final String getString(String key, String defValue)
  {
    return this.prefs.getString(key, defValue);
  }

  public final List restoreRequestQueue()
  {
    ArrayList localArrayList = null;
    String localStringBuilder = this.prefs.getString("QUEUE_REQ", null);
    if (localStringBuilder != null)
    {
      DebugLog.debug("found stored request queue:\n" + localStringBuilder);
      localArrayList = new ArrayList();

      try
      {
        RequestParser localHttpRequestParser = new RequestParser();
        JSONArray localJSONArray = new JSONArray(localStringBuilder);
        for (int i = 0; i < localJSONArray.length(); i++)
        {
          JSONObject localJSONObject = localJSONArray.getJSONObject(i);
          localArrayList.add(localHttpRequestParser.parseRequest((Context)this.contextRef.get(), localJSONObject));
        }
        DebugLog.debug("found stored request size:" + localArrayList.size());
        SharedPreferences.Editor localEditor = this.prefs.edit();
        localEditor.remove("QUEUE_REQ");
        
        localEditor.commit();
      }
      catch (JSONException localJSONException)
      {
        Log.w("appdriver-log", "restore json to request format error", localJSONException);
        DebugLog.debug("request queue format error");
      }
    }
    return localArrayList;
  }

  public final JSONObject getJsonObject(String paramString)
  {
    String str = getString(paramString, null);
    if (str != null)
      try
      {
        JSONObject localJSONObject = new JSONObject(str);
        return localJSONObject;
      }
      catch (JSONException localJSONException)
      {
        DebugLog.debug(str);
        Log.w("appdriver-log", "saved json format error", localJSONException);
      }
    return null;
  }

  public final void putInt(String key, int value)
  {
    SharedPreferences.Editor localEditor = this.prefs.edit();
    localEditor.putInt(key, value);
    localEditor.commit();
  }

  public final void putString(String key, String value)
  {
    if (value != null)
    {
      SharedPreferences.Editor localEditor = this.prefs.edit();
      localEditor.putString(key, value);
      localEditor.commit();
    }
  }

  public final void putJsonObject(String paramString, JSONObject paramJSONObject)
  {
    if (paramJSONObject != null)
    {
      SharedPreferences.Editor localEditor = this.prefs.edit();
      localEditor.putString(paramString, paramJSONObject.toString());
      localEditor.commit();
    }
  }

  public final void saveRequestQueue(Collection requestQueue)
  {
    if ((requestQueue != null) && (!requestQueue.isEmpty()))
    {
      SharedPreferences.Editor localEditor = this.prefs.edit();
      JSONArray localJSONArray = new JSONArray();
      Iterator localIterator = requestQueue.iterator();
      while (localIterator.hasNext())
      {
        ApiRequest localApiRequest = (ApiRequest)localIterator.next();
        try
        {
          localJSONArray.put(localApiRequest.toJson());
        }
        catch (JSONException localJSONException)
        {
          DebugLog.debug(localApiRequest.toString());
          Log.w("appdriver-log", "save request to json format error", localJSONException);
        }
      }
      localEditor.putString("QUEUE_REQ", localJSONArray.toString());
      localEditor.commit();
    }
  }
}
