/*
 * Keeps files in the app's private files directory and names cache entries by an MD5 hash of a key
 * plus the id of the thread that built this object. hashKey stamps that id into every name, and
 * clearCache deletes only names ending with the same id, so clearing touches only entries this
 * instance could have named. openOutputStream and copyStreamToFile return null on failure, so
 * callers must check before writing.
 */
package com.dortara.effect.cache;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;

public class FileCache {
    Context context;
    /**
     * Kernel thread id taken once in the constructor; it appears in every hashed name and in the
     * clearCache suffix.
     */
    private int threadId = 0;

    public FileCache(Context context) {
        this.context = context;
        threadId = android.os.Process.myTid();
    }

    /**
     * filePath must be a bare name, because openFileOutput rejects path separators; MODE_PRIVATE
     * truncates an existing file, and null comes back if it can't be opened.
     */
    public BufferedOutputStream openOutputStream(String filePath) {
        FileOutputStream fileOutputStream;
        try {
            fileOutputStream = context.openFileOutput(filePath, Context.MODE_PRIVATE);
        } catch (FileNotFoundException fileNotFoundException) {
            fileNotFoundException.printStackTrace();
            return null;
        }
        return new BufferedOutputStream(fileOutputStream);
    }

    /**
     * Copies all input in 1 KB chunks and closes the input, then returns a buffered wrapper on the
     * still-open file stream, positioned after the copied bytes; the caller owns it and must close
     * it.
     */
    public BufferedOutputStream copyStreamToFile(String filePath, BufferedInputStream bufferedInputStream) {
        FileOutputStream fos = null;
        BufferedOutputStream bufferedOutputStream = null;
        try {
            byte[] buffer = new byte[1024];
            fos = context.openFileOutput(filePath, Context.MODE_PRIVATE);
            int i = 0;
            while ((i = bufferedInputStream.read(buffer)) != -1) {
                fos.write(buffer, 0, i);
            }
            bufferedInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            closeQuietly(bufferedInputStream);
            closeQuietly(fos);
            return null;
        }
        if (fos != null) {
            bufferedOutputStream = new BufferedOutputStream(fos);
        }
        return bufferedOutputStream;
    }

    public String getFilesDirPath() {
        return context.getFilesDir().getAbsolutePath();
    }

    public void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public File getCacheFile(String filePath) {
        // With key "a" and thread 1234 the name is 32 hex digits + "_1234dat.hapt"; a null hashKey
        // result gives "nulldat.hapt".
        return new File(context.getFilesDir().getPath(), hashKey(filePath) + "dat.hapt");
    }

    public void clearCache() {
        File[] files = new File(getFilesDirPath()).listFiles();
        // listFiles returns null when the directory can't be listed, so nothing is deleted then.
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith("_" + threadId + "dat.hapt")) {
                    file.delete();
                }
            }
        }
    }

    public String hashKey(String filePath) {
        String hashName = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(filePath.getBytes());
            // BigInteger(1, …) reads the digest as positive and %032x pads leading zeros, so the
            // hash part is always 32 hex digits.
            hashName = String.format("%032x_%d", new BigInteger(1, messageDigest.digest()), threadId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hashName;
    }
}
