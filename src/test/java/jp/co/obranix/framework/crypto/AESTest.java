/*
 * Checks the AES wrapper with a fixed 16-byte key in 128-bit mode: encrypting then decrypting
 * returns the input for ASCII and multi-byte UTF-8 text, and a different key does not recover it.
 */
package jp.co.obranix.framework.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class AESTest {
	/**
	 * Sixteen ASCII characters give the 16 bytes a 128-bit key needs.
	 */
	private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

	@Test
	public void decryptGivesBackWhatEncryptGave() throws Exception {
		AES aes = new AES(KEY, AES.KeyBitSize.KEY_128_BIT);
		for (String text : new String[] { "uid=1&purch={}&sig=x", "ゲーム内通貨を購入しました。ありがとうございます" }) {
			byte[] clear = text.getBytes(StandardCharsets.UTF_8);
			byte[] sealed = aes.encrypt(clear);
			// Only bytes from offset 16 on are compared with the plain bytes, and they must
			// differ.
			assertFalse(Arrays.equals(clear, Arrays.copyOfRange(sealed, 16, sealed.length)));
			assertArrayEquals(clear, aes.decrypt(sealed));
		}
	}

	@Test
	public void aWrongKeyDoesNotGiveTheInputBack() throws Exception {
		byte[] clear = "money=100".getBytes(StandardCharsets.UTF_8);
		byte[] sealed = new AES(KEY, AES.KeyBitSize.KEY_128_BIT).encrypt(clear);
		AES wrong = new AES("fedcba9876543210".getBytes(StandardCharsets.US_ASCII), AES.KeyBitSize.KEY_128_BIT);
		byte[] opened;
		try {
			opened = wrong.decrypt(sealed);
		} catch (javax.crypto.BadPaddingException e) {
			// A wrong key may throw on bad padding or return other bytes; null stands for the
			// throw, and both count as not recovering the input.
			opened = null;
		}
		assertFalse(Arrays.equals(clear, opened));
	}
}
