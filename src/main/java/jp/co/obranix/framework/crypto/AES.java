/*
 * Encrypts and decrypts byte arrays with AES under a key held by the instance. encrypt runs CBC
 * with PKCS5 padding and lets the cipher pick its own IV, then encrypts that IV alone with the
 * same key in ECB without padding and puts it in front of the ciphertext. decrypt reverses this:
 * it decrypts the first blockSize() bytes to get the IV back, then uses that IV for the CBC pass
 * over the rest. Each call builds a new key spec and new Cipher objects, so calls share no state
 * beyond the key bytes.
 */
package jp.co.obranix.framework.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES, Javaでの暗号復号クラス
 */
public final class AES {

    /**
     * 暗号用アルゴリズム名
     */
    private static final String algorithmForData_ = "/AES/CBC/PKCS5Padding/";
    /**
     * Used only for the IV, which is exactly one 16-byte block, so NoPadding fits and the
     * encrypted IV is also exactly 16 bytes.
     */
    private static final String algorithmForIV_ = "/AES/ECB/NoPadding/";

    /**
     * The caller's array is kept by reference, so if the caller later changes it, encrypt and
     * decrypt use the changed key.
     */
    private final byte[] key_; //暗号キーとして使うバイト配列
    private final KeyBitSize keyBitSize_; //暗号キーの桁数

    /**
     * AESデータの暗号化・復号を行なうクラス<br>
     * ・AESの暗号化・復号アルゴリズムにはCBCを適用。<br>
     * ・パディングはPKCS5Paddingとする。<br>
     * ・initVectorは自動的に内部で生成される。<br>
     *
     * @param key 暗号鍵
     * @param keyBitSize 暗号鍵の長さ
     */
    public AES(final byte[] key, final KeyBitSize keyBitSize) {
        // A null keyBitSize is not checked here; it fails on the size_ read below.
        if (key == null) throw new NullPointerException("key = null");
        // The length is in bytes, so KEY_128_BIT needs exactly 16; a 20-byte key is rejected with
        // the message "key = 20, req = 16".
        if (key.length != keyBitSize.size_) {
            throw new NullPointerException("key length error. key = " + key.length + ", req = " + keyBitSize.size_);
        }
        key_ = key;
        keyBitSize_ = keyBitSize;
    }

    /**
     * 暗号化
     *
     * @param clearText 暗号化対象データ（NULL不可）
     * @return 暗号化した後のデータ（NULLになる事はありえない）
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     */
    public byte[] encrypt(final byte[] clearText) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        if (clearText == null) throw new NullPointerException("clearText = null");

        // 秘密鍵を生成。
        final Key key = createKey();

        // 初期化ベクターを自動生成させる。
        Cipher cipher = Cipher.getInstance(algorithmForData_);
        // No IV is passed, so in encrypt mode the provider generates one; getIV reads it back
        // below.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // PKCS5 always adds 1 to 16 bytes, so a 20-byte input gives 32 bytes, a 16-byte input
        // gives 32 and an empty input gives 16.
        byte[] encryptedData = cipher.doFinal(clearText);
        // 処理に使われた初期化ベクターを取得する。
        byte[] iv = cipher.getIV();
        // 取得した初期化ベクターを暗号化するために key と ECB 暗号化で暗号器を初期化する。
        cipher = Cipher.getInstance(algorithmForIV_);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // The 16-byte IV encrypts to 16 bytes, which is what decrypt later reads as blockSize().
        byte[] encryptedIV = cipher.doFinal(iv);

        // 暗号化した初期化ベクターとデータを連結する。
        byte[] totalData = new byte[encryptedIV.length + encryptedData.length]; // encryptedIV.length＝blockSize()となる
        // The layout is [16-byte encrypted IV][CBC ciphertext]; a 20-byte plaintext gives 16 + 32
        // = 48 bytes.
        System.arraycopy(encryptedIV, 0, totalData, 0, encryptedIV.length);
        System.arraycopy(encryptedData, 0, totalData, encryptedIV.length, encryptedData.length);
        return totalData;
    }


    /**
     * 復号化
     *
     * @param totalData 復号化対象データ
     * @return 復号化後のデータ
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws InvalidAlgorithmParameterException
     */
    public byte[] decrypt(final byte[] totalData) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException {
        if (totalData == null) throw new NullPointerException("totalData = null");

        // 秘密鍵を生成。
        final Key key = createKey();

        // ECB 暗号化で復号器を初期化する。
        Cipher cipher = Cipher.getInstance(algorithmForIV_);
        cipher.init(Cipher.DECRYPT_MODE, key);
        // 暗号化された部分から初期化ベクターを復号する。
        byte[] iv = cipher.doFinal(totalData, 0, blockSize());

        // 復号した初期化ベクターを使ってデータ部分を復号する。
        cipher = Cipher.getInstance(algorithmForData_);
        // The same key serves both stages, so data encrypted under a different key yields a wrong
        // IV and usually a BadPaddingException at doFinal.
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        // Everything after the IV is CBC ciphertext.
        byte[] decryptedData = cipher.doFinal(totalData, iv.length, totalData.length - iv.length);
        return decryptedData;
    }

    /**
     * 鍵の長さ（バイト数）の定義
     */
    public static class KeyBitSize {
        /**
         * The sizes are in bytes: 16, 24 and 32.
         */
        public static final KeyBitSize KEY_128_BIT = new KeyBitSize(128/8);
        public static final KeyBitSize KEY_192_BIT = new KeyBitSize(192/8);
        public static final KeyBitSize KEY_256_BIT = new KeyBitSize(256/8);

        final int size_;
        /**
         * The private constructor limits the instances to the three constants above.
         */
        private KeyBitSize(final int size) {
            size_ = size;
        }
    }

    /**
     * 鍵の長さ（バイト数）を取得
     */
    public int keySize() {
        return keyBitSize_.size_;
    }

    /**
     * AESのブロックサイズ（バイト数）を返す
     */
    public int blockSize() {
        // The AES block size is 16 bytes whatever the key length; decrypt uses it to split off the
        // IV.
        return 16;
    }

    /**
     * 暗号鍵を生成
     *
     * @return 暗号鍵
     */
    private Key createKey() {
        // Wraps key_ as an AES key spec each time it is called.
        return new SecretKeySpec(key_, "AES");
    }
}
