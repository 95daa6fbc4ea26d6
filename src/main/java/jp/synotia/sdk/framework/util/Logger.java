/*
 * Wraps android.util.Log in static methods whose output is switched by a settable LogCondition and
 * copied to an optional LogOutput. Each level has a flag overload that logs when the flag is true
 * and a short overload that takes the flag from the condition: v and d use debugCondition, while
 * i, w and e use defaultCondition. The condition, tag and output are shared static state, so each
 * setter affects every later call in the process.
 */
package jp.synotia.sdk.framework.util;

import android.util.Log;

/**
 * ロガークラス<br>
 * ログ出力条件を制御する場合、LogConditionを設定する。<br>
 * 出力をインターセプトする場合、LogOutputを設定する。
 */
public class Logger {

    /**
     * ログ出力条件用インターフェース
     */
    public static interface LogCondition {
        /** デフォルトのログ出力条件 */
        public boolean defaultCondition();
        /** デバッグ用のログ出力条件 */
        public boolean debugCondition();
    }

    /**
     * ログ出力インターフェース
     */
    public static interface LogOutput {
        /** 通常ログ出力 */
        public void output(int priority, String tag, String log);
        /** 例外ログ出力 */
        public void exception(String tag, String message, Throwable throwable);
    }

    /**
     * These match the android.util.Log priority constants and are passed to LogOutput.output as
     * the priority.
     */
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;

    /** ログ出力設定 */
    private static LogCondition condition = null;

    /** タグ */
    private static String tag = "";

    /** 低レベルで出力をインターセプトする必要がある場合用に */
    private static LogOutput output = null;

    /** デフォルトのログ表示条件 */
    public static boolean defaultCondition() {
        if (condition != null) {
            return condition.defaultCondition();
        } else {
            // With no condition set, info, warn and error messages are written.
            return true;
        }
    }

    /** デバッグ用のログ表示条件 */
    public static boolean debugCondition() {
        if (condition != null) {
            return condition.debugCondition();
        } else {
            // デフォルトはデバッグ無効
            return false;
        }
    }

    /**
     * ログ出力
     *
     * @param flag 出力する場合true
     * @param log ログ
     */
    public static void v(boolean flag, String log) {
        if (flag) {
            // Log receives the text null in place of a null message, while LogOutput gets the
            // original value, which can be null.
            Log.v(tag, toSafeString(log));
            notifyOutput(VERBOSE, tag, log);
        }
    }

    /** Verbose 用 簡易ログ */
    public static void v(String log) {
        v(debugCondition(), log);
    }

    /**
     * ログ出力
     * @param flag 出力する場合true
     * @param log ログ
     */
    public static void i(boolean flag, String log) {
        if (flag) {
            Log.i(tag, toSafeString(log));
            notifyOutput(INFO, tag, log);
        }
    }

    /** Info 用 簡易ログ */
    public static void i(String log) {
        i(defaultCondition(), log);
    }

    /**
     * ログ出力
     *
     * @param flag 出力する場合true
     * @param log ログ
     */
    public static void d(boolean flag, String log) {
        if (flag) {
            Log.d(tag, toSafeString(log));
            notifyOutput(DEBUG, tag, log);
        }
    }

    /** Debug 用 簡易ログ */
    public static void d(String log) {
        d(debugCondition(), log);
    }

    /**
     * ログ出力
     *
     * @param flag 出力する場合true
     * @param log ログ
     */
    public static void w(boolean flag, String log) {
        if (flag) {
            Log.w(tag, toSafeString(log));
            notifyOutput(WARN, tag, log);
        }
    }

    /** Warn 用 簡易ログ */
    public static void w(String log) {
        w(defaultCondition(), log);
    }

    /**
     * ログ出力
     *
     * @param flag 出力する場合true
     * @param log ログ
     * @param throwable 例外
     */
    public static void e(boolean flag, String log, Throwable throwable) {
        if (flag) {
            Log.e(tag, toSafeString(log), throwable);
            // Messages with a throwable go to LogOutput.exception, not output, so no ERROR
            // priority is passed for them.
            notifyException(tag, log, throwable);
        }
    }

    /** Exception 用 簡易ログ */
    public static void e(String log, Throwable throwable) {
        // Uses defaultCondition, so exceptions are logged when no condition has been set.
        e(defaultCondition(), log, throwable);
    }

    /**
     * ログ出力
     *
     * @param flag 出力する場合true
     * @param log ログ
     */
    public static void e(boolean flag, String log) {
        if (flag) {
            Log.e(tag, toSafeString(log));
            notifyOutput(ERROR, tag, log);
        }
    }

    /** Error 用 簡易ログ */
    public static void e(String log) {
        e(defaultCondition(), log);
    }

    /** ログ出力条件を設定する */
    public static void setDefaultCondition(LogCondition condition) {
        // Passing null restores the built-in defaults: debug and verbose off, everything else on.
        Logger.condition = condition;
    }

    /** タグを変更する */
    public static void setTag(String tag) {
        // The tag applies to every later message, including those forwarded to LogOutput.
        Logger.tag = tag;
    }

    private static String toSafeString(String str) {
        return str == null ? "null" : str;
    }

    private static void notifyOutput(int priority, String tag, String log) {
        // Called only after Log has written, so an interceptor sees each message in addition to
        // logcat, not instead of it.
        if (output != null) {
            output.output(priority, tag, log);
        }
    }

    private static void notifyException(String tag, String message, Throwable throwable) {
        if (output != null) {
            output.exception(tag, message, throwable);
        }
    }

    /** ログをインターセプトする場合に用いる */
    public static void setOutput(LogOutput output) {
        // Null stops the forwarding.
        Logger.output = output;
    }
}
