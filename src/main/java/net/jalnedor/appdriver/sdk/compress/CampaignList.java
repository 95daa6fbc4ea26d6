/*
 * Reads the stored campaign list from preferences and returns the "c" code of each entry whose "u"
 * value DebugLog.isInstalled reports false for. getCampaigns feeds loadCampaignArray into
 * filterCampaignCodes, and a collected context or missing data ends as an empty list. Separately,
 * two static helpers build a URL-encoded query string that ends in a SHA-256 digest of the values
 * plus a secret key. The context is held weakly, so the lookups depend on it still being alive.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampaignList
{	
    private final WeakReference contextRef;

    public CampaignList(Context context)
    {
      this.contextRef = new WeakReference(context);
    }
  
  /**
   * Returns the lowercase hex SHA-256 of the token's bytes, 64 characters long. Each byte is
   * masked to 0-255 and left-padded, so 0x0a becomes "0a" rather than "a", which keeps the length
   * fixed.
   */
  public static String sha256Hex(String token) throws NoSuchAlgorithmException
  {
      StringBuilder hex = new StringBuilder();
     
      try
      {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(token.getBytes());
        byte[] bytes = digest.digest();
        
        for (byte b : bytes)
        {
          token = Integer.toHexString(b&0x000000ff);
          if (token.length() == 1)
            hex.append("0");
          hex.append(token);
        }
      }
      catch (NoSuchAlgorithmException e)
      {
        DebugLog.error("unsupport algorithm SHA-256", e);
        throw e;
      }

      return hex.toString();
  }
  
  /**
   * Walks the keys in the map's sorted order to build "k1=v1&k2=v2&digest=<hex>". Values are
   * URL-encoded in the query part but appended raw, each followed by ";", to the digest input, and
   * the secret key comes last. Example: {a:"x y", b:"1"} with key "s" gives "a=x+y&b=1&digest=" +
   * sha256Hex("x y;1;s"). Values must be Strings because of the casts, and a null map returns
   * null.
   */
  public static String buildSignedParams(SortedMap requestParams, 
                                         String secretKey) throws UnsupportedEncodingException, NoSuchAlgorithmException
  {
    String signedParams = null;
    if (requestParams != null)
    {
      StringBuilder sbParams = new StringBuilder();
      StringBuilder sbDigest = new StringBuilder();

      Iterator keyIterator = requestParams.keySet().iterator();
      
      while (keyIterator.hasNext())
      {
        Object param = keyIterator.next();
        sbParams.append(param).append("=");
        // The same variable now holds the value, so the digest input gets the unencoded value
        // while the query gets the encoded one.
        param = (String)requestParams.get(param);
        try
        {
          sbParams.append(URLEncoder.encode((String)param, "UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
          DebugLog.error("make SignedParamString failed", e);
          throw e;
        }
        sbParams.append("&");
        sbDigest.append((String)param).append(";");
      }

      // With a null key, the digest covers only the joined values.
      if (secretKey != null)
       sbDigest.append(secretKey);
      sbParams.append("digest=").append(sha256Hex(sbDigest.toString()));
      signedParams = sbParams.toString();
    }
    return signedParams;
  }

  /**
   * An entry that is not an object or lacks "u" or "c" is logged and skipped without stopping the
   * loop. A null array gives an empty list.
   */
  private List filterCampaignCodes(JSONArray campaigns)
  {
    ArrayList codes = new ArrayList();
    if (campaigns != null)
    {
      for (int j = 0; ; j++)
      {
    	  if (j >= campaigns.length())
    		  break;

        try
        {
          JSONObject campaign = campaigns.getJSONObject(j);
          if (!DebugLog.isInstalled((Context)this.contextRef.get(), campaign.getString("u")))
            codes.add(campaign.getString("c"));
        }
        catch (JSONException e)
        {
          Log.e("appdriver-log", "JSON format exception", e);
        }
      }
    }
    return codes;
  }

  /**
   * Returns the "list" array of the object stored under SHOTAPP_CAMPAIGN_LIST. It returns null
   * when the context has been collected, the key is absent or unparsable, or "list" is missing or
   * not an array.
   */
  private JSONArray loadCampaignArray()
  {  
    Object campaignData = null;
    
    Context context = (Context)this.contextRef.get();
    if (context != null)
    {
      try
      {
        PreferenceStore store = new PreferenceStore(context);
        campaignData = store.getJsonObject("SHOTAPP_CAMPAIGN_LIST");
        if (campaignData != null)
        {
          campaignData = ((JSONObject)campaignData).getJSONArray("list");
        }
        
      }
      catch (JSONException e)
      {
        Log.e("appdriver-log", "JSON format exception", e);
        campaignData = null;
      }
    }

    return (JSONArray)campaignData;
  }

  public final List getCampaigns()
  {
  	    
    return filterCampaignCodes(loadCampaignArray());
  }
}
