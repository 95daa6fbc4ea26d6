/*
 * Shows a busy indicator as an overlay: a translucent black panel, a message text and a 12-frame
 * spinner cut from one asset. onCreate loads the frames and builds the views. start(msg,x,y)
 * positions them around a point and attaches them, end detaches them, and onDestroy releases both
 * views and frames. While resumed, the Handler reposts run every interval_ to advance the spinner
 * frame. start relies on scale_ having been set by onUpdateLayout.
 */
package jp.co.obranix.framework;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

//------------------------------------------------------------------------------
public final class Indicator extends RelativeLayout implements Runnable {
	private final Handler	handler_	= new Handler();
	/**
	 * Integer division gives 66 ms per frame, roughly 15 animation steps per second.
	 */
	private final int		interval_	= 1000/15;
	/**
	 * Shared layout scale; every pixel size in start is a base size multiplied by it.
	 */
	private float			scale_;
	private	Activity		activity_;
	private ImageView		indicator_;
	private TextView		indicatorText_;
	private View			indicatorBase_;
	
	/**
	 * Reused layout params, rewritten on each start; updateViewLayout applies them to views that
	 * are already attached.
	 */
	private LayoutParams	indicatorBaseParam_	= new LayoutParams(0,0);
	private LayoutParams	indicatorTextParam_	= new LayoutParams(0,0);
	private LayoutParams	indicatorParam_	= new LayoutParams(0,0);
	private int				cnt_;
	
	//------------------------------------------------------------------------------	
	public	Indicator(final Activity activity) {
		super(activity);
		this.activity_		= activity;
 	}
	
	//------------------------------------------------------------------------------
	public	void	onCreate() {
		loadRes();
		createUI();
	}
	
	//------------------------------------------------------------------------------
	public	void	onDestroy() {
		destroyUI();
		unloadRes();
	}
	
	//------------------------------------------------------------------------------
	public	void	onUpdateLayout(final int x,final int y,final int w,final int h) {
		final int shortLen = w<h?w:h;
		final int longLen = w<h?h:w;
		
		final float shortScale=shortLen/640.0f;
		final float longScale=longLen/960.0f;
		scale_ = shortScale<longScale?shortScale:longScale;
		
		Display disp = this.activity_.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		disp.getMetrics(metrics);
		indicatorText_.setTextSize(TypedValue.COMPLEX_UNIT_PX,24.0f*scale_);
	}
	//------------------------------------------------------------------------------
	public	void	onResume() {
		// Starts the frame loop. run reposts itself, so onSuspend's removeCallbacks is what stops
		// it.
		handler_.postDelayed(this, interval_);
	}
	
	//------------------------------------------------------------------------------
	public	void	onSuspend() {
		handler_.removeCallbacks(this);
	}
	
	//------------------------------------------------------------------------------
	public	void	start() {
	}
	
	//------------------------------------------------------------------------------
	public	void	start(final String msg,final int x,final int y) {
		final int idcTextW = (int)(192.0f*scale_);
		final int idcTextH = (int)( 48.0f*scale_);
		final int idcBaseW = (int)(144.0f*scale_);
		final int idcBaseH = (int)(192.0f*scale_);
		final int idcSize  = (int)( 96.0f*scale_);
		final int idcFrameOrgX = x;
		final int idcFrameOrgY = y - idcBaseH / 2;		
		final int idcBaseX = idcFrameOrgX - idcBaseW / 2;
		final int idcBaseY = idcFrameOrgY + (int)(48.0f*scale_);
		final int idcTextX = idcFrameOrgX - idcTextW / 2;
		final int idcTextY = idcFrameOrgY + (int)(160.0f*scale_);
		final int idcX = idcFrameOrgX - idcSize / 2;
		final int idcY = idcFrameOrgY + (int)(64.0f*scale_);

		indicatorBaseParam_.width = idcBaseW;
		indicatorBaseParam_.height = idcBaseH;
		indicatorBaseParam_.leftMargin = idcBaseX;
		indicatorBaseParam_.topMargin = idcBaseY;
		indicatorTextParam_.width = idcTextW;
		indicatorTextParam_.height = idcTextH;
		indicatorTextParam_.leftMargin = idcTextX;
		indicatorTextParam_.topMargin = idcTextY;
		indicatorParam_.width = idcSize;
		indicatorParam_.height = idcSize;
		indicatorParam_.leftMargin = idcX;
		indicatorParam_.topMargin = idcY;
		indicatorText_.setText(msg);
		// Choosing between add and update by parent lets start be called again while the indicator
		// is shown, which just moves it and changes its text. The add order puts the panel behind
		// the text and the spinner.
		if(indicatorBase_.getParent()==null) {
			addView(indicatorBase_, indicatorBaseParam_);
		}
		else {
			updateViewLayout(indicatorBase_,indicatorBaseParam_);
		}
		if(indicatorText_.getParent()==null) {
			addView(indicatorText_, indicatorTextParam_);
		}
		else {
			updateViewLayout(indicatorText_,indicatorTextParam_);
		}
		if(indicator_.getParent()==null) {
			addView(indicator_, indicatorParam_);
		}
		else {
			updateViewLayout(indicator_,indicatorParam_);
		}
	}
	
	//------------------------------------------------------------------------------
	public	void	end() {
		if(indicatorBase_.getParent()!=null) {
			removeView(indicatorBase_);
		}
		if(indicatorText_.getParent()!=null) {
			removeView(indicatorText_);
		}
		if(indicator_.getParent()!=null) {
			removeView(indicator_);
		}
	}
	
	//------------------------------------------------------------------------------
	@Override
	public void run() {
		// Reposting after each frame keeps the loop going until onSuspend removes it.
		runIndicator();
		handler_.postDelayed(this, interval_);
	}

	//------------------------------------------------------------------------------
	// インジケーターアニメーション
	//------------------------------------------------------------------------------
	public void runIndicator() {
		// The frame index cycles 0 through 11 and wraps.
		cnt_ = (cnt_+1)%BMP_INDICATOR_ANIME_NUM;
		indicator_.setImageBitmap(null);
		indicator_.setImageBitmap(getBitmap(BMP_ID_INDICATOR+cnt_));
	}

	//------------------------------------------------------------------------------
	private	void	createUI() {
		indicatorBase_ = new View(activity_);
		indicatorBase_.setBackgroundColor(Color.argb(192,0,0,0));
		indicatorText_ = new TextView(activity_);
		indicatorText_.setTextColor(Color.WHITE);
		indicatorText_.setGravity(android.view.Gravity.BOTTOM|android.view.Gravity.CENTER_HORIZONTAL);
		indicator_ = new ImageView(activity_);
		// The spinner starts on frame 0.
		indicator_.setImageBitmap(getBitmap(BMP_ID_INDICATOR+0));
	}

	//------------------------------------------------------------------------------
	private	void	destroyUI() {
		if(indicatorBase_!=null) {
			if(indicatorBase_.getParent()!=null) {
				removeView(indicatorBase_);
			}
		}
		indicatorBase_ = null;
		if(indicatorText_!=null) {
			if(indicatorText_.getParent()!=null) {
				removeView(indicatorText_);
			}
		}
		indicatorText_ = null;
		if(indicator_!=null) {
			if(indicator_.getParent()!=null) {
				indicator_.setImageBitmap(null);
				removeView(indicator_);
			}
		}
		indicator_ = null;
	}
	
	//------------------------------------------------------------------------------
	//リソース読み込み関連
	//------------------------------------------------------------------------------
	static final private int BMP_ID_INDICATOR=0;
	static final private int	BMP_INDICATOR_ANIME_NUM = 12;
	/**
	 * The array has length 13, covering the 12 frame slots 0 to 11; unloadRes walks every slot and
	 * skips nulls.
	 */
	static final private int BMP_ID_MAX_NUM=BMP_ID_INDICATOR+BMP_INDICATOR_ANIME_NUM+1;
	private final Bitmap []bitmaps_=new Bitmap[BMP_ID_MAX_NUM];

	//------------------------------------------------------------------------------
	void loadRes() {
		{
			// The asset is one horizontal strip: frame i is the 72x72 square starting at x = i*72,
			// so slicing needs a strip at least 864 px wide.
			final byte[] data=Utils.loadAssets("indicator.png");
			final Bitmap bmp  = BitmapFactory.decodeByteArray(data, 0, data.length);
			for(int i=0;i<BMP_INDICATOR_ANIME_NUM;i++) {
				bitmaps_[BMP_ID_INDICATOR+i]=Bitmap.createBitmap(bmp,i*72,0,72,72);
			}
			bmp.recycle();
		}
	}

	//------------------------------------------------------------------------------
	void unloadRes() {
		// Recycles and nulls each frame, so a second call does nothing.
		for(int i=0;i<BMP_ID_MAX_NUM;i++){
			if(bitmaps_[i]!=null){
				bitmaps_[i].recycle();
				bitmaps_[i]=null;
			}
		}
	}
	//------------------------------------------------------------------------------
	Bitmap	getBitmap(final int rid){
		// There is no range check, so rid must fall within 0 to 12.
		return bitmaps_[rid];
	}
}
