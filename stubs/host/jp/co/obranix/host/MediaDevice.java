// Stands in for the device's media hardware: the video decoder and the compositor behind TextureView.
package jp.co.obranix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for the device's media hardware (the video decoder and the GPU compositor behind TextureView),
 * which Robolectric does not have: MediaPlayer.setDataSource throws for media the shadow does not know,
 * and a TextureView never gets its SurfaceTexture.
 * - insert(url, ms) puts a video on the device: a MediaPlayer given that url prepares in PREPARE_MS and
 *   plays for ms (ShadowMediaPlayer's clock is the main looper's).
 * - As Android does on the first draw of a shown TextureView, it gives the view a SurfaceTexture and calls
 *   onSurfaceTextureAvailable with the view's size; TextureView itself calls onSurfaceTextureDestroyed on detach.
 * - While a player of the device plays, each TextureView holding a surface gets a frame every FRAME_MS
 *   (onSurfaceTextureUpdated), as the decoder's frames would arrive.
 */
public final class MediaDevice {

	public static final int PREPARE_MS = 100;

	public static final int FRAME_MS = 33;

	private static Application application_;

	private static final List<MediaPlayer> players_ = new ArrayList<MediaPlayer>();

	private static final List<TextureView> textures_ = new ArrayList<TextureView>();

	private static Handler handler_;

	private MediaDevice() {
	}

	/** Puts a video of durationMs at url on the device (and switches the device on for this test's application). */
	public static void insert(String url, int durationMs) {
		install();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMs, PREPARE_MS));
	}

	/** The last MediaPlayer made on the device, or null. */
	public static MediaPlayer player() {
		return players_.isEmpty() ? null : players_.get(players_.size() - 1);
	}

	private static void install() {
		Application application = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players_.add(player));
		if (application == application_) {
			return;
		}
		application_ = application;
		players_.clear();
		textures_.clear();
		handler_ = new Handler(Looper.getMainLooper());
		application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				final View decor = activity.getWindow().getDecorView();
				decor.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						findTextures(decor);
						return true;
					}
				});
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	private static void findTextures(View view) {
		if (view instanceof TextureView) {
			final TextureView texture = (TextureView) view;
			if (texture.isShown() && texture.getWidth() > 0 && texture.getHeight() > 0
					&& texture.getSurfaceTexture() == null && texture.getSurfaceTextureListener() != null) {
				// the compositor makes the surface on the view's first draw
				SurfaceTexture surface = new SurfaceTexture(false);
				surface.setDefaultBufferSize(texture.getWidth(), texture.getHeight());
				texture.setSurfaceTexture(surface);
				handler_.post(() -> {
					if (texture.getSurfaceTexture() == surface) {
						texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, texture.getWidth(), texture.getHeight());
						if (textures_.isEmpty()) {
							handler_.postDelayed(MediaDevice::frame, FRAME_MS);
						}
						textures_.add(texture);
					}
				});
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				findTextures(group.getChildAt(i));
			}
		}
	}

	private static void frame() {
		boolean playing = false;
		for (MediaPlayer player : players_) {
			playing |= shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED;
		}
		for (TextureView texture : new ArrayList<TextureView>(textures_)) {
			SurfaceTexture surface = texture.getSurfaceTexture();
			if (surface == null || !texture.isAttachedToWindow()) {
				textures_.remove(texture);
			} else if (playing && texture.getSurfaceTextureListener() != null) {
				texture.getSurfaceTextureListener().onSurfaceTextureUpdated(surface);
			}
		}
		if (!textures_.isEmpty()) {
			handler_.postDelayed(MediaDevice::frame, FRAME_MS);
		}
	}
}
