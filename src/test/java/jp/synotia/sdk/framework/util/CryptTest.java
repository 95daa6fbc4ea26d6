/*
 * Round-trips data through Crypt's AES ciphers with and without an IV, checks its HMAC-SHA256
 * against a fixed digest, and checks the length of random byte arrays.
 */
package jp.synotia.sdk.framework.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class CryptTest {
	/**
	 * Sixteen ASCII bytes, a 128-bit AES key.
	 */
	private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] TEXT = "video_id=12&user=ゲスト".getBytes(StandardCharsets.UTF_8);

	@Test
	public void decryptGivesBackWhatEncryptGaveWithAndWithoutAnIv() throws Exception {
		Crypt ecb = Crypt.create();
		byte[] sealed = ecb.encrypt(TEXT, KEY);
		// The ciphertext must not start with the plain bytes.
		assertFalse(Arrays.equals(TEXT, Arrays.copyOf(sealed, TEXT.length)));
		assertArrayEquals(TEXT, ecb.decrypt(sealed, KEY));

		// Sixteen bytes, the AES block size that CBC needs for its IV.
		byte[] iv = Crypt.createRandomBytes(16);
		Crypt cbc = Crypt.create("AES/CBC/PKCS5Padding");
		assertArrayEquals(TEXT, cbc.decrypt(cbc.encrypt(TEXT, iv, KEY), iv, KEY));
		// without an IV the cipher makes one, and decrypt uses the last one
		sealed = cbc.encrypt(TEXT, null, KEY);
		assertEquals(16, cbc.getIv().length);
		assertFalse(Arrays.equals(iv, cbc.getIv()));
		assertArrayEquals(TEXT, Crypt.create("AES/CBC/PKCS5Padding").decrypt(sealed, cbc.getIv(), KEY));
		assertArrayEquals(TEXT, cbc.decrypt(sealed, KEY));
	}

	@Test
	public void hmacSha256MatchesRfc4231() throws Exception {
		byte[] mac = Crypt.hmacSha256("what do ya want for nothing?".getBytes(StandardCharsets.US_ASCII),
				"Jefe".getBytes(StandardCharsets.US_ASCII));
		// %064x pads the unsigned value to 64 hex digits, so a digest with leading zero bytes
		// still compares correctly.
		assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843", String.format("%064x", new BigInteger(1, mac)));
	}

	@Test
	public void createRandomBytesGivesTheAskedLength() {
		assertEquals(0, Crypt.createRandomBytes(0).length);
		assertEquals(24, Crypt.createRandomBytes(24).length);
		// Two independent 24-byte draws would match only with a 1 in 2^192 chance.
		assertFalse(Arrays.equals(Crypt.createRandomBytes(24), Crypt.createRandomBytes(24)));
	}
}
