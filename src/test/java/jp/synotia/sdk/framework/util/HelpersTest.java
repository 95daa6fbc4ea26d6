/*
 * Checks CollectionUtil.findAll filtering and IoUtil's stream reading, piping and decoding on
 * inputs larger than one read buffer.
 */
package jp.synotia.sdk.framework.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class HelpersTest {

	@Test
	public void findAllKeepsTheMatchingElementsInOrder() {
		List<String> ids = List.of("v1", "x2", "v3", "v4");
		// Copied into an ArrayList so the check uses List equality whatever collection findAll
		// returns; v1, v3, v4 must keep the input order.
		assertEquals(List.of("v1", "v3", "v4"), new ArrayList<>(CollectionUtil.findAll(ids, id -> id.startsWith("v"))));
		assertEquals(0, CollectionUtil.findAll(ids, id -> false).size());
	}

	@Test
	public void ioUtilReadsAndPipesWholeStreams() throws Exception {
		byte[] big = new byte[20000]; // more than one 8192 buffer
		for (int i = 0; i < big.length; i++) {
			// The cast wraps every 256, so the bytes cycle through all values, negatives included.
			big[i] = (byte) i;
		}
		assertArrayEquals(big, IoUtil.readStream(new ByteArrayInputStream(big)));
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		IoUtil.streamPipe(new ByteArrayInputStream(big), os);
		assertArrayEquals(big, os.toByteArray());

		// Twelve characters times 500 is 6000 characters, 18000 bytes in UTF-8 and 12000 in
		// Shift_JIS, both past the 8192 above.
		String text = "動画の再生が完了しました".repeat(500);
		// With a null charset the UTF-8 bytes are still expected to decode to the same text.
		assertEquals(text, IoUtil.readStreamToString(new ByteArrayInputStream(text.getBytes("UTF-8")), null));
		assertEquals(text, IoUtil.readStreamToString(new ByteArrayInputStream(text.getBytes("Shift_JIS")), "Shift_JIS"));
	}
}
