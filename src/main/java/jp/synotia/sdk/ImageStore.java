package jp.synotia.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

/**
 * SDK が使う画像を ID で取り出すストア
 * 画像素材は同梱されていないため、各 ID は res/drawable-nodpi にあるレイアウトで使う大きさの仮の画像（語の入った図形）
 */
public class ImageStore {

	/**
	 * One store per process; getInstance creates it lazily.
	 */
	private static ImageStore instance_ = null;

	private final SparseArray<Bitmap> bitmaps_ = new SparseArray<Bitmap>();

	private Context context_;

	private ImageStore() {
	}

	/**
	 * Synchronized, so two threads calling first cannot each create a store.
	 */
	public static synchronized ImageStore getInstance(Context context) {
		if (instance_ == null) {
			instance_ = new ImageStore();
		}
		// Replaced on every call. The application context is kept so that a passed activity is not
		// held by the static store.
		instance_.context_ = context.getApplicationContext();
		return instance_;
	}

	/**
	 * 画像を取得
	 * @param id 1: 閉じる, 20: 再生, 29: 全画面解除, 30: 全画面, 31: ミュート, 32: 音量オン
	 * @return ビットマップ（未知の ID は null）
	 */
	public synchronized Bitmap getBitmap(int id) {
		// SparseArray.get gives null both for a missing id and for a stored null, so a failed
		// decode is tried again on the next call.
		Bitmap bitmap = bitmaps_.get(id);
		if (bitmap == null) {
			String name;
			switch (id) {
			case 1:
				// 44dp 角の閉じるボタン（2 倍解像度、88 x 88）
				name = "jp_synotia_sdk_close";
				break;
			case 20:
				// 64dp x 59dp の再生アイコン（2 倍解像度、128 x 119）
				name = "jp_synotia_sdk_play";
				break;
			// 40dp のコントロールバーに置く 22dp 角のボタン（44 x 44、幅・高さの半分を dp として使う）
			case 29:
				name = "jp_synotia_sdk_fullscreen_exit";
				break;
			case 30:
				name = "jp_synotia_sdk_fullscreen";
				break;
			case 31:
				name = "jp_synotia_sdk_volume_mute";
				break;
			case 32:
				name = "jp_synotia_sdk_volume_on";
				break;
			default:
				// Unknown ids return before the context or the cache is touched.
				return null;
			}
			Resources r = context_.getResources();
			bitmap = BitmapFactory.decodeResource(r, r.getIdentifier(name, "drawable", context_.getPackageName()));
			bitmaps_.put(id, bitmap);
		}
		return bitmap;
	}
}
