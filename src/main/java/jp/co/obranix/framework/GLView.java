/*
 * Runs OpenGL ES 2 on its own thread behind a SurfaceView. UI-thread lifecycle and surface
 * callbacks become GLEvent objects posted through EventQueue. run() drains them in FIFO order on
 * the GL thread, where the EGL display, context and surface are created, rebuilt and torn down and
 * the native create, timer and destroy hooks are called. isEnable_ is shared between the threads
 * to gate drawing, and onDestroy and surfaceDestroyed spin until their event's isFinished is set.
 * Separately, loadTextGraph turns text into an ARGB pixel array using a reused static bitmap.
 */
package jp.co.obranix.framework;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.opengl.EGL14;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

//------------------------------------------------------------------------------
public final class GLView extends SurfaceView implements SurfaceHolder.Callback, Runnable{
	/**
	 * Bit in loadTextGraph's format flags that selects filled-and-stroked glyphs.
	 */
	static final int			FSBold			= 1 << 16;
	/**
	 * The last constructed view; the static swapBuffers reads its EGL handles through this field.
	 */
	static private GLView		instance_;

	/**
	 * Set true on the GL thread after a surface is made current. It is cleared by onSuspend and by
	 * surface destruction, and read by isEnable and by the per-pass timer check.
	 */
	private	boolean					isEnable_;
	/**
	 * True once initEGL has succeeded and the native create hook has run; it decides between
	 * first-time init and surface regeneration.
	 */
	private boolean					hasEGL_;
	private	EGL10					egl_;
	private EGLDisplay				display_;
	private EGLSurface				surface_;
	private EGLContext				context_;
	private EGLConfig				config_;
	private int						glWidth_;
	private int						glHeight_;	
	/**
	 * Queue used only by the GL thread, holding events moved from EventQueue. An event stays at
	 * its head until handled, so a failed surface change can be retried on the next pass.
	 */
	private Queue<GLEvent>			glQ_		= new LinkedList<GLEvent>();
	private Thread					thread_;
	/**
	 * Scratch bitmap shared by every loadTextGraph call; it only grows, is cleared by onCreate and
	 * is recycled by onDestroy.
	 */
	static private Bitmap			backBuffer4Text_;

	//--------------------------------------------------------------------------
	public GLView(final Activity activity) {
		super(activity);
		this.isEnable_	= false;
		try {
			instance_ = this;
			SurfaceHolder sh = this.getHolder();
			sh.addCallback(this);
			sh.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);
			sh.setFormat(PixelFormat.TRANSPARENT);
			// The GL thread starts at once; EGL setup waits for the first surface-changed event.
			thread_=new Thread(this,"GLThread");
			thread_.start();
		} catch (final Throwable t) {
		}
	}

	//--------------------------------------------------------------------------
	public void onCreate() {
		backBuffer4Text_	= null;
	}

	//--------------------------------------------------------------------------
	public void onDestroy() {
		// Blocks until the GL thread has handled this event, which runs native teardown, releases
		// EGL and ends the GL loop; only then is the text bitmap recycled.
		GLEvent e=new GLEvent(GLEvent.TypeDestroy);
		EventQueue.postGLEvent(e);
		while(!e.isFinished){
			Thread.yield();
		}
		if (backBuffer4Text_ != null) {
			backBuffer4Text_.recycle();
			backBuffer4Text_ = null;
		}		
	}

	//--------------------------------------------------------------------------
	public void onResume() {
		EventQueue.postGLEvent(new GLEvent(GLEvent.TypeResume));
	}

	//--------------------------------------------------------------------------
	public void onSuspend() {
		// Cleared here on the caller's thread, so the timer stops before the GL thread even sees
		// the suspend event.
		this.isEnable_=false;//描画全体を止める
		EventQueue.postGLEvent(new GLEvent(GLEvent.TypeSuspend));
	}

	//--------------------------------------------------------------------------
	public boolean isEnable() {
		return this.isEnable_;//描画を許可	
	}

	//--------------------------------------------------------------------------
	public int getGLWidth() {
		return this.glWidth_;
	}

	//--------------------------------------------------------------------------
	 public int getGLHeight() {
		return this.glHeight_;
	}

	//--------------------------------------------------------------------------
	private static String[] split(final String s, final String sep) {
		final ArrayList<String> array = new ArrayList<String>();
		int i;
		for (i = 0; i < s.length();) {
			int p = 0;
			for (int j = 0; j < sep.length(); j++) {
				p = s.indexOf(sep.charAt(j), i);
				if (p >= 0) {
					break;
				}
			}
			if (p < 0) {
				array.add(s.substring(i));
				break;
			} else {
				array.add(s.substring(i, p));
				i = p + 1;
			}
		}
		String[] list = new String[array.size()];
		for (i = 0; i < list.length; i++) {
			list[i] = array.get(i);
		}
		return list;
	}

	//--------------------------------------------------------------------------
	private static int findString(final String[] list, final String s) {
		int i;
		for (i = 0; i < list.length; i++) {
			if ((list[i] != null) && list[i].equals(s)) {
				return i;
			}
		}
		return -1;
	}
	
	//--------------------------------------------------------------------------
	private boolean initEGL(){
		boolean rc=false;
		try{
			//フォーマット設定
			egl_	=(EGL10)EGLContext.getEGL();
			display_=egl_.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			if(display_==EGL10.EGL_NO_DISPLAY){
				return rc;
			}
			//EGLの初期化
			final int[]	version =new int[2];
			if(!egl_.eglInitialize(display_, version)){
				return rc;
			}
			// Used for listed device models: the depth-only specs come first so EGL picks the
			// colour format, with explicit RGB sizes as fallbacks.
			int [][] fuzzyCandinate=new int[][]{
					{EGL10.EGL_DEPTH_SIZE,	24,				//深さバッファは最低限
							EGL10.EGL_RENDERABLE_TYPE,	EGL14.EGL_OPENGL_ES2_BIT,
							EGL14.EGL_NONE},
					{EGL10.EGL_DEPTH_SIZE,	16,				//深さバッファは下げる
							EGL10.EGL_RENDERABLE_TYPE,	EGL14.EGL_OPENGL_ES2_BIT,
							EGL14.EGL_NONE},
			   {EGL10.EGL_RED_SIZE,		8,
					EGL10.EGL_GREEN_SIZE,	8,
					EGL10.EGL_BLUE_SIZE,	8,
					EGL10.EGL_DEPTH_SIZE,	24,
					EGL10.EGL_RENDERABLE_TYPE,	EGL14.EGL_OPENGL_ES2_BIT,
					EGL14.EGL_NONE},
				{EGL10.EGL_RED_SIZE,		8,		//まず、8bitづつのコンフィグ
					EGL10.EGL_GREEN_SIZE,	8,
					EGL10.EGL_BLUE_SIZE,	8,
					EGL10.EGL_DEPTH_SIZE,	16,
					EGL10.EGL_RENDERABLE_TYPE,	EGL14.EGL_OPENGL_ES2_BIT,
					EGL14.EGL_NONE},
				{EGL10.EGL_RED_SIZE,		5,		//次に、R5G6B5のコンフィグ
					EGL10.EGL_GREEN_SIZE,	6,
					EGL10.EGL_BLUE_SIZE,	5,
					EGL10.EGL_DEPTH_SIZE,	16,
					EGL10.EGL_RENDERABLE_TYPE,	EGL14.EGL_OPENGL_ES2_BIT,
					EGL14.EGL_NONE},
			};
			// Default order: explicit 8-8-8 and then 5-6-5 colour, depth 24 before 16 in each
			// case, and the depth-only specs last.
			final int[][]	strictCandidate=new int[][]{
			   {EGL10.EGL_RED_SIZE,		8,
					EGL10.EGL_GREEN_SIZE,	8,
					EGL10.EGL_BLUE_SIZE,	8,
					EGL10.EGL_DEPTH_SIZE,	24,
					EGL10.EGL_RENDERABLE_TYPE,	EGL14.EGL_OPENGL_ES2_BIT,
					EGL14.EGL_NONE},
				{EGL10.EGL_RED_SIZE,		8,		//まず、8bitづつのコンフィグ
					EGL10.EGL_GREEN_SIZE,	8,
					EGL10.EGL_BLUE_SIZE,	8,
					EGL10.EGL_DEPTH_SIZE,	16,
					EGL10.EGL_RENDERABLE_TYPE,	EGL14.EGL_OPENGL_ES2_BIT,
					EGL14.EGL_NONE},
				{EGL10.EGL_RED_SIZE,		5,		//次に、R5G6B5のコンフィグ
					EGL10.EGL_GREEN_SIZE,	6,
					EGL10.EGL_BLUE_SIZE,	5,
					EGL10.EGL_DEPTH_SIZE,	16,
					EGL10.EGL_RENDERABLE_TYPE,	EGL14.EGL_OPENGL_ES2_BIT,
					EGL14.EGL_NONE},
				{EGL10.EGL_DEPTH_SIZE,	24,				//深さバッファは最低限
						EGL10.EGL_RENDERABLE_TYPE,	EGL14.EGL_OPENGL_ES2_BIT,
						EGL14.EGL_NONE},
				{EGL10.EGL_DEPTH_SIZE,	16,				//深さバッファは下げる
						EGL10.EGL_RENDERABLE_TYPE,	EGL14.EGL_OPENGL_ES2_BIT,
						EGL14.EGL_NONE},
			};
 			// Device models that should use the fuzzy list, read as a comma-separated system
 			// string; Build.MODEL must equal one entry exactly.
 			final String[]	autoPFTargets=split(Utils.getSystemString("OGL:autoPixelFormat"),",");
			boolean autoPF=findString(autoPFTargets,Build.MODEL)>=0;
			int[][]	configSepcCandidate;
			if(autoPF){
				configSepcCandidate=fuzzyCandinate;
			}else{
				configSepcCandidate=strictCandidate;
			}
			final EGLConfig[] configs = new EGLConfig[1];
			final int[] numConfigs = new int[1];
			// Stops at the first spec that yields at least one config, and a call that reports an
			// error aborts init. If no spec matches, configs[0] stays null.
			for (int i = 0; i < configSepcCandidate.length; i++) {
				if (egl_.eglChooseConfig(display_, configSepcCandidate[i],
						configs, 1, numConfigs) == false) {
					return rc;
				}
				if (numConfigs[0] > 0) {
					break;
				}
			}
			config_ = configs[0];
			// The attribute list requests an ES 2 client context that shares with no other
			// context.
			context_ = egl_.eglCreateContext(display_, config_, EGL10.EGL_NO_CONTEXT,
					new int[] {
						EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
						EGL14.EGL_NONE}
					);
			if (context_ == EGL10.EGL_NO_CONTEXT) {
				return rc;
			}
			surface_ = egl_.eglCreateWindowSurface(display_,config_,getHolder(),null);
			if(surface_==EGL10.EGL_NO_SURFACE){
				return rc;
			}
			if(!egl_.eglMakeCurrent(display_,surface_,surface_,context_)){
				return rc;
			}
			rc = true;
		}catch(final Throwable t){
		}
		return rc;
	}
	
	//--------------------------------------------------------------------------
	private void finalEGL(){
		try{
			if(display_ != null ){
				if(surface_ != null){
					egl_.eglMakeCurrent(display_, 
							EGL10.EGL_NO_SURFACE,EGL10.EGL_NO_SURFACE,EGL10.EGL_NO_CONTEXT);
					egl_.eglDestroySurface(display_, surface_);
					surface_ = null;
				}
				if(context_ != null){
					egl_.eglDestroyContext(display_, context_);
					context_ = null;
				}
				egl_.eglTerminate(display_);
				display_ = null;
			}
		}catch(final Throwable t){
		}
	}
	
	//--------------------------------------------------------------------------
	private boolean regenerateEGL(){
		boolean rc = false;
		try{
			if(display_ != null){
				if(surface_ != null){
					egl_.eglMakeCurrent(display_, 
							EGL10.EGL_NO_SURFACE,EGL10.EGL_NO_SURFACE,EGL10.EGL_NO_CONTEXT);
					egl_.eglDestroySurface(display_, surface_);
				}
				surface_ = egl_.eglCreateWindowSurface(display_, config_, getHolder(), null);
				if(surface_ == EGL10.EGL_NO_SURFACE){
					return rc;
				}
				if(!egl_.eglMakeCurrent(display_,surface_,surface_, context_)){
					return rc;
				}
				rc=true;
			}
		}catch(final Throwable t){
		}
		return rc;
	}
	
	//--------------------------------------------------------------------------
	public void surfaceChanged(	final SurfaceHolder holder, final int format, final int width, final int height) {
		GLEvent e=new GLEvent(GLEvent.TypeSurfaceChanged);
		e.format=format;
		e.width=width;
		e.height=height;
		EventQueue.postGLEvent(e);
	}

	//--------------------------------------------------------------------------
	public void surfaceCreated(final SurfaceHolder holder) {
		GLEvent e=new GLEvent(GLEvent.TypeSurfaceCreated);
		EventQueue.postGLEvent(e);
	}

	//--------------------------------------------------------------------------
	public void surfaceDestroyed(final SurfaceHolder holder) {
		GLEvent e=new GLEvent(GLEvent.TypeSurfaceDestroyed);
		EventQueue.postGLEvent(e);
		while(!e.isFinished&&thread_.isAlive()){	//GLスレッドがサーフェスを手放すまで待つ(終了済みなら待たない)
			Thread.yield();
		}
	}

	//--------------------------------------------------------------------------
	@Override
	public void run(){
		// isLoop ends the thread after a destroy event; isRunning only throttles the loop while
		// suspended.
		boolean isLoop=true;
		boolean isRunning=true;
		while(isLoop){
			final Queue<GLEvent> q=EventQueue.receiveGLEvent();
			// Moves every pending event into glQ_ and empties the queue that was received.
			glQ_.addAll(q);
			q.clear();
			while(!glQ_.isEmpty()){
				final GLEvent e=glQ_.element();
				if(e.type==GLEvent.TypeDestroy){
					if(hasEGL_){
						onDestroyGLNDK();
						finalEGL();
					}
					isLoop=false;
				}
				else if(e.type==GLEvent.TypeSurfaceChanged) {
					final int width=e.width;
					final int height=e.height;
					boolean ok=false;
					if(!hasEGL_){
						// First surface: full EGL init, then the native create hook with the new
						// size, an initial swap, and drawing enabled. glWidth_ and glHeight_ are
						// set only on this path.
						if(initEGL()){
							glWidth_ = width;
							glHeight_=height;
							onCreateGLNDK(glWidth_,glHeight_);
							hasEGL_=true;
							swapBuffers();
							this.isEnable_=true;	//実際に描画を始めてもよし
							ok=true;
						}
						else{
							finalEGL();	//作りかけのEGLを解放する
						}
					}
					else{
						// Later changes reuse the context and rebuild only the surface.
						if(regenerateEGL()){
							swapBuffers();
							this.isEnable_=true;	//実際に描画を始めてもよし
							ok=true;
						}
					}
					// If a failed change is the only queued event, it stays at the head and is
					// retried on the next loop pass. If more events are waiting, it is marked
					// finished and dropped.
					if(!ok&&glQ_.size()==1)break;	//後続のイベントがあれば、失敗したイベントで止めない
				}
				else if(e.type==GLEvent.TypeSurfaceCreated) {
				}
				else if(e.type==GLEvent.TypeSurfaceDestroyed) {
					if(hasEGL_){
						// One last swap before unbinding. The context is kept, so a later surface
						// change can regenerate from it.
						swapBuffers();
						this.isEnable_=false;	//描画を止め、サーフェスを解放する
						egl_.eglMakeCurrent(display_,EGL10.EGL_NO_SURFACE,EGL10.EGL_NO_SURFACE,EGL10.EGL_NO_CONTEXT);
						egl_.eglDestroySurface(display_,surface_);
						surface_=null;
					}
				}
				else if(e.type==GLEvent.TypeSuspend) {
					isRunning=false;
				}
				else if(e.type==GLEvent.TypeResume) {
					isRunning=true;
				}
				else if(e.type==GLEvent.TypeUsers){
					// User events run their Runnable here on the GL thread, in queue order with
					// the lifecycle events.
					e.r.run();
				}
				// Set before removal so that a thread spinning on isFinished resumes; for a
				// destroy event this happens after EGL is released.
				e.isFinished=true;
				glQ_.poll();
			}
			// One native timer tick per loop pass, only while EGL exists and drawing is enabled.
			if(hasEGL_&&this.isEnable_){
				onGLTimerNDK();
			}
			// While suspended the loop still drains events but sleeps a second between passes, so
			// a resume can take up to that long to act.
			if(!isRunning){
				try{
					Thread.sleep(1000);
				}
				catch(final Throwable t){
				}
			}
		}
	}


	//--------------------------------------------------------------------------
	static int[] loadTextGraph(final int []size,final String text, final int fontSize, final int format) {
		int[] rc = null;
		try {
			final Paint paint = new Paint();
			paint.setSubpixelText(true);
			paint.setTextSize(fontSize - 0.5f);
			paint.setAntiAlias(true);
			if ((format & FSBold) != 0) {
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				paint.setStrokeWidth(1.8f);
			}
			final Paint.FontMetrics fm = paint.getFontMetrics();
			final int str_w = (int)Math.ceil(paint.measureText(text));
			// Height spans the font's top-to-bottom metrics, so every glyph fits whatever
			// characters the text holds.
			final int str_h = (int)Math.ceil(fm.bottom - fm.top);
			if (str_w > 0 && str_h > 0) {
				// The shared bitmap grows on each axis to the larger of its current size and the
				// text's size: a 100x30 buffer and 80x40 text give 100x40.
				if (backBuffer4Text_ == null) {
					backBuffer4Text_ = Bitmap.createBitmap(str_w, str_h, Bitmap.Config.ARGB_4444);
				}
				else if (backBuffer4Text_.getWidth() < str_w || 
				         backBuffer4Text_.getHeight() < str_h) {
				 	int newW, newH;
				 	if (backBuffer4Text_.getWidth() < str_w) {
						newW = str_w;
					}
					else {
						newW = backBuffer4Text_.getWidth();
					}
				 	if (backBuffer4Text_.getHeight() < str_h) {
						newH = str_h;
					}
					else {
						newH = backBuffer4Text_.getHeight();
					}
					backBuffer4Text_.recycle();
					backBuffer4Text_ = Bitmap.createBitmap(newW, newH, Bitmap.Config.ARGB_4444);
				}
				final Canvas canvas = new Canvas(backBuffer4Text_);
				backBuffer4Text_.eraseColor(Color.argb(0, 0, 0, 0));	// MUST fill all, because using same bitmap everytime.
				paint.setColor(Color.argb(255, 255, 255, 255));
				// Putting the baseline at -fm.top places the font's top metric on row 0.
				canvas.drawText(text, 0.0f, -fm.top, paint);
				rc = new int[str_w * str_h];
				// Reads only the top-left str_w by str_h region, with stride str_w, even when the
				// bitmap is larger.
				backBuffer4Text_.getPixels(rc, 0, str_w, 0, 0, str_w, str_h);
				size[0] = str_w;
				size[1] = str_h;
			} 
			else {
				rc = new int[1];
				size[0] = 1;
				size[1] = 1;
			}
		}catch(final Throwable t){
			rc = new int[1];
			size[0] = 1;
			size[1] = 1;
		}
		return rc;
	}
	
	//--------------------------------------------------------------------------
    static final void swapBuffers(){
		instance_.egl_.eglSwapBuffers(instance_.display_,instance_.surface_);
		try{
			Thread.sleep(1);
		}catch(final Throwable t){
		}
    }
	//--------------------------------------------------------------------------
	public native static void onGLTimerNDK();
	public native static void onCreateGLNDK(int width,int height);
	public native static void onDestroyGLNDK();
}
