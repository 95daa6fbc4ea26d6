/*
 * Hosts a WebView and a thin progress bar in a RelativeLayout, and drives both from a Handler loop
 * that ticks about 15 times a second. Web callbacks and other code post WEBEvents to EventQueue.
 * On each tick, run drains those events into webQ_ and applies them in order: load requests, then
 * loading start, progress and end. The bar is drawn by easing progressVisual_ toward progress_,
 * and it is removed a few ticks after it reaches 100. Results go back to the game as UIEvents.
 * Call onCreate before onResume, because the loop uses web_, the bar views and the bitmaps.
 */
package jp.co.obranix.framework;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

@SuppressLint("SetJavaScriptEnabled")
public final class BrowserView extends RelativeLayout implements Runnable {
    /**
     * Indexes into bitmaps_; BMP_ID_MAX_NUM sizes that array and bounds the loop in unloadRes.
     */
    private static final int BMP_ID_PROGRESS_BAR = 0;
    private static final int BMP_ID_PROGRESS_TRACK = 1;
    private static final int BMP_ID_MAX_NUM = 2;

    /**
     * Height in pixels that both the track and the bar layout params are given.
     */
    private static final int PROGRESSBAR_HEIGHT = 8;

    private Activity activity_;
    private WebView web_;
    /**
     * Integer division gives 66 ms per tick, about 15 ticks a second.
     */
    private final int interval_ = 1000 / 15;
    /**
     * Bound to the looper of the thread that constructs this view, so run executes on that thread.
     */
    private final Handler handler_ = new Handler();
    /**
     * Local holding queue: events copied out of EventQueue stay here and are polled only after
     * they have been handled.
     */
    private final LinkedList<WEBEvent> webQ_ = new LinkedList<WEBEvent>();
    /**
     * x, y, w, h from onUpdateLayout; used only to center the loading indicator.
     */
    private final int[] webLoc_ = new int[4];


    // for LoadingUI
    private ImageView progressBar_;
    private ImageView progressTrack_;
    private RelativeLayout.LayoutParams progressTrackParam_
        = new RelativeLayout.LayoutParams(0, 0);
    private RelativeLayout.LayoutParams progressBarParam_
        = new RelativeLayout.LayoutParams(0, 0);
    /**
     * Percentage currently drawn (0..100); it only moves up toward progress_.
     */
    private int progressVisual_;
    /**
     * Ticks left, once progressVisual_ reaches 100, before endLoadingUI removes the bar.
     */
    private int progressDisappearCnt_;
    private int progress_;
    /**
     * True from startLoadingUI until endLoadingUI; both per-tick update steps do nothing while it
     * is false.
     */
    private boolean nowProgress_;
    private final Bitmap[] bitmaps_ = new Bitmap[BMP_ID_MAX_NUM];
    /**
     * Last URL reported by a page start, applied on a UI tick; returned by getLastUrl.
     */
    private String lastUrl_ = "";

    public BrowserView(Activity activity) {
        super(activity);
        activity_ = activity;
    }

    /**
     * loadRes must come first, because createUI reads the bitmaps through getBitmap; only web_ is
     * attached here, and the bar views are attached on the first page start.
     */
    public void onCreate() {
        loadRes();
        createUI();
        addView(web_, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Views are detached first and then destroyed; unloadRes runs last so the bitmaps are recycled
     * only after destroyUI has taken them off the image views.
     */
    public void onDestroy() {
        if (web_.getParent() != null) {
            removeView(web_);
        }

        if (progressTrack_ != null && progressTrack_.getParent() != null) {
            removeView(progressTrack_);
        }
        if (progressBar_ != null && progressBar_.getParent() != null) {
            removeView(progressBar_);
        }

        destroyUI();
        unloadRes();
    }

    /**
     * Only stores the rectangle; nothing is laid out again.
     */
    public void onUpdateLayout(int x, int y, int w, int h) {
        webLoc_[0] = x;
        webLoc_[1] = y;
        webLoc_[2] = w;
        webLoc_[3] = h;
    }

    public void onResume() {
        handler_.postDelayed(this, interval_);
    }

    /**
     * removeCallbacks cancels the pending tick, then one last drain applies events queued before
     * suspension, and an indicator stop is posted so a spinner started by startLoadingUI is taken
     * down.
     */
    public void onSuspend() {
        handler_.removeCallbacks(this);
        execWEBRequest();
        EventQueue.postUIEvent(new UIEvent(UIEvent.TypeIndicatorStop));
    }

    public void start() {
    }

    public void end() {
    }

    /**
     * Each tick drains events and then schedules itself again, so the loop continues until
     * onSuspend removes the callback.
     */
    @Override
    public void run() {
        execWEBRequest();
        handler_.postDelayed(this, interval_);
    }

    /**
     * EventQueue hands back its filled buffer; it is copied into webQ_ and cleared at once,
     * because that buffer becomes EventQueue's request list at the next swap and leftovers would
     * be delivered twice.
     */
    private void execWEBRequest() {
        Queue<WEBEvent> q = EventQueue.receiveWEBEvent();
        webQ_.addAll(q);
        q.clear();

        // element only peeks; the head is removed by the poll at the end of the loop body.
        while (!webQ_.isEmpty()) {
            WEBEvent e = webQ_.element();
            if (e.type == WEBEvent.TypeLoad) {
                // Tears down the current WebView and builds a fresh one with the same setup as
                // createUI, then loads into it.
                if (e.recreate) {
                    if (web_ != null) {
                        if (web_.getParent() != null) {
                            removeView(web_);
                        }
                        web_.stopLoading();
                        web_.setWebChromeClient(null);
                        web_.setWebViewClient(null);
                        web_.destroy();
                        web_ = null;
                    }
                    web_ = new WebView(activity_);
                    web_.setWebViewClient(new AppWebViewClient());
                    web_.setWebChromeClient(new AppChromeClient());
                    web_.addJavascriptInterface(new SkyBeanOp(), SkyBeanOp.class.getSimpleName());
                    web_.getSettings().setJavaScriptEnabled(true);
                    web_.setVerticalScrollbarOverlay(true);
                    web_.setScrollbarFadingEnabled(true);
                    web_.setFocusable(true);
                    web_.requestFocus(View.FOCUS_DOWN);
                    addView(web_, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                }

                if (e.url.indexOf("http://") == 0 || e.url.indexOf("https://") == 0) {
                    web_.loadUrl(e.url);
                } else  if (e.url.indexOf("resource://") == 0) {
                	String path = "";
                	// The prefix matched at index 0, so pos is 8 here and path is everything after
                	// the "://".
                	int pos = e.url.indexOf("://");
                	if (pos >= 0) {
                		path = e.url.substring(pos + 3);
                	}
                    web_.loadUrl("file:///android_asset/" + path);
	            } else {
                    UIEvent evt = new UIEvent(UIEvent.TypeBrowserClose);
                    evt.resultWeb = "";
                    evt.inAppParam = "";
                    EventQueue.postUIEvent(evt);
                }
            } else if (e.type == WEBEvent.TypeStartLoading) {
                // lastUrl_ follows page-start events, not load requests.
                lastUrl_ = e.url;
                startLoadingUI();
            } else if (e.type == WEBEvent.TypeUpdateLoading) {
                updateLoadingUI(e.progress);
            } else if (e.type == WEBEvent.TypeEndLoading) {
                completeLoadingUI();
            }

            webQ_.poll();
        }

        // The animation steps once per drain, even when there were no events.
        runLoadingUI();
    }

    /**
     * web_ is not attached here; the caller adds it. FIT_XY stretches the 640x16 slices to
     * whatever size the layout params give.
     */
    private void createUI() {
        web_ = new WebView(activity_);

        web_.setWebViewClient(new AppWebViewClient());
        web_.setWebChromeClient(new AppChromeClient());
        web_.addJavascriptInterface(new SkyBeanOp(), SkyBeanOp.class.getSimpleName());
        web_.getSettings().setJavaScriptEnabled(true);
        web_.setVerticalScrollbarOverlay(true);
        web_.setScrollbarFadingEnabled(true);
        web_.setFocusable(true);
        web_.requestFocus(View.FOCUS_DOWN);

        Bitmap bmp = getBitmap(BMP_ID_PROGRESS_TRACK);
        progressTrack_ = new ImageView(activity_);
        progressTrack_.setImageBitmap(bmp);
        progressTrack_.setScaleType(ImageView.ScaleType.FIT_XY);

        bmp = getBitmap(BMP_ID_PROGRESS_BAR);
        progressBar_ = new ImageView(activity_);
        progressBar_.setImageBitmap(bmp);
        progressBar_.setScaleType(ImageView.ScaleType.FIT_XY);
    }

    /**
     * Image views release their bitmaps before unloadRes recycles them.
     */
    private void destroyUI() {
        if (web_ != null) {
            web_.stopLoading();
            web_.setWebChromeClient(null);
            web_.setWebViewClient(null);
            web_.destroy();
            web_ = null;
        }

        if (progressTrack_ != null) {
            progressTrack_.setImageBitmap(null);
            progressTrack_ = null;
        }

        if (progressBar_ != null) {
            progressBar_.setImageBitmap(null);
            progressBar_ = null;
        }
    }

    /**
     * The track spans the full current width and the bar starts at width 0; the views are reused
     * across pages, so they are added the first time and only relaid out after that.
     */
    private void startLoadingUI() {
        nowProgress_ = true;
        progressTrackParam_.width = getWidth();
        progressTrackParam_.height = PROGRESSBAR_HEIGHT;
        if (this != progressTrack_.getParent()) {
            addView(progressTrack_, progressTrackParam_);
        } else {
            updateViewLayout(progressTrack_, progressTrackParam_);
        }

        progressBarParam_.width = 0;
        progressBarParam_.height = PROGRESSBAR_HEIGHT;
        if (this != progressBar_.getParent()) {
            addView(progressBar_, progressBarParam_);
        } else {
            updateViewLayout(progressBar_, progressBarParam_);
        }

        progressVisual_ = 0;
        // With 66 ms ticks, 7 ticks keep a full bar on screen for about 460 ms.
        progressDisappearCnt_ = 7;


        UIEvent e = new UIEvent(UIEvent.TypeIndicatorStart);
        e.msg = Utils.getSystemString("S:WebView/loading");
        // Indicator sits at the center of the stored rectangle, e.g. x=0, w=720 gives x=360.
        e.x = webLoc_[0] + (webLoc_[2] / 2);
        e.y = webLoc_[1] + (webLoc_[3] / 2);
        EventQueue.postUIEvent(e);
    }

    private void endLoadingUI() {
        if (progressTrack_.getParent() != null) {
            removeView(progressTrack_);
        }

        if (progressBar_.getParent() != null) {
            removeView(progressBar_);
        }

        EventQueue.postUIEvent(new UIEvent(UIEvent.TypeIndicatorStop));

        nowProgress_ = false;
    }

    private void completeLoadingUI() {
        progress_ = 100;
    }

    private void updateLoadingUI(int progress) {
        progress_ = progress;
    }

    private void runLoadingUI() {
        onUpdateLoadingStatusUI();
        onUpdateLoadingVisualUI();
    }

    /**
     * Closes half the gap each tick, at least 1: with progress_=100 from 0, the bar goes 50, 75,
     * 87, 93, 96, 98, 99, 100, and then the disappear countdown starts. If progress_ drops below
     * the drawn value, the bar holds still.
     */
    private void onUpdateLoadingStatusUI() {
        if (nowProgress_) {
            if (progressVisual_ < progress_) {
                int diff = progress_ - progressVisual_;
                int value = diff / 2;
                if (value < 1) value = 1; // advance at least 1
                progressVisual_ += value;
            } else if (progressVisual_ == 100) {
                if (--progressDisappearCnt_ <= 0) {
                    endLoadingUI();
                }
            }
        }
    }

    private void onUpdateLoadingVisualUI() {
        if (nowProgress_) {
            // Width is proportional to the drawn percentage, e.g. width 720 at 50 gives 360
            // pixels.
            progressBarParam_.width = getWidth() * progressVisual_ / 100;
            progressBarParam_.height = PROGRESSBAR_HEIGHT;
            updateViewLayout(progressBar_, progressBarParam_);
        }
    }

    /**
     * The asset holds the bar in its top 16 rows and the track in the next 16, each 640 wide, so
     * the image must be at least 640x32; the source is recycled after slicing.
     */
    void loadRes() {
        byte[] data = Utils.loadAssets("progressbar.png");
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        bitmaps_[BMP_ID_PROGRESS_BAR] = Bitmap.createBitmap(bitmap, 0, 0, 640, 16);
        bitmaps_[BMP_ID_PROGRESS_TRACK] = Bitmap.createBitmap(bitmap, 0, 16, 640, 16);
        bitmap.recycle();
    }

    void unloadRes() {
        for (int i = 0; i < BMP_ID_MAX_NUM; i++) {
            if (bitmaps_[i] != null) {
                bitmaps_[i].recycle();
                bitmaps_[i] = null;
            }
        }
    }

    /**
     * rid must be one of the BMP_ID constants below BMP_ID_MAX_NUM; null after unloadRes.
     */
    Bitmap getBitmap(int rid) {
        return bitmaps_[rid];
    }

    /**
     * Forwards page progress as WEBEvents for the UI tick; returning false from the alert and
     * confirm hooks leaves those dialogs to WebView's default handling.
     */
    static final class AppChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            WEBEvent e = new WEBEvent(WEBEvent.TypeUpdateLoading);
            e.progress = progress;
            EventQueue.postWEBEvent(e);
            super.onProgressChanged(view, progress);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return false;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return false;
        }
    }

    /**
     * Exposed to page JavaScript under its simple class name; trusted_ is rewritten by
     * AppWebViewClient.onPageStarted on every page start, and the id and launch calls do nothing
     * for other pages.
     */
    public static final class SkyBeanOp {
        // whether the shown page is the game's own (under U:webSrv, or a bundled asset)
        static volatile boolean trusted_;

        public void onGameStart() {
            UIEvent evt = new UIEvent(UIEvent.TypeBrowserClose);
            evt.resultWeb = "";
            evt.inAppParam = "";
            EventQueue.postUIEvent(evt);
        }

        public void onCloseWeb() {
            UIEvent evt = new UIEvent(UIEvent.TypeBrowserClose);
            evt.resultWeb = "";
            evt.inAppParam = "";
            EventQueue.postUIEvent(evt);
        }

        public boolean isApp() {
            return true;
        }

        /**
         * Untrusted pages get an empty string instead of the id.
         */
        public String getID() {
            if (!trusted_) return "";
            return Utils.getUIDNDK();
        }

        public void terminate() {
            EventQueue.postUIEvent(new UIEvent(UIEvent.TypeTerminate));
        }

        public String getModelName() {
            return Build.MODEL;
        }

        public String getOSVersion() {
            return Build.VERSION.RELEASE;
        }

        public void launch(String pkg, String launchOp) {
            if (!trusted_) return;
            Utils.launch(pkg, launchOp);
        }

        public boolean isInstalled(String apk) {
            return Utils.isInstalled(apk);
        }

        public String getPackageName() {
            return Utils.getPackageName();
        }

        /**
         * Queues a load of a URL built from the webSrv system string plus a system URL fetched
         * through Utils; it is handled on the next UI tick.
         */
        public void relogin() {
            WEBEvent event = new WEBEvent(WEBEvent.TypeLoad);
            byte[] src = "U:webSrv".getBytes();
            String dir = Utils.getSystemStringNDK(src);
            event.url = dir + Utils.getSystemUrlNDK(17);
            EventQueue.postWEBEvent(event);
        }

        public void targetComplate(String target) {

        }

        public void targetCancel(String target) {

        }

        public String getAccount() {
            if (!trusted_) return "";
            return Utils.getUIDNDK();
        }

        /**
         * Always 1.
         */
        public int getAppVersion() {
            return 1;
        }

        public String getSimId() {
            if (!trusted_) return "";
            return Utils.getUIDNDK();
        }

        /**
         * Closes the browser and passes the page's result to the game as resultWeb.
         */
        public void onResultSNS(String result) {
            UIEvent evt = new UIEvent(UIEvent.TypeBrowserClose);
            evt.resultWeb = result;
            evt.inAppParam = "";
            EventQueue.postUIEvent(evt);
        }
    }

    
    /**
     * Intercepts navigation by scheme: mailto opens a mailer, market opens store pages, browser
     * opens the external browser, inapp closes the view with a parameter, and any other URL loads
     * only if Utils approves it. Page start, finish, error and resubmission are forwarded to
     * BrowserView as WEBEvents.
     */
    static final class AppWebViewClient extends WebViewClient {
    	/**
    	 * The loop stops at the first sep character found, so with the one-character separators
    	 * used here this is a plain split: "a&&b" gives "a", "", "b". A trailing separator adds no
    	 * empty piece, and an empty string gives an empty array.
    	 */
    	private static String[] split(String s, String sep) {
    		ArrayList<String> array = new ArrayList<String>();
    		int pos = 0;
    		while (pos < s.length()) {
    			int index = 0;
    			for (int i = 0; i < sep.length(); i++) {
	    			index = s.indexOf(sep.charAt(i), pos);
	    			if (index >= 0) {
	    				break;
	    			}
    			}
    			if (index < 0) {
    				array.add(s.substring(pos));
    				break;
    			} else {
    				array.add(s.substring(pos, index));
    				pos = index + 1;
    			}
    		}
    		String[] list = new String[array.size()];
    		for (int i = 0; i < list.length; i++) {
    			list[i] = array.get(i);
    		}
    		return list;
    	}

    	/**
    	 * Walks key=value pairs split on '&', e.g. "id=x&y=z" gives {id=x, y=z}; a later duplicate
    	 * key overwrites an earlier one, and a piece without '=' joins the next key, e.g. "a&b=c"
    	 * gives key "a&b". Parsing stops when no '=' remains or after the last '&'.
    	 */
    	private static HashMap<String,String> parseURLQueryParameter(String str) {
    		HashMap<String,String> output = new HashMap<String, String>();
    		
    		for (int p = 0; p >= 0; p++) {
	    		// keyname
	    		int kb = p;
	    		int t = str.indexOf("=", p);
	    		if (t < 0) break;
	    		p = t;
	    		int ke = p;
	    		
	    		// value
	    		p++;
	    		int vb = p;
	    		t = str.indexOf("&", p);
	    		if (t < 0) p = str.length(); else p = t;
	    		int ve = p;

	    		output.put(str.substring(kb, ke), str.substring(vb, ve));

	    		if (t < 0) break;
    		}
    		
    		return output;
    	}
    	
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean shouldOverrideUrl;
            final String mailToScheme = "mailto";
        	final String marketScheme = "market";
        	final String browserScheme = "browser";
        	final String inappScheme = "inapp";
            
        	// Without a colon there is no scheme, so WebView's default decision applies.
        	int colon = url.indexOf(':');
            if (colon < 0) {
                shouldOverrideUrl = super.shouldOverrideUrlLoading(view, url);
            } else {
                String scheme = url.substring(0, colon);
                String order = url.substring(colon + 1);
                
                if (scheme.equals(mailToScheme)) {
	            	// mailto:xxx@xxx.xx.xx?subject=yyy&body=zzz
	        		String[] address = null;
	            	String subject = "";
	        		String body = "";
	        		{
	        			String[] items = split(order, "?");
	        			String parameter;
	        			address = new String[1];
	        			if (2 == items.length) {
	        				address[0] = items[0];
	        				parameter = items[1];
	        			} else {
	        				// an address without a query is still the recipient
	        				address[0] = (1 == items.length) ? items[0] : "";
	        				parameter = "";
	        			}
	        			
	        			items = split(parameter, "&");
	        			String[] keys = new String[items.length];
	        			String[] values = new String[items.length];
	        			for (int i = 0; i < items.length; i++) {
	        				String[] item = split(items[i], "=");
	        				// an item with an empty value or without '=' gives an empty string
	        				keys[i] = (item.length > 0) ? item[0] : "";
	        				values[i] = (item.length > 1) ? item[1] : "";
	        			}
	        			
	        			for (int i = 0; i < items.length; i++) {
	        				if (keys[i].equals("subject")) {
	        					// URLDecoder also turns '+' into a space.
	        					subject = URLDecoder.decode(values[i]);
	        				} else
	        				if (keys[i].equals("body")) {
	        					body = URLDecoder.decode(values[i]);
	        				}
	        			}
	        		}
	        		
	        		// Joins addresses with commas; only one address is ever filled in here.
	        		StringBuffer sb = new StringBuffer();
	        		for (int n = 0; n < address.length; n++) {
	        			String itr = address[n];
	        			sb.append(itr);
	        			if (n < address.length - 1) {
	        				sb.append(",");
	        			}
	        		}
	        		
	            	Utils.launchMailer(sb.toString(), subject, body);
	            	shouldOverrideUrl = true;
            	} else if (scheme.equals(marketScheme)) {
        			HashMap<String,String> param = new HashMap<String,String>();
        			String contents = null;
        			int q;
        			int index = order.indexOf("//");
        			if (index < 0) {
        				shouldOverrideUrl = super.shouldOverrideUrlLoading(view, url);
        				return shouldOverrideUrl;
        			} else  {
        				order = order.substring(index + 2);
        				q = order.lastIndexOf("?");
            			if (q >= 0) {
            				contents = order.substring(0, q);
            				param = parseURLQueryParameter(order.substring(q + 1));
            			}
        			}
        			
        			// an address without a query is consumed without any action
        			if (q >= 0) {
        				if (contents.equals("details")) {
        					// A details or review link without an id is consumed silently.
        					String value = param.get("id");
        					if (value != null) {
        						Utils.gotoMarket(value);
        					}
        				} else
        				if (contents.equals("review")) {
        					String value = param.get("id");
        					if (value != null) {
        						Utils.gotoReviewPage(value);
        					}
        				}
        			}
        			shouldOverrideUrl = true;
            	} else if (scheme.equals(browserScheme)) {
        			String contents;
        			int index = order.indexOf("//");
        			if (index < 0) {
        				shouldOverrideUrl = super.shouldOverrideUrlLoading(view, url);
        				return shouldOverrideUrl;
        			} else  {
        				contents = order.substring(index + 2);
        			}
        			
        			// The part after "//" is reopened in the external browser with an http prefix.
        			Utils.launchNativeBrowser("http://" + contents);
        			shouldOverrideUrl = true;
            	} else if (scheme.equals(inappScheme)) {
        			String contents;
        			int index = order.indexOf("//");
        			if (index < 0) {
        				shouldOverrideUrl = super.shouldOverrideUrlLoading(view, url);
        				return shouldOverrideUrl;
        			} else  {
        				contents = order.substring(index + 2);
        			}

        			// Closes the browser and hands the part after "//" to the game as inAppParam.
        			UIEvent evt = new UIEvent(UIEvent.TypeBrowserClose);
	                evt.resultWeb = "";
	                evt.inAppParam = contents;
	                EventQueue.postUIEvent(evt);

	                shouldOverrideUrl = true;
            	} else {
                	// Any other scheme, http included, is blocked unless Utils.isAccessibleSite
                	// accepts the URL bytes; accepted URLs fall back to the default behaviour.
                	shouldOverrideUrl = ! Utils.isAccessibleSite(url.getBytes());
                    if (! shouldOverrideUrl) {
                    	shouldOverrideUrl = super.shouldOverrideUrlLoading(view, url);
                    }
            	}
            }
            return shouldOverrideUrl;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            EventQueue.postWEBEvent(new WEBEvent(WEBEvent.TypeReceivedError));
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // only the game's own pages may launch apps or read the ids through SkyBeanOp
            SkyBeanOp.trusted_ = url.indexOf(Utils.getSystemString(Utils.WebSrvNmeKey)) == 0 || url.indexOf("file:///android_asset/") == 0;

            // BrowserView records this URL and shows the bar on its next tick.
            WEBEvent e = new WEBEvent(WEBEvent.TypeStartLoading);
            e.url = url;
            EventQueue.postWEBEvent(e);

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Sets progress_ to 100, so the bar finishes its easing and then disappears.
            EventQueue.postWEBEvent(new WEBEvent(WEBEvent.TypeEndLoading));
            super.onPageFinished(view, url);
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            EventQueue.postWEBEvent(new WEBEvent(WEBEvent.TypeFormResubmission));
            super.onFormResubmission(view, dontResend, resend);
        }
    }

	/**
	 * Updated only on UI ticks, so it can lag the WebView's current page until the next drain.
	 */
	public String getLastUrl() {
		return lastUrl_;
	}
}
