package jp.synotia.sdk.framework.util;

/**
 * タスク終了の通知
 */
public interface OnFinishedListener<T> {
    /**
     * タスク終了の通知
     * @param status タスクの実行結果ステータス
     * @param result 実行結果
     * @param error エラー情報（エラーがない場合はnull）
     */
    void onFinished(int status, T result, Task.ErrorStatus error);
}
