/*
 * Reads a whole stream into bytes or a string, or copies one stream into another, 8192 bytes or
 * chars at a time; readStream hands the copying to streamPipe.
 */
package jp.synotia.sdk.framework.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * 入出力に関するユーティリティクラス
 */
public class IoUtil {

    /**
     * InputStreamからバイト列を読み込む
     * @param is InputStream
     * @return バイト列
     * @exception NullPointerException streamがnull
     */
    public static byte[] readStream(InputStream is) throws IOException {
        if (is == null) {
            throw new NullPointerException("stream is null");
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            // The input stream is left open for the caller; only the in-memory output is closed.
            streamPipe(is, os);
            return os.toByteArray();
        } finally {
            os.close();
        }
    }

    /**
     * InputStreamから文字列を読み込む
     * @param is InputStream
     * @param charsetName キャラクタセット名（不明な場合はnullで可。デフォルトはUTF-8）
     * @return 文字列
     * @exception NullPointerException streamがnull
     */
    public static String readStreamToString(InputStream is, String charsetName) throws IOException {
        if (is == null) {
            throw new NullPointerException("stream is null");
        }
        // Null and an empty name both fall back to UTF-8; an unknown name makes InputStreamReader
        // throw UnsupportedEncodingException.
        if (charsetName == null || charsetName.isEmpty()) {
            charsetName = "UTF-8";
        }
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(is, charsetName));
            char[] buffer = new char[8192];
            int lastReadSize;
            while ((lastReadSize = reader.read(buffer)) >= 0) {
                sb.append(buffer, 0, lastReadSize);
            }
        } finally {
            if (reader != null) {
                // Closing the reader also closes the given InputStream, unlike readStream, which
                // leaves it open.
                reader.close();
            }
        }
        return sb.toString();
    }

    /**
     * 入力ストリームの内容を出力ストリームへ書き出す
     * @param input 入力ストリーム
     * @param output 出力ストリーム
     * @exception IOException IOError発生時
     * @exception NullPointerException inputまたはoutputがnull
     */
    public static void streamPipe(InputStream input, OutputStream output) throws IOException {
        if (input == null || output == null) {
            throw new NullPointerException("input or output stream is null");
        }
        // The buffer is reused for each read, and only the first lastReadSize bytes are written on
        // each pass.
        byte buffer[] = new byte[8192];
        int lastReadSize;
        // read returns -1 only at end of stream, so a zero-length read keeps the loop going;
        // neither stream is closed or flushed here.
        while ((lastReadSize = input.read(buffer)) >= 0) {
            output.write(buffer, 0, lastReadSize);
        }
    }
}
