package jp.synotia.sdk;

import android.content.Context;
import android.content.res.Configuration;

/**
 * 端末情報ユーティリティ
 */
public class DeviceUtil {

	/**
	 * タブレット（画面サイズ large 以上）か判定
	 * @param context コンテクスト
	 * @return タブレットであれば true
	 */
	public static boolean isTablet(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
