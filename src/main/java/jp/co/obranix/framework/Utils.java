/*
 * Static helpers bound to one Activity, which onStart stores and onEnd clears; onStart must run
 * first because most methods read that Activity and image decoding needs the back buffer onStart
 * allocates. Encoded PNG/JPEG bytes are decoded and copied tile by tile through a shared 256x256
 * bitmap into a plain ARGB int array. Other methods read assets and raw resources, report free
 * storage and memory, and open the browser, mailer, store pages and settings screens through
 * intents. Server names and URL paths come from native lookups, and purchase traces are posted
 * over HTTP on a background thread.
 */
package jp.co.obranix.framework;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * 便利系処理.
 */
public final class Utils{

	/**
	 * Category indices for getSystemUrlNDK; within this class only SysUrlMarket and
	 * SysUrlInAppPurchaseTrace are passed.
	 */
	public static final int SysUrlVersionCgi			=  0;	//バージョンチェックAPI
	public static final int SysUrlIndividualCgi			=  1;	//個別事前処理API
	public static final int SysUrlAuthCgi				=  2;	//UID認証API
	public static final int SysUrlNicknameCgi			=  3;	//ニックネーム登録API
	public static final int SysUrlUpdateProfileCgi		=  4;	//プロフィール更新API
	public static final int SysUrlInAppPurchaseTrace	=  5;	//アイテム課金トレースAPI
	public static final int SysUrlInAppPurchase			=  6;	//アイテム課金API
	public static final int SysUrlGenerateUidCgi		=  7;	//UID発行API
	public static final int SysUrlWebLoginPage			=  8;	//他サイト向けログインページ
	public static final int SysUrlPassbookPage			=  9;	//通帳ページ
	public static final int SysUrlContactpage			= 10;	//お問い合わせページ
	public static final int SysUrlKickbanPage			= 11;	//BANページ
	public static final int SysUrlKick01Page			= 12;	//キックページ01
	public static final int SysUrlKick02Page			= 13;	//キックページ02
	public static final int SysUrlKick03Page			= 14;	//キックページ03
	public static final int SysUrlRulePage				= 15;	//利用規約ページ
	public static final int SysUrlMarket				= 16;	//マーケット
	public static final int SysUrlLogin					= 17;	//ログイン

	/**
	 * Looked up through getSystemString to get a server name, which is then joined to a path from
	 * getSystemUrlNDK.
	 */
	static final String WebSrvNmeKey				= "U:webSrv";				//サーバー名

	static final String ApiSrvNmeKey				= "U:apiSrv";				//サーバー名

	/**
	 * Resource type for getIdentifier, so names resolve under res/raw.
	 */
	private final static String DEF_TYPE				= "raw";

	/**
	 * Context for nearly every method; null before onStart and after onEnd.
	 */
	private static Activity activity_			= null;
	/**
	 * Set only in onStart; when true, loadPngJpeg decodes to RGB_565.
	 */
	private static boolean isPoor_				= false;	//スペックが低いかどうか

	private Utils(){
	}

	/**
	 * isPoor_ compares currently available memory, not total RAM, against 0x20000000 bytes: 400 MB
	 * free gives true. The back buffer is 256x256 ARGB_8888, i.e. 256 KiB, reused by every
	 * loadPngJpeg call.
	 */
	public static void onStart(Activity activity){
		activity_ = activity;

		ActivityManager am = (ActivityManager)activity_.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		//512MB以下ならPOOR
		isPoor_ = (0x20000000L >= mi.availMem);

		backBuffer4Image_ = Bitmap.createBitmap(BackBufferWidth4Image, BackBufferHeight4Image, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Recycles the back buffer, so loadPngJpeg must not be called after this until onStart runs
	 * again.
	 */
	public static void onEnd(){
		if(null != backBuffer4Image_){
			backBuffer4Image_.recycle();
			backBuffer4Image_ = null;
		}

		activity_ = null;
	}

	public static Activity getActivity(){
		return activity_;
	}

	//PNG/JPEG画像の読み込み
	private static final int BackBufferWidth4Image		= 256;
	private static final int BackBufferHeight4Image		= 256;
	private static Bitmap backBuffer4Image_			= null;
	/**
	 * Decodes the first length bytes of data, writes width and height to size[0] and size[1] (size
	 * needs two slots), and returns row-major ARGB ints with stride equal to width. If decoding
	 * fails, it returns null and both sizes are 0.
	 */
	static int[] loadPngJpeg(int[] size, byte[] data , int length){
		//デコード
		int texWidth  = 0;
		int texHeight = 0;

		Bitmap image = null;
		// If decoding throws, such as OutOfMemoryError, it runs System.gc and tries once more.
		// decodeByteArray returning null for bad data does not throw, so that case also leaves the
		// loop with image null.
		for(int tryNum = 0; 2 > tryNum; tryNum++){
			try{
				// RGB_565 uses two bytes per pixel instead of four, and inPurgeable lets the
				// system reclaim the pixel memory.
				if(isPoor_){
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inPreferredConfig = Bitmap.Config.RGB_565;
					opt.inPurgeable = true;
					image = BitmapFactory.decodeByteArray(data, 0, length, opt);
				}else{
					image = BitmapFactory.decodeByteArray(data, 0, length);
				}
			}catch(Throwable t){
				System.gc();
				continue;
			}
			break;
		}

		//バックバッファ経由でピクセルを取り出す
		int[] pixels = null;
		if(null != image){
			texWidth  = image.getWidth ();
			texHeight = image.getHeight();
			pixels = new int[texWidth * texHeight];
			Canvas	canvas = new Canvas(backBuffer4Image_);
			Paint	paint = new Paint();
			// The image is copied in tiles of at most 256x256. For a 300x200 image, tiles are
			// (x=0, w=256) and (x=256, w=44), both with y=0 and h=200. Each is drawn at the
			// buffer's top-left, then copied into pixels at offset y*texWidth+x.
			for(int y = 0; texHeight > y; y += BackBufferHeight4Image){
				int drawH = texHeight - y;
				if(BackBufferHeight4Image < drawH)
					drawH = BackBufferHeight4Image;
				for(int x = 0; texWidth > x; x += BackBufferWidth4Image){
					int drawW = texWidth  - x;
					if(BackBufferWidth4Image < drawW)
						drawW = BackBufferWidth4Image;
					Rect src = new Rect(x, y, x + drawW, y + drawH);
					Rect dst = new Rect(0, 0, drawW, drawH);
					// Without clearing, transparent pixels of this tile would blend over what the
					// previous tile left behind.
					backBuffer4Image_.eraseColor(0);	// MUST fill all, because using same bitmap everytime.
					canvas.drawBitmap(image, src, dst, paint);
					backBuffer4Image_.getPixels(pixels, y * texWidth + x, texWidth, 0, 0, drawW, drawH);
				}
			}
			// Only the int array survives; the decoded bitmap is freed right away.
			image.recycle();
		}
		size[0] = texWidth;
		size[1] = texHeight;
		return pixels;
	}

	//assets内ファイルの参照
	public static synchronized int getAssetSize(String fname){
		int size = -1;

		InputStream		is = null;
		try{
			byte[] tmp = new byte[1024];
			AssetManager   am = activity_.getResources().getAssets();
			is = am.open(fname);
			int fsize = 0;
			for(;;){
				int n = is.read(tmp);
				if(n > 0){
					fsize += n;
					continue;
				}
				break;
			}
			//最後まで読みこめていたらサイズをセット
			size = fsize;
		}catch(Exception e){
		}finally{
			if(null != is){
				try{
					is.close();
				}catch(Exception e){}
				is = null;
			}
		}

		return size;
	}
	//assets内ファイルの読み込み
	public static synchronized int loadAssets(String fname, byte[] buf){
		int size = -1;
		
		InputStream		is = null;
		try{
			AssetManager   am = activity_.getResources().getAssets();
			is = am.open(fname);
			int ofs = 0;
			for(;;){
				int n = is.read(buf, ofs, buf.length - ofs);
				if(n > 0){
					ofs += n;
					continue;
				}
				break;
			}
			//最後まで読みこめていたらサイズをセット
			size = ofs;
		}catch(Exception e){
		}finally{
			if(null != is){
				try{
					is.close();
				}catch(Exception e){}
				is = null;
			}
		}
		
		return size;
	}

	/**
	 * The array is sized from available() and then filled. It returns null if the asset cannot be
	 * opened. Unlike the other loaders, it is not synchronized.
	 */
	public static byte[] loadAssets(String name){
		byte[] data = null;
		InputStream		is = null;
		try{
			AssetManager   am = activity_.getResources().getAssets();
			is = am.open(name);
			data = new byte[is.available()];
			for(int ofs = 0, n; 0 < (n = is.read(data, ofs, data.length - ofs)); ofs += n){}
		}catch(Exception e){
		}finally{
			if(null != is){
				try{
					is.close();
				}catch(Exception e){}
				is = null;
			}
		}
		
		return data;
	}

	//resource内raw内ファイルの参照
	public static synchronized int getResourceSize(String fname){
		int size = -1;

		InputStream		is = null;
		try{
			byte[] tmp = new byte[1024];
			int n = fname.indexOf('.');
			String s = (n < 0 ? fname : fname.substring(0,n));
			
			Resources r = activity_.getResources();
			int id = r.getIdentifier(s, DEF_TYPE, activity_.getPackageName());
			is = r.openRawResource(id);
			int fsize = 0;
			for(;;){
				n = is.read(tmp);
				if(n > 0){
					fsize += n;
					continue;
				}
				break;
			}
			//最後まで読みこめていたらサイズをセット
			size = fsize;
		}catch(Exception e){
		}finally{
			if(null != is){
				try{
					is.close();
				}catch(Exception e){}
				is = null;
			}
		}

		return size;
	}
	//resource内ファイルの読み込み
	public static synchronized int loadResource(String fname, byte[] buf){
		int size = -1;
		
		InputStream		is = null;
		try{
			int n = fname.indexOf('.');
			String s = (n < 0 ? fname : fname.substring(0,n));
			
			Resources r = activity_.getResources();
			int id = r.getIdentifier(s, DEF_TYPE, activity_.getPackageName());
			is = r.openRawResource(id);
			int ofs = 0;
			for(;;){
				n = is.read(buf, ofs, buf.length - ofs);
				if(n > 0){
					ofs += n;
					continue;
				}
				break;
			}
			//最後まで読みこめていたらサイズをセット
			size = ofs;
		}catch(Exception e){
		}finally{
			if(null != is){
				try{
					is.close();
				}catch(Exception e){}
				is = null;
			}
		}
		
		return size;
	}

	//フリーストレージメモリ量の取得
	public static long getFreeStorage(){
		long size = -1;
		
		try{
			StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
			// The cast comes before the multiply, so 2,000,000 blocks of 4096 bytes (about 8.2e9)
			// does not overflow int.
			size = (long)stat.getAvailableBlocks() * stat.getBlockSize();
		}catch(Throwable t){}
		
		return size;
	}
	//フリーメモリ量の取得
	public static long getFreeMemory(){
		long size = -1;
		
		try{
			ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
			ActivityManager am = (ActivityManager)activity_.getSystemService(Context.ACTIVITY_SERVICE);
			am.getMemoryInfo(info);
			size = info.availMem;
		}catch(Throwable t){
		}
		
		return size;
	}

	//クリップボードにテキストをセット、OS判定有り
	public static void setClipboardText(String msg){
		try{
			// Before API level 11 the service is cast to android.text.ClipboardManager; otherwise
			// to android.content.ClipboardManager. Any failure is swallowed.
			if(android.os.Build.VERSION_CODES.HONEYCOMB > android.os.Build.VERSION.SDK_INT){
				android.text.ClipboardManager cm = (android.text.ClipboardManager)activity_.getSystemService(Context.CLIPBOARD_SERVICE);
				cm.setText(msg);
				
			}else{
				android.content.ClipboardManager cm = (android.content.ClipboardManager)activity_.getSystemService(Context.CLIPBOARD_SERVICE);
				cm.setText(msg);
			}
		}catch(Throwable t){}
	}

	//システム系コンフィグ参照
	public static String getSystemString(String s){
		// The native lookup takes the string's default-charset bytes, and each '|' in the result
		// becomes a newline.
		return getSystemStringNDK(s.getBytes()).replace('|', '\n');	//区切り文字を改行に置換
	}

	//UUIDの生成
	public static byte[] genUUID(){
		// Returns the 36-character textual form of a random UUID.
		return java.util.UUID.randomUUID().toString().getBytes();
	}

	//Androidマーケットへ飛ばす
	synchronized public static void gotoMarket(String pkg){
		// Server name plus market path, then a query with the package, the Android release string,
		// and p fixed to "a".
		String url =
				getSystemString(WebSrvNmeKey)
				+ getSystemUrlNDK(SysUrlMarket)
				+ "?o=app"
				+ "&id=" + pkg
				+ "&os=" + android.os.Build.VERSION.RELEASE
				+ "&p="  + "a";
		launchNativeBrowser(url);
	}

	//Androidマーケットのレビューへ飛ばす
	synchronized public static void gotoReviewPage(String pkg){
		String url =
				getSystemString(WebSrvNmeKey)
				+ getSystemUrlNDK(SysUrlMarket)
				+ "?o=review" 
				+ "&id=" + pkg
				+ "&os=" + android.os.Build.VERSION.RELEASE
				+ "&p="  + "a";
		launchNativeBrowser(url);
	}

	//インストール済なら起動、未インストールならマーケットへ
	synchronized public static void launch(String pkg, String launchOp){
		//インストールされているか否かを確認
		List<ApplicationInfo> list = activity_.getPackageManager().getInstalledApplications(0);
		for(ApplicationInfo ai : list){
			if(ai.packageName.equals(pkg)){
				Uri uri = Uri.parse(launchOp);
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				activity_.startActivity(i);
				return;
			}
		}
		gotoMarket(pkg);
	}

	//インストール済か否か
	synchronized public static boolean isInstalled(String pkg){
		// Same exact-match scan as launch, without starting anything.
		boolean ret = false;
		//インストールされているか否かを確認
		List<ApplicationInfo> list = activity_.getPackageManager().getInstalledApplications(0);
		for(ApplicationInfo ai : list){
			if(ai.packageName.equals(pkg)){
				ret = true;
				break;
			}
		}
		return ret;
	}

	//このアプリのパッケージ名
	synchronized public static String getPackageName(){
		return activity_.getPackageName();
	}

	//メーラー起動
	synchronized public static void launchMailer(String address, String subject, String body){
		Uri uri = Uri.parse("mailto:" + address);
		// ACTION_SENDTO with a mailto URI limits the handlers to mail apps.
		Intent i = new Intent(Intent.ACTION_SENDTO, uri);
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_TEXT, body);
		activity_.startActivity(i);
	}

	//ネイティブブラウザ起動
	synchronized public static void launchNativeBrowser(String order){
		Uri uri = Uri.parse(order);
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		// Nothing here catches the exception thrown when no app can handle the URI.
		activity_.startActivity(i);
	}

	//アプリ終了
	synchronized static void terminate(){
		// Termination is posted to the UI event queue instead of being done here.
		EventQueue.postUIEvent(new UIEvent(UIEvent.TypeTerminate));
	}

	//UID取得
	public static native String getUIDNDK();
	//システム系コンフィグ参照
	public static native String getSystemStringNDK(byte[] hash);
	//システム系URL参照
	public static native String getSystemUrlNDK(int category);

	//サイトにアクセス可能か否か
	public static native boolean isAccessibleSite(byte[] site);
	//オファーウォールの広告ネットワークの順番を参照
	public static native String[] getOfferwallSeatingNDK();

	/**
	 * Sends send as the POST body and returns the response body only for HTTP 200; otherwise, or
	 * on any exception, it returns null. responseCode[0] gets the status when the array is
	 * non-empty. For error statuses getInputStream throws, so the code is set but null comes back
	 * through the catch.
	 */
	static private byte[] httpPost(String address, String contentType, byte[] send, int[] responseCode, int connectTimeoutMs, int readTimeoutMs){
		byte[] data = null;
		HttpURLConnection c = null;
		InputStream in = null;
		ByteArrayOutputStream out = null;
		try{
			byte[] tmp = new byte[100 * 1024];
			URL url = new URL(address);
			c = (HttpURLConnection)url.openConnection();
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", contentType);
			c.setRequestProperty("Content-Length", "" + send.length);
			c.setConnectTimeout(connectTimeoutMs);
			c.setReadTimeout(readTimeoutMs);
			c.setDoOutput(true);
			c.setDoInput(true);
			c.setUseCaches(false);
			OutputStream requestBody = c.getOutputStream();
			requestBody.write(send, 0, send.length);
			requestBody.close();
			c.connect();
			int response = c.getResponseCode();
			if(null != responseCode && 0 < responseCode.length){
				responseCode[0] = response;
			}
			in = c.getInputStream();
			out = new ByteArrayOutputStream();
			for(;;){
				int size = in.read(tmp);
				if(0 < size){
					out.write(tmp, 0, size);
				}else{
					break;
				}
			}
			data = out.toByteArray();
			out.close();
			out = null;
			in.close();
			in = null;
			// Bodies of other success codes, such as 201, are read fully and then dropped.
			if(HttpURLConnection.HTTP_OK != response){
				data = null;
			}
			c.disconnect();
			c = null;
		}catch(Exception e){
			//通信エラー
		}finally{
			//終了処理
			if(null != c){
				try{
					c.disconnect();
				}catch(Exception e){}
				c = null;
			}
			if(null != in){
				try{
					in.close();
				}catch(Exception e){}
				in = null;
			}
			if(null != out){
				try{
					out.close();
				}catch(Exception e){}
				out = null;
			}
		}
		return data;
	}

	//アプリ内課金トレース
	synchronized static public void traceInAppBilling(String param){
		// The report runs on its own thread, so the caller never waits on the network. The
		// response and every failure are ignored.
		class Reporter implements Runnable {
			private String param_;
			public Reporter(String param){
				param_ = param;
			}
			//スレッド実体
			@Override
			public void run(){
				try{
					String uid_ = Utils.getUIDNDK();
					String url = Utils.getSystemString(ApiSrvNmeKey) + Utils.getSystemUrlNDK(SysUrlInAppPurchaseTrace);
					// The device UID from native code is appended before encoding.
					param_ += " @ uid=" + uid_;
					//XORで難読化
					byte[] bin = param_.getBytes();
					byte[] key = "XOR_KEY_PLACEHOLDER".getBytes();
					// Byte i is XORed with key[i % key.length], so the key repeats every
					// key.length bytes. Running the same loop again restores the text.
					for(int i = 0; bin.length > i; i++){
						bin[i] = (byte)(bin[i] ^ key[i % key.length]);
					}
					int[] responseCode = new int[1];
					// 10 s to connect and 5 s to read.
					httpPost(url, "application/octet-stream", bin, responseCode, 10 * 1000, 5 * 1000);
				}catch(Throwable t){}
			}
		}
		
		//スレッド起動
		Thread thread = new Thread(new Reporter(param));
		// A new thread starts on every call and is never joined.
		thread.start();
	}
	
	//位置情報設定起動
	public static void launchPositioningSetting(){
		try {
			// Opens the location settings screen; any failure, such as no handler, is swallowed.
			Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			activity_.startActivity(intent);
		} catch (Throwable t) {
		}
	}
	
	//デバッグモード設定起動
	public static void launchDebugModeSetting(){
		try {
			Intent intent = new Intent();
			// Opens the developer options screen by action string; devices without it fail
			// silently.
			intent.setAction("com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
			activity_.startActivity(intent);
		} catch (Throwable t) {
		}
	}	
}
