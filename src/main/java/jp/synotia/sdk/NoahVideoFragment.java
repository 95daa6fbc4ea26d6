/*
 * Plays one video from a URL inside a fragment that slides up from the bottom of its container,
 * with a title bar, a notice bar, and overlay controls for play/pause, mute, fullscreen and
 * progress, then reports the outcome to a server and to the fragment listener. Setup runs in a
 * fixed order: onCreateView reads the arguments and locks the orientation, the first layout pass
 * starts the slide-in, and the texture view's surface arrival prepares the player asynchronously
 * and sizes every view. Playback begins only when both the slide-in has ended and the player is
 * prepared, whichever comes last. On completion a background request reports the finish and hands
 * its reply to a main-thread Handler; closing slides the view back down, reports a stop if
 * unfinished, and holds back the listener callback while the fragment is paused.
 */
package jp.synotia.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import jp.synotia.sdk.framework.network.HttpResponse;
import jp.synotia.sdk.framework.network.StringContentLoader;
import jp.synotia.sdk.framework.util.ImageUtil;
import jp.synotia.sdk.framework.util.Logger;
import jp.synotia.sdk.framework.util.ThreadManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the MediaPlayer and SurfaceTexture callbacks itself, but preparePlayer registers only
 * the completion, error, video-size and info listeners from this class; prepared is handled by an
 * anonymous listener and buffering is never registered.
 */
public class NoahVideoFragment extends BaseFragment implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
        TextureView.SurfaceTextureListener {

    /**
     * Set on attach and cleared on detach; resource-name lookups, view creation and the API client
     * all use it, so those paths need the fragment to be attached.
     */
    private Context context;

    /**
     * Argument key for the video ID; also the extra key that carries the ID back on the close
     * intent.
     */
    public static final String KEY_VIDEO_ID = "video_id";

    /**
     * Argument key for the stream location later passed to setDataSource.
     */
    public static final String KEY_VIDEO_URL = "video_url";

    /**
     * Argument key for the text shown in the footer text view below the video.
     */
    public static final String KEY_PROMOTION_TEXT = "notice";

    /**
     * Argument key for the int that setScreenOrientation maps to a requested orientation: 0 to 6
     * are handled, anything else follows the current configuration.
     */
    public static final String KEY_GAME_ORIENTATION = "game_orientation";

    /**
     * Argument key for the text shown in the header text view.
     */
    public static final String KEY_TITLE_TEXT = "title";

    /**
     * Argument key for the layout mode: 0 selects layoutPortrait, any other value layoutLandscape;
     * 1 also forces portrait when the device is in landscape at creation.
     */
    public static final String KEY_ORIENTATION = "orientation";

    /**
     * Extra key of the boolean result on the close intent: true after a completion whose server
     * reply parsed as JSON, false on the unfinished path.
     */
    public static final String KEY_VIDEO_COM_RESULT = "video_comp_result";

    private String videoId;

    private String videoUrl;

    private String notice;

    private String title;

    private View rootView, overlayView, fullscreenBackLayout;

    private RelativeLayout rootLayout, videoViewLayout;

    private DisplayMetrics displayMetrics;

    private MediaPlayer mediaPlayer = null;

    private TextureView textureView;

    private Surface surface;

    /**
     * Set when the slide-in animation ends; startPlayback needs it as well as prepared.
     */
    private boolean ready = false;

    /**
     * Set only by finishHandler after a completion reply parsed; it skips the stop report in close
     * and selects the result branch in notifyClosed.
     */
    private boolean finished = false;

    /**
     * Set by the prepared listener; gates starting, pausing, per-frame position sampling and
     * completion reporting.
     */
    private boolean prepared = false;

    /**
     * Makes close act at most once, whether it comes from the close button, the error dialog or
     * finishHandler.
     */
    private boolean closing = false;

    /**
     * Last positive playback position in milliseconds, sampled on each rendered frame; sent with
     * the stop report and required above zero before completion is reported.
     */
    private int playPosition = 0;

    /**
     * Windowed size and top-left margins of the surface saved by the layout methods so
     * toggleFullscreen can restore them; a nonzero videoWidth also marks that the first layout
     * ran. landscapeWidth and landscapeHeight are the surface size used in fullscreen.
     */
    private int videoWidth, videoHeight, videoMarginLeft, videoMarginTop, landscapeWidth,
            landscapeHeight;

    private ImageButton volumeButton, fullscreenButton, closeButton;

    private ProgressBar spinner, progressBar;

    private ImageView playIcon;

    private Configuration configuration;

    private boolean fullscreen = false;

    /**
     * Starts at 0, so the player is muted until the volume button is pressed; toggleVolume flips
     * it between 0 and 1.
     */
    private float volume = 0.0f;

    /**
     * Bundle key for error text sent to errorHandler.
     */
    private static final String TEXT_WHAT = "video_err_message";

    /**
     * Bundle key for the completion reply body sent to finishHandler.
     */
    private static final String TEXT_FINISH = "video_finish";

    /**
     * Set when the close animation ends, so onResume can deliver the listener callback that
     * notifyClosed skipped while paused.
     */
    private boolean pendingClose = false;

    private JSONObject finishResult = null;

    private RelativeLayout surfaceLayout;

    /**
     * Copy of the KEY_ORIENTATION argument; 0 means the portrait layout mode.
     */
    private int orientationSetting = 0;

    /**
     * Set in onStop and not cleared in this class; with a live player and a finished layout it
     * makes a new surface reattach instead of preparing again.
     */
    private boolean stopped = false;

    /**
     * View height at its first layout; 0 means the slide-in has not started, and close slides down
     * by this same distance.
     */
    private int layoutOffset = 0;

    /**
     * True between onPause and onResume; blocks startPlayback and defers notifyClosed.
     */
    private boolean paused = false;

    /**
     * Container size taken from the first layout pass and used by all layout math; the two button
     * widths are half the source bitmap widths, treated as dip, and stay 0 until the buttons
     * exist.
     */
    private int containerWidth, containerHeight, volumeButtonWidth = 0, fullscreenButtonWidth = 0;

    /**
     * Logs the text under TEXT_WHAT and shows the error dialog; player callbacks and the
     * background completion request post here so the dialog is built on the looper of the thread
     * that created the fragment.
     */
    private Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            String errText = b.getString(TEXT_WHAT);
            Logger.e(errText);
            showErrorDialog();
        }
    };

    /**
     * Receives the completion reply body; a body that is not valid JSON closes without setting
     * finished, so a stop is reported and the result extra is false.
     */
    private Handler finishHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(b.getString(TEXT_FINISH));
            } catch (JSONException e) {
                close();
                return;
            }
            // finished must be set before close runs, because close reads it to decide whether to
            // send the stop report.
            finished = true;
            finishResult = jsonObject;
            close();
        }
    };

    private String userId = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Resources r = getResources();
        // Arguments must have been set on the fragment; a missing string key leaves the field
        // null.
        videoId = getArguments().getString(KEY_VIDEO_ID);
        videoUrl = getArguments().getString(KEY_VIDEO_URL);
        notice = getArguments().getString(KEY_PROMOTION_TEXT);
        title = getArguments().getString(KEY_TITLE_TEXT);
        userId = getArguments().getString("uid");
        orientationSetting = getArguments().getInt(KEY_ORIENTATION);

        configuration = r.getConfiguration();
        // A non-portrait layout mode begun on a landscape device is forced to portrait; in every
        // other case the game orientation argument decides.
        if (orientationSetting == 1 && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setScreenOrientation(getArguments().getInt(KEY_GAME_ORIENTATION));
        }
        // Layouts and IDs are looked up by name in the host package, so resources with these exact
        // names must be present there.
        View view = inflater.inflate(
                r.getIdentifier("jp_synotia_sdk_fragment_video", "layout",
                        context.getPackageName()), container, false);
        displayMetrics = r.getDisplayMetrics();

        rootLayout = (RelativeLayout) view.findViewById(r.getIdentifier(
                "jp_synotia_sdk_video_layout", "id", context.getPackageName()));
        videoViewLayout = (RelativeLayout) view.findViewById(r.getIdentifier(
                "jp_synotia_sdk_video_view_layout", "id", context.getPackageName()));
        fullscreenBackLayout = view.findViewById(r.getIdentifier(
                "jp_synotia_sdk_video_fullscreen_backcolor_layout", "id",
                context.getPackageName()));
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Runs once: layoutOffset takes the view's bottom, so later layout passes skip
                // this block as long as that bottom was above 0.
                if (layoutOffset == 0) {
                    containerWidth = right;
                    containerHeight = bottom;
                    // Slides the whole view from one view height below its place up to its place
                    // over 500 ms with deceleration.
                    TranslateAnimation a = new TranslateAnimation(0.0f, 0.0f, bottom, 0.0f);
                    a.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Reveals the surface and tries to start; if the player is not
                            // prepared yet, its prepared listener starts playback instead.
                            ready = true;
                            surfaceLayout.setVisibility(View.VISIBLE);
                            startPlayback();
                        }
                    });
                    a.setStartOffset(0L);
                    a.setDuration(500);
                    a.setInterpolator(new DecelerateInterpolator());
                    a.setFillAfter(true);
                    v.startAnimation(a);
                    layoutOffset = bottom;
                }
            }
        });

        closeButton = (ImageButton) view.findViewById(r.getIdentifier(
                "jp_synotia_sdk_close_button", "id", context.getPackageName()));
        // The close icon is scaled to 44 dp square, for example 132 by 132 pixels at density 3.
        Bitmap closeBitmap = ImageStore.getInstance(context).getBitmap(1);
        closeButton.setImageBitmap(ImageUtil.createResizedBitmap(closeBitmap,
                (int) (displayMetrics.density * 44), (int) (displayMetrics.density * 44)));
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                close();
            }
        });

        surfaceLayout = (RelativeLayout) view.findViewById(r.getIdentifier(
                "jp_synotia_sdk_video_surface_layout", "id", context.getPackageName()));
        surfaceLayout.setBackgroundColor(Color.BLACK);
        // The texture view is built in code; its surface arriving is what triggers player
        // preparation and the first layout.
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        textureView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tap toggles play and pause; the player is null after close, so taps then do
                // nothing.
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        pausePlayback();
                    } else {
                        startPlayback();
                    }
                }
            }
        });
        surfaceLayout.addView(textureView);
        rootView = view;
        // Resets finished for this view; the player created next is reset and configured later in
        // preparePlayer.
        finished = false;
        // noinspection deprecation
        mediaPlayer = new MediaPlayer();

        return view;
    }

    private void startPlayback() {
        // Called from both the animation end and the prepared listener; whichever fires second
        // passes this check and starts playback.
        if (prepared && ready && !paused && mediaPlayer != null) {
            mediaPlayer.start();
            // Sets the progress maximum to the duration so progress values are in milliseconds.
            updateProgress();
            if (spinner != null) {
                spinner.setVisibility(View.INVISIBLE);
            }
            if (playIcon != null) {
                playIcon.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Each resource is nulled after release, so a second call, as from notifyClosed and then
     * onDestroy, skips every step; afterwards surfaceLayout is null.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (surfaceLayout != null) {
            surfaceLayout.removeAllViews();
            surfaceLayout = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        // Platforms up to this level call only the Activity variant, so the context is taken here;
        // newer ones call the Context variant below.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            context = a;
        }
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        context = c;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
    }

    public void close() {
        if (!closing) {
            closing = true;
            // Slides the view from its place down by layoutOffset, the reverse of the slide-in.
            TranslateAnimation a = new TranslateAnimation(0.0f, 0.0f, 0.0f, layoutOffset);
            // An unfinished close reports a stop carrying the last sampled position and the
            // duration.
            if (!finished) {
                final Context context = this.context;
                final int position = playPosition;
                // The duration is read before the player is released at the end of this method; 0
                // if it is already gone.
                final int duration = mediaPlayer == null ? 0 : mediaPlayer.getDuration();
                final String videoId = this.videoId;
                final String userId = this.userId;
                // The request runs on a pool thread; its exceptions are swallowed and only the
                // response is closed.
                ThreadManager.getThreadPool().submit(new Runnable() {

                    @Override
                    public void run() {
                        HttpResponse res = null;
                        try {
                            res = VideoApiClient.getInstance(context).sendVideoStop(Noah.getGameUserId(), videoId,
                                    String.valueOf(position), String.valueOf(duration), userId);
                        } catch (InvalidKeyException | IOException | NoSuchAlgorithmException e) {
                        } finally {
                            if (res != null) {
                                res.close();
                            }
                        }
                    }
                });
            }
            a.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Recorded first so that, if notifyClosed returns early because the fragment
                    // is paused, onResume can call it again.
                    pendingClose = true;
                    notifyClosed(); // noop if paused
                }
            });
            a.setStartOffset(0L);
            a.setDuration(500);
            a.setInterpolator(new DecelerateInterpolator());
            rootView.startAnimation(a);
            // Released at once instead of after the 500 ms animation, so taps and toggles during
            // the slide-out see null and do nothing.
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    private void notifyClosed() {
        // While paused, the callback waits for onResume, which sees pendingClose.
        if (paused) {
            // notify it later
            return;
        }
        releasePlayer();
        // The finished path passes an intent only when finishResult is set, otherwise null; the
        // unfinished path always passes the video ID with a false result.
        if (finished) {
            Intent intent = null;
            if (finishResult != null) {
                intent = new Intent();
                intent.putExtra(KEY_VIDEO_ID, videoId);
                intent.putExtra(KEY_VIDEO_COM_RESULT, true);
            }
            getListener().requestCloseFragment(fragment(), intent);
        } else {
            Intent intent = new Intent();
            intent.putExtra(KEY_VIDEO_ID, videoId);
            intent.putExtra(KEY_VIDEO_COM_RESULT, false);
            getListener().requestCloseFragment(fragment(), intent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing precedes setting the flag; paused then keeps the prepared listener or animation
        // end from starting playback in the background.
        pausePlayback();
        paused = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        stopped = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Playback is not resumed here; the play icon shown by pausePlayback stays until a tap on
        // the texture view restarts it.
        if (spinner != null && prepared) {
            spinner.setVisibility(View.INVISIBLE);
        }
        paused = false;
        if (pendingClose) {
            notifyClosed();
        }
    }

    private void pausePlayback() {
        // Pauses only a prepared, playing player, but shows the play icon in every case.
        if (prepared && mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        if (playIcon != null) {
            playIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees whatever close and notifyClosed have not already released.
        releasePlayer();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // A new Surface wraps each texture, since onSurfaceTextureDestroyed releases the previous
        // one.
        this.surface = new Surface(surface);
        // A surface arriving again after onStop with a player and a finished layout only
        // reattaches, keeping the prepared player and its position.
        if (stopped && mediaPlayer != null && videoWidth != 0) {
            // back from background
            mediaPlayer.setSurface(this.surface);
        } else {
            // On first arrival the spinner does not exist yet, so preparePlayer skips it; the
            // layout call that follows creates the spinner and every other control.
            preparePlayer();
            if (orientationSetting == 0) {
                layoutPortrait(width, height);
            } else {
                layoutLandscape(width, height);
            }
        }
    }

    /**
     * Narrow surface centered under the header; example with density 3 in a 1080 by 1920
     * container: outerHeight 1920 minus 312 is 1608, outerWidth is 1608 times 0.563 truncated to
     * 905, marginLeft 540 minus 452 is 88, marginTop 132.
     */
    private void layoutLandscape(int width, int height) {

        rootLayout.setBackgroundColor(Color.BLACK);
        int outerHeight = 0;
        int outerWidth = 0;
        int surfaceWidth = 0;
        int surfaceHeight = 0;
        int marginLeft = 0;
        int marginTop = 0;

        // Both orientation cases use the same formulas; only the container size differs.
        switch (configuration.orientation) {
        case Configuration.ORIENTATION_PORTRAIT:

            outerHeight = (int) (containerHeight - displayMetrics.density * (44 + 60));
            outerWidth = (int) (outerHeight * 0.563f);
            surfaceHeight = containerHeight;
            surfaceWidth = (int) (surfaceHeight * 0.563f);
            marginTop = (int) (displayMetrics.density * 44);
            marginLeft = (containerWidth / 2) - (outerWidth / 2);

            break;
        case Configuration.ORIENTATION_LANDSCAPE:
            outerHeight = (int) (containerHeight - displayMetrics.density * (44 + 60));
            outerWidth = (int) (outerHeight * 0.563f);
            surfaceHeight = containerHeight;
            surfaceWidth = (int) (surfaceHeight * 0.563f);
            marginTop = (int) (displayMetrics.density * 44);
            marginLeft = (containerWidth / 2) - (outerWidth / 2);
            break;
        default:// not reached
            break;
        }
        // Fullscreen uses the full container height and a width of 0.563 times it, 1080 in the
        // example above, while applyLayout gets the windowed outer size.
        landscapeWidth = surfaceWidth;
        landscapeHeight = surfaceHeight;
        videoWidth = outerWidth;
        videoHeight = outerHeight;
        videoMarginLeft = marginLeft;
        videoMarginTop = marginTop;
        applyLayout(displayMetrics, outerWidth, outerHeight, true);
    }

    /**
     * Computes a windowed surface 0.563 times as tall as wide, and a fullscreen size for
     * toggleFullscreen.
     */
    private void layoutPortrait(int width, int height) {
        int surfaceHeight = 0;
        int surfaceWidth = 0;
        int fullWidth = 0;
        int fullHeight = 0;
        int marginTop = 0;
        int marginLeft = 0;
        switch (configuration.orientation) {
        case Configuration.ORIENTATION_PORTRAIT:
            // Portrait example at density 3 in a 1080 by 1920 container: width 1080, height 1080
            // times 0.563 truncated to 608, marginLeft 0, marginTop 132.
            surfaceWidth = containerWidth;
            marginTop = (int) (displayMetrics.density * 44);
            marginLeft = (containerWidth / 2) - (surfaceWidth / 2);

            // Fullscreen width is the container height because fullscreen in portrait rotates the
            // surface 90 degrees; 1920 gives a fullscreen height of 1080.
            fullWidth = containerHeight;
            ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) videoViewLayout
                    .getLayoutParams();
            // Pushes the video area down 60 dp; toggleFullscreen removes and restores this same
            // margin.
            layout.setMargins(0, (int) (displayMetrics.density * 60), 0, 0);
            videoViewLayout.setLayoutParams(layout);

            surfaceHeight = (int) (surfaceWidth * 0.563f);
            fullHeight = (int) (fullWidth * 0.563f);

            break;
        case Configuration.ORIENTATION_LANDSCAPE:

            // Tablet landscape uses 60 percent of the width, for example 1536 of 2560 with
            // marginLeft 1280 minus 768 is 512.
            if (DeviceUtil.isTablet(context)) {
                surfaceWidth = (int) (containerWidth * 0.6);
                marginTop = (int) (displayMetrics.density * 44);
                marginLeft = (containerWidth / 2) - (surfaceWidth / 2);

                fullWidth = containerWidth;
                ViewGroup.MarginLayoutParams paramsVideo = (ViewGroup.MarginLayoutParams) videoViewLayout
                        .getLayoutParams();
                paramsVideo.setMargins(0, (int) (displayMetrics.density * 60), 0, 0);
                videoViewLayout.setLayoutParams(paramsVideo);

                surfaceHeight = (int) (surfaceWidth * 0.563f);
                fullHeight = (int) (fullWidth * 0.563f);

            } else {
                // Phone landscape fits height instead, leaving 104 dp for header and footer: at
                // density 3 in 1920 by 1080, height 768, width 768 times 1.778 truncated to 1365,
                // marginLeft 960 minus 682 is 278.
                surfaceHeight = (int) (containerHeight - 104 * displayMetrics.density);
                surfaceWidth = (int) (surfaceHeight * 1.778);
                marginTop = (int) (displayMetrics.density * 44);
                marginLeft = (containerWidth / 2) - (surfaceWidth / 2);

                fullWidth = containerWidth;
                fullHeight = (int) (fullWidth * 0.563f);

            }

            break;
        default:
            break;
        }
        landscapeWidth = fullWidth;
        landscapeHeight = fullHeight;

        videoWidth = surfaceWidth;
        videoHeight = surfaceHeight;
        videoMarginLeft = marginLeft;
        videoMarginTop = marginTop;
        // Passes false so the header and footer match the surface width and left margin rather
        // than the container.
        applyLayout(displayMetrics, surfaceWidth, surfaceHeight, false);

    }

    /**
     * Sizes the 44 dp header and 60 dp footer around the surface, fills their texts, places the
     * surface and its controls, then wires the control buttons.
     */
    private void applyLayout(DisplayMetrics d, int surfaceWidth, int surfaceHeight,
            boolean isLandscape) {
        Resources r = getResources();

        int renderMarginLeft = this.videoMarginLeft;
        int renderMarginTop = this.videoMarginTop;
        int frameMarginLeft = renderMarginLeft;
        // In the landscape layout mode the bars span the whole container from its left edge.
        if (isLandscape) {
            frameMarginLeft = 0;
        }
        int frameLayoutId = getResources().getIdentifier("jp_synotia_sdk_bg_frame_layout", "id",
                context.getPackageName());
        View frameLayoutView = rootView.findViewById(frameLayoutId);
        ViewGroup.LayoutParams frameLayoutParams = frameLayoutView.getLayoutParams();

        if (isLandscape) {
            frameLayoutParams.width = containerWidth;
        } else {
            frameLayoutParams.width = surfaceWidth;
        }

        frameLayoutParams.height = (int) (44 * d.density);
        frameLayoutView.setLayoutParams(frameLayoutParams);
        ViewGroup.MarginLayoutParams frameLayoutLayoutParams = (ViewGroup.MarginLayoutParams) frameLayoutView
                .getLayoutParams();
        frameLayoutLayoutParams.setMargins(frameMarginLeft, 0, 0, 0);
        frameLayoutView.setLayoutParams(frameLayoutLayoutParams);

        int frameLayoutUnderId = getResources().getIdentifier(
                "jp_synotia_sdk_bg_frame_layout_under", "id", context.getPackageName());
        View frameLayoutUnderView = rootView.findViewById(frameLayoutUnderId);
        ViewGroup.LayoutParams frameLayoutUnderParams = frameLayoutUnderView.getLayoutParams();

        if (isLandscape) {
            frameLayoutUnderParams.width = containerWidth;
        } else {
            frameLayoutUnderParams.width = surfaceWidth;
        }

        frameLayoutUnderParams.height = (int) (60 * d.density);
        frameLayoutUnderView.setLayoutParams(frameLayoutUnderParams);
        ViewGroup.MarginLayoutParams frameLayoutUnderLayoutParams = (ViewGroup.MarginLayoutParams) frameLayoutUnderView
                .getLayoutParams();
        // The footer sits below the header and the surface; in the layoutLandscape example its top
        // is 132 plus 1608, so its 180 pixels end at 1920, the container bottom.
        frameLayoutUnderLayoutParams.setMargins(frameMarginLeft, frameLayoutParams.height
                + surfaceHeight, 0, 0);
        frameLayoutUnderView.setLayoutParams(frameLayoutUnderLayoutParams);

        int textHeaderId = r.getIdentifier("jp_synotia_sdk_text_header", "id",
                context.getPackageName());
        TextView textHeaderView = (TextView) rootView.findViewById(textHeaderId);
        textHeaderView.setText(title);

        int textUnderId = r.getIdentifier("jp_synotia_sdk_text_under", "id", context.getPackageName());
        TextView textUnderView = (TextView) rootView.findViewById(textUnderId);
        textUnderView.setText(this.notice);
        ViewGroup.MarginLayoutParams textUnderParams = (ViewGroup.MarginLayoutParams) textUnderView
                .getLayoutParams();
        // Right margin is half the gap between container and footer widths, e.g. (1920 minus 1365)
        // over 2 is 277 in the phone landscape example.
        textUnderParams.setMargins(textUnderParams.leftMargin, textUnderParams.topMargin,
                (containerWidth - frameLayoutUnderParams.width) / 2,
                textUnderParams.bottomMargin);
        textUnderView.setLayoutParams(textUnderParams);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(surfaceWidth, surfaceHeight);

        surfaceLayout.setLayoutParams(params);
        ViewGroup.MarginLayoutParams surfaceParams = (ViewGroup.MarginLayoutParams) surfaceLayout.getLayoutParams();
        surfaceParams.setMargins(renderMarginLeft, renderMarginTop, 0, 0);
        surfaceLayout.setLayoutParams(surfaceParams);
        // layoutControls creates the volume and fullscreen buttons on first call, so it must run
        // before their click listeners are set below.
        layoutControls(surfaceWidth, surfaceHeight);
        playIcon.setVisibility(View.INVISIBLE);

        volumeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleVolume();
            }
        });

        fullscreenButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleFullscreen();
            }
        });
    }

    /**
     * Does nothing once the player is released; otherwise switches between the saved windowed
     * layout and the fullscreen size, then swaps the icon and flips the flag.
     */
    private void toggleFullscreen() {
        if (mediaPlayer != null) {
            Bitmap nextFullscreenIcon = null;
            if (fullscreen) {
                // Leaving fullscreen restores the saved size and margins, clears any rotation, and
                // puts back the 60 dp margin in the cases where layoutPortrait set it.
                fullscreenBackLayout.setVisibility(View.INVISIBLE);
                nextFullscreenIcon = ImageStore.getInstance(context).getBitmap(30);
                closeButton.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(videoWidth, videoHeight);
                surfaceLayout.setLayoutParams(params);
                ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) surfaceLayout
                        .getLayoutParams();
                layout.setMargins(videoMarginLeft, videoMarginTop, 0, 0);
                surfaceLayout.setLayoutParams(layout);
                layoutControls(videoWidth, videoHeight);
                switch (configuration.orientation) {
                case Configuration.ORIENTATION_PORTRAIT:

                    surfaceLayout.setRotation(0.0f);
                    if (orientationSetting == 0) {
                        ViewGroup.MarginLayoutParams layoutP = (ViewGroup.MarginLayoutParams) videoViewLayout
                                .getLayoutParams();
                        layoutP.setMargins(0, (int) (displayMetrics.density * (60)), 0, 0);
                        videoViewLayout.setLayoutParams(layoutP);
                    }

                    break;
                case Configuration.ORIENTATION_LANDSCAPE:

                    if (DeviceUtil.isTablet(context)) {

                        ViewGroup.MarginLayoutParams layoutL = (ViewGroup.MarginLayoutParams) videoViewLayout
                                .getLayoutParams();
                        layoutL.setMargins(0, (int) (displayMetrics.density * (60)), 0, 0);
                        videoViewLayout.setLayoutParams(layoutL);
                    }
                    break;

                default:
                    // not reached
                    break;
                }
            } else {
                // Entering fullscreen hides the close button, shows the backdrop and drops the
                // video area margin.
                fullscreenBackLayout.setVisibility(View.VISIBLE);
                nextFullscreenIcon = ImageStore.getInstance(context).getBitmap(29);
                closeButton.setVisibility(View.INVISIBLE);
                switch (configuration.orientation) {
                case Configuration.ORIENTATION_PORTRAIT:

                    if (orientationSetting == 0) {
                        ViewGroup.MarginLayoutParams layoutRL = (ViewGroup.MarginLayoutParams) videoViewLayout
                                .getLayoutParams();
                        layoutRL.setMargins(0, 0, 0, 0);
                        videoViewLayout.setLayoutParams(layoutRL);

                        // Lays the surface out landscape-sized and rotates it 90 degrees about its
                        // center; with 1920 by 1080 in a 1080 wide container the margins are left
                        // minus 420 and top 420, putting the center at 540, 960.
                        int lw = landscapeWidth;
                        int lh = landscapeHeight;

                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(lw, lh);
                        surfaceLayout.setLayoutParams(params);
                        layoutControls(lw, lh);
                        ViewGroup.MarginLayoutParams layoutR = (ViewGroup.MarginLayoutParams) surfaceLayout
                                .getLayoutParams();
                        layoutR.setMargins((int) (-(lw / 2) + (lh / 2) + ((containerWidth - lh) * 0.5)),
                                (lw / 2) - (lh / 2), lw * 2, 0);
                        surfaceLayout.setLayoutParams(layoutR);
                        surfaceLayout.setRotation(90.0f);
                    } else {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(landscapeWidth,
                                landscapeHeight);
                        surfaceLayout.setLayoutParams(params);
                        layoutControls(landscapeWidth, landscapeHeight);
                        ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) surfaceLayout
                                .getLayoutParams();
                        // The landscape layout mode on a portrait device centers the full-height
                        // surface horizontally with no rotation.
                        layout.setMargins(containerWidth / 2 - landscapeWidth / 2, 0, 0, 0);
                        surfaceLayout.setLayoutParams(layout);
                    }

                    break;
                case Configuration.ORIENTATION_LANDSCAPE:

                    ViewGroup.MarginLayoutParams layoutRL = (ViewGroup.MarginLayoutParams) videoViewLayout
                            .getLayoutParams();
                    layoutRL.setMargins(0, 0, 0, 0);
                    videoViewLayout.setLayoutParams(layoutRL);
                    RelativeLayout.LayoutParams layoutSurface = new RelativeLayout.LayoutParams(landscapeWidth,
                            landscapeHeight);
                    surfaceLayout.setLayoutParams(layoutSurface);
                    ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) surfaceLayout
                            .getLayoutParams();
                    // Centers the fullscreen surface in both directions of the container.
                    layout.setMargins(containerWidth / 2 - landscapeWidth / 2, containerHeight / 2
                            - landscapeHeight / 2, 0, 0);
                    surfaceLayout.setLayoutParams(layout);
                    layoutControls(landscapeWidth, landscapeHeight);
                    break;
                default:// not reached
                    break;
                }
            }
            // Icons are drawn at half their bitmap size taken as dip, the same sizing the buttons
            // got when created.
            fullscreenButton.setImageBitmap(ImageUtil.createResizedBitmap(nextFullscreenIcon,
                    ImageUtil.dipToPixel(displayMetrics, nextFullscreenIcon.getWidth() / 2),
                    ImageUtil.dipToPixel(displayMetrics, nextFullscreenIcon.getHeight() / 2)));
            fullscreen = !fullscreen;
        }
    }

    /**
     * The overlay must be laid out first, because the volume, fullscreen and progress positions
     * read its layout params.
     */
    private void layoutControls(int surfaceWidth, int surfaceHeight) {
        layoutOverlay(surfaceWidth, surfaceHeight);
        layoutPlayIcon(surfaceWidth, surfaceHeight);
        layoutVolumeButton(surfaceWidth, surfaceHeight);
        layoutFullscreenButton(surfaceWidth, surfaceHeight);
        layoutProgressBar(surfaceWidth, surfaceHeight);
        layoutSpinner(surfaceWidth, surfaceHeight);
    }

    /**
     * A half-transparent grey strip 40 dp tall along the bottom of the surface; at density 3 its
     * top margin is surfaceHeight minus 120.
     */
    private void layoutOverlay(int surfaceWidth, int surfaceHeight) {
        if (overlayView == null) {
            overlayView = new View(context);
            overlayView.setBackgroundColor(Color.argb(127, 171, 171, 171));
            surfaceLayout.addView(overlayView);
        }
        int overlayHeight = (int) (40 * displayMetrics.density);
        ViewGroup.LayoutParams params = overlayView.getLayoutParams();
        params.width = surfaceWidth;
        params.height = overlayHeight;
        overlayView.setLayoutParams(params);
        ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) overlayView.getLayoutParams();
        layout.setMargins(0, surfaceHeight - overlayHeight, 0, 0);
        overlayView.setLayoutParams(layout);
    }

    private void layoutSpinner(int surfaceWidth, int surfaceHeight) {
        if (spinner == null) {
            spinner = new ProgressBar(context, null, android.R.attr.progressBarStyleInverse);
            surfaceLayout.addView(spinner);
        }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) spinner.getLayoutParams();
        // Offsets the spinner 70 pixels up and left of the surface center.
        params.setMargins((surfaceWidth / 2) - 70, (surfaceHeight / 2) - 70, 0, 0);
        spinner.setLayoutParams(params);
    }

    private void layoutFullscreenButton(int surfaceWidth, int surfaceHeight) {
        if (fullscreenButton == null) {
            fullscreenButton = new ImageButton(context);
            fullscreenButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
            Bitmap fullscreenBitmap = ImageStore.getInstance(context).getBitmap(30);
            // The button's width is recorded so layoutProgressBar can leave room for it.
            fullscreenButtonWidth = fullscreenBitmap.getWidth() / 2;
            fullscreenButton.setImageBitmap(ImageUtil
                    .createResizedBitmap(fullscreenBitmap,
                            ImageUtil.dipToPixel(displayMetrics, fullscreenButtonWidth),
                            ImageUtil.dipToPixel(displayMetrics, fullscreenBitmap.getHeight() / 2)));
            surfaceLayout.addView(fullscreenButton);
        }
        ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) fullscreenButton.getLayoutParams();
        ViewGroup.LayoutParams overlayParams = overlayView.getLayoutParams();
        Bitmap fullscreenBmp = ((BitmapDrawable) fullscreenButton.getDrawable()).getBitmap();
        // Placed one and a half icon widths in from the overlay's right end and centered
        // vertically on the overlay strip.
        layout.setMargins((int) (overlayParams.width - fullscreenBmp.getWidth() * 1.5), surfaceHeight
                - (overlayParams.height / 2) - fullscreenBmp.getHeight() / 2, 0, 0);
        fullscreenButton.setLayoutParams(layout);
    }

    private void layoutVolumeButton(int surfaceWidth, int surfaceHeight) {
        if (volumeButton == null) {
            volumeButton = new ImageButton(context);
            volumeButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
            Bitmap volumeBitmap = ImageStore.getInstance(context).getBitmap(31);
            volumeButtonWidth = volumeBitmap.getWidth() / 2;
            volumeButton.setImageBitmap(ImageUtil.createResizedBitmap(volumeBitmap,
                    ImageUtil.dipToPixel(displayMetrics, volumeButtonWidth),
                    ImageUtil.dipToPixel(displayMetrics, volumeBitmap.getHeight() / 2)));
            surfaceLayout.addView(volumeButton);
        }
        ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) volumeButton.getLayoutParams();
        ViewGroup.LayoutParams overlayParams = overlayView.getLayoutParams();
        Bitmap volumeBmp = ((BitmapDrawable) volumeButton.getDrawable()).getBitmap();
        // Placed at the overlay's left edge, vertically centered on the strip.
        layout.setMargins(0, surfaceHeight - (overlayParams.height / 2) - volumeBmp.getHeight() / 2,
                0, 0);
        volumeButton.setLayoutParams(layout);
    }

    private void layoutProgressBar(int surfaceWidth, int surfaceHeight) {
        // Default of 70 percent of the width, used until both button widths are known.
        int progressBarWidth = (int) (surfaceWidth * 0.7f);
        if (progressBar == null) {
            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            surfaceLayout.addView(progressBar);
        }
        if (fullscreenButtonWidth != 0 && volumeButtonWidth != 0) {
            int distance = fullscreenButtonWidth + volumeButtonWidth;
            // Subtracts one and a half times both button widths in dip: widths 40 and 40 give 120
            // dp, 360 pixels at density 3, so 1080 leaves 720 centered at left margin 180.
            progressBarWidth = (int) (surfaceWidth - ((distance) + (distance * 0.5))
                    * displayMetrics.density);
        }
        ViewGroup.LayoutParams params = progressBar.getLayoutParams();
        params.width = progressBarWidth;
        params.height = 2;
        progressBar.setLayoutParams(params);
        ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) progressBar.getLayoutParams();
        ViewGroup.LayoutParams overlayParams = overlayView.getLayoutParams();
        // Sits just below the overlay's midline, e.g. 608 minus 60 plus 1 is 549 for a 608 pixel
        // surface.
        layout.setMargins((surfaceWidth - progressBarWidth) / 2, surfaceHeight
                - (overlayParams.height / 2) + 1, 0, 0);
        progressBar.setLayoutParams(layout);
    }

    private void layoutPlayIcon(int surfaceWidth, int surfaceHeight) {
        // Icon is 64 dp wide and 0.93 times that tall, 192 by 178 pixels at density 3, centered on
        // the surface.
        int playIconWidth = (int) (64 * displayMetrics.density);
        int playIconHeight = (int) (playIconWidth * 0.93);
        if (playIcon == null) {
            playIcon = new ImageView(context);
            Bitmap playIconBitmap = ImageStore.getInstance(context).getBitmap(20);
            playIcon.setImageBitmap(ImageUtil.createResizedBitmap(playIconBitmap, playIconWidth,
                    playIconHeight));
            surfaceLayout.addView(playIcon);
        }
        ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) playIcon.getLayoutParams();
        Bitmap playIconImage = ((BitmapDrawable) playIcon.getDrawable()).getBitmap();
        layout.setMargins((surfaceWidth / 2) - playIconWidth / 2, (surfaceHeight / 2)
                - playIconHeight / 2, 0, 0);
        playIcon.setLayoutParams(layout);
    }

    private void toggleVolume() {
        if (mediaPlayer != null && volumeButton != null) {
            Bitmap nextVolumeIcon = null;
            // Flips between muted and full volume and swaps between the two matching icons.
            if (this.volume == 0.0f) {
                this.volume = 1.0f;
                nextVolumeIcon = ImageStore.getInstance(context).getBitmap(32);
            } else {
                this.volume = 0.0f;
                nextVolumeIcon = ImageStore.getInstance(context).getBitmap(31);
            }
            volumeButton.setImageBitmap(ImageUtil.createResizedBitmap(nextVolumeIcon,
                    ImageUtil.dipToPixel(displayMetrics, nextVolumeIcon.getWidth() / 2),
                    ImageUtil.dipToPixel(displayMetrics, nextVolumeIcon.getHeight() / 2)));
            mediaPlayer.setVolume(volume, volume);
        }
    }

    private void preparePlayer() {
        try {
            // Shows the spinner only if an earlier layout created it.
            if (spinner != null) {
                spinner.setVisibility(View.VISIBLE);
            }
            if (mediaPlayer == null) {
                // noinspection deprecation
                mediaPlayer = new MediaPlayer();
            }
            // reset returns the player to its idle state so setDataSource is allowed even on a
            // reused player.
            mediaPlayer.reset();
            mediaPlayer.setSurface(surface);
            mediaPlayer.setLooping(false);
            mediaPlayer.setDataSource(videoUrl);
            // Sets prepared and tries to start; playback still waits for the slide-in to end.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    prepared = true;
                    startPlayback();
                }
            });
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Applies the current mute state before prepareAsync, so playback begins muted unless
            // the button was pressed.
            mediaPlayer.setVolume(volume, volume);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // A failure to set the data source goes through errorHandler, which shows the dialog.
            Message msg = new Message();
            Bundle b = new Bundle();
            b.putString(TEXT_WHAT, e.getMessage());
            msg.setData(b);
            errorHandler.sendMessage(msg);
        }
    }

    private void showErrorDialog() {
        Resources r = getResources();
        int title = r.getIdentifier("jp_synotia_sdk_video_err_title", "string",
                context.getPackageName());
        int message = r.getIdentifier("jp_synotia_sdk_video_err_message", "string",
                context.getPackageName());
        int button = r.getIdentifier("jp_synotia_sdk_video_err_ok_button", "string",
                context.getPackageName());
        // The OK button closes the fragment through close, reporting a stop when the video was not
        // finished.
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(button, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        close();
                    }
                }).show();

    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returns true so the texture is released along with the wrapping Surface; a new one
        // arriving goes through onSurfaceTextureAvailable.
        if (this.surface != null) {
            this.surface.release();
            this.surface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Samples the position on every frame; zero readings are skipped so playPosition keeps the
        // last positive value.
        if (progressBar != null && mediaPlayer != null && prepared) {
            int position = mediaPlayer.getCurrentPosition();
            if (position > 0) {
                playPosition = position;
                progressBar.setProgress(playPosition);
            }
        }
    }

    private void updateProgress() {
        if (mediaPlayer != null && progressBar != null) {
            progressBar.setMax(mediaPlayer.getDuration());
            progressBar.setProgress(playPosition);
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Reports completion only for a prepared player that has rendered past position 0.
        if (prepared && mediaPlayer != null && playPosition > 0) {
            final Context context = this.context;
            final Handler finishH = finishHandler;
            final Handler errH = errorHandler;
            final String videoId = this.videoId;
            final String userId = this.userId;
            ThreadManager.getThreadPool().submit(new Runnable() {

                @Override
                public void run() {
                    Message msg = new Message();
                    Bundle b = new Bundle();
                    HttpResponse res = null;
                    try {
                        res = VideoApiClient.getInstance(context).sendVideoComplete(Noah.getGameUserId(), videoId,
                                userId);
                        // An OK reply hands the body to finishHandler; any other status posts an
                        // empty error text and the dialog appears.
                        if (res.getStatusCode() == HttpURLConnection.HTTP_OK) {
                            String body = res.getContent(new StringContentLoader());
                            Logger.v("HTTP BODY:" + body);
                            b.putString(TEXT_FINISH, body);
                            msg.setData(b);
                            finishH.sendMessage(msg);
                        } else {
                            Logger.e("HTTP REQUEST FAILED: " + res.getStatusCode());
                            b.putString(TEXT_WHAT, "");
                            msg.setData(b);
                            errH.sendMessage(msg);
                        }
                    } catch (InvalidKeyException | NoSuchAlgorithmException | IOException e) {
                        b.putString(TEXT_WHAT, e.getMessage());
                        msg.setData(b);
                        errH.sendMessage(msg);
                    } finally {
                        if (res != null) {
                            res.close();
                        }
                    }
                }
            });
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error handled, so the player does not also call onCompletion.
        Message msg = new Message();
        Bundle b = new Bundle();
        b.putString(TEXT_WHAT, "what:" + String.valueOf(what) + " extra:" + String.valueOf(extra));
        msg.setData(b);
        errorHandler.sendMessage(msg);
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    // -- setScreenOrientation --

    @SuppressLint("InlinedApi")
    private void setScreenOrientation(int gameOrientation) {
        // Values 0 to 3 lock fixed orientations; 4 to 6 lock whatever rotation the display has
        // now; any other value follows the current configuration.
        switch (gameOrientation) {
        case 0:
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            break;

        case 1:
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            break;

        case 2:
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            break;

        case 3:
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            break;

        case 4:
            // fall through
        case 5:
            // fall through
        case 6:
            int gameOrientationFix = getScreenRotationOrientation();
            getActivity().setRequestedOrientation(gameOrientationFix);
            break;

        default:
            switch (configuration.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            default:
                // For an undefined configuration the raw argument is passed through as the
                // requested orientation.
                getActivity().setRequestedOrientation(gameOrientation);
                break;
            }
            break;
        }
    }

    /**
     * Maps the display's current rotation to the orientation constant that keeps it; rotation 0
     * and any other value give portrait.
     */
    private int getScreenRotationOrientation() {
        int currentOrientation;
        android.view.Display display = ((WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        switch (display.getRotation()) {
        case Surface.ROTATION_90:
            currentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            break;
        case Surface.ROTATION_180:
            currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            break;
        case Surface.ROTATION_270:
            currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            break;
        default:
            currentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            break;
        }
        return currentOrientation;
    }
}
