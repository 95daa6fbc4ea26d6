/*
 * Holds process-wide threading resources in one lazily created instance: a background
 * HandlerThread with its Handler, a fixed thread pool, and a Handler on the main looper, each made
 * on first request. quit releases the background thread and the pool so that later requests create
 * new ones, while the main Handler is kept.
 */
package jp.synotia.sdk.framework.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HandlerとThreadの管理クラス
 */
public class ThreadManager {

    /**
     * ハンドラを取得するためのインスタンス
     */
    private static ThreadManager instance = null;

    /**
     * ハンドラが生成するスレッドの名前
     */
    private static String handlerName = "jp.synotia.sdk.framework.util.ThreadManager";

    /**
     * スレッドプールに含まれる最大スレッド数
     */
    private static int maxThreadPool = 2;

    /**
     * ハンドラ用スレッド
     */
    private HandlerThread handlerThread = null;

    /**
     * ハンドラ
     */
    private Handler handler = null;

    /**
     * スレッドプール
     */
    private ExecutorService threadPool = null;

    /**
     * メインスレッドのハンドラ
     */
    private Handler mainHandler = null;

    /**
     * Only affects a HandlerThread created after the call.
     */
    public static void setHandlerName(String handlerName) {
        ThreadManager.handlerName = handlerName;
    }

    public static void setMaxThreadPool(int maxThreadPool) {
        // Read only when the pool is created; newFixedThreadPool throws IllegalArgumentException
        // for a value below 1.
        ThreadManager.maxThreadPool = maxThreadPool;
    }

    /**
     * 共有インスタンスを取得
     */
    private static ThreadManager getInstance() {
        // Not synchronized itself; every caller shown is a synchronized static method, which keeps
        // it to a single instance.
        if (instance == null) {
            instance = new ThreadManager();
        }
        return instance;
    }

    /**
     * 共有のバックグラウンドハンドラを取得（初回呼び出し時に生成）
     */
    public static synchronized Handler getHandler() {
        ThreadManager manager = ThreadManager.getInstance();
        if (manager.handler == null) {
            manager.handlerThread = new HandlerThread(handlerName);
            manager.handlerThread.start();
            // getLooper waits until the new thread has started its looper, so the Handler is bound
            // to a running loop.
            manager.handler = new Handler(manager.handlerThread.getLooper());
        }
        return manager.handler;
    }

    /**
     * 共有のスレッドプールを取得（初回呼び出し時に生成）
     */
    public static synchronized ExecutorService getThreadPool() {
        ThreadManager manager = ThreadManager.getInstance();
        if (manager.threadPool == null) {
            manager.threadPool = Executors.newFixedThreadPool(maxThreadPool);
        }
        return manager.threadPool;
    }

    /**
     * メインハンドラ（UI処理などをポストするためのもの）
     */
    public static synchronized Handler getMainHandler() {
        ThreadManager manager = ThreadManager.getInstance();
        if (manager.mainHandler == null) {
            manager.mainHandler = new Handler(Looper.getMainLooper());
        }
        return manager.mainHandler;
    }

    /** ハンドラ用スレッドとスレッドプールを解放 */
    public static synchronized void quit() {
        ThreadManager manager = ThreadManager.getInstance();
        if (manager.handlerThread != null) {
            // quit stops the looper and drops pending messages, so Handlers obtained earlier no
            // longer run what is posted to them.
            manager.handlerThread.quit();
            manager.handlerThread = null;
        }
        if (manager.threadPool != null) {
            // shutdown lets queued tasks finish but rejects new ones, so callers holding the old
            // pool must fetch a new one.
            manager.threadPool.shutdown();
            manager.threadPool = null;
        }
        manager.handler = null;
    }
}
