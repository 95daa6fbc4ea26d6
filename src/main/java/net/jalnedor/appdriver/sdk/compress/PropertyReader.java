/*
 * Loads the bundle named net.jalnedor.appdriver.sdk.appdriver once at construction. It then
 * returns its string values by key and logs the key whenever the lookup yields null.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.util.Log;

import java.util.ResourceBundle;

public final class PropertyReader
{
  private ResourceBundle bundle = null;

  public PropertyReader()
  {
   
    this.bundle = ResourceBundle.getBundle("net.jalnedor.appdriver.sdk.appdriver");
  }

  /**
   * リソースバンドルから指定キーの値を読み込む
   */
  public final String getProperty(String key)
  {
      String value = this.bundle.getString(key);
      if (value == null)
        Log.e("appdriver-log", "not find property:" + key );
      return value;
  }
}
