/*
 * Tests the engine's media and resource helpers on a Robolectric device, each test starting the
 * engine first with Game.launch(). Text is rendered to ARGB pixel arrays, PNG and JPEG bytes are
 * decoded to pixels, assets and raw resources are read by name, and a billing trace is forwarded
 * to the game server. Each loader reports width then height through a two-element out array, which
 * the tests read to index the row-major pixel array.
 */
package jp.co.obranix.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import jp.co.obranix.host.Game;
import jp.co.obranix.host.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsMediaTest {

	/**
	 * Sums the alpha byte of every pixel, as a measure of how much of the image is covered. For
	 * example, pixels 0xFF000000 and 0x80FFFFFF give 255 + 128 = 383.
	 */
	private static int ink(int[] argb) {
		int sum = 0;
		for (int p : argb) {
			// The unsigned shift keeps an opaque pixel's alpha at 255 rather than -1.
			sum += p >>> 24;
		}
		return sum;
	}

	@Test
	public void loadTextGraphDrawsWhiteOnTransparentAtTheMeasuredSize() {
		Game.launch();
		int[] size = new int[2];
		int[] regular = GLView.loadTextGraph(size, "Text", 24, 0);
		// The array is exactly width times height of the size just written.
		assertEquals(size[0] * size[1], regular.length);
		assertTrue(size[0] > 24 && size[1] >= 24);
		int opaque = 0;
		for (int p : regular) {
			// Each pixel is either not fully opaque (background or edge) or solid white, so glyphs
			// are drawn only in white.
			assertTrue(p >>> 24 < 255 || p == Color.WHITE);
			opaque += p == Color.WHITE ? 1 : 0;
		}
		// At least one pixel is solid, and the top-left corner is the fully transparent value 0.
		assertTrue(opaque > 0 && regular[0] == 0);
		int[] shorter = GLView.loadTextGraph(size, "Te", 24, 0);
		assertTrue(shorter.length < regular.length);
		int[] bold = GLView.loadTextGraph(size, "Text", 24, GLView.FSBold);
		// Bold must add over a fifth more alpha. With integer maths, a regular ink of 10000 needs
		// a bold ink above 10000 * 6 / 5 = 12000.
		assertTrue(ink(bold) > ink(regular) * 6 / 5);
		// Empty text still yields a 1x1 bitmap rather than an empty array.
		assertEquals(1, GLView.loadTextGraph(size, "", 24, 0).length);
		assertArrayEquals(new int[] { 1, 1 }, size);
	}

	@Test
	public void loadPngJpegDecodesPastItsBackBufferAndRefusesGarbage() {
		Game.launch();
		// 300x260 is larger than the 256x256 back buffer: four quadrants of their own colour
		Bitmap image = Bitmap.createBitmap(300, 260, Bitmap.Config.ARGB_8888);
		int[] colours = { Color.RED, Color.GREEN, Color.BLUE, Color.WHITE };
		for (int y = 0; y < 260; y++) {
			for (int x = 0; x < 300; x++) {
				// colours is indexed with +1 for columns from 270 and +2 for rows from 258. Both
				// borders lie past the 256th column and row, so green, blue and white appear only
				// beyond that range.
				image.setPixel(x, y, colours[(x < 270 ? 0 : 1) + (y < 258 ? 0 : 2)]);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, png);
		int[] size = new int[2];
		int[] pixels = Utils.loadPngJpeg(size, png.toByteArray(), png.size());
		assertArrayEquals(new int[] { 300, 260 }, size);
		assertEquals(Color.RED, pixels[0]);
		assertEquals(Color.GREEN, pixels[299]);
		// Row 259, column 0 is at index 259 * 300 = 77700.
		assertEquals(Color.BLUE, pixels[259 * 300]);
		assertEquals(Color.WHITE, pixels[259 * 300 + 299]);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A 30x20 copy is scaled without filtering and saved lossily, so only the first pixel's
		// colour is checked, within loose bounds.
		Bitmap.createScaledBitmap(image, 30, 20, false).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		pixels = Utils.loadPngJpeg(size, jpeg.toByteArray(), jpeg.size());
		assertArrayEquals(new int[] { 30, 20 }, size);
		assertTrue(Color.red(pixels[0]) > 200 && Color.green(pixels[0]) < 60);
		// right after that opaque image: nothing of it shows through transparent pixels
		Bitmap clear = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		// One half-transparent green pixel sits in an otherwise fully transparent image.
		clear.setPixel(9, 0, 0x8000ff00);
		ByteArrayOutputStream clearPng = new ByteArrayOutputStream();
		clear.compress(Bitmap.CompressFormat.PNG, 100, clearPng);
		pixels = Utils.loadPngJpeg(size, clearPng.toByteArray(), clearPng.size());
		assertEquals(0, pixels[0]);
		// Partial alpha comes back unchanged, with 0x80 alpha and full green read as stored.
		assertEquals(0x8000ff00, pixels[9]);
		// Bytes that are neither PNG nor JPEG give null and reset the size to 0 by 0.
		assertNull(Utils.loadPngJpeg(size, new byte[] { 1, 2, 3 }, 3));
		assertArrayEquals(new int[] { 0, 0 }, size);
	}

	@Test
	public void assetsAndRawResourcesAreReadByNameAndAMissingOneGivesMinusOne() {
		Game.launch();
		byte[] asset = Utils.loadAssets("beep.wav");
		// The size call agrees with the length of the array that loadAssets returns.
		assertEquals(asset.length, Utils.getAssetSize("beep.wav"));
		byte[] buf = new byte[asset.length + 10];
		// The buffer form returns the count read, and only that many leading bytes are compared.
		assertEquals(asset.length, Utils.loadAssets("beep.wav", buf));
		assertArrayEquals(asset, Arrays.copyOf(buf, asset.length));
		// res/raw/beep.wav is the same file, looked up as "beep"
		assertEquals(asset.length, Utils.getResourceSize("beep.wav"));
		buf = new byte[asset.length];
		assertEquals(asset.length, Utils.loadResource("beep.wav", buf));
		assertArrayEquals(asset, buf);
		// The resource starts with the RIFF tag of a WAV file, like the asset.
		assertEquals("RIFF", new String(buf, 0, 4));
		// A missing name gives -1 from every size and buffer call, and null from the array form.
		assertEquals(-1, Utils.getAssetSize("none.wav"));
		assertEquals(-1, Utils.loadAssets("none.wav", buf));
		assertNull(Utils.loadAssets("none.wav"));
		assertEquals(-1, Utils.getResourceSize("none.wav"));
		assertEquals(-1, Utils.loadResource("none.wav", buf));
	}

	@Test
	public void traceInAppBillingReachesTheGameServerDecoded() throws Exception {
		Game.launch();
		Utils.traceInAppBilling("sku=item1 state=0");
		// The trace arrives asynchronously, so the loop polls every 10 ms for up to five seconds
		// until the server has recorded one.
		long end = System.currentTimeMillis() + 5000;
		while (GameServer.traces().isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		// The server holds the sent text with " @ uid=" and the device's uid appended.
		assertEquals("sku=item1 state=0 @ uid=" + Utils.getUIDNDK(), GameServer.traces().get(0));
	}
}
