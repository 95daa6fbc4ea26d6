package jp.synotia.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

/**
 * SDK が使う画像を ID で取り出すストア
 * 画像素材は同梱されていないため、各 ID はレイアウトで使う大きさの空のビットマップ
 */
public class ImageStore {

	private static ImageStore instance_ = null;

	private final SparseArray<Bitmap> bitmaps_ = new SparseArray<Bitmap>();

	private ImageStore() {
	}

	public static synchronized ImageStore getInstance(Context context) {
		if (instance_ == null) {
			instance_ = new ImageStore();
		}
		return instance_;
	}

	/**
	 * 画像を取得
	 * @param id 1: 閉じる, 20: 再生, 29: 全画面解除, 30: 全画面, 31: ミュート, 32: 音量オン
	 * @return ビットマップ（未知の ID は null）
	 */
	public synchronized Bitmap getBitmap(int id) {
		Bitmap bitmap = bitmaps_.get(id);
		if (bitmap == null) {
			int width;
			int height;
			switch (id) {
			case 1:
				// 44dp 角の閉じるボタン（2 倍解像度）
				width = 88;
				height = 88;
				break;
			case 20:
				// 64dp x 59dp の再生アイコン（2 倍解像度）
				width = 128;
				height = 119;
				break;
			case 29:
			case 30:
			case 31:
			case 32:
				// 40dp のコントロールバーに置く 22dp 角のボタン（幅・高さの半分を dp として使う）
				width = 44;
				height = 44;
				break;
			default:
				return null;
			}
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmaps_.put(id, bitmap);
		}
		return bitmap;
	}
}
