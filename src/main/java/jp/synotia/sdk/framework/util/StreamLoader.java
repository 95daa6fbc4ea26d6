package jp.synotia.sdk.framework.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStreamからのデータ読み込み処理を定義するためのインターフェース
 */
public interface StreamLoader<T> {
    /**
     * InputStreamから読み込み
     *
     * @param input ロードするデータのInputStream
     * @throws IOException 読み込みに失敗した場合
     */
    void load(InputStream input) throws IOException;

    /**
     * 読み込み結果を取得
     *
     * @return 読み込みデータ
     */
    T getData();
}
