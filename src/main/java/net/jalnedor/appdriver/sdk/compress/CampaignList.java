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

    public CampaignList(Context paramContext)
    {
      this.contextRef = new WeakReference(paramContext);
    }
  
  public static String sha256Hex(String token) throws NoSuchAlgorithmException
  {
      StringBuilder localStringBuilder = new StringBuilder();
     
      try
      {
        MessageDigest localMessageDigest = MessageDigest.getInstance("SHA-256");
        localMessageDigest.update(token.getBytes());
        byte[] arrayOfByte = localMessageDigest.digest();
        
        for (byte b : arrayOfByte)
        {
          token = Integer.toHexString(b&0x000000ff);
          if (token.length() == 1)
            localStringBuilder.append("0");
          localStringBuilder.append(token);
        }
      }
      catch (NoSuchAlgorithmException localNoSuchAlgorithmException)
      {
        DebugLog.error("unsupport algorithm SHA-256", localNoSuchAlgorithmException);
        throw localNoSuchAlgorithmException;
      }

      return localStringBuilder.toString();
  }
  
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
        param = (String)requestParams.get(param);
        try
        {
          sbParams.append(URLEncoder.encode((String)param, "UTF-8"));
        }
        catch (UnsupportedEncodingException localUnsupportedEncodingException)
        {
          DebugLog.error("make SignedParamString failed", localUnsupportedEncodingException);
          throw localUnsupportedEncodingException;
        }
        sbParams.append("&");
        sbDigest.append((String)param).append(";");
      }

      if (secretKey != null)
       sbDigest.append(secretKey);
      sbParams.append("digest=").append(sha256Hex(sbDigest.toString()));
      signedParams = sbParams.toString();
    }
    return signedParams;
  }

  private List filterCampaignCodes(JSONArray paramJSONArray)
  {
    ArrayList localArrayList = new ArrayList();
    if (paramJSONArray != null)
    {
      for (int j = 0; ; j++)
      {
    	  if (j >= paramJSONArray.length())
    		  break;

        try
        {
          JSONObject localJSONObject = paramJSONArray.getJSONObject(j);
          if (!DebugLog.isInstalled((Context)this.contextRef.get(), localJSONObject.getString("u")))
            localArrayList.add(localJSONObject.getString("c"));
        }
        catch (JSONException localJSONException)
        {
          Log.e("appdriver-log", "JSON format exception", localJSONException);
        }
      }
    }
    return localArrayList;
  }

  private JSONArray loadCampaignArray()
  {  
    Object campaignData = null;
    
    Context localContext = (Context)this.contextRef.get();
    if (localContext != null)
    {
      try
      {
        PreferenceStore localPreferenceStore = new PreferenceStore(localContext);
        campaignData = localPreferenceStore.getJsonObject("SHOTAPP_CAMPAIGN_LIST");
        if (campaignData != null)
        {
          campaignData = ((JSONObject)campaignData).getJSONArray("list");
        }
        
      }
      catch (JSONException localJSONException)
      {
        Log.e("appdriver-log", "JSON format exception", localJSONException);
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
