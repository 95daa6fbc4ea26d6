/*
 * Handles incoming GCM intents on the IntentService worker thread. Only ordinary messages trigger
 * any action. If the app declares DISABLE_KEYGUARD, it briefly wakes the screen and disables the
 * keyguard. It then posts a notification built from the launcher, tickerText, contentTitle and
 * contentText extras, and re-enables the keyguard in finally. For every message type, the wakeful
 * intent is completed at the end so the receiver's wake lock is released.
 */
package jp.co.obranix.tb24bmb;

import android.app.IntentService;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * GCM only 
 *
 */
public class GCMIntentService extends IntentService {

    /**
     * Constructor
     */
    public GCMIntentService() {
        // The name is used for the service's worker thread.
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	
    	Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // メッセージタイプを取得する
        String messageType = gcm.getMessageType(intent);
        
        // Send-error and deleted message types fall through and do nothing.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            	// nothing...
            } 
            else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            	// nothing...
            }
            else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            	// 通常メッセージ受信
            	KeyguardManager.KeyguardLock klock = null;
            	try {
                	// Reads the permissions this app declares in its manifest; hasPermission
                	// treats a null list as not having the permission.
                	String[] permissions = getPermissionList(this);
                	boolean hasDisableKeyguardPermission = hasPermission(permissions, "android.permission.DISABLE_KEYGUARD");				
					boolean doUnlock  = hasDisableKeyguardPermission;        	
	                if(doUnlock) {
	        			PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
	        	        // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire, and
	        	        // ON_AFTER_RELEASE keeps it on for a while after release, so releasing at
	        	        // once still leaves the screen lit briefly.
	        	        PowerManager.WakeLock wakelock = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "Your App Tag");
	        	        wakelock.acquire();       //ここでスクリーンが点灯
	        	        wakelock.release();
	                }
				                
	                if(doUnlock) {
	                	KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
	            		// klock is set only here, so the finally block re-enables the keyguard
	            		// only when it was actually disabled.
	            		klock = km.newKeyguardLock(""); 
	            		klock.disableKeyguard();
	                }
	    				
			        // 起動先の取り出し
			        String launcher    		= intent.getStringExtra("launcher");
			        
			        // 表示内容の取り出し
			        String tickerText		= intent.getStringExtra("tickerText");
			        String contentTitle 	= intent.getStringExtra("contentTitle");
			        String contentText		= intent.getStringExtra("contentText");
	
			            // サービスの使用
			        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			
			            // 生成
			        Notification notification = new Notification(R.drawable.icon, tickerText, System.currentTimeMillis());
			
			            // 通知タップ時に開くインテントを設定
			        Uri uri = Uri.parse(launcher);
			        Intent notificationIntent = new Intent(Intent.ACTION_VIEW,uri);
			        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			
			            // 展開時に表示するタイトルとメッセージを設定します。
			        notification = new Notification.Builder(this).setSmallIcon(R.drawable.icon).setTicker(tickerText).setWhen(notification.when)
			                    .setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();
					// This assignment replaces every flag the builder set with FLAG_AUTO_CANCEL
					// alone, so tapping the notification dismisses it.
					notification.flags = Notification.FLAG_AUTO_CANCEL;

			            // 固定のIDで通知を起動します。
			            // 同じIDを再利用すると、ステータスバーの通知を置き換えます。
			        notificationManager.notify(R.string.app_name, notification);
            	} catch ( Throwable e ) {} finally {
            		// 途中で失敗してもキーガードは必ず元に戻す
            		if (klock != null) {
            			klock.reenableKeyguard();
            		}
            	}
            }
        }
        
        // WakefulBroadcastReceiver が持つロックを解除する。
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }
	/**
	 * Returns the declared permission names, or null if the package lookup throws or the package
	 * declares none.
	 */
	private String[] getPermissionList(Context context) {
    	String[] result = null;
    	try {
	        PackageManager pm = context.getPackageManager();
	        PackageInfo pack = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
	
	        //許可情報だけを取得
	        result = pack.requestedPermissions;
    	} catch ( Throwable e ) {}
        return result;
	}
	/**
	 * Linear exact-match search; a null list or a null permission gives false.
	 */
	private boolean hasPermission(String[] permissionList, String permission) {
		boolean result = false;
		if(permissionList != null && permission != null) {
			for(String item: permissionList) {
				if(item.equals(permission)) {
					result = true;
					break;
				}
			}
		}
		return result;		
	}
	
}
