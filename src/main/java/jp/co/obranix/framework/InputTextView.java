/*
 * Hosts one single-line edit box for in-game text entry, with the soft keyboard following its
 * focus. start() builds a fresh box with the initial text, hint, password masking and input type,
 * but does not attach it; onResume() attaches it and posts a focus request, which shows the
 * keyboard, and end() hides the keyboard and drops the box. While running, each text change strips
 * line breaks, passes the bytes through GameActivity.inputFilterNDK, writes back any changed text
 * and clamps the cursor. Done, Enter or DPAD center post a finished UIEvent carrying the text,
 * while Back, or Delete on a box that has been empty for over 500 ms, post a canceled UIEvent.
 */
package jp.co.obranix.framework;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

/*
 * InputTextViewを表すクラス
 */
public final class InputTextView extends RelativeLayout {
    //入力モードを表す定数。数値
    public static final int InputModeNumber	 = 0;
    //入力モードを表す定数。英文字
    public static final int InputModeAlphabet = 1;
    //入力モードを表す定数。かな
    public static final int InputModeKana	 = 2;
    
    
    /**
     * Used both to create the edit box and to reach the input method service.
     */
    private Activity activity_;
    
	/**
	 * Defers the focus request in onResume until after the current call has returned.
	 */
	private Handler handler_;
	
	/**
	 * Stays null if the font file failed to load, and the box then keeps its default typeface.
	 */
	private Typeface font_;
	
	/**
	 * Null before the first start() and after end(); each start() replaces it with a new box.
	 */
	private UIEditText edit_;
    /**
     * When false, the box background is fully transparent, so only the text shows.
     */
    private boolean isVisibleBox_ = true;
    /**
     * Applied with COMPLEX_UNIT_PX, so it is in raw pixels and is not scaled by screen density.
     */
    private int fontSize_ = 24;
    /**
     * One shared params object that makes the box fill this whole layout each time it is added.
     */
    private final RelativeLayout.LayoutParams editParam_ = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    
    /**
     * onTextChanged does nothing while this is false; start() sets it only after setText(initStr),
     * so the initial text skips the filter when start follows construction or end().
     */
    private boolean isRunning_;
    
    /**
     * Time in ms at which the text was last seen empty; it starts at 0, so Delete on a box that
     * started empty and was never edited cancels at once (now minus 0 is over 500).
     */
    private long emptyTm_;
    
    
    //テキストボックス
    final class UIEditText extends EditText implements TextView.OnEditorActionListener {
        /**
         * The listeners reach the outer instance's state directly, so every callback acts on the
         * InputTextView that created the box.
         */
        public UIEditText(final Context context) {
            super(context);
            
            // Gaining focus shows the keyboard and losing it hides it; in landscape SHOW_FORCED is
            // used, and SHOW_IMPLICIT otherwise.
            setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    final InputTextView thiz = InputTextView.this;
                    
                    if (hasFocus == false) {
                        InputMethodManager m = (InputMethodManager) thiz.activity_.getSystemService(Context.INPUT_METHOD_SERVICE);
                        m.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    else {
                        InputMethodManager m = (InputMethodManager) thiz.activity_.getSystemService(Context.INPUT_METHOD_SERVICE);
                        m.showSoftInput(v, GameActivity.getInstance().getOrientation() != Configuration.ORIENTATION_LANDSCAPE ? InputMethodManager.SHOW_IMPLICIT : InputMethodManager.SHOW_FORCED);
                    }            
                }
            });
            
            // Registers the box itself, so IME actions go to onEditorAction below.
            setOnEditorActionListener(this);
        }
        
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            final InputTextView thiz = InputTextView.this;
            if (thiz.isRunning_ == false) {
                return;
            }
            
            String srcStr = s.toString();
            String dstStr = srcStr;
            // Cursor before filtering, e.g. "ab\nc" with the cursor at 4 becomes "abc", so the
            // cursor is clamped to 3.
            int srcSel = getSelectionStart();
            int dstSel = srcSel;
            
            //改行を除去しておく
            {
                StringBuffer ss = new StringBuffer();
                for (int i = 0; i < dstStr.length(); i++) {
                    char ch = dstStr.charAt(i);
                    if (ch == '\r' || ch == '\n') {
                        continue;
                    }
                    ss.append(ch);
                }
                dstStr = ss.toString();
                
                // getBytes() uses the platform default charset, and the native filter returns the
                // text to keep.
                dstStr = GameActivity.inputFilterNDK(dstStr.getBytes());
            }
            
            //文字列が変わっていたので再設定
            if (dstStr.equals(srcStr) == false) {
                setText(dstStr);
            }
            
            if (dstStr.length() < dstSel) {
                dstSel = dstStr.length();
            }
            
            //必要なら選択インデックスを変更
            if (dstSel != srcSel) {
                setSelection(dstSel);
            }
            
            // Runs on every change that leaves the text empty, so the time tracks the latest such
            // change.
            if (dstStr.isEmpty()) {
                //文字列が0になった時刻を記録する
                thiz.emptyTm_ = System.currentTimeMillis();
            }
        }
        
        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            final InputTextView thiz = InputTextView.this;
            
            // Catches Back before the IME consumes it to close the keyboard; it posts a cancel and
            // returns false so default handling still runs.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                thiz.cancel();
                return false;
            }
            return super.onKeyPreIme(keyCode, event);
        }
        
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            final InputTextView thiz = InputTextView.this;
            String str = getText().toString();
            
            if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                if (str.equals("")) {
                    long tm = System.currentTimeMillis();
                    // Example: the text empties at t=1000, a Delete at t=1200 is ignored, and one
                    // at t=1600 cancels; this keeps the delete that erased the last character from
                    // cancelling.
                    if (tm - thiz.emptyTm_ > 500) {
                        thiz.cancel();
                    }
                }
            }
            else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                thiz.finish();
            }
            // Both branches fall through, so the key still reaches normal EditText handling.
            return super.onKeyDown(keyCode, event);
        }
        
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean ret = true;
            final InputTextView thiz = InputTextView.this;
            
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                thiz.finish();
            }
            else {
                // Finishes only on ACTION_DOWN, but ret stays true, so the matching ACTION_UP is
                // consumed as well.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        thiz.finish();
                    }
                }
                else {
                    // Other actions return false, leaving them to the default handling.
                    ret = false;
                }
            }
            return ret;
        }
    }
    
	public InputTextView(Activity activity) {
		super(activity);
		
		activity_ = activity;
		handler_ = new Handler();

		isRunning_ = false;
		
		//フォントを設定する
		{
		    try {
    		    // The font path comes from the "SYS:fontPath" system string and is resolved under
    		    // the app's files directory; any failure is swallowed and font_ stays null.
    		    String fontPath = Utils.getSystemString("SYS:fontPath");
    		    String filesDir = activity_.getFilesDir().toString();
                String fontFullPath = filesDir + "/" + fontPath;
                
                font_ = Typeface.createFromFile(fontFullPath);
		    }
		    catch (Throwable e) {
		    }
		}
	}

	public void onCreate() {
	}

	public void onDestroy() {
	}

	public void onSuspend() {
        // Detaches the box but keeps edit_, so onResume can add the same box back with its text.
        if (edit_ != null && edit_.getParent() != null) {
            removeView(edit_);
        }
    }
	
	public void onUpdateLayout(int x, int y, int w, int h) {
        if (edit_ != null) {
            // The geometry arguments are ignored; this only reapplies the stored font size, so a
            // size set by setTextBoxFontSize shows here.
            edit_.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize_);
            edit_.setPadding(0, 0, 0, 0);
        }
    }

	public void onResume() {
	    if (edit_ != null) {
            if (edit_.getParent() == null) {
                // start() never attaches the box, so this is where a new box first appears;
                // start() must therefore come before onResume().
                addView(edit_, editParam_);
            }
            
            handler_.post(new Runnable() {
                @Override
                public void run() {
                    // 実行前に end() された場合は何もしない
                    if (edit_ != null) {
                        edit_.requestFocus();
                    }
                }
            });
        }
    }
	
	/**
	 * Discards any earlier box along with its text and builds a new one; initStr must not be null,
	 * since its length is read further down.
	 */
	public void start(String initStr, String hintStr, boolean isPw, int mode) {
        if (edit_ != null) {
            if (edit_.getParent() != null) {
                removeView(edit_);
            }
            edit_ = null;
        }
        
        edit_ = new UIEditText(activity_);
        edit_.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        edit_.setTextColor(Color.rgb(0, 0, 0));
        
        if (font_ != null) {
            edit_.setTypeface(font_);
        }
        
        edit_.setIncludeFontPadding(false);
        
        edit_.setBackgroundColor(Color.rgb(255, 255, 255));
        edit_.setSingleLine();
        edit_.setText(initStr);
        edit_.setHint(hintStr);
        // A null transformation shows plain text.
        edit_.setTransformationMethod(isPw ? PasswordTransformationMethod.getInstance() : null);
        edit_.clearComposingText();
        edit_.refreshDrawableState();
        
        // Kana and alphabet modes both map to TYPE_CLASS_TEXT; any other mode value keeps the
        // input type the box already had.
        if (mode == InputTextView.InputModeNumber)  {
            edit_.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        else if (mode == InputTextView.InputModeAlphabet)  {
            edit_.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        else if (mode == InputTextView.InputModeKana) {
            edit_.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        
        // Puts the cursor after the initial text.
        edit_.setSelection(initStr.length());
        edit_.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize_);
        edit_.setPadding(0, 0, 0, 0);
        edit_.setBackgroundColor( isVisibleBox_ ? Color.rgb(255, 255, 255) : Color.argb(0, 255, 255, 255));
        
        isRunning_ = true;
    }
    
    public void end() {
        InputMethodManager imm = (InputMethodManager)activity_.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (edit_ != null) {
            // Hides the keyboard before removing the box, while the box still has its window
            // token.
            imm.hideSoftInputFromWindow(edit_.getWindowToken(), 0 /* no flags */);
        }
        
        if (edit_ != null) {
            if (edit_.getParent() != null) {
                removeView(edit_);
            }
            edit_.destroyDrawingCache();
            edit_ = null;
        }
        isRunning_ = false;
    }
    
    private void cancel() {
        try {
            // Only posts the event, and the box stays until end() is called; any exception is
            // swallowed.
            EventQueue.postUIEvent(new UIEvent(UIEvent.TypeInputTextCanceled));            
        }
        catch (Throwable e) {
        }
    }
    
    /**
     * 終了する
     */
    private void finish() {
        try {
            // If edit_ is null, the exception is caught and nothing is posted.
            String text = edit_.getText().toString();
            
            UIEvent ev = new UIEvent(UIEvent.TypeInputTextFinished);
            ev.text = text;
            
            EventQueue.postUIEvent(ev);
        }
        catch (Throwable e) {
        }
    }
    
	public void setTextBoxVisible(boolean visible) {
		// Stored for later start() calls and also applied to the current box right away.
		isVisibleBox_ = visible;
		if (edit_ != null) {
			edit_.setBackgroundColor( isVisibleBox_ ? Color.rgb(255, 255, 255) : Color.argb(0, 255, 255, 255));
		}
	}

	public void setTextBoxFontSize(int size) {
		// Only stored; it takes effect at the next start() or onUpdateLayout().
		fontSize_ = size;
	}
}
