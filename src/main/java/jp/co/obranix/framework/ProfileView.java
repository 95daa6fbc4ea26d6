/*
 * Shows a two-step profile dialog inside a RelativeLayout: an input screen where the user types a
 * nickname (and, in MdAll mode, picks a gender), then a confirmation screen that submits it. The
 * host calls onCreate, then onUpdateLayout, then start(name, gender, mode); while resumed, a
 * Handler re-posts run every 50 ms, and runProfile tears down the old screen and builds the new
 * one whenever nextPhase_ differs from phase_. Name checks run a ProfChecker on a background
 * thread, and confirmation runs a ProfChanger; each tick, the UI thread polls the worker's
 * volatile phase code and reacts to its status. Results leave as UIEvent objects posted to
 * EventQueue, and the hasCheck flags let dialogs dismissed by onSuspend be shown again by
 * onResume.
 */
package jp.co.obranix.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Implements Runnable so the view itself can be posted to handler_ as its own periodic tick.
 */
public class ProfileView extends RelativeLayout implements Runnable{
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the view, so run
	 * and every poll of the worker threads execute on that thread.
	 */
	private final Handler handler_ = new Handler();
	/**
	 * Tick period in milliseconds: 50 ms gives about 20 ticks per second, which is also the frame
	 * rate of the loading indicators.
	 */
	private final int interval_ = 50;
	
	/**
	 * Values for the mode argument of start. The code only ever tests mode_ == MdAll, so any other
	 * value behaves like MdNameOnly: no gender row, and the change-gender flag sent to the server
	 * is false.
	 */
	public static final int MdAll = 0;
	public static final int MdNameOnly = 1;
	
	private Activity activity_;
	private float scale_;
	private int width_;
	private int height_;
	
	/**
	 * Screen states. PHASE_NONE has no views and no per-tick work.
	 */
	private int PHASE_NONE = 0;
	private int PHASE_INPUT = 1;
	private int PHASE_CONFIRM = 2;
	
	/**
	 * phase_ is the screen currently built. nextPhase_ is what click and result handlers request.
	 * runProfile applies the request on the next tick, so a handler never destroys the views it is
	 * running inside.
	 */
	private int phase_ = PHASE_NONE;
	private int nextPhase_ = PHASE_NONE;
	
	/**
	 * After start this is always GENDER_MALE or GENDER_FEMALE, until onRunCNF copies in the
	 * server's value on ST_NO_RIGHT.
	 */
	private int gender_;
	private int mode_;
	/**
	 * Last decided nickname. It must not be null, because onCreateIN and onDecideNameInputIN call
	 * equals on it. onDecideNameInputIN overwrites it with the whitespace-stripped text, and both
	 * worker requests and the confirm screen read it.
	 */
	private String name_;
	
	
	/******************************************************************************************/
	/**
	 * ウィンドウ関連
	 */
	private final RelativeLayout.LayoutParams windowParam_ = new RelativeLayout.LayoutParams(0, 0);
	/**
	 * Background image for the whole dialog. It is made clickable so it consumes touches that land
	 * on it rather than passing them to views behind it.
	 */
	private ImageView window_;
	
	/**
	 * Owns every bitmap the view uses. The int fields below are positions in this list, assigned
	 * by loadRes in insertion order, and unloadRes recycles them all.
	 */
	private final ArrayList<Bitmap> bmps_ = new ArrayList<Bitmap>();
	private int bmpIndexAuth_;
	/**
	 * The indicator animation frames occupy positions bmpIndexIndicatorOfs_ through
	 * bmpIndexIndicatorOfs_ + bmpIndexIndicatorNum_ - 1.
	 */
	private int bmpIndexIndicatorOfs_;
	private int bmpIndexIndicatorNum_;
	private int bmpConfBtnOff_;
	private int bmpConfBtnOn_;
	private int bmpCxlBtnOff_;
	private int bmpCxlBtnOn_;
	
	private int bmpFixBtnOff_;
	private int bmpFixBtnOn_;

	private int bmpOkBtnOff_;
	private int bmpOkBtnOn_;
	
	private int bmpRuleBtnOff_;
	private int bmpRuleBtnOn_;
	
	/******************************************************************************************/
	/**
	 * 入力画面要素
	 */
	private boolean nowIndicatorIN_;
	/**
	 * Current indicator frame of the input screen, always in 0 to bmpIndexIndicatorNum_ - 1.
	 */
	private int indicatorCntIN_;
	private ImageView indicatorIN_;
	
	private TextView nmeLabelIN_;
	private TextView nmeWarnLabelIN_;
	private EditText nmeEditIN_;
	private TextView nmeErrIN_;

	private TextView gdrLabelIN_;
	private RadioGroup radioGrpIN_;
	private RadioButton maleBtnIN_;
	private RadioButton femaleBtnIN_;
	private TextView warnLabelIN_;
	
	private ImageView cnfBtnIN_;
	private ImageView cxlBtnIN_;
	
	/**
	 * These parameter objects are final and reused; each onCreateIN rewrites their sizes and
	 * margins for the current scale and mode.
	 */
	private final RelativeLayout.LayoutParams nmeLabelPrmIN_ = new RelativeLayout.LayoutParams(0, 0);
	private final RelativeLayout.LayoutParams nmeWarnLabelPrmIN_ = new RelativeLayout.LayoutParams(0, 0);
	private final RelativeLayout.LayoutParams nmeEditPrmIN_ = new RelativeLayout.LayoutParams(0, 0);
	private final RelativeLayout.LayoutParams nmeErrPrmIN_ = new RelativeLayout.LayoutParams(0, 0);
	
	private final RelativeLayout.LayoutParams gdrLabelPrmIN_ = new RelativeLayout.LayoutParams(0, 0);
	private final RelativeLayout.LayoutParams radioGrpPrmIN_ = new RelativeLayout.LayoutParams(0, 0);
	private final RelativeLayout.LayoutParams maleBtnPrmIN_ = new RelativeLayout.LayoutParams(0, 0);
	private final RelativeLayout.LayoutParams femaleBtnPrmIN_ = new RelativeLayout.LayoutParams(0, 0);
	private final RelativeLayout.LayoutParams warnLabelPrmIN_ = new RelativeLayout.LayoutParams(0, 0);
	
	private final RelativeLayout.LayoutParams cnfBtnPrmIN_ = new RelativeLayout.LayoutParams(0, 0);
	private final RelativeLayout.LayoutParams cxlBtnPrmIN_ = new RelativeLayout.LayoutParams(0, 0);
	
	private final RelativeLayout.LayoutParams indicatorPrmIN_ = new RelativeLayout.LayoutParams(0, 0);
	
	/**
	 * Text size in the 480-unit design space; views multiply it by scale_, so a scale of 1.5 gives
	 * 30 px.
	 */
	private final static int FONT_SIZE = 20;
	private final static int GENDER_MALE = 1;
	private final static int GENDER_FEMALE = 2;
	
	/**
	 * Non-null only while a name check is outstanding; onRunIN polls it and clears it once the
	 * worker finishes.
	 */
	private ProfChecker checkerIN_;
	private AlertDialog retryDlgIN_;
	/**
	 * Records that the retry dialog should be visible, so onResumeIN can show it again after
	 * onSuspendIN dismissed it.
	 */
	private boolean hasCheckRetryDlgIN_;
	
	/******************************************************************************************/
	/**
	 * 確認画面要素
	 */
	private boolean nowIndicatorCNF_;
	private int loadingCntCNF_;
	private ImageView indicatorCNF_;
	
	private TextView checkCNF_;
	
	private TextView nmeLabelCNF_;
	private TextView nmeCNF_;
	
	private TextView gdrLabelCNF_;
	private TextView gdrCNF_;
	
	private TextView warnCNF_;
	
	private ImageView yesBtnCNF_;
	private ImageView noBtnCNF_;
	private ImageView checkRuleBtnCNF_;
	
	private final RelativeLayout.LayoutParams checkPrmCNF_ = new RelativeLayout.LayoutParams(0, 0);

	private final RelativeLayout.LayoutParams nmeLabelPrmCNF_ = new RelativeLayout.LayoutParams(0, 0);
	private final RelativeLayout.LayoutParams nmePrmCNF_ = new RelativeLayout.LayoutParams(0, 0);
	
	private final RelativeLayout.LayoutParams gdrLabelPrmCNF_ = new RelativeLayout.LayoutParams(0, 0);
	private final RelativeLayout.LayoutParams gdrPrmCNF_ = new RelativeLayout.LayoutParams(0, 0);
	
	private final RelativeLayout.LayoutParams warnPrmCNF_ = new RelativeLayout.LayoutParams(0, 0);

	private final RelativeLayout.LayoutParams yesBtnPrmCNF_ = new RelativeLayout.LayoutParams(0, 0);
	private final RelativeLayout.LayoutParams noBtnPrmCNF_ = new RelativeLayout.LayoutParams(0, 0);
	private final RelativeLayout.LayoutParams checkRuleBtnPrmCNF_ = new RelativeLayout.LayoutParams(0, 0);

	private final RelativeLayout.LayoutParams indicatorPrmCNF_ = new RelativeLayout.LayoutParams(0, 0);
	
	/**
	 * Non-null only while a profile change is outstanding; onRunCNF polls it and clears it once
	 * the worker finishes.
	 */
	private ProfChanger changerCNF_;
	private AlertDialog okDlgCNF_;
	/**
	 * These three flags record which confirm-screen dialog is logically open, for re-showing in
	 * onResumeCNF.
	 */
	private boolean hasCheckOkDlgCNF_ = false;
	private AlertDialog ignoreDlgCNF_;
	private boolean hasCheckIgnoreDlgCNF_ = false;
	private AlertDialog retryDlgCNF_;
	private boolean hasCheckErrDlgCNF_ = false;
	
	
	/******************************************************************************************/
	/**
	 * 初期化関連
	 * @param activity
	 */
	public ProfileView(final Activity activity){
		super(activity);
		// Only stores the activity; bitmaps and the window are created later, in onCreate.
		activity_ = activity;
	}
    
	public void onCreate(){
		// loadRes must run first, because createWindow reads bmps_.get(bmpIndexAuth_).
		loadRes();
		createWindow();
		// The window is added with windowParam_, whose size stays 0 by 0 until onUpdateLayout
		// writes into that same object.
		addView(window_, windowParam_);
	}
	
	public void onDestroy(){
		// The window is removed only if it is still attached, since it may already have been
		// detached.
		if(window_.getParent() != null){
			removeView(window_);
		}
		// The window's bitmap is cleared before unloadRes recycles the bitmaps it was showing.
		destroyWindow();
		unloadRes();
	}

	public void onUpdateLayout(int x, int y, int w, int h){
		width_ = w;
		height_ = h;
		
		// Everything is laid out on a 480 by 480 design square scaled by the smaller ratio.
		// Example: w=800, h=480 gives hscale≈1.667 and vscale=1.0, so scale_=1.0 and the square
		// fits the shorter side.
		float hscale = width_/(float)480.0;
		float vscale = height_/(float)480.0;
		
		scale_ = hscale < vscale ? hscale : vscale;
		
		updateLayoutWindow(w, h);
	}
	
	public void onResume(){
		// Shows again any dialog of the current phase whose hasCheck flag survived the preceding
		// onSuspend.
		if(phase_ == PHASE_INPUT){
			onResumeIN();
		}
		if(phase_ == PHASE_CONFIRM){
			onResumeCNF();
		}
		
		// run re-posts itself, so this single post starts the tick chain, and removeCallbacks in
		// onSuspend ends it.
		handler_.postDelayed(this, interval_);
	}
	
	public void onSuspend(){
		// The tick is stopped first, so no poll reacts to a worker result while the screen is
		// paused.
		handler_.removeCallbacks(this);
		
		if(phase_ == PHASE_INPUT){
			onSuspendIN();
		}
		if(phase_ == PHASE_CONFIRM){
			onSuspendCNF();
		}
	}
	
	/******************************************************************************************/
	/**
	 * モード設定関連
	 * @param name
	 * @param gender
	 * @param mode
	 */
	public void start(){
	}
	
	public void start(String name, int gender, int mode){
		name_ = name;
		// Any value other than GENDER_MALE becomes female; for example, start("x", 0, MdAll)
		// leaves gender_ == GENDER_FEMALE.
		gender_ = gender != GENDER_MALE ? GENDER_FEMALE : GENDER_MALE;
		mode_ = mode;
		
		phase_ = PHASE_NONE;
		// Requesting PHASE_INPUT and calling runProfile at once builds the input screen in this
		// call instead of waiting for the first tick.
		nextPhase_ = PHASE_INPUT;
		runProfile();
	}
	
	public void end(){
		// Destroys the views of the current screen but leaves phase_ unchanged.
		if(phase_ == PHASE_INPUT){
			onDestroyIN();
		}
		if(phase_ == PHASE_CONFIRM){
			onDestroyCNF();
		}
	}
	
	/******************************************************************************************/
	/**
	 * 繰り返し処理関連
	 */
	@Override
	public void run(){
		runProfile();
		
		// Re-posts after the work, so ticks are spaced 50 ms plus the time runProfile takes.
		handler_.postDelayed(this, interval_);
	}

	/**
	 * Each tick: if a phase change is pending, destroy the old screen, switch phase_, and build
	 * the new one; then run the per-tick poll of whichever screen is current. A freshly built
	 * screen therefore gets its first poll in the same tick.
	 */
	private void runProfile(){
		//フェーズが切り替わった？
		if(phase_ != nextPhase_){
			if(phase_ == PHASE_INPUT){
				onDestroyIN();
			}
			if(phase_ == PHASE_CONFIRM){
				onDestroyCNF();
			}
			
			phase_ = nextPhase_;
			
			if(phase_ == PHASE_INPUT){
				onCreateIN();
			}
			if(phase_ == PHASE_CONFIRM){
				onCreateCNF();
			}
		}
		if(phase_ == PHASE_INPUT){
			onRunIN();
		}
		if(phase_ == PHASE_CONFIRM){
			onRunCNF();
		}
	}
	
	/******************************************************************************************/
	/**
	 * ウィンドウ関連
	 */
	private void createWindow(){
		window_ = new ImageView(activity_);
		// Uses bitmap index 0, the first image added by loadRes.
		window_.setImageBitmap(bmps_.get(bmpIndexAuth_));
		window_.setClickable(true); 
	}
	
	private void destroyWindow(){
		if(window_ != null){
			window_.setImageBitmap(null);
			window_ = null;
		}
	}
	
	private void updateLayoutWindow(int width, int height){
		// Centres the 480-unit square. Example: width 800, height 480, scale 1 gives absOfsX=160
		// and absOfsY=0, so the 460-unit window sits at left 170, top 10.
		final int absOfsX = (width_  - abs(480))/2;
		final int absOfsY = (height_ - abs(480))/2;
		
		windowParam_.width      = abs(460);
		windowParam_.height     = abs(460);
		windowParam_.leftMargin = absOfsX + abs(10);
		windowParam_.topMargin  = absOfsY + abs(10);
	}
	
	/******************************************************************************************/
	/**
	 * 描画補助
	 * @param s
	 * @return
	 */
	private int abs(int s){
		// Converts design units to pixels, truncating toward zero: with scale 1.5, abs(10) is 15;
		// with scale 0.9, abs(10) is 9.
		return (int)(s * scale_);
	}
	
	private static Bitmap loadAssetBitmap(String name){
		byte[] dt = Utils.loadAssets(name);
		// Decodes the whole asset byte array into a bitmap.
		return BitmapFactory.decodeByteArray(dt, 0, dt.length);
	}
	
	/******************************************************************************************/
	/**
	 * リソース関連
	 */
	private void loadRes(){
		// i mirrors bmps_.size(), so each index field equals the position of the bitmap added next
		// to it.
		int i = 0;
		
		bmps_.add(loadAssetBitmap("profile/prof.jpg"));
		bmpIndexAuth_ = i++;
		
		// Cuts 12 frames of 72 by 72 from a horizontal strip, frame j starting at x=j*72. They
		// land at positions 1 to 12, so the button images occupy positions 13 through 22.
		Bitmap bmp = loadAssetBitmap("indicator.png");
		bmpIndexIndicatorOfs_ = i;
		bmpIndexIndicatorNum_ = 12;
		for(int j=0; j<bmpIndexIndicatorNum_; j++){
			bmps_.add(Bitmap.createBitmap(bmp, j*72, 0, 72, 72));
			i++;
		}
		// Each index is taken before its add, so it equals the position that add fills.
		bmpConfBtnOff_ = i++; bmps_.add(loadAssetBitmap("profile/btn_conf_off.png"));
		bmpConfBtnOn_ = i++;  bmps_.add(loadAssetBitmap("profile/btn_conf_on.png"));
		bmpCxlBtnOff_ = i++;  bmps_.add(loadAssetBitmap("profile/btn_cxl_off.png"));
		bmpCxlBtnOn_ = i++;   bmps_.add(loadAssetBitmap("profile/btn_cxl_on.png"));
		bmpFixBtnOff_ = i++;  bmps_.add(loadAssetBitmap("profile/btn_fix_off.png"));
		bmpFixBtnOn_ = i++;   bmps_.add(loadAssetBitmap("profile/btn_fix_on.png"));
		bmpOkBtnOff_ = i++;   bmps_.add(loadAssetBitmap("profile/btn_ok_off.png"));
		bmpOkBtnOn_ = i++;    bmps_.add(loadAssetBitmap("profile/btn_ok_on.png"));
		bmpRuleBtnOff_ = i++; bmps_.add(loadAssetBitmap("profile/btn_rule_off.png"));
		bmpRuleBtnOn_ = i++;  bmps_.add(loadAssetBitmap("profile/btn_rule_on.png"));
	}
	
	private void unloadRes(){
		// Recycles every owned bitmap; no view may still display one afterwards, which is why
		// destroyWindow runs first in onDestroy.
		for(int i=0; i<bmps_.size(); i++){
			Bitmap v = bmps_.get(i);
			v.recycle();
		}
		bmps_.clear();
	}
	
	private void onCreateIN(){
		// The same centring offsets as updateLayoutWindow, recomputed because each screen is built
		// after the latest layout.
		final int absOfsX = (width_  - abs(480))/2;
		final int absOfsY = (height_ - abs(480))/2;
		
		nmeLabelIN_ = new TextView(activity_);
		nmeLabelIN_.setText(Utils.getSystemString("S:nmeLbl"));
		nmeLabelIN_.setTextColor(Color.rgb(0x00, 0x00, 0x00));
		nmeLabelIN_.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale_*FONT_SIZE);
		nmeLabelIN_.setHorizontallyScrolling(true);
		nmeLabelPrmIN_.width      = abs(200);
		nmeLabelPrmIN_.height     = abs(60);
		// In MdNameOnly the name rows sit 10 design units lower, and the gender row is never
		// attached (see the MdAll check at the end of this method).
		if(mode_ == MdAll){
			nmeLabelPrmIN_.leftMargin = absOfsX + abs(30);
			nmeLabelPrmIN_.topMargin  = absOfsY + abs(150);
		}else{
			nmeLabelPrmIN_.leftMargin = absOfsX + abs(30);
			nmeLabelPrmIN_.topMargin  = absOfsY + abs(160);
		}
		
		nmeWarnLabelIN_ = new TextView(activity_);
		nmeWarnLabelIN_.setText(Utils.getSystemString("S:nmeWarn"));
		nmeWarnLabelIN_.setTextColor(Color.rgb(0xff, 0x00, 0x00));
		nmeWarnLabelIN_.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale_*FONT_SIZE);
		nmeWarnLabelIN_.setHorizontallyScrolling(true);
		nmeWarnLabelPrmIN_.width  = abs(380);
		nmeWarnLabelPrmIN_.height = abs(60);
		if(mode_ == MdAll){
			nmeWarnLabelPrmIN_.leftMargin = absOfsX + abs(50);
			nmeWarnLabelPrmIN_.topMargin  = absOfsY + abs(175);
		}else{
			nmeWarnLabelPrmIN_.leftMargin = absOfsX + abs(50);
			nmeWarnLabelPrmIN_.topMargin  = absOfsY + abs(185);
		}

		nmeEditIN_ = new EditText(activity_);
		nmeEditIN_.setInputType(InputType.TYPE_CLASS_TEXT);
		// Losing focus hides the soft keyboard and redraws the view; gaining focus forces the
		// keyboard up.
		nmeEditIN_.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				ProfileView thiz = ProfileView.this;
				if(!hasFocus){
					InputMethodManager imm = (InputMethodManager) activity_.getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					thiz.invalidate();
				}else{
					InputMethodManager imm = (InputMethodManager) activity_.getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
				}
			}
	    });
		// On key-down of Enter or D-pad centre, hides the keyboard and validates the name,
		// returning true so the EditText does not also receive the key. Key-up and other keys pass
		// through.
		nmeEditIN_.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean ret = false;
				if((event.getAction()==KeyEvent.ACTION_DOWN)&&((keyCode==KeyEvent.KEYCODE_ENTER)||(keyCode==KeyEvent.KEYCODE_DPAD_CENTER))){
					InputMethodManager imm = (InputMethodManager) activity_.getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					
					onDecideNameInputIN();
					ret = true;
				}
				return ret;
			}
		});
		// Prefills the field with name_, so returning from the confirm screen keeps the decided
		// name.
		nmeEditIN_.setText(name_);
		nmeEditIN_.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale_*FONT_SIZE);
		nmeEditPrmIN_.width      = abs(180);
		nmeEditPrmIN_.height     = abs(60);
		if(mode_ == MdAll){
			nmeEditPrmIN_.leftMargin = absOfsX + abs(265);
			nmeEditPrmIN_.topMargin  = absOfsY + abs(210);
		}else{
			nmeEditPrmIN_.leftMargin = absOfsX + abs(265);
			nmeEditPrmIN_.topMargin  = absOfsY + abs(220);
		}
		

		
		// Error line, right-aligned and empty until onDecideNameInputIN or onRunIN writes a
		// message.
		nmeErrIN_ = new TextView(activity_);
		nmeErrIN_.setText("");
		nmeErrIN_.setTextColor(Color.rgb(0xff, 0x00, 0x00));
		nmeErrIN_.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale_*FONT_SIZE);
		nmeErrIN_.setGravity(Gravity.RIGHT);
		nmeErrIN_.setHorizontallyScrolling(true);
		nmeErrPrmIN_.width  = abs(420);
		nmeErrPrmIN_.height = abs(60);
		if(mode_ == MdAll){
			nmeErrPrmIN_.leftMargin = absOfsX + abs( 30);
			nmeErrPrmIN_.topMargin  = absOfsY + abs(265);
		}else{
			nmeErrPrmIN_.leftMargin = absOfsX + abs( 30);
			nmeErrPrmIN_.topMargin  = absOfsY + abs(275);
		}
		
		
		gdrLabelIN_ = new TextView(activity_);
		gdrLabelIN_.setText(Utils.getSystemString("S:gdr"));
		gdrLabelIN_.setTextColor(Color.rgb(0x00, 0x00, 0x00));
		gdrLabelIN_.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale_*FONT_SIZE);
		gdrLabelIN_.setHorizontallyScrolling(true);
		gdrLabelPrmIN_.width      = abs(340);
		gdrLabelPrmIN_.height     = abs(60);
		gdrLabelPrmIN_.leftMargin = absOfsX + abs( 30);
		gdrLabelPrmIN_.topMargin  = absOfsY + abs(290);

		radioGrpIN_ = new RadioGroup(activity_);
		// Focusing the gender group hides the soft keyboard left open by the name field.
		radioGrpIN_.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				InputMethodManager imm = (InputMethodManager) activity_.getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
	    });
		radioGrpIN_.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean ret = false;
				// Enter on the group is consumed after hiding the keyboard; unlike the name field,
				// it triggers no validation.
				if((event.getAction()==KeyEvent.ACTION_DOWN)&&((keyCode==KeyEvent.KEYCODE_ENTER)||(keyCode==KeyEvent.KEYCODE_DPAD_CENTER))){
					InputMethodManager imm = (InputMethodManager) activity_.getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					
					ret = true;
				}
				return ret;
			}
		});
		radioGrpIN_.setOrientation(RadioGroup.HORIZONTAL);
		// Runs only after the buttons below exist and are in the group. A checkedId of -1 means
		// the selection was cleared and is ignored.
		radioGrpIN_.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId >= 0){
					// Male only if the male button has a real id (View.NO_ID is -1) equal to
					// checkedId; any other checked id means female.
					gender_ = (0 <= maleBtnIN_.getId()) && (maleBtnIN_.getId() == checkedId) ? GENDER_MALE : GENDER_FEMALE;
				
				// Forces both buttons to agree with gender_, so exactly one stays checked.
				maleBtnIN_.setChecked(GENDER_MALE == gender_);
				femaleBtnIN_.setChecked(GENDER_FEMALE == gender_);

				}
			}
	    });
		radioGrpPrmIN_.width      = abs(340);
		radioGrpPrmIN_.height     = abs(60);
		radioGrpPrmIN_.leftMargin = absOfsX + abs(105);
		radioGrpPrmIN_.topMargin  = absOfsY + abs(290);

		maleBtnIN_ = new RadioButton(activity_);
		maleBtnIN_.setText(Utils.getSystemString("S:male"));
		maleBtnIN_.setTextColor(Color.rgb(0x00, 0x00, 0x00));
		maleBtnIN_.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale_*FONT_SIZE);
		maleBtnPrmIN_.width      = abs(200);
		maleBtnPrmIN_.height     = abs(60);

		femaleBtnIN_ = new RadioButton(activity_);
		femaleBtnIN_.setText(Utils.getSystemString("S:female"));
		femaleBtnIN_.setTextColor(Color.rgb(0x00, 0x00, 0x00));
		femaleBtnIN_.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale_*FONT_SIZE);
		femaleBtnPrmIN_.width      = abs(200);
		femaleBtnPrmIN_.height     = abs(60);
		
		
		// The warning is red in MdAll and black otherwise.
		warnLabelIN_ = new TextView(activity_);
		warnLabelIN_.setText(Utils.getSystemString("S:profWarn"));
		warnLabelIN_.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale_*FONT_SIZE);
		if(mode_ == MdAll){
			warnLabelIN_.setTextColor(Color.rgb(0xff, 0x00, 0x00));
		}else{
			warnLabelIN_.setTextColor(Color.rgb(0x00, 0x00, 0x00));
		}
		warnLabelIN_.setHorizontallyScrolling(true);
		warnLabelPrmIN_.width      = abs(400);
		warnLabelPrmIN_.height     = abs(80);
		if(mode_ == MdAll){
			warnLabelPrmIN_.leftMargin = absOfsX + abs(30);
			warnLabelPrmIN_.topMargin  = absOfsY + abs(345);
		}else{
			warnLabelPrmIN_.leftMargin = absOfsX + abs(30);
			warnLabelPrmIN_.topMargin  = absOfsY + abs(315);
		}
		
		
		cnfBtnIN_ = new ImageView(activity_);
		cnfBtnIN_.setPadding(0,0,0,0);
		cnfBtnIN_.setScaleType(ImageView.ScaleType.FIT_XY);
		cnfBtnPrmIN_.width      = abs(200);
		cnfBtnPrmIN_.height     = abs(42);
		if(mode_ == MdAll){
			cnfBtnPrmIN_.leftMargin = absOfsX + abs(30);
			cnfBtnPrmIN_.topMargin  = absOfsY + abs(410);
		}else{
			cnfBtnPrmIN_.leftMargin = absOfsX + abs(30);
			cnfBtnPrmIN_.topMargin  = absOfsY + abs(390);
		}

		// Confirm starts enabled only when a name already exists. An empty name leaves it disabled
		// until a check succeeds.
		setImageViewEnable(cnfBtnIN_, !name_.equals(""));
		
		
		cxlBtnIN_ = new ImageView(activity_);
		cxlBtnIN_.setPadding(0,0,0,0);
		cxlBtnIN_.setScaleType(ImageView.ScaleType.FIT_XY);
		cxlBtnPrmIN_.width      = abs(200);
		cxlBtnPrmIN_.height     = abs(42);
		if(mode_ == MdAll){
			cxlBtnPrmIN_.leftMargin = absOfsX + abs(250);
			cxlBtnPrmIN_.topMargin  = absOfsY + abs(410);
		}else{
			cxlBtnPrmIN_.leftMargin = absOfsX + abs(250);
			cxlBtnPrmIN_.topMargin  = absOfsY + abs(390);
		}
		
		
		// The indicator is reset here but attached only when a check starts.
		nowIndicatorIN_ = false;
		indicatorCntIN_ = 0;
		indicatorIN_ = new ImageView(activity_);
		indicatorPrmIN_.width      = abs(36);
		indicatorPrmIN_.height     = abs(36);
		indicatorPrmIN_.leftMargin = absOfsX + abs(220);
		indicatorPrmIN_.topMargin  = absOfsY + abs(220);
		
		
		// Shown when a check ends in error. OK attaches the indicator and reruns the check for the
		// current name_; Cancel posts TypeProfileCanceled. setCancelable(false) forces one of the
		// two choices.
		AlertDialog.Builder checkRetryDlg = new AlertDialog.Builder(activity_);
		checkRetryDlg.setTitle(Utils.getSystemString("S:cnfNmeNow"));
		checkRetryDlg.setMessage(Utils.getSystemString("S:connRetry"));
		checkRetryDlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				nowIndicatorIN_ = true;
				// Detach first, because addView throws if the child already has a parent.
				if(indicatorIN_.getParent() != null){
					removeView(indicatorIN_);
				}
				addView(indicatorIN_, indicatorPrmIN_);
				indicatorCntIN_ = 0;
				
				String url = Utils.getSystemString("U:apiSrv");
				// The worker's start() is never called, so its phase code goes straight from IDLE
				// to FINISHED; onRunIN treats everything except FINISHED as still running.
				checkerIN_ = new ProfChecker(url+Utils.getSystemUrlNDK(3), Utils.getUIDNDK(), name_);
				Thread th = new Thread(checkerIN_);
				th.start();
			}
		});
		checkRetryDlg.setNegativeButton(Utils.getSystemString("S:cancel"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				UIEvent ev = new UIEvent(UIEvent.TypeProfileCanceled);
				EventQueue.postUIEvent(ev);
			}
		});
		checkRetryDlg.setCancelable(false);
		
		retryDlgIN_ = checkRetryDlg.create();
		hasCheckRetryDlgIN_ = false;
		
		// On tap, the name is validated again first. If the text changed or is empty,
		// onDecideNameInputIN disables the button and starts a new check, so the phase only
		// advances when the visible name already passed a check. Example: "Bob" was checked and
		// enabled, the user types "Bobby" without Enter and taps; the button is disabled and a
		// check starts, with no transition.
		cnfBtnIN_.setOnTouchListener(new ImageButtonListener(
			cnfBtnIN_,
			bmps_.get(bmpConfBtnOn_), bmps_.get(bmpConfBtnOff_),
			new View.OnClickListener() {
				public void onClick(View v) {
					//Enterを押さずに書き換えた名前も確認してから進む
					onDecideNameInputIN();
					if(cnfBtnIN_.isEnabled()){
						nextPhase_ = PHASE_CONFIRM;
					}
				}
			}
		));
		
		cxlBtnIN_.setOnTouchListener(new ImageButtonListener(
			cxlBtnIN_,
			bmps_.get(bmpCxlBtnOn_), bmps_.get(bmpCxlBtnOff_),
			new View.OnClickListener() {
				public void onClick(View v) {
					// Only announces cancellation; the screen stays until the receiver ends it.
					UIEvent ev = new UIEvent(UIEvent.TypeProfileCanceled);
					EventQueue.postUIEvent(ev);
				}
			}
		));
		
		// Add order sets drawing order; later children draw on top, and the indicator, added
		// later, appears above them all.
		addView(nmeLabelIN_, nmeLabelPrmIN_);
		addView(nmeWarnLabelIN_, nmeWarnLabelPrmIN_);
		addView(nmeEditIN_, nmeEditPrmIN_);
		addView(nmeErrIN_, nmeErrPrmIN_);
		
		addView(warnLabelIN_, warnLabelPrmIN_);
		addView(cnfBtnIN_, cnfBtnPrmIN_);
		addView(cxlBtnIN_, cxlBtnPrmIN_);
		
		// The gender widgets are attached only in MdAll. The buttons go into the RadioGroup with
		// their own parameters, not directly into this layout.
		if(mode_ == MdAll){
			addView(gdrLabelIN_, gdrLabelPrmIN_);
			addView(radioGrpIN_, radioGrpPrmIN_);
			radioGrpIN_.addView(maleBtnIN_, maleBtnPrmIN_);
			radioGrpIN_.addView(femaleBtnIN_, femaleBtnPrmIN_);
		}
		
		// Reflects gender_ in the buttons. In MdNameOnly they are never attached, so this screen
		// leaves gender_ as start set it.
		maleBtnIN_.setChecked(GENDER_MALE == gender_);
		femaleBtnIN_.setChecked(GENDER_FEMALE == gender_);
	}
	
	private void onDestroyIN(){
		if(nmeEditIN_ != null){
			// The keyboard is hidden while the field is still attached, so its window token is
			// still valid.
			InputMethodManager imm = (InputMethodManager)activity_.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(nmeEditIN_.getWindowToken(), 0);
		}
		
		if(nmeLabelIN_ != null){
			if(nmeLabelIN_.getParent() != null){
				removeView(nmeLabelIN_);
			}
			nmeLabelIN_ = null;
		}
		if(nmeWarnLabelIN_ != null){
			if(nmeWarnLabelIN_.getParent() != null){
				removeView(nmeWarnLabelIN_);
			}
			nmeWarnLabelIN_ = null;
		}
		if(nmeEditIN_ != null){
			if(nmeEditIN_.getParent() != null){
				removeView(nmeEditIN_);
			}
			nmeEditIN_ = null;
		}
		if(nmeErrIN_ != null){
			if(nmeErrIN_.getParent() != null){
				removeView(nmeErrIN_);
			}
		}
		if(gdrLabelIN_ != null){
			if(gdrLabelIN_.getParent() != null){
				removeView(gdrLabelIN_);
			}
			gdrLabelIN_ = null;
		}
		if(maleBtnIN_ != null){
			if(maleBtnIN_.getParent() != null){
				// The radio buttons are detached from the group before the group itself is
				// removed. In MdNameOnly they have no parent and are skipped.
				radioGrpIN_.removeView(maleBtnIN_);
			}
			maleBtnIN_ = null;
		}
		if(femaleBtnIN_ != null){
			if(femaleBtnIN_.getParent() != null){
				radioGrpIN_.removeView(femaleBtnIN_);
			}
			femaleBtnIN_ = null;
		}
		if(radioGrpIN_ != null){
			if(radioGrpIN_.getParent() != null){
				removeView(radioGrpIN_);
			}
			radioGrpIN_ = null;
		}
		if(warnLabelIN_ != null){
			if(warnLabelIN_.getParent() != null){
				removeView(warnLabelIN_);
			}
			warnLabelIN_ = null;
		}
		if(cnfBtnIN_ != null){
			if(cnfBtnIN_.getParent() != null){
				removeView(cnfBtnIN_);
			}
			cnfBtnIN_.setImageBitmap(null);
			cnfBtnIN_ = null;
		}
		if(cxlBtnIN_ != null){
			if(cxlBtnIN_.getParent() != null){
				removeView(cxlBtnIN_);
			}
			cxlBtnIN_.setImageBitmap(null);
			cxlBtnIN_ = null;
		}
		if(indicatorIN_ != null){
			if(indicatorIN_.getParent() != null){
				removeView(indicatorIN_);
			}
			indicatorIN_.setImageBitmap(null);
			indicatorIN_ = null;
		}
		indicatorCntIN_ = 0;
		// A showing retry dialog is dismissed, so it does not outlive the screen.
		if(retryDlgIN_ != null){
			if(retryDlgIN_.isShowing()){
				retryDlgIN_.dismiss();
			}
			retryDlgIN_ = null;
		}
		hasCheckRetryDlgIN_ = false;
		
		// Dropping the reference makes onRunIN ignore whatever a still-running check thread
		// produces.
		checkerIN_ = null;
	}
	
	private void onResumeIN(){
		if(hasCheckRetryDlgIN_ && retryDlgIN_ != null){
			retryDlgIN_.show();
		}
	}
	
	private void onSuspendIN(){
		// Only dismisses; hasCheckRetryDlgIN_ stays set, so onResumeIN shows the dialog again.
		if(retryDlgIN_ != null && retryDlgIN_.isShowing()){
			retryDlgIN_.dismiss();
		}
		if(nmeEditIN_ != null){
			InputMethodManager imm = (InputMethodManager)activity_.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(nmeEditIN_.getWindowToken(), 0);
		}
	}
	
	private void onRunIN(){
		// The worker writes st_ before its volatile phaseCode_, so once FINISHED is read here, st_
		// holds the final status.
		if(checkerIN_ != null && checkerIN_.getPhaseCode() == ProfChecker.PHASE_CODE_FINISHED){
			// Mapping: OK enables confirm; NG and ALREADY show an error and leave confirm
			// disabled; anything else, including a response code the worker did not recognise,
			// opens the retry dialog.
			if(checkerIN_.getStatus() == ProfChecker.ST_OK){
				setImageViewEnable(cnfBtnIN_, true);
			}else if(checkerIN_.getStatus() == ProfChecker.ST_NG){
				nmeErrIN_.setText(Utils.getSystemString("S:ProfIpt/ngNme"));
			}else if(checkerIN_.getStatus() == ProfChecker.ST_ALREADY){
				nmeErrIN_.setText(Utils.getSystemString("S:ProfIpt/nmeUsed"));
			}else{
				hasCheckRetryDlgIN_ = true;
				retryDlgIN_.show();
			}
			nowIndicatorIN_ = false;
			if(indicatorIN_.getParent() != null){
				removeView(indicatorIN_);
			}
			
			// Clearing the reference ensures each result is handled once.
			checkerIN_ = null;
		}
		if(nowIndicatorIN_){
			// Advances one frame per tick, wrapping at 12, so a full spin takes 600 ms. Example:
			// counter 11 shows bitmap 12; the next tick wraps to 0 and shows bitmap 1.
			indicatorCntIN_ = (indicatorCntIN_ + 1) % bmpIndexIndicatorNum_;
			indicatorIN_.setImageBitmap(bmps_.get(bmpIndexIndicatorOfs_+indicatorCntIN_));
		}
	}
	
	private void onDecideNameInputIN(){
		// trimSpace removes whitespace anywhere in the text, so " Ta ro " becomes "Taro".
		String inputString = nmeEditIN_.getText().toString();
		String nme = trimSpace(inputString);
		
		 String cmpnme = name_;
		 name_ = nme;
		
		 // Acts only when the result is empty or differs from the previous name_. Re-deciding an
		 // unchanged non-empty name keeps the current button state and starts no new check.
		 if(name_.isEmpty() || !cmpnme.equals(name_)){
			setImageViewEnable(cnfBtnIN_, false);
			if(name_.equals("")){
				nmeErrIN_.setText(Utils.getSystemString("S:ProfIpt/noNme"));
			}else if(!name_.equals(GameActivity.nameLengthFilterNDK(name_.getBytes()))){
				nmeErrIN_.setText(Utils.getSystemString("S:ProfIpt/tooLongNme"));
			}else if((isIncludeWord(name_, "@＠|｜")
				|| (!name_.equals(GameActivity.inputableFilterNDK(name_.getBytes()))))){
				nmeErrIN_.setText(Utils.getSystemString("S:ProfIpt/ngNme"));
			}else{
				nmeErrIN_.setText("");
				nowIndicatorIN_ = true;
				// Detach before re-adding, since the indicator may still be attached from an
				// earlier check.
				if(this == indicatorIN_.getParent()){
					removeView(indicatorIN_);
				}
				addView(indicatorIN_, indicatorPrmIN_);
				indicatorCntIN_ = 0;
				
				String url = Utils.getSystemString("U:apiSrv");
				checkerIN_ = null;
				// Replaces any previous checker; an older thread may still finish, but its object
				// is no longer polled.
				checkerIN_ = new ProfChecker(url+Utils.getSystemUrlNDK(3), Utils.getUIDNDK(), name_);
				Thread th = new Thread(checkerIN_);
				th.start();
			}
		}
	}
	
	 /**
	  * Treats ASCII space, tab, CR, LF and the full-width ideographic space as whitespace.
	  */
	 private static boolean isspace(char ch)
	 {
		 boolean ret =
		            ' '  == ch 
		         || '\t' == ch 
		         || '\r' == ch 
		         || '\n' == ch 
		         || '　' == ch 
		 ;
		 return ret;
	 }
	
	 /**
	  * Removes every whitespace character, interior ones included, not just leading and trailing
	  * ones. An all-space input becomes "".
	  */
	 private String trimSpace(String s)
	 {
		 StringBuffer sb = new StringBuffer();
		
		 for( int i = 0;i < s.length();i++ ){
			 char ch = s.charAt( i );
		
			 if( !isspace( ch ) ){
				 sb.append( ch );
			 }
		 }
		 return sb.toString();
	 }
	 
	/**
	 * Treats ngword as a set of single characters and returns true as soon as s contains any one
	 * of them. Example: "a|b" against "@＠|｜" is true; an empty ngword is always false.
	 */
	private static boolean isIncludeWord(String s, String ngword)
	{
		boolean ret = false;
	
		for(int i=0; i<ngword.length(); i++){
			 final char ch = ngword.charAt(i);
			 if(0 <= s.indexOf(ch)){
				ret = true;
				 break;
			 }
		}
		
		return ret;
	}
	
	
	/******************************************************************************************/
	/**
	 * 確認画面要素
	 */
	private void onCreateCNF(){
		final int absOfsX = (width_  - abs(480))/2;
		final int absOfsY = (height_ - abs(480))/2;
		
		// Cleared at the start so a flag left from an earlier confirm screen cannot re-show a
		// dialog.
		hasCheckErrDlgCNF_ = false;
	
		checkCNF_ = new TextView(activity_);
		checkCNF_.setText(Utils.getSystemString("S:cnfAsBelow"));
		if(mode_ == MdAll){
			checkCNF_.setTextColor(Color.rgb(0xff, 0x00, 0x00));
		}else{
			checkCNF_.setTextColor(Color.rgb(0x00, 0x00, 0x00));
		}
		checkCNF_.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale_*FONT_SIZE);
		checkCNF_.setHorizontallyScrolling(true);
		checkPrmCNF_.width      = abs(420);
		checkPrmCNF_.height     = abs(120);
		checkPrmCNF_.leftMargin = absOfsX + abs(30);
		checkPrmCNF_.topMargin  = absOfsY + abs(155);
		
		nmeLabelCNF_ = new TextView(activity_);
		nmeLabelCNF_.setText(Utils.getSystemString("S:nmeLbl"));
		nmeLabelCNF_.setTextColor(Color.rgb(0x00, 0x80, 0x00));
		nmeLabelCNF_.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale_*FONT_SIZE);
		nmeLabelCNF_.setHorizontallyScrolling(true);
		nmeLabelPrmCNF_.width      = abs(160);
		nmeLabelPrmCNF_.height     = abs(30);
		nmeLabelPrmCNF_.leftMargin = absOfsX + abs(30);
		nmeLabelPrmCNF_.topMargin  = absOfsY + abs(225);
		nmeCNF_ = new TextView(activity_);
		// Shows the name decided on the input screen.
		nmeCNF_.setText(name_);
		nmeCNF_.setTextColor(Color.rgb(0x00, 0x00, 0x00));
		nmeCNF_.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale_*FONT_SIZE);
		nmeCNF_.setHorizontallyScrolling(true);
		nmePrmCNF_.width      = abs(160);
		nmePrmCNF_.height     = abs(30);
		nmePrmCNF_.leftMargin = absOfsX + abs(30);
		nmePrmCNF_.topMargin  = absOfsY + abs(250);
		
		
		gdrLabelCNF_ = new TextView(activity_);
		gdrLabelCNF_.setText(Utils.getSystemString("S:gdr"));
		gdrLabelCNF_.setTextColor(Color.rgb(0x00, 0x80, 0x00));
		gdrLabelCNF_.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale_*FONT_SIZE);
		gdrLabelCNF_.setHorizontallyScrolling(true);
		gdrLabelPrmCNF_.width      = abs(160);
		gdrLabelPrmCNF_.height     = abs(30);
		gdrLabelPrmCNF_.leftMargin = absOfsX + abs(260);
		gdrLabelPrmCNF_.topMargin  = absOfsY + abs(225);
		gdrCNF_ = new TextView(activity_);
		// Renders gender_ as its label; only attached in MdAll.
		gdrCNF_.setText(GENDER_MALE == gender_ ? Utils.getSystemString("S:male") : Utils.getSystemString("S:female"));
		gdrCNF_.setTextColor(Color.rgb(0x00, 0x00, 0x00));
		gdrCNF_.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale_*FONT_SIZE);
		gdrCNF_.setHorizontallyScrolling(true);
		gdrPrmCNF_.width      = abs(160);
		gdrPrmCNF_.height     = abs(60);
		gdrPrmCNF_.leftMargin = absOfsX + abs(260);
		gdrPrmCNF_.topMargin  = absOfsY + abs(250);
		
	
		warnCNF_ = new TextView(activity_);
		warnCNF_.setText(Utils.getSystemString("S:ProfCnf/profWarn"));
		warnCNF_.setTextColor(Color.rgb(0xff, 0x00, 0x00));
		warnCNF_.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale_*FONT_SIZE);
		warnCNF_.setHorizontallyScrolling(true);
		warnPrmCNF_.width      = abs(430);
		warnPrmCNF_.height     = abs(90);
		warnPrmCNF_.leftMargin = absOfsX + abs(25);
		warnPrmCNF_.topMargin  = absOfsY + abs(275);


		yesBtnCNF_ = new ImageView(activity_);
		yesBtnCNF_.setPadding(0,0,0,0);
		yesBtnCNF_.setScaleType(ImageView.ScaleType.FIT_XY);
		yesBtnPrmCNF_.width      = abs(200);
		yesBtnPrmCNF_.height     = abs(42);
		yesBtnPrmCNF_.leftMargin = absOfsX + abs(20);
		yesBtnPrmCNF_.topMargin  = absOfsY + abs(365);
		noBtnCNF_ = new ImageView(activity_);
		noBtnCNF_.setPadding(0,0,0,0);
		noBtnCNF_.setScaleType(ImageView.ScaleType.FIT_XY);
		noBtnPrmCNF_.width      = abs(200);
		noBtnPrmCNF_.height     = abs(42);
		noBtnPrmCNF_.leftMargin = absOfsX + abs(260);
		noBtnPrmCNF_.topMargin  = absOfsY + abs(365);
		
		checkRuleBtnCNF_ = new ImageView(activity_);
		checkRuleBtnCNF_.setPadding(0,0,0,0);
		checkRuleBtnCNF_.setScaleType(ImageView.ScaleType.FIT_XY);
		checkRuleBtnPrmCNF_.width      = abs(440);
		checkRuleBtnPrmCNF_.height     = abs(42);
		checkRuleBtnPrmCNF_.leftMargin = absOfsX + abs(20);
		checkRuleBtnPrmCNF_.topMargin  = absOfsY + abs(415);
		
		nowIndicatorCNF_ = false;
		indicatorCNF_ = new ImageView(activity_);
		indicatorPrmCNF_.width      = abs(36);
		indicatorPrmCNF_.height     = abs(36);
		indicatorPrmCNF_.leftMargin = absOfsX + abs(222);
		indicatorPrmCNF_.topMargin  = absOfsY + abs(370);
		
		
		// Success dialog. Its single button, placed in the negative slot, posts
		// TypeProfileFinished carrying the submitted name and gender.
		AlertDialog.Builder okDlg = new AlertDialog.Builder(activity_);
		okDlg.setTitle(Utils.getSystemString("S:ProfCnf/finTitle"));
		okDlg.setMessage(Utils.getSystemString("S:ProfCnf/fin"));
		okDlg.setNegativeButton(Utils.getSystemString("S:ok"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				hasCheckOkDlgCNF_ = false;
				UIEvent ev = new UIEvent(UIEvent.TypeProfileFinished);
				ev.name = name_;
				ev.gender = gender_;
				EventQueue.postUIEvent(ev);
			}
		});
		okDlg.setCancelable(false);
		
		okDlgCNF_ = okDlg.create();
		hasCheckOkDlgCNF_ = false;

		// Same text as the success dialog, but it posts TypeProfileIgnored. By then onRunCNF has
		// replaced name_ and gender_ with the values the server returned.
		AlertDialog.Builder ignoreDlg = new AlertDialog.Builder(activity_);
		ignoreDlg.setTitle(Utils.getSystemString("S:ProfCnf/finTitle"));
		ignoreDlg.setMessage(Utils.getSystemString("S:ProfCnf/fin"));
		ignoreDlg.setNegativeButton(Utils.getSystemString("S:ok"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				hasCheckIgnoreDlgCNF_ = false;
				UIEvent ev = new UIEvent(UIEvent.TypeProfileIgnored);
				ev.name = name_;
				ev.gender = gender_;
				
				EventQueue.postUIEvent(ev);
			}
		});
		ignoreDlg.setCancelable(false);
		
		ignoreDlgCNF_ = ignoreDlg.create();
		hasCheckIgnoreDlgCNF_ = false;

		// Shown when a change ends in error. OK resubmits with the current name_ and gender_;
		// Cancel only closes the dialog.
		AlertDialog.Builder changeRetryDlg = new AlertDialog.Builder(activity_);
		changeRetryDlg.setTitle(Utils.getSystemString("S:ProfCnf/regProfNow"));
		changeRetryDlg.setMessage(Utils.getSystemString("S:connRetry"));
		changeRetryDlg.setPositiveButton(Utils.getSystemString("S:ok"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				hasCheckErrDlgCNF_ = false;
				nowIndicatorCNF_ = true;
				if(ProfileView.this == indicatorCNF_.getParent()){
					removeView(indicatorCNF_);
				}
				addView(indicatorCNF_, indicatorPrmCNF_);
				loadingCntCNF_ = 0;
				
				String url = Utils.getSystemString("U:apiSrv");
				changerCNF_ = new ProfChanger(url+Utils.getSystemUrlNDK(4), Utils.getUIDNDK(), name_, gender_, MdAll == mode_);
				Thread th = new Thread(changerCNF_);
				th.start();
			}
		});
		changeRetryDlg.setNegativeButton(Utils.getSystemString("S:cancel"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		changeRetryDlg.setCancelable(false);
		
		retryDlgCNF_ = changeRetryDlg.create();
		hasCheckErrDlgCNF_ = false;
		
		// Disables all three buttons so nothing else can be sent while the request runs. Gender is
		// flagged for change only in MdAll.
		yesBtnCNF_.setOnTouchListener(new ImageButtonListener(
			yesBtnCNF_,
			bmps_.get(bmpOkBtnOn_), bmps_.get(bmpOkBtnOff_),
			new View.OnClickListener() {
				public void onClick(View v) {
					setImageViewEnable(yesBtnCNF_, false);
					setImageViewEnable(noBtnCNF_, false);
					setImageViewEnable(checkRuleBtnCNF_, false);
					nowIndicatorCNF_ = true;
					if(ProfileView.this == indicatorCNF_.getParent()){
						removeView(indicatorCNF_);
					}
					addView(indicatorCNF_, indicatorPrmCNF_);
					loadingCntCNF_ = 0;
					
					String url = Utils.getSystemString("U:apiSrv");
					changerCNF_ = new ProfChanger(url+Utils.getSystemUrlNDK(4), Utils.getUIDNDK(), name_, gender_, MdAll == mode_);
					Thread th = new Thread(changerCNF_);
					th.start();
				}
			}
		));
		
		noBtnCNF_.setOnTouchListener(new ImageButtonListener(
			noBtnCNF_,
			bmps_.get(bmpFixBtnOn_), bmps_.get(bmpFixBtnOff_),
			new View.OnClickListener() {
				public void onClick(View v) {
					// The next tick destroys this screen and rebuilds the input screen, prefilled
					// from name_.
					nextPhase_ = PHASE_INPUT;
				}
			}
		));

		checkRuleBtnCNF_.setOnTouchListener(new ImageButtonListener(
			checkRuleBtnCNF_,
			bmps_.get(bmpRuleBtnOn_), bmps_.get(bmpRuleBtnOff_),
			new View.OnClickListener() {
				public void onClick(View v) {
					final String WEBSRV = Utils.getSystemString("U:webSrv");
					GameActivity.setBrowserLocation(0,0,0,0);
					// Opens the browser on the web server string followed by the path returned for
					// 15.
					GameActivity.openBrowser(WEBSRV+Utils.getSystemUrlNDK(15), true);
				}
			}
		));

		addView(checkCNF_, checkPrmCNF_);
		
		addView(nmeLabelCNF_, nmeLabelPrmCNF_);
		addView(nmeCNF_, nmePrmCNF_);
		// The gender summary appears only in MdAll, matching the input screen.
		if(mode_ == MdAll){
			addView(gdrLabelCNF_, gdrLabelPrmCNF_);
			addView(gdrCNF_, gdrPrmCNF_);
		}
		addView(warnCNF_, warnPrmCNF_);
		addView(yesBtnCNF_, yesBtnPrmCNF_);
		addView(noBtnCNF_, noBtnPrmCNF_);
		addView(checkRuleBtnCNF_, checkRuleBtnPrmCNF_);
}
	
	private void onDestroyCNF(){
		// Each view is detached if attached and its field nulled, so calling this twice is
		// harmless.
		if(checkCNF_ != null){
			if(checkCNF_.getParent() != null){
				removeView(checkCNF_);
			}
			checkCNF_ = null;
		}
		
		if(nmeLabelCNF_ != null){
			if(nmeLabelCNF_.getParent() != null){
				removeView(nmeLabelCNF_);
			}
			nmeLabelCNF_ = null;
		}
		if(nmeCNF_ != null){
			if(nmeCNF_.getParent() != null){
				removeView(nmeCNF_);
			}
			nmeCNF_ = null;
		}
		if(gdrLabelCNF_ != null){
			if(gdrLabelCNF_.getParent() != null){
				removeView(gdrLabelCNF_);
			}
			gdrLabelCNF_ = null;
		}
		if(gdrCNF_ != null){
			if(gdrCNF_.getParent() != null){
				removeView(gdrCNF_);
			}
			gdrCNF_ = null;
		}
		if(warnCNF_ != null){
			if(warnCNF_.getParent() != null){
				removeView(warnCNF_);
			}
			warnCNF_ = null;
		}
		if(yesBtnCNF_ != null){
			if(yesBtnCNF_.getParent() != null){
				removeView(yesBtnCNF_);
			}
			yesBtnCNF_.setImageBitmap(null);
			yesBtnCNF_ = null;
		}
		if(noBtnCNF_ != null){
			if(noBtnCNF_.getParent() != null){
				removeView(noBtnCNF_);
			}
			noBtnCNF_.setImageBitmap(null);
			noBtnCNF_ = null;
		}
		if(checkRuleBtnCNF_ != null){
			if(checkRuleBtnCNF_.getParent() != null){
				removeView(checkRuleBtnCNF_);
			}
			checkRuleBtnCNF_.setImageBitmap(null);
			checkRuleBtnCNF_ = null;
		}
		if(indicatorCNF_ != null){
			if(indicatorCNF_.getParent() != null){
				removeView(indicatorCNF_);
			}
			indicatorCNF_.setImageBitmap(null);
			indicatorCNF_ = null;
		}
		
		// Drops the dialog references and clears all three re-show flags.
		if(okDlgCNF_ != null){
			okDlgCNF_ = null;
		}
		hasCheckOkDlgCNF_ = false;
		if(ignoreDlgCNF_ != null){
			ignoreDlgCNF_ = null;
		}
		hasCheckIgnoreDlgCNF_ = false;
		if(retryDlgCNF_ != null){
			retryDlgCNF_ = null;
		}
		hasCheckErrDlgCNF_ = false;
	}
	
	private void onResumeCNF(){
		// Shows again whichever dialogs were open when onSuspendCNF dismissed them.
		if(hasCheckOkDlgCNF_){
			okDlgCNF_.show();
		}
		if(hasCheckIgnoreDlgCNF_){
			ignoreDlgCNF_.show();
		}
		if(hasCheckErrDlgCNF_){
			retryDlgCNF_.show();
		}
	}
	
	private void onSuspendCNF(){
		// Only dismisses; the hasCheck flags stay set for onResumeCNF.
		if(okDlgCNF_ != null && okDlgCNF_.isShowing()){
			okDlgCNF_.dismiss();
		}
		if(ignoreDlgCNF_ != null && ignoreDlgCNF_.isShowing()){
			ignoreDlgCNF_.dismiss();
		}
		if(retryDlgCNF_ != null && retryDlgCNF_.isShowing()){
			retryDlgCNF_.dismiss();
		}
	}
	
	private void onRunCNF(){
		// Same volatile handshake as onRunIN: once FINISHED is read, the status and any
		// server-supplied name and gender are visible.
		if(changerCNF_ != null && ProfChanger.PHASE_CODE_FINISHED == changerCNF_.getPhaseCode()){
			if(changerCNF_.getStatus() == ProfChanger.ST_OK){
				hasCheckOkDlgCNF_ = true;
				okDlgCNF_.show();
			}else if(ProfChanger.ST_NG == changerCNF_.getStatus()){		// 良くないニックネーム
				// A rejected or duplicate name shows a short toast and returns to the input screen
				// on the next tick.
				Toast.makeText(activity_, Utils.getSystemString("S:ProfIpt/ngNme"), Toast.LENGTH_SHORT).show();
				nextPhase_ = PHASE_INPUT;
				
			}else if(ProfChanger.ST_ALREADY == changerCNF_.getStatus()){	// ニックネーム被り
				Toast.makeText(activity_, Utils.getSystemString("S:ProfIpt/nmeUsed"), Toast.LENGTH_SHORT).show();
				nextPhase_ = PHASE_INPUT;
				
			}else if(ProfChanger.ST_NO_RIGHT == changerCNF_.getStatus()){		//　変更権利なし
				// ST_NO_RIGHT: the worker has replaced its name and gender with the server's
				// decoded values, and the screen adopts them before the ignore dialog reports
				// them.
				name_ = changerCNF_.getName();
				gender_ = changerCNF_.getGender();
				hasCheckIgnoreDlgCNF_ = true;
				ignoreDlgCNF_.show();
			}else{
				hasCheckErrDlgCNF_ = true;
				retryDlgCNF_.show();
			}
			nowIndicatorCNF_ = false;
			if(indicatorCNF_.getParent() != null){
				removeView(indicatorCNF_);
			}
			// Buttons are re-enabled for every outcome, which matters after an error, when the
			// user stays on this screen.
			setImageViewEnable(yesBtnCNF_, true);
			setImageViewEnable(noBtnCNF_, true);
			setImageViewEnable(checkRuleBtnCNF_, true);
			
			changerCNF_ = null;
		}
		// Animates only while the indicator is attached, wrapping the same way as on the input
		// screen.
		if(nowIndicatorCNF_ && indicatorCNF_ != null && indicatorCNF_.getParent() != null){
			loadingCntCNF_ = (loadingCntCNF_ + 1) % bmpIndexIndicatorNum_;
			indicatorCNF_.setImageBitmap(bmps_.get(bmpIndexIndicatorOfs_+loadingCntCNF_));
		}
	}
	
	private static void setImageViewEnable(ImageView v, boolean on){
		// A disabled view ignores clicks and is drawn at half opacity (128 of 255).
		v.setEnabled(on);
		v.setAlpha(on ? 0xff : 0x80);
	}
	
	//ニックネーム確認スレッド
	static final class ProfChecker implements Runnable{
		public static final int ST_NONE = -1;
		public static final int ST_OK = 0;
		public static final int ST_ERR = 1;
		public static final int ST_NG = 2;	// 良くないニックネーム
		public static final int ST_ALREADY = 3;	//ニックネーム被り
		
		public static final int PHASE_CODE_IDLE	 = 0;
		public static final int PHASE_CODE_RUNNING = 1;		
		public static final int PHASE_CODE_FINISHED = 2;
		
		private String url_;
		private String uid_;
		private String name_;
		
		/**
		 * Volatile, so the UI thread sees FINISHED, and everything written before it, without
		 * locks.
		 */
		private volatile int phaseCode_;
		/**
		 * Not volatile; its visibility relies on being written before phaseCode_.
		 */
		private int st_;
		
		ProfChecker(String url, String uid, String name){
			url_ = url;
			uid_ = uid;
			name_ = name;
		
			reset();
		}
		
		void reset(){
			phaseCode_ = PHASE_CODE_IDLE;
		}
		
		void start(){
			phaseCode_ = PHASE_CODE_RUNNING;
			st_ = ST_NONE;
			reset();
		}

		public int getPhaseCode(){
			return phaseCode_;
		}
		
		public int getStatus(){
			return st_;
		}
		
		public void run() {
			try{
				// Set first, so every failure path (null body, bad JSON, unknown result) ends as
				// ST_ERR.
				st_ = ST_ERR;
				
				// The single-argument encode uses the platform default charset; uid is appended
				// without encoding.
				String nme = URLEncoder.encode(name_);
				String urlStr = url_+"?uid="+uid_+"&name="+nme;
				byte[] rb = httpGet(urlStr);
				 if(rb != null){
					// The body is decoded with the default charset. getInt throws on a missing or
					// non-numeric "result", which the catch below turns into ST_ERR.
					JSONObject jobj = new JSONObject(new String(rb));

					int result = jobj.getInt("result");
					if(1 == result){
						st_ = ST_ALREADY;
					}else if((3 == result) || (0 == result)){
						st_ = ST_OK;
					}else if(-32 == result){
						st_ = ST_NG;
					}
				 }
			}catch(Throwable thr){
			}
			
			// Placed after the try/catch, so the phase becomes FINISHED however the request ended.
			phaseCode_ = PHASE_CODE_FINISHED;
		}
		
		/**
		 * Blocking GET with 15-second connect and read timeouts, reading in 50 KB chunks. It
		 * returns the whole body, or null on any exception, including an HTTP error status, since
		 * getInputStream throws for those.
		 */
		public static byte[] httpGet(String urlPath)
		{
			byte[] ret = null;
			HttpURLConnection urlConnection = null;
			InputStream is = null;
			ByteArrayOutputStream baos = null;
			
			try{
				URL url = new URL(urlPath);
				byte [] buf = new byte[51200];
				int s;
				
				urlConnection = (HttpURLConnection)url.openConnection();
				urlConnection.setRequestMethod("GET");
				
				urlConnection.setConnectTimeout( 15*1000 );
				urlConnection.setReadTimeout( 15*1000 ); // 15s
				
				urlConnection.connect();
				
				is = urlConnection.getInputStream();
				
				baos = new ByteArrayOutputStream();
				// read returns -1 at end of stream; because buf has a non-zero length, a blocking
				// read never returns 0, so > 0 ends only at end of stream.
				while((s = is.read(buf)) > 0){
					baos.write(buf, 0, s);
				}
				ret = baos.toByteArray();
			}catch(Exception e){
			}finally{
				// Closes each resource that was opened, swallowing close failures so cleanup never
				// throws.
				if(baos != null){
					try{baos.close();}catch(Exception e){}
				}
				if(is != null){
					try{is.close();}catch(Exception e){}
				}
				if(urlConnection != null){
					try{urlConnection.disconnect();}catch(Exception e){}
				}
			}
			
			return ret;
		}
	}
	
	//プロフィール変更スレッド
	static final class ProfChanger implements Runnable{
		public static final int ST_NONE = -1;
		public static final int ST_OK = 0;
		public static final int ST_ERR = 1;
		public static final int ST_NG = 2;	// 良くないニックネーム
		public static final int ST_ALREADY = 3;	//ニックネーム被り
		public static final int ST_NO_RIGHT = 4;	//変更権利なし

		public static final int PHASE_CODE_IDLE	 = 0;
		public static final int PHASE_CODE_RUNNING = 1;		
		public static final int PHASE_CODE_FINISHED = 2;
		
		private String url_;
		private String uid_;
		private String name_;
		private int gender_;
		/**
		 * Sent as chggdr=1 when true and 0 when false, both in the URL and in the hashed key.
		 */
		private boolean changeGender_;
		private volatile int phaseCode_;
		private int st_;
		
		ProfChanger(String url, String uid, String name, int gender, boolean changeGender){
			url_ = url;
			uid_ = uid;
			name_ = name;
			gender_ = gender;
			changeGender_ = changeGender;
			
			reset();
		}
		
		void reset(){
			phaseCode_ = PHASE_CODE_IDLE;
		}
		
		void start(){
			phaseCode_ = PHASE_CODE_RUNNING;
			st_ = ST_NONE;
			reset();
		}
		
		/**
		 * Returns the submitted name, or the decoded server name after ST_NO_RIGHT.
		 */
		String getName(){
			return name_;
		}
		
		int getGender(){
			return gender_;
		}
		

		public int getPhaseCode(){
			return phaseCode_;
		}
		
		public int getStatus(){
			return st_;
		}

		public void run() {
			try{
				st_ = ST_ERR;
				
				final int chggdr = changeGender_ ? 1 : 0;
				// Key is the MD5 hex of "uid:name:gender:chggdr:" plus a fixed suffix. Example:
				// uid "u1", name "Taro", gender 1, chggdr 1 hashes "u1:Taro:1:1:" plus the suffix.
				// The raw name is hashed, while the URL carries the encoded form.
				String key = md5(uid_+":"+name_+":"+gender_+":"+chggdr+":"+"YOUR_PROFILE_API_SALT");
				String encNme = URLEncoder.encode(name_);
				String urlStr = url_+"?uid="+uid_+"&nme="+encNme+"&gdr="+gender_+"&chggdr="+chggdr+"&key="+key;
				byte[] rb = httpGet(urlStr);
				 if(rb != null){
					JSONObject jobj = new JSONObject(new String(rb));
					
					int result = jobj.getInt("result");
					// "nme" and "gdr" are read for every result, so a response missing either
					// throws and ends as ST_ERR, even when result is 0.
					String retName = jobj.getString("nme");
					int retGender = jobj.getInt("gdr");
					
					if(2 == result){
						st_ = ST_NO_RIGHT;
						// The returned name arrives URL-encoded and is decoded before callers see
						// it through getName.
						name_ = URLDecoder.decode(retName);
						gender_ = retGender;
						
					}else if(1 == result){
						st_ = ST_ALREADY;
						
					}else if((3 == result) || (0 == result)){
						st_ = ST_OK;
						
					}else if(-32 == result){
						st_ = ST_NG;
					}
				 }
			}catch(Throwable thr){
			}
			
			// Published last, so status and the replaced name and gender are written first.
			phaseCode_ = PHASE_CODE_FINISHED;
		}
		
		/**
		 * Same blocking GET as ProfChecker.httpGet: 15-second timeouts, whole body, or null on any
		 * exception.
		 */
		public static byte[] httpGet(String urlPath)
		{
			byte[] ret = null;
			HttpURLConnection urlConnection = null;
			InputStream is = null;
			ByteArrayOutputStream baos = null;
			
			try{
				URL url = new URL(urlPath);
				byte [] buf = new byte[51200];
				int s;
				
				urlConnection = (HttpURLConnection)url.openConnection();
				urlConnection.setRequestMethod("GET");
				
				urlConnection.setConnectTimeout( 15*1000 );
				urlConnection.setReadTimeout( 15*1000 ); // 15s
				
				urlConnection.connect();
				
				is = urlConnection.getInputStream();
				
				baos = new ByteArrayOutputStream();
				while((s = is.read(buf)) > 0){
					baos.write(buf, 0, s);
				}
				ret = baos.toByteArray();
			}catch(Exception e){
			}finally{
				if(baos != null){
					try{baos.close();}catch(Exception e){}
				}
				if(is != null){
					try{is.close();}catch(Exception e){}
				}
				if(urlConnection != null){
					try{urlConnection.disconnect();}catch(Exception e){}
				}
			}
			
			return ret;
		}
		
		/**
		 * Returns 32 lowercase hex characters, or null if hashing throws. The input bytes use the
		 * platform default charset.
		 */
		private static String md5(String inStr){
			String reStr = null;
			try{
				MessageDigest md = MessageDigest.getInstance("MD5");
				byte[] md5Bytes = md.digest(inStr.getBytes());  
				reStr = byteArrayToHexString(md5Bytes);  
			}catch(Throwable thr){}
			return reStr;
		}
		
		private static String byteArrayToHexString(byte[] b) {
			StringBuffer resultSb = new StringBuffer();
			// Appends two hex digits per byte, so a 16-byte digest yields 32 characters.
			for (int i = 0; i < b.length; i++) {
				resultSb.append(byteToHexString(b[i]));
			}
			return resultSb.toString();
		}

		private static final String hexDigits[] = {"0", "1", "2", "3", "4","5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"};
		private static String byteToHexString(byte b) {
			int n = b;
			// Java bytes are signed, so negatives are shifted into 0 to 255. Example: byte -81
			// becomes 175, giving d1=10 and d2=15, which is "af".
			if(n < 0){
				n += 256;
			}
			int d1 = n / 16;
			int d2 = n % 16;
			return hexDigits[d1] + hexDigits[d2];
		}
	}
}
