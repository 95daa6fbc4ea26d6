/*
 * Loads an image from a content URI, shrinking it by a power of two when it is much larger than
 * the requested size. It can also encode a bitmap as PNG bytes, convert dip to pixels and stretch
 * a bitmap to a given size. loadScaledPNGImage chains loadScaledBitmap and createPNGImage and
 * frees the bitmap in between.
 */
package jp.synotia.sdk.framework.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 画像ユーティリティクラス
 */
public class ImageUtil {

    /**
     * ローカル画像のBitmapを読み込む
     * @param context コンテクスト（必須）
     * @param imageUri 読み込み対象URI（必須）
     * @param width 最小の横幅
     * @param height 最小の縦幅
     * @return Bitmap
     * @exception NullPointerException contextまたはimageUriがnull
     */
    public static Bitmap loadScaledBitmap(Context context, Uri imageUri, int width, int height)
            throws IOException {
        if (context == null || imageUri == null) {
            throw new NullPointerException("context or uri is null");
        }
        InputStream boundsStream = null;
        InputStream imageStream = null;
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            // First pass: with inJustDecodeBounds set, decodeStream fills only outWidth and
            // outHeight and allocates no pixels. The flag is cleared again so the same options can
            // drive the real decode.
            boundsStream = context.getContentResolver().openInputStream(imageUri);
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(boundsStream, null, options);
            options.inJustDecodeBounds = false;

            // 縮小率計算
            float scaleW = options.outWidth / (float) width;
            float scaleH = options.outHeight / (float) height;
            Logger.d("loadScaledBitmap imageW:" + options.outWidth + " imageH:" + options.outHeight);
            Logger.d("loadScaledBitmap scaleW:" + scaleW + " scaleH:" + scaleH);
            // Subsampling is used only when the image is more than twice the requested size on
            // both axes; otherwise the image is decoded at full size.
            if (scaleW > 2 && scaleH > 2) {
                // 縮小率未満で最大の2のべき乗（最小2）を縮小率とする
                int scale = (int) Math.floor(Math.min(scaleW, scaleH));
                // Picks the largest power of two strictly below the floored smaller ratio, with 2
                // as the minimum, so each side stays larger than requested. Example: scaleW 10.5
                // and scaleH 7.2 give scale 7; the loop keeps 2, then 4, and stops at 8, so
                // sampleSize is 4. A scale of 2 or 3 leaves it at 2.
                int sampleSize = 2;
                for (int candidate = 2; scale > candidate; candidate *= 2) {
                    sampleSize = candidate;
                }
                options.inSampleSize = sampleSize;
                Logger.d("loadScaledBitmap sample size: " + sampleSize);
                // A new stream is opened because the bounds pass already consumed the first one.
                imageStream = context.getContentResolver().openInputStream(imageUri);
                bitmap = BitmapFactory.decodeStream(imageStream, null, options);
            } else {
                Logger.d("loadScaledBitmap not scaled");
                imageStream = context.getContentResolver().openInputStream(imageUri);
                bitmap = BitmapFactory.decodeStream(imageStream);
            }
        } finally {
            // Both streams are closed whether decoding succeeded or threw.
            if (boundsStream != null) {
                boundsStream.close();
            }
            if (imageStream != null) {
                imageStream.close();
            }
        }
        return bitmap;
    }

    /**
     * ローカル画像をPNGで格納したバイト配列を読み込む
     * @param context コンテクスト（必須）
     * @param imageUri 読み込み対象URI（必須）
     * @param width 最小の横幅
     * @param height 最小の縦幅
     * @return PNG画像を格納したバイト配列
     * @exception NullPointerException contextまたはimageUriがnull
     */
    public static byte[] loadScaledPNGImage(Context context, Uri imageUri, int width, int height)
            throws IOException {
        Bitmap bitmap = loadScaledBitmap(context, imageUri, width, height);
        // A null from the decoder means the content could not be decoded, and it is passed on as
        // null rather than thrown.
        if (bitmap == null) {
            return null;
        }
        try {
            // The finally block recycles the pixel memory right after encoding, even if encoding
            // throws; the returned array is a copy and does not need the bitmap.
            return createPNGImage(bitmap);
        } finally {
            // メモリ解放
            bitmap.recycle();
        }
    }

    /**
     * BitmapからPNG画像バイト列を返す
     *
     * @param bitmap Bitmap（必須）
     * @return バイト配列もしくはnull
     * @exception NullPointerException bitmapがnull
     */
    public static byte[] createPNGImage(Bitmap bitmap) {
        if (bitmap == null) {
            throw new NullPointerException("bitmap is null");
        }
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument 0 is ignored; a false return from compress
            // yields null.
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 0, baos)) {
                return baos.toByteArray();
            } else {
                return null;
            }
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    Logger.e(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Dip値をピクセルサイズに変換
     * @param displayMetrics ディスプレイ情報
     * @param dipSize Dip値
     * @return ピクセルサイズ
     */
    public static int dipToPixel(DisplayMetrics displayMetrics, int dipSize) {
        // Multiplies by the display density and truncates toward zero; for example, density 1.5
        // and 33 dip give 49.5, returned as 49.
        return (int)(dipSize * displayMetrics.density);
    }

    /**
     * 指定のサイズにBitmapをリサイズする
     * @param bitmap ロード成功済みのBitmapデータ
     * @param width 変更後サイズ
     * @param height 変更後サイズ
     * @return 変形後Bitmap
     */
    public static Bitmap createResizedBitmap(Bitmap bitmap, float width, float height) {
        // 縦横それぞれの倍率を計算
        float scaleW = width / bitmap.getWidth();
        // The two ratios are independent, so the aspect ratio is not kept; for example, 200x100
        // resized to 100x100 gives scaleW 0.5 and scaleH 1.0.
        float scaleH = height / bitmap.getHeight();

        // リサイズ
        Matrix mx = new Matrix();
        mx.postScale(scaleW, scaleH);
        return Bitmap.createBitmap(
                bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), mx, true);
    }
}
