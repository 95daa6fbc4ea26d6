/*
 * Plays one video full screen, taking its source path and skip rules from the launching intent,
 * and finishes when playback completes or the user skips. onCreate locks the activity to the
 * orientation declared in the manifest, builds a VideoView and, when askStop is set, loads the
 * bitmaps and builds the views of a skip-confirmation dialog. onResume polls until the device is
 * unlocked and in that orientation, then attaches the layout and video. A touch release or the
 * back key either finishes at once or pauses behind the dialog. All dialog geometry is authored on
 * an 854x480 base and scaled once the window size is known.
 */
package jp.co.obranix.framework;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.ArrayList;

public final class VideoActivity extends Activity
{
	/**
	 * Base design resolution in units: long side 854, short side 480; onUpdateLayout maps them to
	 * the real width and height depending on which side is longer.
	 */
	private static final int LayoutShort = 480;
	private static final int LayoutLong  = 854;
	private static final int LayoutFontSize = 36;
	
	/**
	 * Dialog geometry in base units, turned into pixels by abs(); derived values are text X =
	 * (480-440)/2 = 20, skip button Y = 240-75 = 165 and cancel button X = 480-225 = 255.
	 */
	private static final int LayoutDialogWidth  = 480;
	private static final int LayoutDialogHeight = 240;
	private static final int LayoutTextWidth   = 440;
	private static final int LayoutTextHeight  = 220;
	private static final int LayoutTextX = (LayoutDialogWidth  - LayoutTextWidth ) / 2;
	private static final int LayoutTextY = 20;
	private static final int LayoutSkipButtonWidth  = 210;
	private static final int LayoutSkipButtonHeight = 45;
	private static final int LayoutSkipButtonX = 15;
	private static final int LayoutSkipButtonY = LayoutDialogHeight - 75;
	private static final int LayoutCancelButtonWidth  = 210;
	private static final int LayoutCancelButtonHeight = 45;
	private static final int LayoutCancelButtonX = LayoutDialogWidth - 225;
	private static final int LayoutCancelButtonY = LayoutDialogHeight - 75;

	/**
	 * Indices into bmps_; they match the order in which loadRes adds the images, so the two must
	 * change together, and they are valid only when askStop_ is true.
	 */
	private static final int IIDDialog           = 0;
	private static final int IIDSkipButton       = 1;
	private static final int IIDSkipButtonPressed = 2;
	private static final int IIDCancelButton     = 3;
	private static final int IIDCancelButtonPressed = 4;

	private Handler handler_;
	private RelativeLayout layout_;
	private VideoView video_;
	/**
	 * Bitmaps owned by this activity, recycled and cleared by unloadRes.
	 */
	private final ArrayList<Bitmap> bmps_ = new ArrayList<Bitmap>();
	private final RelativeLayout.LayoutParams videoParam_  = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

	/**
	 * Set from the isStoppable extra; when false, touch and back never end playback.
	 */
	private boolean isStoppable_;
	/**
	 * Set from the askStop extra; every dialog method does nothing unless it is true.
	 */
	private boolean askStop_;
	private int enableOrientation_;
	/**
	 * Makes setContentView run only on the first successful resume tick.
	 */
	private boolean isInitedUI_;
	/**
	 * Counts ready ticks still needed before the video is attached.
	 */
	private int resumeWaitCnt_;
	/**
	 * True while the dialog is shown and the video is paused; it blocks a second open.
	 */
	private boolean isAskingSkip_ = false;
	
	private ImageView skipDialog_;
	private final RelativeLayout.LayoutParams skipDialogParam_  = new RelativeLayout.LayoutParams(0, 0);
	private TextView text_;
	private final RelativeLayout.LayoutParams textParam_        = new RelativeLayout.LayoutParams(0, 0);
	private ImageView skipBtn_;
	private final RelativeLayout.LayoutParams skipBtnParam_     = new RelativeLayout.LayoutParams(0, 0);
	private ImageView cancelBtn_;
	private final RelativeLayout.LayoutParams cancelBtnParam_   = new RelativeLayout.LayoutParams(0, 0);

	private int width_  = 0;
	private int height_ = 0;
	private float scale_ = 1.f;
	private String askMessage_ = "";
	
	/**
	 * Resume polling period in milliseconds: integer 1000/15 = 66.
	 */
	private final int interval_ = 1000/15;
	private final int resumeWaitInterval_ = 1000/2;
	
	static native void onResumeNDK();
	static native void onSuspendNDK();
	
	/**
	 * Reads an asset through Utils.loadAssets and decodes it; decodeByteArray yields null for
	 * bytes it cannot decode.
	 */
	private static Bitmap loadAssetBitmap(final String aPath)
	{
		final byte[] data = Utils.loadAssets(aPath);
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}
	
	private void loadRes()
	{
		if (askStop_)
		{
			bmps_.add(loadAssetBitmap("movie/movie_skip_dialog.png"));
			bmps_.add(loadAssetBitmap("movie/movie_skip_btn_skip.png"));
			bmps_.add(loadAssetBitmap("movie/movie_skip_btn_skip_pressed.png"));
			bmps_.add(loadAssetBitmap("movie/movie_skip_btn_cxl.png"));
			bmps_.add(loadAssetBitmap("movie/movie_skip_btn_cxl_pressed.png"));
		}
	}
	
	/**
	 * Recycling frees pixel memory at once, so no view may still show these bitmaps; onDestroy
	 * calls destroyUI first for that reason.
	 */
	private void unloadRes()
	{
		for (int i = 0; i < bmps_.size(); i++)
		{
			final Bitmap bitmap = bmps_.get(i);
			bitmap.recycle();
		}
		bmps_.clear();
	}

	/**
	 * Needs loadRes to have run, since it reads bmps_ by index. The views stay detached until
	 * showSkipDialog; the skip button ends the activity, the cancel button closes the dialog and
	 * resumes playback.
	 */
	private void createUI()
	{
		if (askStop_)
		{
			skipDialog_ = new ImageView(this);
			skipDialog_.setImageBitmap(bmps_.get(IIDDialog));
			skipDialog_.setClickable(true);
			
			text_ = new TextView(this);
			text_.setText(askMessage_);
			text_.setTextColor(Color.rgb(0, 0, 0));
			text_.setHorizontallyScrolling(true);
			text_.setGravity(Gravity.CENTER_HORIZONTAL);
			
			skipBtn_ = new ImageView(this);
			skipBtn_.setClickable(true);
			skipBtn_.setPadding(0, 0, 0, 0);
			skipBtn_.setScaleType(ImageView.ScaleType.FIT_XY);
			skipBtn_.setOnTouchListener(
				new ImageButtonListener(skipBtn_, bmps_.get(IIDSkipButtonPressed), bmps_.get(IIDSkipButton),
				new View.OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
						finish();
					}
				}));
			
			cancelBtn_ = new ImageView(this);
			cancelBtn_.setClickable(true);
			cancelBtn_.setPadding(0, 0, 0, 0);
			cancelBtn_.setScaleType(ImageView.ScaleType.FIT_XY);
			cancelBtn_.setOnTouchListener(
				new ImageButtonListener(cancelBtn_, bmps_.get(IIDCancelButtonPressed), bmps_.get(IIDCancelButton),
				new View.OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
						// Clearing the flag after hiding lets the next touch release or back key
						// open the dialog again.
						hideSkipDialog();
						isAskingSkip_ = false;
						video_.start();
					}
				}));
		}
	}
	
	/**
	 * Each view is checked for null and for a parent, so this is safe after a partial onCreate or
	 * with the dialog either shown or hidden.
	 */
	private void destroyUI()
	{
		if (askStop_)
		{
			if (skipDialog_ != null)
			{
				if (skipDialog_.getParent() != null) {
					layout_.removeView(skipDialog_);
				}
				skipDialog_.setImageBitmap(null);
				skipDialog_ = null;
			}
			if (text_ != null)
			{
				if (text_.getParent() != null) {
					layout_.removeView(text_);
				}
				text_ = null;
			}
			if (skipBtn_ != null)
			{
				if (skipBtn_.getParent() != null) {
					layout_.removeView(skipBtn_);
				}
				skipBtn_.setImageBitmap(null);
				skipBtn_ = null;
			}
			if (cancelBtn_ != null)
			{
				if (cancelBtn_.getParent() != null) {
					layout_.removeView(cancelBtn_);
				}
				cancelBtn_.setImageBitmap(null);
				cancelBtn_ = null;
			}
		}
	}
	
	/**
	 * Centers the dialog in width_ and height_ and offsets every child from its top-left corner.
	 * Example for 1920x1080: scale_ is about 2.248, the dialog is (int)(480*2.248) = 1079 by 539
	 * px, so ofsX = (1920-1079)/2 = 420 and ofsY = (1080-539)/2 = 270. The shared LayoutParams
	 * objects are updated in place.
	 */
	private void updateUI(final int aWidth, final int aHeight)
	{
		if (askStop_)
		{
			final int ofsX = (width_  - abs(LayoutDialogWidth)) / 2;
			final int ofsY = (height_ - abs(LayoutDialogHeight)) / 2;
			
			skipDialogParam_.width = abs(LayoutDialogWidth);
			skipDialogParam_.height = abs(LayoutDialogHeight);
			skipDialogParam_.leftMargin = ofsX;
			skipDialogParam_.topMargin = ofsY;
			text_.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutFontSize * scale_);
			textParam_.width = abs(LayoutTextWidth);
			textParam_.height = abs(LayoutTextHeight);
			textParam_.leftMargin = abs(LayoutTextX) + ofsX;
			textParam_.topMargin = abs(LayoutTextY) + ofsY;
			skipBtnParam_.width = abs(LayoutSkipButtonWidth);
			skipBtnParam_.height = abs(LayoutSkipButtonHeight);
			skipBtnParam_.leftMargin = abs(LayoutSkipButtonX) + ofsX;
			skipBtnParam_.topMargin = abs(LayoutSkipButtonY) + ofsY;
			cancelBtnParam_.width = abs(LayoutCancelButtonWidth);
			cancelBtnParam_.height = abs(LayoutCancelButtonHeight);
			cancelBtnParam_.leftMargin = abs(LayoutCancelButtonX) + ofsX;
			cancelBtnParam_.topMargin = abs(LayoutCancelButtonY) + ofsY;
		}
	}

	/**
	 * The parent checks make repeated calls harmless. The add order sets the drawing order: the
	 * dialog image first, then the text and buttons above it.
	 */
	private void showSkipDialog()
	{
		if (askStop_)
		{
			if (skipDialog_.getParent() == null) {
				layout_.addView(skipDialog_, skipDialogParam_);
			}
			if (text_.getParent() == null) {
				layout_.addView(text_, textParam_);
			}
			if (skipBtn_.getParent() == null) {
				layout_.addView(skipBtn_, skipBtnParam_);
			}
			if (cancelBtn_.getParent() == null) {
				layout_.addView(cancelBtn_, cancelBtnParam_);
			}
		}
	}

	private void hideSkipDialog()
	{
		if (askStop_)
		{
			if (skipDialog_.getParent() != null) {
				layout_.removeView(skipDialog_);
			}
			if (text_.getParent() != null) {
				layout_.removeView(text_);
			}
			if (skipBtn_.getParent() != null) {
				layout_.removeView(skipBtn_);
			}
			if (cancelBtn_.getParent() != null) {
				layout_.removeView(cancelBtn_);
			}
		}
	}
	
	/**
	 * Converts base units to pixels with scale_, truncating toward zero.
	 */
	private int abs(final int s)
	{
		return (int)(s * scale_);
	}
	
	/**
	 * Uses the smaller of the two axis ratios so the whole base layout fits. Example portrait
	 * 1080x1920: wscale = 1080/480 = 2.25, hscale = 1920/854 ≈ 2.248, so scale_ ≈ 2.248.
	 */
	private void onUpdateLayout(final int aLeft, final int aTop, final int aWidth, final int aHeight)
	{
		float wscale, hscale;
		width_  = aWidth;
		height_ = aHeight;
		if (width_ >= height_)
		{
			wscale = (float)width_  / LayoutLong;
			hscale = (float)height_ / LayoutShort;
		} else {
			wscale = (float)width_  / LayoutShort;
			hscale = (float)height_ / LayoutLong;
		}
		scale_ = (wscale < hscale) ? wscale : hscale;
		updateUI(aWidth, aHeight);
	}
	
	///////////////////////////////////////////////////////////////////////////
	// オーバーライド
	@Override
	protected final void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try
		{
			handler_ = new Handler();
			
			layout_ = new RelativeLayout(this);
			layout_.setGravity(Gravity.CENTER);
			{
				// Landscape is the default when the package lookup fails or no activity entry
				// matches this class.
				enableOrientation_ = Configuration.ORIENTATION_LANDSCAPE;
				try
				{
					final PackageManager pm = getPackageManager();
					final PackageInfo pi = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
					for (final ActivityInfo ai : pi.activities)
					{
						if (ai.name.equals(getLocalClassName()))
						{
							if (ai.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
								enableOrientation_ = Configuration.ORIENTATION_PORTRAIT;
							} else {
								enableOrientation_ = Configuration.ORIENTATION_LANDSCAPE;
							}
							break;
						}
					}
				}
				catch (final Throwable e) {}
				
				// Only portrait or landscape is requested; any other manifest orientation becomes
				// landscape.
				setRequestedOrientation((enableOrientation_ == Configuration.ORIENTATION_PORTRAIT) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			
			final Intent intent = getIntent();
			isStoppable_        = intent.getBooleanExtra("isStoppable", false);
			askStop_            = intent.getBooleanExtra("askStop", false);
			// The askMessage extra must be present even when askStop is false, because replace is
			// called on it unconditionally; each '|' becomes a line break.
			askMessage_         = intent.getStringExtra("askMessage");
			askMessage_         = askMessage_.replace('|', '\n');

			video_ = new VideoView(this);
			// Playback starts as soon as the player is prepared, and completion closes the
			// activity.
			video_.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{
				@Override
				public void onPrepared(final MediaPlayer mp)
				{
					video_.start();
				}
			});
			video_.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(final MediaPlayer mp)
				{
					finish();
				}
			});
			final String spath = intent.getStringExtra("path");
			final String FILE_PREFIX = "file://";
			final String RES_PREFIX = "resource://";
			final String ASSET_PREFIX = "asset://";
			if (spath.indexOf(FILE_PREFIX) == 0)
			{
				final String fname = spath.substring(FILE_PREFIX.length());
				String filesDir = getFilesDir().toString();
				// A slash is appended only when the directory string does not already end in one.
				if (!filesDir.isEmpty() && filesDir.charAt(filesDir.length()-1) != '/')
				{
					filesDir += "/";
				}
				final String filePath = filesDir + fname;
				video_.setVideoPath(filePath);
			}
			else if (spath.indexOf(RES_PREFIX) == 0)
			{
				String fname = spath.substring(RES_PREFIX.length());
				int ext = fname.lastIndexOf('.');
				if (ext >= 0)
				{
					fname = fname.substring(0, ext);
				}
				final int rid = getResources().getIdentifier(fname, "raw", this.getPackageName());
				final String filePath = "android.resource://" + getPackageName() + "/" + rid;
				video_.setVideoPath(filePath);
			}
			else if (spath.indexOf(ASSET_PREFIX) == 0)
			{
				finish();
			}
			else
			{
				finish();
			}
			
			loadRes();
			createUI();
		}
		catch (final Throwable e)
		{
		}
	}
	
	@Override
	protected void onDestroy()
	{
		try
		{
			// Views release their bitmaps before unloadRes recycles them.
			destroyUI();
			unloadRes();

			// Listeners are cleared first so stopping playback cannot call back into this
			// activity.
			video_.setOnPreparedListener(null);
			video_.setOnCompletionListener(null);
			video_.stopPlayback();
			if (video_.getParent() != null) {
				layout_.removeView(video_);
			}
			video_ = null;
		}
		catch (final Throwable e)
		{
		}
		super.onDestroy();
	}
	
	@Override
	protected final void onResume()
	{
		super.onResume();

		try
		{
			onResumeNDK();
			// Polls every interval_ until the screen is unlocked and in the locked orientation.
			handler_.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					boolean ok = false;
					boolean isEnableUI = false;
					
					if (!isDeviceLocked())
					{
						final Configuration config = getResources().getConfiguration();
						if (enableOrientation_ == Configuration.ORIENTATION_UNDEFINED || enableOrientation_ == config.orientation)
						{
							isEnableUI = true;
						}
					}
					
					if (!isEnableUI)
					{
						// Any not-ready tick resets the counter, so after a disruption seven ready
						// ticks must pass (about 7*66 = 462 ms) before the eighth attaches the
						// video; with the counter at 0 the first ready tick attaches at once.
						resumeWaitCnt_ = 7;
					} else if (resumeWaitCnt_ > 0)
					{
						resumeWaitCnt_--;
					} else
					{
						if (!isInitedUI_)
						{
							isInitedUI_ = true;
							setContentView(layout_);
						}

						// onPause detaches the video, so it is added again on each resume.
						if (video_.getParent() == null)
						{
							layout_.addView(video_, videoParam_);
						}
						ok = true;
					}
					if (!ok)
					{
						handler_.postDelayed(this, interval_);
					}
				}
			}
			, interval_);
		} catch (final Throwable e) {
			finish();
		}
	}
	
	@Override
	protected final void onPause()
	{
		try
		{
			handler_.removeCallbacksAndMessages(null);	// 表示待ちの処理は onResume でまた始める
			onSuspendNDK();
			if (video_.getParent() != null) {
				layout_.removeView(video_);
			}
			video_.pause();
			// The dialog is closed on pause and the video stays paused.
			if (isAskingSkip_)
			{
				isAskingSkip_ = false;
				hideSkipDialog();
			}
		}
		catch (final Throwable e)
		{
		}
		super.onPause();
	}
	
	@Override
	public final boolean onTouchEvent(MotionEvent event)
	{
		try
		{
			// Masking drops the pointer-index bits so multi-touch actions match their cases.
			final int maskedAction = event.getAction() & MotionEvent.ACTION_MASK;
			switch (maskedAction)
			{
			case MotionEvent.ACTION_POINTER_DOWN:
				break;
				
			case MotionEvent.ACTION_DOWN:
				break;

			case MotionEvent.ACTION_CANCEL:
				break;

			case MotionEvent.ACTION_POINTER_UP:
			// Any finger release acts; the dialog opens only once while it is already asking.
			case MotionEvent.ACTION_UP:
				if (isStoppable_)
				{
					if (askStop_)
					{
						if (!isAskingSkip_)
						{
							isAskingSkip_ = true;
							showSkipDialog();
							video_.pause();
						}
					} else {
						finish();
					}
				}
				break;
			}
		}
		catch (final Throwable e)
		{
			finish();
		}
		// The event is still passed to the base class after handling.
		return super.onTouchEvent(event);
	}
	
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public final boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean ret;
		
		switch (keyCode)
		{
		// Back is handled on release and super.onKeyUp is not called, so the default back handling
		// is skipped; the key ends playback only through the branches above.
		case KeyEvent.KEYCODE_BACK:
			if (isStoppable_)
			{
				if (askStop_)
				{
					if (!isAskingSkip_)
					{
						isAskingSkip_ = true;
						showSkipDialog();
						video_.pause();
					}
				} else {
					finish();
				}
			}
			ret = false;
			break;

		default:
			ret = super.onKeyUp(keyCode, event);
			break;
		}
		return ret;
	}

	/**
	 * Recomputes the scale on every focus change from the default display size.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		final WindowManager wm = getWindowManager();
		final Display disp = wm.getDefaultDisplay();
		onUpdateLayout(0, 0, disp.getWidth(), disp.getHeight());
	}
	
	/**
	 * True while the lock screen restricts input, which holds off the resume polling.
	 */
	private boolean isDeviceLocked() {
	    KeyguardManager keyMgr = (KeyguardManager) getSystemService(Activity.KEYGUARD_SERVICE);
	    return keyMgr.inKeyguardRestrictedInputMode();
	}
}
