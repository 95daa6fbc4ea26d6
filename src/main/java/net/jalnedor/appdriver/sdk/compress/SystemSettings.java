/*
 * Holds process-wide SDK settings as a lazily created singleton. Site id, site key, mode and env
 * are validated, written to preferences, and later rebuilt from them. Device facts such as the app
 * version, operator names, root status, URL scheme and advertising id are looked up on demand and
 * cached in fields. getInstance works only after initialize has once stored valid values, possibly
 * in an earlier process since they persist. The super switch is reread from preferences on every
 * check and gates RequestQueueRunner.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public final class SystemSettings
{
  /**
   * Assigned in applySettings and reset to null at each failed validation, so getInstance throws
   * instead of returning the partly set object.
   */
  private static SystemSettings instance = null;
  private int siteId = 0; 
  private String siteKey = null; 
  /**
   * The -1 default, like a missing MODE preference, fails the 0 to 3 check in applySettings.
   */
  private int mode = -1; 
  private int env = 0; 
  private String networkOperatorName = null;
  private String simOperatorName = null;
  private String uuid = null; 
  private String appVersion = null; 
  private String debugFlag = null; 
  private String urlScheme = null; 
  private String rootStatus = null; 
  private String advertisingId = null; 
  private final WeakReference contextRef;
  /**
   * Starts true and keeps its last value whenever the preference cannot be read.
   */
  private Boolean superSwitchEnabled = Boolean.valueOf(true); 
  private int refreshTime = 0;

  
  private SystemSettings(Context context)
  {
	  this.contextRef = new WeakReference(context);
  }

  /**
   * Returns the existing instance, or rebuilds one from the SITE_ID, SITE_KEY, MODE and ENV
   * preferences. Their defaults of 0, null and -1 fail validation, so before any successful
   * initialize this throws ApiException asking for setup. The context is used only when building,
   * so later calls ignore the one passed.
   */
  public static SystemSettings getInstance(Context context)
  throws ApiException
  {
	  if (instance == null)
	  {
	      PreferenceStore prefStore = new PreferenceStore(context);
	      
	      int siteId = prefStore.getInt("SITE_ID", 0);
	      String siteKey = prefStore.getString("SITE_KEY", null);
	      int mode = prefStore.getInt("MODE", -1);
	      int env = prefStore.getInt("ENV", 0);
	      try
	      {
	         applySettings(context, siteId, siteKey, mode, env);
	      }
	      catch (ApiException e)
	      {
	        Log.e("appdriver-log", e.getMessage() );
	        throw new ApiException("system setting have not been initialized, must be setup first.");
	      }
	 }
	 return instance;
  }

  /**
   * Does nothing once an instance exists, so values passed after the first successful initialize
   * or getInstance are not applied. Validation failures propagate as ApiException.
   */
  public static void initialize(Context context, int newSiteId, String newSiteKey, int newMode, int newEnv)
    throws ApiException
  {
    if (instance == null)
      applySettings(context, newSiteId, newSiteKey, newMode, newEnv);
  }

  /**
   * Checks siteId > 0, then a non-empty siteKey, then mode in 0 to 3, and writes each accepted
   * value before checking the next. A late failure can therefore leave earlier values in
   * preferences. Example: (ctx, 5, "k", 4, 0) writes SITE_ID 5 and SITE_KEY "k", then clears
   * instance and throws "unsupport mode4". env is stored without checks.
   */
  private static void applySettings(Context context, int newSiteId, String newSiteKey, int newMode, int newEnv)
    throws ApiException
  {
    DebugLog.debug("new system setting initial");
    instance = new SystemSettings(context);
    PreferenceStore prefs = new PreferenceStore(context);

    if (newSiteId > 0)
    {
      instance.siteId = newSiteId;
      prefs.putInt("SITE_ID", newSiteId);
    }
    else
    {
      instance = null;
      throw new ApiException("siteId must be an int value larger than 0 ");
    }
    
    if (newSiteKey != null && !newSiteKey.equals(""))
    {
      instance.siteKey = newSiteKey;
      prefs.putString("SITE_KEY", newSiteKey);
    }
    else
    {
      instance = null;
      throw new ApiException("siteKey can not be set to null");
    }
    
    instance.mode = newMode;
    if (newMode <= 3 && newMode >= 0)
    {
      prefs.putInt("MODE", instance.mode);
    }
    else
    {
      instance = null;
      throw new ApiException("unsupport mode" + newMode);
    }
    
    instance.env = newEnv;
    
    prefs.putInt("ENV", newEnv);

    // These calls fill the cached device fields right away while the context is still reachable.
    instance.getAppVersion();
    instance.getNetworkOperatorName();
    instance.getRootStatus();
    instance.getSimOperatorName();
  }

  public final int getSiteId()
  {
    return this.siteId;
  }

  public final String getSiteKey()
  {
    return this.siteKey;
  }

  /**
   * Runs a SuperSwitchRequest synchronously through HttpRequestTask only while the switch
   * currently reads on. When it reads off, no request is made.
   */
  public final void fetchSuperSwitch()
  {
    if (isSuperSwitchEnabled())
    {
      DebugLog.debug("get super-switch status");
      new HttpRequestTask((Context)this.contextRef.get(), new SuperSwitchRequest()).execute();
    }
  }

  public final void setRefreshTime(int refreshTime)
  {
    this.refreshTime = refreshTime;
  }

  public final void setUuid(String uuid)
  {
    this.uuid = uuid;
  }

  public final void setDebugFlag(boolean verbose)
  {
      // Only "1" or null is ever stored, and getDebugFlag returns it unchanged.
      this.debugFlag = (verbose ? "1" : null);

  }

  /**
   * Reads the preference under a key that SuperSwitchRequest derives from the context, defaulting
   * to "on" when absent; any other value turns the switch off. If the context is gone or the read
   * throws, the last cached value is returned, which starts as true.
   */
  public final boolean isSuperSwitchEnabled()
  {
    Context context = (Context)this.contextRef.get();
    if (context != null)
    {
      try
      {
        String status = new PreferenceStore(context).getString(SuperSwitchRequest.getSuperSwitchKey(context), "on");
    	this.superSwitchEnabled = "on".equals(status);
        
      }
      catch (Exception e)
      {
        Log.e("appdriver-log", "failed to get Super-Switch", e);
      }
    }
    return this.superSwitchEnabled.booleanValue();
  }

  public final int getMode()
  {
    return this.mode;
  }

  /**
   * Cached once non-null. While the context is collected this returns null, and a later call tries
   * again.
   */
  public final String getNetworkOperatorName()
  {
    if (this.networkOperatorName == null)
    {
      Context context = (Context)this.contextRef.get();
      if (context != null)
      {
        this.networkOperatorName = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
      }
    }
    return this.networkOperatorName;
  }

  /**
   * Calls AdvertisingIdClient.getAdvertisingIdInfo and Info.getId reflectively, so the SDK runs
   * without Google Play services on the classpath. A missing library or an exception thrown inside
   * the call is logged and leaves advertisingId unchanged. Any other exception becomes
   * ApiException. Nothing happens when the context has been collected.
   */
  public final void loadAdvertisingId()
    throws ApiException
  {
    Context context = (Context)this.contextRef.get();
    if (context != null) 
    {
      try
      {
        DebugLog.debug("try to get advertising id");
        
        Class clientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
        Class infoClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");
        Method getInfo = clientClass.getMethod("getAdvertisingIdInfo", Context.class);
        Object info = getInfo.invoke(null, context);
        Method getId = infoClass.getMethod("getId", new Class[0]);
        Object id = getId.invoke(info, new Object[0]);
        if (id != null)
        {
          this.advertisingId = id.toString();
          DebugLog.debug("return advertising id =" + this.advertisingId);
        }
      }
      catch (ClassNotFoundException e)
      {
        Log.w("appdriver-log", "give up fetching Advertising Id since not found google play services library");
      }
      catch (InvocationTargetException e)
      {
        Log.w("appdriver-log", "get advertising id failed", e.getTargetException());
      }
      catch (Exception e)
      {
        Log.e("appdriver-log", "crashed when getting advertising id", e);
    	throw new ApiException();
      }
    }
  }

  public final boolean isSandbox()
  {
    // Only env 1 counts as sandbox; every other value, including the default 0, does not.
    return this.env == 1;
  }

  public final int getRefreshTime()
  {
    return this.refreshTime;
  }

  /**
   * Produces "versionName-versionCode", for example "1.2-7". It falls back to "not defined" when
   * the name is missing, the package lookup fails, or the context is gone. The fallback is stored
   * before the lookup, so it is never recomputed on later calls.
   */
  public final String getAppVersion()
  {
    if (this.appVersion == null)
    {
      this.appVersion = "not defined";

      Context context = (Context)this.contextRef.get();
      if (context != null)
      {
        try
        {
          PackageManager packageManager = context.getPackageManager();
          String packageName = context.getPackageName();
          PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
          if (packageInfo.versionName != null)
            this.appVersion = (new StringBuilder(packageInfo.versionName).append("-").append(packageInfo.versionCode).toString());
        }
        catch (PackageManager.NameNotFoundException e)
        {
          Log.w("appdriver-log", "failed to get the application version in AndroidManifest.xml", e);
        }
        catch (Throwable t)
        {
          if ("not defined".equals(this.appVersion))
            Log.w("appdriver-log", "failed to get the application version in AndroidManifest.xml");
          throw t;
        }
      }

      if ("not defined".equals(this.appVersion))
        Log.w("appdriver-log", "failed to get the application version in AndroidManifest.xml");
    }
   
    return this.appVersion;
  }

  /**
   * Prefers the in-memory uuid, then the UUID preference. Otherwise it creates a random UUID and
   * saves it, so the id stays stable across runs until preferences are cleared. A value set
   * through setUuid is used without being saved, and a live context is needed whenever no uuid is
   * cached.
   */
  public final String getUuid()
  {
    if ((this.uuid == null) || (this.uuid.equals("")))
    {
        PreferenceStore prefs = new PreferenceStore( (Context)this.contextRef.get() );
        this.uuid = prefs.getString("UUID", null);
        if ((this.uuid == null) || (this.uuid.equals("")))
        {
          this.uuid = UUID.randomUUID().toString();
          prefs.putString("UUID", this.uuid);
        }
    }
    return this.uuid;
  }

  public final String getUrlScheme()
  {
    if (this.urlScheme == null)
    {
      Context context = (Context)this.contextRef.get();
      if (context != null)
      {
        try
        {
          
          PackageManager packageManager = context.getPackageManager();
          String packageName = context.getPackageName();
          ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
         
          String scheme = null;
          String host = null;
          
          Bundle meta = appInfo.metaData;
          if (meta != null)
          {
            scheme = meta.getString("net.jalnedor.appdriver.scheme");
            host = meta.getString("net.jalnedor.appdriver.host");
          }
          if (scheme != null)
          {
            if (host == null)
              host = "undefined";
            this.urlScheme = (new StringBuilder(scheme).append("://").append(host).append("/").toString());
          }
          else
          {
            Log.w("appdriver-log", "meta-data scheme/host is not found.");

          }
        }
        catch (PackageManager.NameNotFoundException e)
        {
          Log.w("appdriver-log", "get appliation info failed when tring to get meta-data scheme/host.", e);

        }
      }
    }

    return this.urlScheme;
  }

  public final String getRootStatus()
  {
    // "1" if /system/bin/su exists, otherwise "0". It is computed once per instance and never
    // rechecked.
    if (this.rootStatus == null)
    {
      this.rootStatus = "0";
      if (new File("/system/bin/su").exists())
        this.rootStatus = "1";
    }

    return this.rootStatus;
  }

  public final String getSimOperatorName()
  {
    // Cached like the network operator name: it stays null while the context is collected and is
    // retried on the next call.
    if (this.simOperatorName == null)
    {
      Context context = (Context)this.contextRef.get();
      if (context != null)
      {
        this.simOperatorName = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperatorName();
       
      }
    }

    return this.simOperatorName;
  }

  public final String getDebugFlag()
  {
    return this.debugFlag;
  }

  public final String getAdvertisingId()
  {
    return this.advertisingId;
  }
}
