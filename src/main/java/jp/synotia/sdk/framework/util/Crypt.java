package jp.synotia.sdk.framework.util;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 暗号・署名ユーティリティクラス
 */
public class Crypt {
	/** 暗号化方式 */
	private String transformation = null;

	/** 暗号化アルゴリズム */
	private String algorithmName = null;
	
	/** 暗号器 */
	private Cipher cipher = null;

	/** 暗号ベクター */
	private byte[] iv = null;

	/** 暗号器初期化関数 */
	private Crypt() {
		
	}

	/**
	 * Cryptクラスのインスタンスを生成
	 * @param transformation 暗号変換方式
	 * @exception NoSuchPaddingException 指定したpaddingを実現できない場合 
	 * @exception NoSuchAlgorithmException 指定したalgorithmを実現できない場合 
	 */
	public static Crypt create(String transformation) throws NoSuchPaddingException, NoSuchAlgorithmException {
		Crypt crypt = new Crypt();
		
		// The part before the first '/' becomes the key algorithm, e.g. "AES/CBC/PKCS5Padding"
		// gives "AES". With no slash the whole string is used. A null transformation throws
		// NullPointerException here.
		int slashIndex = transformation.indexOf('/');
		if (slashIndex < 0) {
			crypt.algorithmName = transformation;
		} else {
			crypt.algorithmName = transformation.substring(0, slashIndex);
		}
		crypt.transformation = transformation;
		// One Cipher is kept and re-initialised on every call. A Cipher is not thread-safe, so one
		// Crypt instance must not be used from several threads at once.
		crypt.cipher = Cipher.getInstance(transformation);
		return crypt;
	}
	
	/**
	 * Cryptクラスのインスタンスを生成<br/>
	 * 暗号化方式は "AES/ECB/PKCS5Padding" 
	 * @exception NoSuchPaddingException 指定したpaddingを実現できない場合 
	 * @exception NoSuchAlgorithmException 指定したalgorithmを実現できない場合 
	 */
	public static Crypt create()  throws NoSuchAlgorithmException, NoSuchPaddingException{
		// ECB mode takes no IV, so getIv returns null after encrypting with this default.
		return create("AES/ECB/PKCS5Padding");
	}
	
	/**
	 * 乱数のバイト列を生成
	 * @param size 要求するバイト数 
	 * @return 指定したバイト数の乱数
	 * @exception IllegalArgumentException sizeがマイナス値の場合 
	 */
	public static byte[] createRandomBytes(int size) {
		if (size < 0) {
			throw new IllegalArgumentException("size is negative");
		}
		byte[] randomBytes = new byte[size];
		// A size of 0 yields an empty array.
		new SecureRandom().nextBytes(randomBytes);
		return randomBytes;
	}
	
	/**
	 * HmacSHA256で署名を生成
	 * @param data 署名対象データ 
	 * @param key キー 
	 * @return 署名
	 * @exception NullPointerException dataまたはkeyがnullの場合 
	 * @exception NoSuchAlgorithmException 指定したalgorithmを実現できない場合 
	 * @exception InvalidKeyException キーが不正な場合 
	 */
	public static byte[] hmacSha256(byte[] data, byte[] key) throws NoSuchAlgorithmException, InvalidKeyException {
		return createMac("HmacSHA256", data, key);
	}

	/**
	 * 指定のアルゴリズムで署名を生成（未指定の場合はHmacSHA256）
	 * @param algorithmName アルゴリズム名 
	 * @param data 署名対象データ 
	 * @param key キー 
	 * @return 署名
	 * @exception NullPointerException dataまたはkeyがnullの場合 
	 * @exception NoSuchAlgorithmException 指定したalgorithmを実現できない場合 
	 * @exception InvalidKeyException キーが不正な場合 
	 */
	public static byte[] createMac(String algorithmName, byte[] data, byte[] key) throws NoSuchAlgorithmException, InvalidKeyException {
		if (data == null || key == null) {
			throw new NullPointerException("data or key is null");
		}
		String algoName;
		// Both null and empty fall back to HmacSHA256.
		if (algorithmName == null || algorithmName.isEmpty()) {
			algoName = "HmacSHA256";
		} else {
			algoName = algorithmName;
		}
		
        SecretKeySpec signingKey = new SecretKeySpec(key, algoName);
        // A new Mac is created per call, so this static method keeps no shared state.
        Mac mac = Mac.getInstance(algoName);
        mac.init(signingKey);
        return mac.doFinal(data);
	}
	
	/**
	 * 暗号化方式チェック
	 */
	private void checkTransformation() {
		if (transformation == null) {
			throw new NullPointerException("transformation is null");
		}
	}
	
	/**
	 * 直前の暗号/復号で使用した初期化ベクトルを取得
	 * @return 初期化ベクトルのバイト列（使用されなかった場合はnullが返る） 
	 */
	public byte[] getIv() {
		// Reflects the most recent init, whether for encrypt or decrypt, not only the value stored
		// in this.iv.
		return cipher.getIV();
	}
	
	/**
	 * バイト配列を暗号化
	 * @param data 対象データ 
	 * @param key キー
	 * @exception NullPointerException dataまたはkeyがnullの場合
	 * @exception IllegalBlockSizeException dataの長さが利用した暗号に合っていない場合
	 * @exception BadPaddingException blockのpaddingが破損している場合
	 * @exception InvalidKeyException keyが不正な場合
	 * @exception InvalidAlgorithmParameterException CBCモード等の場合、Ivが必要な場合
	 */
	public byte[] encrypt(byte[] data, byte[] key) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		return encrypt(data, null, key);
	}

	/**
	 * バイト配列を暗号化
	 * @param data 対象データ 
	 * @param iv 初期化ベクター
	 * @param key キー
	 * @exception NullPointerException dataまたはkeyがnullの場合
	 * @exception IllegalBlockSizeException dataの長さが利用した暗号に合っていない場合
	 * @exception BadPaddingException blockのpaddingが破損している場合
	 * @exception InvalidKeyException keyが不正な場合
	 * @exception InvalidAlgorithmParameterException CBCモード等の場合、Ivが必要な場合
	 */
	public byte[] encrypt(byte[] data, byte[] iv, byte[] key) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		if (data == null || key == null) {
			throw new NullPointerException("data or key is null");
		}
		checkTransformation();
		
		IvParameterSpec ivSpec = null;
		
		// IVがある場合は、IVパラメータを作成（未指定の場合は直前のIVを使わず、暗号器が新しいIVを作る）
		if (iv != null) {
			// Without an IV, init below lets the cipher generate a fresh random IV for modes that
			// need one; that IV is read back after init.
			ivSpec = new IvParameterSpec(iv);
		}
		
		SecretKeySpec keySpec = new SecretKeySpec(key, algorithmName);
		if (ivSpec != null) {
			// Re-initialising on every call resets the cipher, so an earlier failed doFinal leaves
			// nothing behind.
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
		} else {
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);
		}
		// Stored so that decrypt(data, key) on this same instance can reuse it. To decrypt
		// elsewhere, the caller must keep it via getIv.
		this.iv = cipher.getIV();

		return cipher.doFinal(data);
	}

	/**
	 * バイト配列を復号
	 * @param data 対象データ 
	 * @param key キー
	 * @exception NullPointerException dataまたはkeyがnullの場合
	 * @exception IllegalBlockSizeException dataの長さが利用した暗号に合っていない場合
	 * @exception BadPaddingException blockのpaddingが破損している場合
	 * @exception InvalidKeyException keyが不正な場合
	 * @exception InvalidAlgorithmParameterException CBCモード等の場合、Ivが必要な場合
	 */
	public byte[] decrypt(byte[] data, byte[] key) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		return decrypt(data, null, key);
	}

	/**
	 * バイト配列を復号
	 * @param data 対象データ 
	 * @param iv 初期化ベクター
	 * @param key キー
	 * @exception NullPointerException dataまたはkeyがnullの場合
	 * @exception IllegalBlockSizeException dataの長さが利用した暗号に合っていない場合
	 * @exception BadPaddingException blockのpaddingが破損している場合
	 * @exception InvalidKeyException keyが不正な場合
	 * @exception InvalidAlgorithmParameterException CBCモード等の場合、Ivが必要な場合
	 */
	public byte[] decrypt(byte[] data, byte[] iv, byte[] key) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		if (data == null || key == null) {
			throw new NullPointerException("data or key is null");
		}
		checkTransformation();
		
		IvParameterSpec ivSpec = null;
		// Falls back to the IV of the last encrypt on this instance; decrypt never updates
		// this.iv. If no encrypt has run and the mode needs an IV, init fails.
		if (iv == null) {
			// 未指定の場合、直近のIVを使う
			iv = this.iv;
		}
		// IVがある場合は、IVパラメータを作成
		if (iv != null) {
			ivSpec = new IvParameterSpec(iv);
		}
		
		SecretKeySpec keySpec = new SecretKeySpec(key, algorithmName);
		if (ivSpec != null) {
			cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
		} else {
			cipher.init(Cipher.DECRYPT_MODE, keySpec);
		}
		// A wrong key or IV usually shows up here as BadPaddingException with padded modes.
		return cipher.doFinal(data);
	}
}
