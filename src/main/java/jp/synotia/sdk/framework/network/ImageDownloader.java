/*
 * Downloads images once per URL and serves them from a shared bitmap cache. downloadImage answers
 * a cached URL at once. Otherwise it queues the listener and, only if no download for that URL is
 * already pending, starts one request; a successful result is cached, and the result goes to every
 * listener queued for the URL. The singleton builds its LruCache when first fetched, so
 * setCacheSize only has an effect before getInstance is first called.
 */
package jp.synotia.sdk.framework.network;

import android.graphics.Bitmap;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.List;

import jp.synotia.sdk.framework.util.Task;
import jp.synotia.sdk.framework.util.ThreadManager;

/**
 * 画像を非同期でダウンロードするクラス
 */
public class ImageDownloader {

    public static final int DECODE_FAILED = -2;

    /**
     * Cache limit in bytes, 16 * 1024 * 1024 = 16777216, measured with Bitmap.getByteCount; a
     * 1024x1024 ARGB_8888 bitmap takes 4194304 bytes, so four of them fill it.
     */
    private static int cacheSize = 16 * 1024 * 1024;

    private static ImageDownloader instance = null;

    private LruCache<String, Bitmap> bitmapCache;

    /**
     * Listeners waiting for a URL; several entries may share one URL, and the first entry for a
     * URL is what triggers its request.
     */
    private ArrayList<PendingDownload> pendingDownloads = new ArrayList<PendingDownload>();

    private ImageDownloader() {

        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue,
                    Bitmap newValue) {

                recycleBitmap(evicted, key, oldValue, newValue);
            }

            @Override
            protected int sizeOf(String key, Bitmap value) {

                return sizeOfBitmap(key, value);
            }

            protected int sizeOfBitmap(String key, Bitmap value) {

                return value.getByteCount();
            }

            protected void recycleBitmap(boolean evicted, String key, Bitmap oldValue,
                    Bitmap newValue) {

                // Runs whenever an entry leaves the cache, whether by eviction, remove, evictAll
                // or replacement, so a bitmap a listener received is recycled once its entry goes.
                if (!oldValue.isRecycled()) {
                    oldValue.recycle();
                }
            }
        };
    }

    /**
     * キャッシュサイズを設定する。
     * <p/>
     * 既にインスタンスが作成されていた場合は機能しない。
     *
     * @param newSize サイズ
     */
    public static void setCacheSize(int newSize) {

        if (newSize <= 0) {
            throw new IllegalArgumentException("invalid cache size");
        }

        cacheSize = newSize;
    }

    public static synchronized ImageDownloader getInstance() {

        if (instance == null)
            instance = new ImageDownloader();

        return instance;
    }

    public boolean removeCache(String url) {

        validateUrl(url);
        // True only when a bitmap was cached for the URL; the removed bitmap is recycled by
        // entryRemoved.
        return bitmapCache.remove(url) != null;
    }

    /**
     * ダウンロードを開始
     *
     * @throws NullPointerException     urlがnullの場合
     * @throws IllegalArgumentException urlが空の場合
     */
    public void downloadImage(final String url, OnDownloadFinishedListener listener) {

        validateUrl(url);

        Bitmap bitmap = bitmapCache.get(url);
        if (bitmap != null) {
            //キャッシュされていたらキャッシュを捌く
            listener.onDownloadFinished(url, bitmap, null);
        } else {
            // Checked before adding this entry; otherwise the URL would always look pending and no
            // request would start.
            final boolean bPending = isPending(url);
            pendingDownloads.add(new PendingDownload(url, listener));
            if (!bPending) {
                final HttpRequest request = HttpRequestFactory.create(url);
                //ダウンロード開始
                request.requestAsync(ThreadManager.getThreadPool(), new ImageContentLoader(),
                        new HttpRequest.OnFinishedRequestListener<Bitmap>() {

                            @Override
                            public void onFinishedRequest(HttpResponse response, Bitmap data,
                                    Task.ErrorStatus errorStatus) {

                                handleResult(response, data, errorStatus);
                            }

                            public void handleResult(final HttpResponse response, Bitmap bitmap,
                                final Task.ErrorStatus status) {

                                Task.ErrorStatus newStatus = status;

                                //ロードに失敗
                                if (status != null) {
                                    // An error status from the task wins: the bitmap is dropped
                                    // and the status is passed on unchanged.
                                    bitmap = null;
                                } else if (bitmap == null) {
                                    int newCode;
                                    String newMsg;

                                    // With no bitmap and no status, a response of 400 or above
                                    // reports its own code and phrase; otherwise the body arrived
                                    // but could not be decoded, which is reported as DECODE_FAILED
                                    // (-2).
                                    if (response.getStatusCode() >= 400) {
                                        newCode = response.getStatusCode();
                                        newMsg = response.getResponsePhrase();
                                    } else {
                                        newCode = DECODE_FAILED;
                                        newMsg = "Failed to decode image";
                                    }

                                    newStatus = new Task.ErrorStatus(newCode, newMsg, null);
                                } else {
                                    // Only successful downloads are cached, so a failed URL is
                                    // fetched again on the next call.
                                    bitmapCache.put(url, bitmap);
                                }

                                notifyListeners(url, bitmap, newStatus);
                            }
                        });
            }
        }
    }

    public void clearCache() {

        bitmapCache.evictAll();
    }

    private boolean isPending(String url) {

        boolean isPending = false;
        final List<PendingDownload> pds = pendingDownloads;

        for (int i = 0; i < pds.size() && isPending == false; i++) {
            isPending = url.equals(pds.get(i).url);
        }

        return isPending;
    }

    private void notifyListeners(String url, Bitmap data, Task.ErrorStatus status) {

        final List<PendingDownload> pds = pendingDownloads;

        // Walks backwards so removing index i does not shift entries not yet visited; every
        // listener for the URL is called once and removed.
        for (int i = pds.size() - 1; i >= 0; i--) {
            PendingDownload pd = pds.get(i);

            if (url.equals(pd.url)) {
                if (pd.listener != null) {
                    pd.listener.onDownloadFinished(url, data, status);
                }

                pds.remove(i);
            }
        }
    }

    private void validateUrl(String url) {

        if (url == null) {
            throw new NullPointerException("url is null");
        }

        if (url.isEmpty()) {
            throw new IllegalArgumentException("url is empty");
        }
    }

    public interface OnDownloadFinishedListener {

        void onDownloadFinished(String url, Bitmap data, Task.ErrorStatus status);
    }

    private class PendingDownload {

        OnDownloadFinishedListener listener;

        String url;

        public PendingDownload(String url, OnDownloadFinishedListener listener) {

            this.url = url;
            this.listener = listener;
        }
    }
}
