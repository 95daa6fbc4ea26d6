/*
 * Checks two ImageUtil helpers under Robolectric. The first sizes a bitmap in pixels from a size
 * given in dips. The second loads a PNG file with a minimum size and shrinks it by halving. The
 * load helper writes a blank RGB PNG to a temporary file, so each loading case reads real image
 * bytes through a file Uri.
 */
package jp.synotia.sdk.framework.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.DisplayMetrics;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * w and h set the size of the written image, and minW and minH go unchanged to
	 * loadScaledBitmap; the TemporaryFolder rule deletes the file after each test.
	 */
	private Bitmap load(int w, int h, int minW, int minH) throws Exception {
		File png = dir.newFile();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", png);
		return ImageUtil.loadScaledBitmap(RuntimeEnvironment.getApplication(), Uri.fromFile(png), minW, minH);
	}

	@Test
	public void aButtonIconIsResizedToItsDipSize() {
		// as the movie fragment does: a @2x icon shown at half its pixels, in dips
		DisplayMetrics metrics = new DisplayMetrics();
		// At density 3, 88 / 2 = 44 dips becomes 132 pixels and 40 / 2 = 20 dips becomes 60, the
		// sizes asserted below.
		metrics.density = 3f;
		Bitmap icon = Bitmap.createBitmap(88, 40, Bitmap.Config.ARGB_8888);
		Bitmap shown = ImageUtil.createResizedBitmap(icon, ImageUtil.dipToPixel(metrics, icon.getWidth() / 2),
				ImageUtil.dipToPixel(metrics, icon.getHeight() / 2));
		assertEquals(132, shown.getWidth());
		assertEquals(60, shown.getHeight());
	}

	@Test
	public void loadScaledBitmapHalvesByPowersOfTwoButNotBelowTheMinimumSize() throws Exception {
		Bitmap wide = load(1600, 400, 100, 100); // ratios 16 and 4: the largest power of two under 4 is 2
		// Both sides are divided by the same sample of 2, so the 4:1 shape is kept: 1600 / 2 = 800
		// and 400 / 2 = 200.
		assertEquals(800, wide.getWidth());
		assertEquals(200, wide.getHeight());
		Bitmap small = load(300, 150, 100, 100); // not above twice the minimum: as it is
		assertEquals(300, small.getWidth());
		assertEquals(150, small.getHeight());
	}
}
