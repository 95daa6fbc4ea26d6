/*
 * Runs doInBackGround on whichever thread executes it, either a thread pool through execute or a
 * Handler's thread through post, then posts onFinished to the main thread through ThreadManager.
 * Subclasses report failure by calling saveErrorState during doInBackGround, and the status and
 * ErrorStatus stored there reach onFinished, which by default forwards them with the result to the
 * listener. cancel only sets a flag that is checked before the work, after it and on the main
 * thread before notifying, so it never interrupts doInBackGround.
 */
package jp.synotia.sdk.framework.util;

import android.os.Handler;

import java.util.concurrent.Executor;

/**
 * サブスレッドで実行するタスクを実装するための抽象クラス。
 */
public abstract class Task<T> implements Runnable, OnFinishedListener<T> {

    public static class ErrorStatus {
        private int errorCode;
        private String errorMessage;
        private Exception exception;

        public ErrorStatus(int errorCode, String errorMessage, Exception exception) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.exception = exception;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public Exception getException() {
            return exception;
        }
    }

    /**
     * saveErrorState accepts any code except SUCCESS; the no-argument form stores
     * ERROR_TASK_FAILED.
     */
    public static final int SUCCESS = 0;
    public static final int ERROR_TASK_FAILED = -1;
    public static final int ERROR_EXCEPTION = -2;

    /** キャンセルフラグ */
    private volatile boolean canceled = false;

    /** 処理結果ステータス */
    private int status = SUCCESS;

    /** 失敗フラグ */
    private boolean failed = false;

    /** 終了リスナー */
    private OnFinishedListener<T> listener = null;

    /**
     * Stays null unless the task failed, so listeners get a null error on success.
     */
    private ErrorStatus errorStatus = null;

    /**
     * リスナーを持たない場合のコンストラクタ
     */
    protected Task() {
    }

    /**
     * 終了フィードバック用リスナー
     *
     * @param listener リスナー
     */
    protected Task(OnFinishedListener<T> listener) {
        this.listener = listener;
    }

    protected final void saveErrorState() {
        saveErrorState(ERROR_TASK_FAILED, "The task is failed.", null);
    }

    protected final void saveErrorState(int resultCode, String message) {
        saveErrorState(resultCode, message, null);
    }

    protected final void saveErrorState(int resultCode, Exception exception) {
        saveErrorState(resultCode, exception.getMessage(), exception);
    }

    /**
     * エラーを保存
     * @param resultCode エラーコード（SUCCESSは指定不可）
     * @param message エラーメッセージ
     * @param exception 例外
     */
    protected void saveErrorState(int resultCode, String message, Exception exception) {
        // Rejecting SUCCESS keeps status nonzero whenever failed is true.
        if (resultCode == SUCCESS) {
            throw new IllegalArgumentException("Status is same as SUCCESS.");
        }
        // A later call overwrites the earlier error, so only the last one reaches onFinished.
        status = resultCode;
        errorStatus = new ErrorStatus(resultCode, message, exception);
        failed = true;
    }

    /**
     * 失敗したかどうかを取得
     *
     * @return エラーの場合true
     */
    protected boolean isFailed() {
        return failed;
    }

    /**
     * 終了リスナーを設定
     *
     * @param listener
     *            終了リスナー
     */
    public void setOnFinishedListener(OnFinishedListener<T> listener) {
        this.listener = listener;
    }

    /** 処理を中断 */
    public final void cancel() {
        // The field is volatile, so a cancel from another thread is seen both by run and by the
        // posted runnable.
        canceled = true;
    }

    /**
     * キャンセルされたかどうかを取得する。
     *
     * @return cancelが呼び出されていればtrue
     */
    public final boolean isCanceled() {
        return canceled;
    }

    /**
     * タスク実装を実行<br>
     * キャンセルされていなければ、メインスレッドで完了を通知する。
     */
    public final void run() {
        if (canceled) {
            return;
        }
        // The result is captured in a final local, while status and errorStatus are read from the
        // fields when the main-thread runnable runs.
        final T result = doInBackGround();
        if (canceled) {
            return;
        }
        ThreadManager.getMainHandler().post(new Runnable() {
            public void run() {
                if (canceled) {
                    return;
                }
                // Overriding onFinished replaces the forwarding to the listener unless the
                // override calls super.
                onFinished(status, result, errorStatus);
            }
        });
    }

    /**
     * 完了通知を送信
     *
     * @param status ステータス
     * @param result 結果
     * @param error エラー
     */
    public void onFinished(int status, T result, ErrorStatus error) {
        if (listener != null) {
            listener.onFinished(status, result, error);
        }
    }

    /** サブスレッドでの実装部分 */
    public abstract T doInBackGround();

    /** ThreadManagerのスレッドプールに入れて実行する */
    public final void execute() {
        // Uses the shared ThreadManager pool, which is created on first use.
        execute(ThreadManager.getThreadPool());
    }

    /**
     * Executorインターフェースを実装しているスレッドプールに入れて実行する。
     *
     * @param executor Executorインターフェースを実装しているスレッドプール
     */
    public final void execute(Executor executor) {
        if (executor == null) {
            throw new NullPointerException("executor is null");
        }
        executor.execute(this);
    }

    /**
     * 指定のハンドラーで実行する。
     *
     * @param handler 利用するハンドラー
     */
    public final void post(Handler handler) {
        if (handler == null) {
            throw new NullPointerException("handler is null");
        }
        // With the main Handler, doInBackGround also runs on the main thread.
        handler.post(this);
    }
}
