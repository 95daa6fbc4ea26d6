package jp.synotia.sdk.framework.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * アプリ連携ユーティリティ
 */
public class AppUtil {
    /**
     * Intent URLからアプリを起動可能か判定
     * @param context コンテクスト
     * @param intentUri Intent URL
     * @return 起動可能であればtrue
     * @exception NullPointerException contextまたはintentUriがnull
     */
    public static boolean canOpenIntentUri(Context context, String intentUri) {
        // Only the URI is checked here; a null context is rejected by canOpenIntent.
        if (intentUri == null) {
            throw new NullPointerException("uri is null");
        }
        // The string is wrapped in an ACTION_VIEW intent, the same action that openExternalBrowser
        // launches, so this check matches what that method would start.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUri));
        return canOpenIntent(context, intent);
    }

    /**
     * Intentからアプリを起動可能か判定
     * @param context コンテクスト
     * @param intent Intent
     * @return 起動可能であればtrue
     * @exception NullPointerException contextまたはintentがnull
     */
    public static boolean canOpenIntent(Context context, Intent intent) {
        if (context == null || intent == null) {
            throw new NullPointerException("context or intent is null");
        }
        PackageManager packageManager = context.getPackageManager();
        // With flags 0 any matching activity counts, and one match is enough to return true.
        return packageManager.queryIntentActivities(intent, 0).size() > 0;
    }

    /**
     * 指定の外部ブラウザでURIを開く
     * @param fragment フラグメント
     * @param uriString URI
     * @exception NullPointerException fragmentまたはuriStringがnull
     */
    public static void openExternalBrowser(Fragment fragment, String uriString) {
        // This check must stay: startBrowser picks its target by testing fragment for null, so a
        // null fragment would fall through to the null activity.
        if (fragment == null) {
            throw new NullPointerException("fragment is null");
        }
        startBrowser(null, fragment, uriString);
    }

    /**
     * 指定の外部ブラウザでURIを開く
     * @param activity Activity
     * @param uriString URI
     * @exception NullPointerException activityまたはuriStringがnull
     */
    public static void openExternalBrowser(Activity activity, String uriString) {
        if (activity == null) {
            throw new NullPointerException("activity is null");
        }
        startBrowser(activity, null, uriString);
    }

    /**
     * 指定の外部ブラウザでURIを開く
     * @param activity Activity（fragmentがnullの場合必須）
     * @param fragment Fragment（Activityがnullの場合必須）
     * @param uriString URI
     * @exception NullPointerException uriStringがnull
     */
    private static void startBrowser(Activity activity, Fragment fragment, String uriString) {
        if (uriString == null) {
            throw new NullPointerException("uri string is null");
        }
        Uri uri = Uri.parse(uriString);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The public overloads always pass exactly one non-null target, and fragment wins when it
        // is set.
        if (fragment == null) {
            activity.startActivity(intent);
        } else {
            fragment.startActivity(intent);
        }
    }

    /**
     * 指定のAndroid Permission が
     * AndroidManifest.xmlに宣言されているかを判定
     * @param context コンテクスト
     * @param permission パーミッション
     * @return 宣言されていればtrue
     * @exception NullPointerException contextまたはpermissionがnull
     */
    public static boolean hasPermission(Context context, String permission) {
        if (context == null || permission == null) {
            throw new NullPointerException("context or permission is null");
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            // GET_PERMISSIONS is needed to fill requestedPermissions; without it the array stays
            // null and the method would always return false.
            packageInfo = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            // NameNotFoundExceptionがthrowされる可能性があるので捕捉する
            Logger.e(e.getMessage(), e);
            // A package that cannot be looked up counts as "not declared".
            return false;
        }
        // requestedPermissions is null when the manifest declares no uses-permission entries.
        if (packageInfo.requestedPermissions != null) {
            for (String declared : packageInfo.requestedPermissions) {
                // This is an exact, case-sensitive match on the manifest declaration only, not a
                // check of whether the permission is granted at runtime.
                if (permission.equals(declared)) {
                    return true;
                }
            }
        }
        return false;
    }
}
